package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

import net.norderio.androidapps.data.net.content.UploadPostParser;
import net.norderio.androidapps.data.net.user.FollowUserParser;
import net.norderio.androidapps.data.net.user.UserBlockToggleParser;
import net.norderio.androidapps.data.net.user.UserEditParser;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.activities.UserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Other users' profiles (UserActivity): the main page, the pages, follow, report and block.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    static String nick(String prefix) {
        return prefix + System.nanoTime() % 1000000000L;
    }

    /** Starts the app as a returning user and gives the screen the splash opens. */
    static Intent boot() throws Exception {
        LaunchTest.prefs().edit().putBoolean("firstStart", false).commit();
        return LaunchTest.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Opens a user's profile as a list or a deep link does, and waits for it or for a dialog. */
    static UserActivity open(String nick) throws Exception {
        UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("nick", nick))
                .setup().get();
        Stub.until(() -> dialogText() != null || user.findViewById(R.id.user_name).isShown());
        return user;
    }

    /** Signs a new user up, starts the app and opens the other user's profile. */
    static UserActivity seenByAnother(String other) throws Exception {
        Stub.signUp(nick("m"));
        boot();
        return open(other);
    }

    /** Saves profile fields of the signed-in user through user/edit. */
    static void edit(String... keyValues) throws Exception {
        SimpleArrayMap<String, String> edits = new SimpleArrayMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            edits.put(keyValues[i], keyValues[i + 1]);
        boolean[] done = new boolean[1];
        new UserEditParser(new UserEditParser.UserEditListener() {
            @Override
            public void UserLoadError(String errorMessage) {
            }

            @Override
            public void UserLoadSuccess(LTMUser user) {
            }

            @Override
            public void UserSaveError(String errorMessage, String failedField) {
                throw new AssertionError(errorMessage);
            }

            @Override
            public void UserSaveSuccess(ArrayList<Medal> medals, Points newPoints) {
                done[0] = true;
            }
        }, edits).execute();
        Stub.until(() -> done[0]);
    }

    /** Follows a user as the signed-in one, through user/follow. */
    static void follow(String nick) throws Exception {
        boolean[] done = new boolean[1];
        LTMSimpleUser user = new LTMSimpleUser();
        user.setNick(nick);
        new FollowUserParser(new FollowUserParser.FollowUserListener() {
            @Override
            public void sucessFollow(LTMSimpleUser user, boolean follow, ArrayList<Medal> medals, Points points) {
                done[0] = true;
            }

            @Override
            public void errorFollow(LTMSimpleUser user, String error) {
                throw new AssertionError(error);
            }
        }, user).execute();
        Stub.until(() -> done[0]);
    }

    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("androidapps"))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    /** A plain JPEG file, as a camera or the cropper leaves one. */
    static File jpeg(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The shown TextView with exactly this text, or null. */
    static TextView shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view.isShown() && ((TextView) view).getText().toString().equals(text))
                return (TextView) view;
        return null;
    }

    /** The message of the alert dialog on screen, or null. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(android.R.id.message) == null)
            return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void otherUsersProfileShowsItsDataAndPages() throws Exception {
        String other = Stub.signUp(nick("o"));
        edit("city", "Lyon", "bio", "Street pictures", "attributes", "{\"1\":\"Leica\"}");
        boolean[] posted = new boolean[1];
        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(Uri.fromFile(jpeg("post.jpg", 400)));
        new UploadPostParser(new UploadPostParser.UploadPostListener() {
            @Override
            public void onUploadPostSuccess(ArrayList<Medal> medals, Points points) {
                posted[0] = true;
            }

            @Override
            public void onUploadPostError(SimpleArrayMap<String, String> errorsMessages) {
                throw new AssertionError(errorsMessages.toString());
            }
        }, 1, "Market", "Saturday", 2, false, pictures).execute();
        Stub.until(() -> posted[0]);

        UserActivity user = seenByAnother(other);
        assertNotNull(shown(user, "Lyon"));
        assertNotNull(shown(user, "Street pictures"));
        assertNotNull(shown(user, "Leica"));
        assertEquals("1", ((TextView) user.findViewById(R.id.item2_value)).getText().toString());
        assertTrue(user.findViewById(R.id.report_layout).isShown());

        user.findViewById(R.id.item2).performClick();
        Stub.until(() -> ((ViewGroup) user.findViewById(R.id.posts_list)).getChildCount() > 0);
        ((ViewGroup) user.findViewById(R.id.posts_list)).getChildAt(0).performClick();
        assertTrue(shadowOf(user).getNextStartedActivityForResult().intent.getIntExtra("postId", 0) > 0);

        user.findViewById(R.id.item5).performClick();
        Stub.until(() -> shown(user, "Welcome") != null);
        assertNotNull(shown(user, "Social"));
        ((View) shown(user, "Welcome").getParent()).performClick();
        Dialog medal = ShadowDialog.getLatestDialog();
        assertEquals("Welcome", ((TextView) medal.findViewById(R.id.medal_title)).getText().toString());
        assertEquals(View.VISIBLE, medal.findViewById(R.id.medal_trophy).getVisibility());
    }

    @Test
    public void followAndUnfollowCountAndGoThroughTheTunnel() throws Exception {
        String other = Stub.signUp(nick("o"));
        UserActivity user = seenByAnother(other);
        int following = AppApplication.getNumberFollowing();

        user.findViewById(R.id.follow_button).performClick();
        Stub.until(() -> AppApplication.getNumberFollowing() == following + 1);
        assertNotNull(shown(user, "Following"));
        assertEquals("1", ((TextView) user.findViewById(R.id.item3_value)).getText().toString());
        Bundle action = shadowOf(user).getResultIntent().<Bundle>getParcelableArrayListExtra("actions").get(0);
        assertEquals(other, action.getString("nick"));
        assertTrue(action.getBoolean("following"));

        user.findViewById(R.id.follow_button).performClick();
        Stub.until(() -> AppApplication.getNumberFollowing() == following);
        assertEquals("0", ((TextView) user.findViewById(R.id.item3_value)).getText().toString());
    }

    @Test
    public void followWhileLoggedOutOpensTheLoginChooser() throws Exception {
        String other = Stub.signUp(nick("o"));
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().clear().commit();
        boot();
        UserActivity user = open(other);
        user.findViewById(R.id.follow_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(user.getSupportFragmentManager().findFragmentByTag("login_dialog"));
    }

    @Test
    public void reportBlockAndUnblock() throws Exception {
        String other = Stub.signUp(nick("o"));
        UserActivity user = seenByAnother(other);
        user.findViewById(R.id.report_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog report = ShadowDialog.getLatestDialog();
        ((Spinner) report.findViewById(R.id.spinner)).setSelection(2);
        report.findViewById(R.id.buttonAccept).performClick();
        Stub.until(() -> shown(user, user.getString(R.string.report_user_complete)) != null);

        user.findViewById(R.id.block_button).performClick();
        assertEquals(user.getString(R.string.block_confirmation, other), dialogText());
        pressOk();
        Stub.until(() -> user.getString(R.string.block_complete).equals(dialogText()));
        pressOk();
        assertTrue(user.isFinishing());

        UserActivity again = open(other);
        assertEquals("You have blocked " + other, dialogText());
        pressOk();
        Stub.until(() -> shown(again, "@" + other) != null && again.findViewById(R.id.follow_button).isShown());
    }

    @Test
    public void forbiddenAndMissingProfilesShowTheirMessageAndClose() throws Exception {
        String me = Stub.signUp(nick("m"));
        Map<String, ?> session = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getAll();
        String other = Stub.signUp(nick("o"));
        boolean[] blocked = new boolean[1];
        new UserBlockToggleParser(new UserBlockToggleParser.BlockToggleUserListener() {
            @Override
            public void userBlockToggleComplete(boolean newBlocked) {
                blocked[0] = newBlocked;
            }

            @Override
            public void userBlockToggleError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        }, me).execute();
        Stub.until(() -> blocked[0]);
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
                .putString("nick", me).putString("token", (String) session.get("token")).commit();
        boot();

        UserActivity forbidden = open(other);
        assertEquals("This profile is not available", dialogText());
        pressOk();
        assertTrue(forbidden.isFinishing());

        UserActivity missing = open(nick("nobody"));
        assertEquals(missing.getString(R.string.profile_no_exists), dialogText());
        pressOk();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void socialLinksOpenTheirSites() throws Exception {
        String other = Stub.signUp(nick("o"));
        edit("profile_facebook", "fb.name", "profile_twitter", "tw_name", "profile_google_plus", "123",
                "profile_instagram", "in.name", "profile_snapchat", "sc.name", "profile_youtube", "UCchannel");
        UserActivity user = seenByAnother(other);
        String[] expected = {"https://www.facebook.com/fb.name", "https://www.twitter.com/tw_name",
                "https://plus.google.com/123", "https://www.instagram.com/in.name",
                "https://www.snapchat.com/add/sc.name", "https://www.youtube.com/channel/UCchannel"};
        int[] links = {R.id.facebook_profile, R.id.twitter_profile, R.id.gplus_profile, R.id.instagram_profile,
                R.id.snapchat_profile, R.id.youtube_profile};
        for (int i = 0; i < links.length; i++) {
            user.findViewById(links[i]).performClick();
            Intent view = shadowOf(user).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(expected[i], view.getDataString());
        }
    }

    @Test
    public void withoutFollowTheMedalsTakeThePlaceOfTheLists() throws Exception {
        String other = Stub.signUp(nick("o"));
        Stub.signUp(nick("m"));
        boot();
        SimpleArrayMap<String, Boolean> features = new SimpleArrayMap<>();
        features.put("medals", true);
        AppApplication.init(features, null, null, 0, null, null);
        try {
            UserActivity user = open(other);
            assertTrue(user.findViewById(R.id.follow_button).getVisibility() != View.VISIBLE);
            assertEquals(View.GONE, user.findViewById(R.id.item3).getVisibility());

            user.findViewById(R.id.item5).performClick();
            Stub.until(() -> shown(user, "Welcome") != null);
            int selected = ContextCompat.getColor(user, R.color.profileBarBackgroundSelected);
            assertEquals(selected, ((ColorDrawable) user.findViewById(R.id.item5).getBackground()).getColor());
        } finally {
            boot();
        }
    }

    @Test
    public void theFollowingListFollowsAndOpensUsersUnderItsOwnName() throws Exception {
        String followed = Stub.signUp(nick("f"));
        String other = Stub.signUp(nick("o"));
        follow(followed);
        UserActivity user = seenByAnother(other);
        user.findViewById(R.id.item4).performClick();
        Stub.until(() -> shown(user, "@" + followed) != null);
        ShadowLog.clear();

        ((View) shown(user, "@" + followed).getParent()).findViewById(R.id.follow_button).performClick();
        Stub.until(() -> AppApplication.getNumberFollowing() == 1);
        assertTrue(logged("Event: User / Following / Follow-Unfollow"));
        ((View) shown(user, "@" + followed).getParent()).performClick();
        assertEquals(followed, shadowOf(user).getNextStartedActivityForResult().intent.getStringExtra("nick"));
        assertTrue(logged("Event: Profile / Following / Go to user"));
    }
}
