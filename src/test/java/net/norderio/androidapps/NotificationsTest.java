package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import net.norderio.androidapps.data.net.content.LikePostParser;
import net.norderio.androidapps.data.net.content.UploadPostParser;
import net.norderio.androidapps.data.net.user.FollowUserParser;
import net.norderio.androidapps.data.net.user.ProfilePostsParser;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.services.MyFirebaseInstanceIDService;
import net.norderio.androidapps.services.MyFirebaseMessagingService;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.NotificationsSettingsActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void server() throws Exception {
        Stub.start();
        // The device is not on the server's time (Europe/Madrid).
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void zone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void tabMarksNewOnesAndOpensEachKind() throws Exception {
        String[] me = user("nt");
        int post = publish("A title");
        String fan = user("nf")[1];
        follow(me[1]);
        like(post);
        use(me);
        MainActivity main = MoreTest.start().get();
        main.findViewById(R.id.item3).performClick();
        RecyclerView list = list(main);
        // the like, the follow and the welcome, then the spacer
        assertEquals(3 + 1, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++)
            assertTrue(isNew(list.getChildAt(i)));
        assertFalse(prefs("notifications").getString("lastNotification", "").isEmpty());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(post, opened.getIntExtra("postId", 0));
        list.getChildAt(1).performClick();
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(fan, opened.getStringExtra("nick"));
        list.getChildAt(2).performClick();
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(text.getText().toString().startsWith("Share your pictures"));
    }

    @Test
    public void onlyNotificationsAfterTheLastSeenOneAreNew() throws Exception {
        String[] me = user("nn");
        MainActivity main = MoreTest.start().get();
        main.findViewById(R.id.item3).performClick();
        assertTrue(isNew(list(main).getChildAt(0)));
        Thread.sleep(1000);
        user("nm");
        follow(me[1]);
        use(me);
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            if (tab instanceof NotificationsFragment)
                ((NotificationsFragment) tab).onRefresh();
        Stub.until(() -> ((RecyclerView) main.findViewById(R.id.notifications_list)).getAdapter().getItemCount() == 3);
        RecyclerView list = list(main);
        assertTrue(isNew(list.getChildAt(0)));
        assertFalse(isNew(list.getChildAt(1)));
    }

    @Test
    public void badgeFollowsTheServerAndPushesAndClearsOnTheTab() throws Exception {
        user("nb");
        MainActivity main = MoreTest.start().get();
        View badge = main.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        main.findViewById(R.id.item3).performClick();
        list(main);
        assertEquals(View.GONE, badge.getVisibility());

        // seen ones give no badge at the next start, and a push gives it again
        main = MoreTest.start().get();
        badge = main.findViewById(R.id.badge);
        assertEquals(View.GONE, badge.getVisibility());
        push("title", "Ana", "body", "Ana likes your post");
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void settingsFromTheMoreTabSaveOneSwitch() throws Exception {
        user("ns");
        Intent intent = MoreTest.click(MoreTest.more(), R.id.more_notifications_settings);
        LinearLayout rows = settings(intent);
        assertEquals(3, rows.getChildCount());
        SwitchCompat first = rows.getChildAt(0).findViewById(R.id.switch_notification);
        assertTrue(first.isChecked());
        first.performClick();
        Stub.until(() -> !(ShadowDialog.getLatestDialog().isShowing()));

        rows = settings(intent);
        assertFalse(((SwitchCompat) rows.getChildAt(0).findViewById(R.id.switch_notification)).isChecked());
        assertTrue(((SwitchCompat) rows.getChildAt(1).findViewById(R.id.switch_notification)).isChecked());
    }

    @Test
    public void firstPushIsShownAndLaterOnesAreSummed() throws Exception {
        push("title", "Ana", "body", "Ana likes your post", "trackingCode", "T1");
        Stub.until(() -> reported("register/pushreceived"));
        Notification shown = shown();
        assertEquals("Ana", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana likes your post", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("markNotifiactions", last(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).getAction());

        push("title", "Bob", "body", "Bob follows you");
        shown = shown();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.have_new_notifications),
                shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\nAna\nBob", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushImagesAreDownloaded() throws Exception {
        push("title", "Ana", "body", "Ana posted", "bigImage", "https://localhost/art/E57373.jpg",
                "miniImage", "https://localhost/art/64B5F6.jpg");
        Notification shown = shown();
        assertTrue(shown.extras.getParcelable(Notification.EXTRA_PICTURE) instanceof Bitmap);
        assertTrue(shown.getLargeIcon() != null);
    }

    @Test
    public void pushThatMustCloseTheAppClosesIt() throws Exception {
        user("nc");
        MainActivity main = MoreTest.start().get();
        push("mustCloseApp", "1");
        assertTrue(main.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("mustReload", false));
    }

    @Test
    public void openedPushGoesThroughTheSplashToItsLink() throws Exception {
        user("no");
        AppApplication.uninitialize();
        push("title", "Ana", "body", "Ana commented", "deeplink", "/post/7", "trackingCode", "T2");
        shown().contentIntent.send();
        Stub.until(() -> reported("register/pushopened"));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(0, prefs("notifications").getInt("numberPushNotifications", -1));

        ActivityController<MainActivity> main = main(splash(start));
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main.newIntent(link);
        Intent post = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(7, post.getIntExtra("postId", 0));
    }

    @Test
    public void dismissedPushIsReported() throws Exception {
        push("title", "Ana", "body", "Ana commented", "trackingCode", "T3");
        shown().deleteIntent.send();
        Stub.until(() -> reported("register/pushdismissed"));
        assertEquals(0, prefs("notifications").getInt("numberPushNotifications", -1));
    }

    @Test
    public void refreshedTokenIsStoredAndRegistered() throws Exception {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs("install").getString("FirebaseToken", ""));
        Stub.until(() -> prefs("install").getBoolean("deviceRegistered", false));
    }

    @Test
    public void tokenIsSentAgainOnlyWhenNewFailedOrOfAnotherVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new FirebaseTokenRegisterer(app);
        assertEquals(1, registrations());
        new FirebaseTokenRegisterer(app);
        assertEquals(1, registrations());
        prefs("install").edit().putBoolean("deviceRegistered", false).commit();
        new FirebaseTokenRegisterer(app);
        assertEquals(2, registrations());
        prefs("install").edit().putInt("app_version", 0).commit();
        new FirebaseTokenRegisterer(app);
        assertEquals(3, registrations());
        assertTrue(prefs("install").getBoolean("deviceRegistered", false));
    }

    @Test
    public void languageChangeUnregistersTheDevice() throws Exception {
        user("nl");
        MainActivity main = MoreTest.more();
        main.findViewById(R.id.more_language).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(languages).clickOnItem(1 - languages.getListView().getCheckedItemPosition());
        Stub.until(() -> reported("register/unregister"));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    /** The settings screen's rows once loaded. */
    private static LinearLayout settings(Intent intent) throws Exception {
        NotificationsSettingsActivity screen = Robolectric.buildActivity(NotificationsSettingsActivity.class, intent)
                .setup().get();
        Stub.until(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return screen.findViewById(R.id.push_layout);
    }

    // ---------------------------------------------------------------- helpers

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Signs a new user up; returns its session (token, nick), which stays in use. */
    static String[] user(String prefix) throws Exception {
        String nick = Stub.signUp(prefix + System.nanoTime() % 100000000);
        return new String[]{prefs("user").getString("token", ""), nick};
    }

    static void use(String[] session) {
        prefs("user").edit().putString("token", session[0]).putString("nick", session[1]).commit();
    }

    /** The main screen that a started splash screen opens. */
    static ActivityController<MainActivity> main(ActivityController<SplashActivity> splash) throws Exception {
        Intent[] next = new Intent[1];
        Stub.until(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** Delivers a push message with the given data (key, value, ...) as the push service does. */
    private static void push(String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2)
            map.put(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(map));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Notification shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** Device registrations answered so far, once every call started before has ended. */
    private static long registrations() throws Exception {
        boolean[] done = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        Stub.until(() -> done[0]);
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Api response with code 200 to register/device:")).count();
    }

    /** Starts the splash screen of an app already past its onboarding. */
    static ActivityController<SplashActivity> splash(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstStart", false).commit();
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** The notifications list once loaded, laid out. */
    private static RecyclerView list(MainActivity main) throws Exception {
        Stub.until(() -> {
            RecyclerView list = main.findViewById(R.id.notifications_list);
            return list != null && list.getAdapter() != null;
        });
        RecyclerView list = main.findViewById(R.id.notifications_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static boolean isNew(View row) {
        return ((ColorDrawable) row.getBackground()).getColor()
                == ContextCompat.getColor(row.getContext(), R.color.colorDisabled);
    }

    static boolean reported(String path) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Api response with code 200 to " + path + ":"));
    }

    private static void follow(String nick) throws Exception {
        boolean[] done = new boolean[1];
        LTMSimpleUser user = new LTMSimpleUser();
        user.setNick(nick);
        new FollowUserParser(new FollowUserParser.FollowUserListener() {
            @Override
            public void sucessFollow(LTMSimpleUser user, boolean following, ArrayList<Medal> medals, Points points) {
                done[0] = true;
            }

            @Override
            public void errorFollow(LTMSimpleUser user, String message) {
                throw new AssertionError(message);
            }
        }, user).execute();
        Stub.until(() -> done[0]);
    }

    private static void like(int post) throws Exception {
        boolean[] done = new boolean[1];
        new LikePostParser(new LikePostParser.LikePostListener() {
            @Override
            public void onLikePostSuccess(int idPost, boolean liked, ArrayList<Medal> medals, Points points) {
                done[0] = true;
            }

            @Override
            public void onLikePostError(int idPost, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        }, post).execute();
        Stub.until(() -> done[0]);
    }

    /** Publishes a one-picture post as the current user; returns its id. */
    static int publish(String description) throws Exception {
        File file = File.createTempFile("pic", ".jpg");
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(Uri.fromFile(file));
        boolean[] done = new boolean[1];
        new UploadPostParser(new UploadPostParser.UploadPostListener() {
            @Override
            public void onUploadPostSuccess(ArrayList<Medal> medals, Points points) {
                done[0] = true;
            }

            @Override
            public void onUploadPostError(SimpleArrayMap<String, String> errors) {
                throw new AssertionError(errors.toString());
            }
        }, 1, "A post", description, 1, false, pictures).execute();
        Stub.until(() -> done[0]);
        int[] id = new int[1];
        new ProfilePostsParser(new ProfilePostsParser.ProfilePostsListener() {
            @Override
            public void onLoadComplete(ArrayList<Post> posts, LTMUser profile) {
                id[0] = posts.get(0).getId();
            }

            @Override
            public void onLoadError(String message) {
                throw new AssertionError(message);
            }
        }, prefs("user").getString("nick", ""), 1).execute();
        Stub.until(() -> id[0] != 0);
        return id[0];
    }
}
