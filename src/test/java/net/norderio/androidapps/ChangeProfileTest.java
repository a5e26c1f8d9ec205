/*
 * Covers ChangeProfileActivity in two uses: a newly registered account with no nick, which boot
 * sends to the form, and an existing profile being edited. Steps that wait on replies go through
 * Stub.until. Results are read from UserDataSource, AppApplication.mustCreateProfile, the alert
 * text, the field errors, the next started activity and the "androidapps" log. Stub.start runs
 * before each test.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SuggestedActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * ChangeProfileActivity: creating the profile after registration, then the suggested friends;
 * the checks of the form.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeProfileTest {

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    /** Registers a user who has no nick yet and starts the app, which asks for the profile. */
    private static ChangeProfileActivity registered() throws Exception {
        // The account is registered with only a mail. The activity is built from the intent that
        // boot returned, so it gets the same extras the app sends.
        Stub.register(Stub.nick("r") + "@example.com");
        Intent next = Stub.boot();
        assertEquals(ChangeProfileActivity.class.getName(), next.getComponent().getClassName());
        ChangeProfileActivity activity = Robolectric.buildActivity(ChangeProfileActivity.class, next).setup().get();
        // The form counts as ready only once the nick field is shown.
        Stub.until(() -> activity.findViewById(R.id.profile_nick).isShown());
        return activity;
    }

    /** The form of a user who has a profile, once filled from user/edit. */
    private static ActivityController<ChangeProfileActivity> editForm() throws Exception {
        Stub.signUp(Stub.nick("m"));
        Stub.boot();
        ActivityController<ChangeProfileActivity> form = Robolectric.buildActivity(ChangeProfileActivity.class).setup();
        // The form is taken as filled once no alert is showing.
        Stub.until(() -> Stub.alertText() == null);
        return form;
    }

    @Test
    public void aNewProfileGoesOnToSuggestedFriendsAndThenToTheProfileTab() throws Exception {
        Stub.signUp(Stub.nick("s"));
        ChangeProfileActivity create = registered();
        String nick = Stub.nick("c");
        Stub.type(create, R.id.profile_nick, nick);
        create.findViewById(R.id.submit_button).performClick();
        Stub.until(() -> create.getString(R.string.profile_changed).equals(Stub.alertText()));
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the reply alert leaves the new nick stored and clears the need to create a
        // profile.
        assertEquals(nick, UserDataSource.readNick());
        assertFalse(AppApplication.mustCreateProfile());
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(SuggestedActivity.class.getName(), next.getComponent().getClassName());

        SuggestedActivity suggested = Robolectric.buildActivity(SuggestedActivity.class, next).setup().get();
        assertNotNull(Stub.find(suggested, "Creating your profile"));
        Stub.until(() -> suggested.findViewById(R.id.follow_button) != null);
        suggested.findViewById(R.id.follow_button).performClick();
        // The wait ends when some view shows the generic_following text, meaning the follow click
        // was answered.
        Stub.until(() -> Stub.find(suggested, suggested.getString(R.string.generic_following)) != null);
        suggested.findViewById(R.id.close_button).performClick();
        Intent main = shadowOf(suggested).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(3, main.getIntExtra("tab", 0));
        assertTrue(main.getBooleanExtra("refreshFragments", false));
    }

    @Test
    public void aNewProfileNeedsANickAndAKnownReferrer() throws Exception {
        ChangeProfileActivity create = registered();
        // An empty nick is marked at once, with no wait, so this check happens before any request.
        create.findViewById(R.id.submit_button).performClick();
        assertEquals(create.getString(R.string.error_field_required), Stub.fieldError(create, R.id.profile_nick));

        Stub.type(create, R.id.profile_nick, Stub.nick("c"));
        Stub.type(create, R.id.profile_referrer, Stub.nick("nobody"));
        create.findViewById(R.id.submit_button).performClick();
        // The referrer error comes later, so the test waits for it, unlike the nick check above.
        Stub.until(() -> Stub.fieldError(create, R.id.profile_referrer) != null);
        // A refused referrer leaves mustCreateProfile true, so the profile is still owed.
        assertTrue(AppApplication.mustCreateProfile());
    }

    @Test
    public void badValuesAreMarkedAndNotSent() throws Exception {
        ChangeProfileActivity edit = editForm().get();
        int[] fields = {R.id.profile_url, R.id.profile_city, R.id.profile_facebook, R.id.profile_twitter,
                R.id.profile_gplus, R.id.profile_instagram, R.id.profile_snapchat, R.id.profile_youtube};
        // Values pair with fields by index, so both arrays must be the same length. As the asserts
        // show, each value is one that the form refuses for its field.
        String[] values = {"http:site", "Paris 2", "fb name", "tw-name", "g123", "in name", "sc_name", "yt.name"};
        for (int i = 0; i < fields.length; i++)
            Stub.type(edit, fields[i], values[i]);
        edit.findViewById(R.id.submit_button).performClick();
        for (int field : fields)
            assertNotNull(Stub.fieldError(edit, field));
        // With every field refused, no reply alert appears.
        assertNull(Stub.alertText());
    }

    @Test
    public void aReloadedFormSendsEachExtraAttributeOnce() throws Exception {
        // pause() then resume() makes the form load a second time before the test waits for it
        // again.
        ChangeProfileActivity edit = editForm().pause().resume().get();
        Stub.until(() -> Stub.alertText() == null);
        ((CustomEditText) ((ViewGroup) edit.findViewById(R.id.extra_fields_layout)).getChildAt(1)).setText("Leica");
        edit.findViewById(R.id.submit_button).performClick();
        Stub.until(() -> edit.getString(R.string.profile_changed).equals(Stub.alertText()));
        boolean sentOnce = false;
        // Every user/edit call in the log is searched for exactly "0" empty and "1" Leica. Any
        // further attribute after "Leica" breaks the match, and |= keeps a match found on any
        // line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("androidapps"))
            sentOnce |= item.msg.startsWith("Api call: user/edit/") && item.msg.contains("attributes={\"0\":\"\",\"1\":\"Leica\"}");
        assertTrue(sentOnce);
    }
}
