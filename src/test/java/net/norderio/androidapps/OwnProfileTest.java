/*
 * Robolectric tests of the own profile, shown as MainActivity's tab 3 or as a UserActivity. The
 * edit flow runs ChangeProfileActivity, which answers with result code 675, and then delivers that
 * result back to MainActivity by hand. The avatar flow in newAvatar is shared by both hosts: the
 * picker dialog, the storage permission, a gallery result, a UCrop result, and finally the profile
 * read again through UserProfileParser to confirm the upload.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import net.norderio.androidapps.data.net.user.UserProfileParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The own profile on MainActivity's Profile tab: edit it, change the avatar (there and on its user page).
 */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    private static MainActivity profileTab(String nick) throws Exception {
        // Extra "tab" set to 3 opens the profile tab on an intent that Stub.boot prepared.
        Intent main = Stub.boot().putExtra("tab", 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The tab has loaded once the text "@" plus the nick appears anywhere in it.
        Stub.until(() -> Stub.find(activity, "@" + nick) != null);
        return activity;
    }

    @Test
    public void editingTheProfileReloadsTheTab() throws Exception {
        MainActivity main = profileTab(Stub.signUp(Stub.nick("m")));
        // A new profile with no details shows the profile_complete_info prompt.
        assertNotNull(Stub.find(main, main.getString(R.string.profile_complete_info)));
        main.findViewById(R.id.edit_button).performClick();
        // The edit screen is started for a result, and that result is delivered by hand further
        // down.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;

        ChangeProfileActivity change = Robolectric.buildActivity(ChangeProfileActivity.class, edit).setup().get();
        // The city field is shown only after the profile has loaded into the form.
        Stub.until(() -> change.findViewById(R.id.profile_city).isShown());
        ((CustomEditText) change.findViewById(R.id.profile_city)).setText("Lyon");
        change.findViewById(R.id.submit_button).performClick();
        Stub.until(() -> main.getString(R.string.profile_changed).equals(Stub.alertText()));
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
        // 675 is the result code that tells MainActivity the profile changed.
        assertEquals(675, shadowOf(change).getResultCode());

        // Activities built separately are not linked, so the result is handed to the main activity
        // directly; it reloads the tab, and the new city then shows.
        shadowOf(main).receiveResult(edit, 675, null);
        Stub.until(() -> Stub.find(main, "Lyon") != null);
    }

    @Test
    public void aNewAvatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
        String nick = Stub.signUp(Stub.nick("m"));
        newAvatar(profileTab(nick), nick);
    }

    @Test
    public void theOwnProfileOpenedAsAUserPageChangesTheAvatarToo() throws Exception {
        String nick = Stub.signUp(Stub.nick("m"));
        Stub.boot();
        UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("nick", nick))
                .setup().get();
        // The title shows the nick at once; the profile's own name shows once it has loaded.
        Stub.until(() -> ((TextView) user.findViewById(R.id.user_name)).getText().toString().equals("@" + nick));
        newAvatar(user, nick);
    }

    /** Taps the avatar and picks the gallery; the picture is asked for storage, cropped and uploaded. */
    private static void newAvatar(Activity a, String nick) throws Exception {
        a.findViewById(R.id.user_image).performClick();
        Stub.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.menu_gallery))
                .performClick();
        // The gallery opens once the storage permission that it asks for is granted.
        assertEquals(75, Stub.permissionRequest(a, true));
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Stub.picture()));

        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop screen is checked by class name inside UCrop's package.
        assertEquals(UCrop.class.getPackage().getName() + ".UCropActivity", crop.intent.getComponent().getClassName());
        // The crop result carries the output URI and a size of 400 by 400.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, Stub.picture())
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 400)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 400));

        // The upload shows a dialog that closes when it ends.
        Stub.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Stub.call returns the listener's callback arguments; the first one is the profile that
        // was read again.
        LTMUser profile = (LTMUser) Stub.call(UserProfileParser.UserProfileListener.class,
                l -> new UserProfileParser(nick, l))[0];
        // An image URL under "/pictures/" shows that the new avatar was stored on the server.
        assertTrue(profile.getImage().getUrl().contains("/pictures/"));
    }
}
