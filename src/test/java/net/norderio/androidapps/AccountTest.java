/*
 * Drives AccountActivity under Robolectric. Each test signs up a user through Stub and opens the
 * account screen from the More tab. It clicks a change button, fills the DialogFragment found by
 * its tag, and compares the text of the alert that follows with the expected reply. UserDataSource
 * is read afterwards to check what the app stored. Stub.start runs before every test.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.ui.activities.AccountActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account screen, opened from the More tab: nick, mail and password changes, and deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    /** Types the value in the button's dialog (twice for the password), accepts and returns the reply. */
    private static String change(AccountActivity account, int button, String tag, String value) throws Exception {
        account.findViewById(button).performClick();
        // Running the main looper lets the click's posted work add the DialogFragment. Without it,
        // findFragmentByTag returns null and the cast or getDialog throws.
        shadowOf(Looper.getMainLooper()).idle();
        return accept(account, tag, value);
    }

    private static String accept(AccountActivity account, String tag, String value) throws Exception {
        Dialog input = ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((CustomEditText) input.findViewById(R.id.input1)).setText(value);
        ((CustomEditText) input.findViewById(R.id.input2)).setText(value);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        input.findViewById(R.id.buttonAccept).performClick();
        String reply = Stub.alert(before);
        // The reply is accepted with its positive button, so the next change starts with no alert
        // open.
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        return reply;
    }

    @Test
    public void changesNickMailAndPassword() throws Exception {
        Stub.signUp(Stub.nick("m"));
        AccountActivity account = MoreTest.open(R.id.more_account, AccountActivity.class);
        // nanoTime modulo 1000000000 gives at most nine digits, for example "n123456789", so the
        // nick differs between runs.
        String nick = "n" + System.nanoTime() % 1000000000;
        assertEquals("Your account has been updated", change(account, R.id.change_nick, "change_nick", nick));
        assertEquals(nick, UserDataSource.readNick());
        // The mail uses the new nick as its local part, so it is unique too.
        assertEquals("Your account has been updated", change(account, R.id.change_mail, "change_mail", nick + "@example.org"));
        assertEquals("Your account has been updated", change(account, R.id.change_password, "change_password", "secret22"));
    }

    @Test
    public void aDialogRecreatedWithTheScreenStillChangesTheNick() throws Exception {
        Stub.signUp(Stub.nick("m"));
        Stub.boot();
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        controller.get().findViewById(R.id.change_nick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String nick = "n" + System.nanoTime() % 1000000000;
        assertEquals("Your account has been updated", accept(controller.recreate().get(), "change_nick", nick));
        assertEquals(nick, UserDataSource.readNick());
    }

    @Test
    public void refusedValuesShowTheServersError() throws Exception {
        // The first nick serves as a taken one. The second sign-up is the user left logged in, as
        // the check on readNick shows.
        String taken = Stub.signUp(Stub.nick("m"));
        String mine = Stub.signUp(Stub.nick("m"));
        AccountActivity account = MoreTest.open(R.id.more_account, AccountActivity.class);
        assertEquals("This nick is already taken", change(account, R.id.change_nick, "change_nick", taken));
        // A refused change leaves the stored nick as it was.
        assertEquals(mine, UserDataSource.readNick());
        assertEquals("The password needs at least 6 characters", change(account, R.id.change_password, "change_password", "abc"));
    }

    @Test
    public void deletionShowsTheDateAndGoesBackLoggedOut() throws Exception {
        Stub.signUp(Stub.nick("m"));
        AccountActivity account = MoreTest.open(R.id.more_account, AccountActivity.class);
        account.findViewById(R.id.delete_account).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        Stub.press(AlertDialog.BUTTON_POSITIVE);

        // The reply must start with a yyyy-mm-dd date followed by a space.
        assertTrue(Stub.alert(confirm).matches("Your account will be deleted on \\d{4}-\\d\\d-\\d\\d .*"));
        assertFalse(UserDataSource.isLogged());
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        // Once the last alert is accepted, the screen starts MainActivity and asks it to refresh
        // its fragments.
        Intent main = shadowOf(account).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("refreshFragments", false));
    }
}
