/*
 * Drives UserActivity, the screen that shows another user's profile, end to end through Stub under
 * Robolectric. Each test signs users up, starts the app with Stub.boot, opens a profile with open,
 * then clicks views and waits with Stub.until for each asynchronous result. The order matters: the
 * user signed up last before boot is the one looking at the profile, so the owner is always signed
 * up first. Checks read the views, the activity's result intent, the intents it starts, the latest
 * dialog, AppApplication's following count and the log tag "androidapps".
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import net.norderio.androidapps.data.net.user.UserBlockToggleParser;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Other users' profiles (UserActivity): the main page, the pages, follow, report and block.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs before every test method, ahead of any signUp or boot call that the test makes.
     */
    @Before
    public void server() throws Exception {
        Stub.start();
    }

    /** Opens a user's profile as a list or a deep link does, and waits for it or for a dialog. */
    private static UserActivity open(String nick) throws Exception {
        // The "nick" extra is the only input given to the screen, and setup takes the activity
        // through create, start and resume before the wait.
        UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("nick", nick))
                .setup().get();
        // Either condition ends the wait, because a blocked, forbidden or missing profile shows an
        // alert and never shows user_name; tests then assert on the alert text.
        Stub.until(() -> Stub.alertText() != null || user.findViewById(R.id.user_name).isShown());
        return user;
    }

    /** Signs a new user up, starts the app and opens the other user's profile. */
    private static UserActivity seenByAnother(String other) throws Exception {
        // The viewer is signed up after the owner, so the session the app boots with belongs to
        // the viewer and not to the profile being opened.
        Stub.signUp(Stub.nick("m"));
        Stub.boot();
        return open(other);
    }

    /**
     * Only an exact match of a whole message under the "androidapps" tag counts, and an empty log
     * gives false; callers clear the log first so that only later events are seen.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("androidapps"))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    @Test
    public void otherUsersProfileShowsItsDataAndPages() throws Exception {
        // The edit and the post that follow belong to this user, because the viewer is only signed
        // up later inside seenByAnother.
        String other = Stub.signUp(Stub.nick("o"));
        Stub.edit("city", "Lyon", "bio", "Street pictures", "attributes", "{\"1\":\"Leica\"}");
        Stub.publish(1, "Market", "Saturday", 1);

        UserActivity user = seenByAnother(other);
        assertNotNull(Stub.find(user, "Lyon"));
        assertNotNull(Stub.find(user, "Street pictures"));
        assertNotNull(Stub.find(user, "Leica"));
        // item2 is the posts page, and its counter matches the single post published above.
        assertEquals("1", ((TextView) user.findViewById(R.id.item2_value)).getText().toString());
        // The report controls only appear here because the viewer is not the profile's owner.
        assertTrue(user.findViewById(R.id.report_layout).isShown());

        // The photo opened a second time comes from memory, and its spinner goes all the same
        // (the clock moves, so that the image loader delivers).
        View loading = user.findViewById(R.id.zoomed_image_loading);
        // Pass 0 loads the photo and pass 1 opens it again, so both loading paths must hide the
        // spinner.
        for (int i = 0; i < 2; i++) {
            user.findViewById(R.id.user_image).performClick();
            Stub.until(() -> {
                // Each poll advances the main looper by 100 ms so that delayed callbacks can run;
                // without it the spinner would never be hidden.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return loading.getVisibility() == View.GONE;
            });
            // Going back from the zoomed photo leaves the profile in place, ready for the next
            // pass to click user_image again.
            user.onBackPressed();
        }

        user.findViewById(R.id.item2).performClick();
        Stub.until(() -> ((ViewGroup) user.findViewById(R.id.posts_list)).getChildCount() > 0);
        ((ViewGroup) user.findViewById(R.id.posts_list)).getChildAt(0).performClick();
        // The post is started for a result, and an id above 0 shows that a real postId was passed
        // rather than the default.
        assertTrue(shadowOf(user).getNextStartedActivityForResult().intent.getIntExtra("postId", 0) > 0);

        // item5 is the medals page, which lists "Welcome" and "Social".
        user.findViewById(R.id.item5).performClick();
        Stub.until(() -> Stub.find(user, "Welcome") != null);
        assertNotNull(Stub.find(user, "Social"));
        ((View) Stub.find(user, "Welcome").getParent()).performClick();
        // The latest dialog is the medal detail opened by clicking the parent of the "Welcome"
        // text.
        Dialog medal = ShadowDialog.getLatestDialog();
        assertEquals("Welcome", ((TextView) medal.findViewById(R.id.medal_title)).getText().toString());
        assertEquals(View.VISIBLE, medal.findViewById(R.id.medal_trophy).getVisibility());
    }

    @Test
    public void followAndUnfollowCountAndGoThroughTheTunnel() throws Exception {
        String other = Stub.signUp(Stub.nick("o"));
        UserActivity user = seenByAnother(other);
        // The viewer's count is captured before the click, and the waits below compare against it
        // instead of a fixed number.
        int following = AppApplication.getNumberFollowing();

        user.findViewById(R.id.follow_button).performClick();
        Stub.until(() -> AppApplication.getNumberFollowing() == following + 1);
        assertNotNull(Stub.find(user, "Following"));
        // item3_value is the profile owner's follower count, which goes from 0 to 1 with this one
        // follow.
        assertEquals("1", ((TextView) user.findViewById(R.id.item3_value)).getText().toString());
        // The result intent carries a list of Bundles under "actions". Entry 0 records the owner's
        // nick and following=true, which is what the caller receives when this screen closes.
        Bundle action = shadowOf(user).getResultIntent().<Bundle>getParcelableArrayListExtra("actions").get(0);
        assertEquals(other, action.getString("nick"));
        assertTrue(action.getBoolean("following"));

        user.findViewById(R.id.follow_button).performClick();
        // A second click unfollows, bringing the count back to the captured value and the owner's
        // followers back to "0".
        Stub.until(() -> AppApplication.getNumberFollowing() == following);
        assertEquals("0", ((TextView) user.findViewById(R.id.item3_value)).getText().toString());
    }

    @Test
    public void followWhileLoggedOutOpensTheLoginChooser() throws Exception {
        String other = Stub.signUp(Stub.nick("o"));
        // Clearing the "user" preferences after signUp makes the app boot with no session.
        Stub.prefs("user").edit().clear().commit();
        Stub.boot();
        UserActivity user = open(other);
        user.findViewById(R.id.follow_button).performClick();
        // Idling the main looper runs the pending fragment transaction, so the login dialog can be
        // found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(user.getSupportFragmentManager().findFragmentByTag("login_dialog"));
    }

    @Test
    public void aReportDialogRecreatedWithTheScreenStillSendsTheReport() throws Exception {
        String other = Stub.signUp(Stub.nick("o"));
        Stub.signUp(Stub.nick("m"));
        Stub.boot();
        // The controller is kept so that recreate can rebuild the activity while the report dialog
        // is open.
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("nick", other)).setup();
        // The report button only shows once the profile has loaded, so clicking earlier would find
        // nothing to act on.
        Stub.until(() -> controller.get().findViewById(R.id.report_button).isShown());
        controller.get().findViewById(R.id.report_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity as a configuration change would, and the
        // report dialog has to come back with it.
        UserActivity user = controller.recreate().get();
        // The profile must be loaded again and the dialog must be showing, because the latest
        // dialog after recreate is the restored one.
        Stub.until(() -> user.findViewById(R.id.user_name).isShown() && ShadowDialog.getLatestDialog().isShowing());
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.buttonAccept).performClick();
        // The wait only ends when Stub has seen a request to "user/report" and the restored dialog
        // has closed.
        Stub.until(() -> Stub.reported("user/report") && !report.isShowing());
    }

    @Test
    public void reportBlockAndUnblock() throws Exception {
        String other = Stub.signUp(Stub.nick("o"));
        UserActivity user = seenByAnother(other);
        user.findViewById(R.id.report_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog report = ShadowDialog.getLatestDialog();
        ((Spinner) report.findViewById(R.id.spinner)).setSelection(2);
        report.findViewById(R.id.buttonAccept).performClick();
        Stub.until(() -> Stub.find(user, user.getString(R.string.report_user_complete)) != null);

        user.findViewById(R.id.block_button).performClick();
        // The confirmation text is built from the block_confirmation string with the owner's nick.
        assertEquals(user.getString(R.string.block_confirmation, other), Stub.alertText());
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        Stub.until(() -> user.getString(R.string.block_complete).equals(Stub.alertText()));
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        // After the block is confirmed and its completion alert is dismissed, the profile screen
        // closes.
        assertTrue(user.isFinishing());

        // Reopening the blocked user stops at the alert in open instead of at the profile.
        UserActivity again = open(other);
        assertEquals("You have blocked " + other, Stub.alertText());
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        // After the alert's positive button, the profile loads again with its nick and follow
        // button, which shows that it is reachable once more.
        Stub.until(() -> Stub.find(again, "@" + other) != null && again.findViewById(R.id.follow_button).isShown());
    }

    @Test
    public void forbiddenAndMissingProfilesShowTheirMessageAndClose() throws Exception {
        // The viewer's token is kept, because signing up the second user replaces the stored
        // session.
        String me = Stub.signUp(Stub.nick("m"));
        String token = Stub.prefs("user").getString("token", "");
        String other = Stub.signUp(Stub.nick("o"));
        // The toggle parser runs as the owner against me, so that the owner blocks the viewer. The
        // first value Stub.call returns must be Boolean true.
        assertTrue((Boolean) Stub.call(UserBlockToggleParser.BlockToggleUserListener.class,
                l -> new UserBlockToggleParser(l, me))[0]);
        // Putting back me's nick and token makes the app boot as the viewer who is now blocked.
        Stub.prefs("user").edit().putString("nick", me).putString("token", token).commit();
        Stub.boot();

        UserActivity forbidden = open(other);
        assertEquals("This profile is not available", Stub.alertText());
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(forbidden.isFinishing());

        // This nick is never signed up, so the server has no such profile and the no-exists
        // message shows.
        UserActivity missing = open(Stub.nick("nobody"));
        assertEquals(missing.getString(R.string.profile_no_exists), Stub.alertText());
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(missing.isFinishing());
    }

    @Test
    public void socialLinksOpenTheirSites() throws Exception {
        String other = Stub.signUp(Stub.nick("o"));
        // The arguments alternate between field keys and values, all stored on the owner's
        // profile.
        Stub.edit("profile_facebook", "fb.name", "profile_twitter", "tw_name", "profile_google_plus", "123",
                "profile_instagram", "in.name", "profile_snapchat", "sc.name", "profile_youtube", "UCchannel",
                "profile_website", "example.com/a%20b");
        UserActivity user = seenByAnother(other);
        // Each expected URL is a fixed site prefix followed by the stored value, unchanged; the
        // entries line up by index with links.
        String[] expected = {"https://www.facebook.com/fb.name", "https://www.twitter.com/tw_name",
                "https://plus.google.com/123", "https://www.instagram.com/in.name",
                "https://www.snapchat.com/add/sc.name", "https://www.youtube.com/channel/UCchannel"};
        int[] links = {R.id.facebook_profile, R.id.twitter_profile, R.id.gplus_profile, R.id.instagram_profile,
                R.id.snapchat_profile, R.id.youtube_profile};
        for (int i = 0; i < links.length; i++) {
            user.findViewById(links[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent view = shadowOf(user).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(expected[i], view.getDataString());
        }
        // A website without a scheme opens over http, as it is written.
        user.findViewById(R.id.extra_url).performClick();
        // The %20 comes through as written, with no decoding or re-encoding.
        assertEquals("http://example.com/a%20b", shadowOf(user).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutFollowTheMedalsTakeThePlaceOfTheLists() throws Exception {
        String other = Stub.signUp(Stub.nick("o"));
        Stub.signUp(Stub.nick("m"));
        Stub.boot();
        SimpleArrayMap<String, Boolean> features = new SimpleArrayMap<>();
        features.put("medals", true);
        // Only "medals" is turned on, so follow is off: its button is hidden and the followers
        // page item3 is gone.
        AppApplication.init(features, null, null, 0, null, null);
        UserActivity user = open(other);
        // The check passes whether the button is INVISIBLE or GONE.
        assertTrue(user.findViewById(R.id.follow_button).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, user.findViewById(R.id.item3).getVisibility());

        user.findViewById(R.id.item5).performClick();
        Stub.until(() -> Stub.find(user, "Welcome") != null);
        int selected = ContextCompat.getColor(user, R.color.profileBarBackgroundSelected);
        // The selected page is marked by a ColorDrawable background in the selected color; any
        // other kind of drawable would make the cast throw.
        assertEquals(selected, ((ColorDrawable) user.findViewById(R.id.item5).getBackground()).getColor());
    }

    @Test
    public void theFollowingListFollowsAndOpensUsersUnderItsOwnName() throws Exception {
        String followed = Stub.signUp(Stub.nick("f"));
        String other = Stub.signUp(Stub.nick("o"));
        // The follow is made as the owner, because the viewer is not signed up yet, so the owner's
        // following list holds followed.
        Stub.follow(followed);
        UserActivity user = seenByAnother(other);
        // item4 is the following page of the profile.
        user.findViewById(R.id.item4).performClick();
        Stub.until(() -> Stub.find(user, "@" + followed) != null);
        ShadowLog.clear();

        ((View) Stub.find(user, "@" + followed).getParent()).findViewById(R.id.follow_button).performClick();
        Stub.until(() -> AppApplication.getNumberFollowing() == 1);
        assertTrue(logged("Event: User / Following / Follow-Unfollow"));
        ((View) Stub.find(user, "@" + followed).getParent()).performClick();
        // Opening a row starts a new profile for a result, with that row's nick.
        assertEquals(followed, shadowOf(user).getNextStartedActivityForResult().intent.getStringExtra("nick"));
        assertTrue(logged("Event: Profile / Following / Go to user"));
    }

    @Test
    public void aFollowersPageThatFailedLoadsOnTheNextScroll() throws Exception {
        String followed = Stub.signUp(Stub.nick("f"));
        // Eleven users follow followed. With the 10 rows the wait below expects on the first page,
        // the eleventh can only come from a later page.
        for (int i = 0; i < 11; i++) {
            Stub.signUp(Stub.nick("f"));
            Stub.follow(followed);
        }
        UserActivity user = seenByAnother(followed);
        user.findViewById(R.id.item3).performClick();
        RecyclerView list = user.findViewById(R.id.users_list);
        Stub.until(() -> ((UsersListAdapter) list.getAdapter()).getSimpleUsers().size() == 10);
        // Measuring and laying out at 1000×300 gives the list a real size, so a scroll can reach
        // its end and ask for the next page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 300);
        Stub.failAPageThenScrollAgain(list);
        // The eleventh user shows up only if the page that failed is loaded again by the later
        // scroll.
        Stub.until(() -> ((UsersListAdapter) list.getAdapter()).getSimpleUsers().size() == 11);
    }
}
