/*
 * Robolectric tests for notifications: the notifications tab's list and how it marks new rows, the
 * tab's badge, the settings screen, push messages turned into system notifications, and
 * registration of the push token. Pushes are delivered by calling
 * MyFirebaseMessagingService.onMessageReceived directly through push(), which then idles the main
 * looper so posted work runs. shown() reads notification id 0 from the shadow NotificationManager.
 * Asynchronous loads are awaited with Stub.until, and list() waits for the adapter before laying
 * the RecyclerView out, so getChildAt returns real rows. Each test runs with the default zone
 * forced to UTC, and that default is restored afterwards.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import net.norderio.androidapps.data.net.content.LikePostParser;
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

    /**
     * Captured when the test instance is built, before server() changes the default, so zone() can
     * put back whatever the JVM had; without this, UTC would stay the default for every later test
     * in the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void server() throws Exception {
        Stub.start();
        // The device is not on the server's time (Europe/Madrid).
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void zone() {
        // Runs even when a test fails, so the forced UTC zone never outlives its test.
        TimeZone.setDefault(zone);
    }

    @Test
    public void tabMarksNewOnesAndOpensEachKind() throws Exception {
        // me keeps this user's token and nick, because the fan's sign-up below replaces the stored
        // session and use(me) must write it back before launching.
        String[] me = user("nt");
        // The returned post id is checked later as the postId extra of the FullPostActivity that
        // the like row opens.
        int post = Stub.publish(1, "A title", "Some words", 1);
        String fan = Stub.signUp(Stub.nick("nf"));
        Stub.follow(me[1]);
        // The like is sent before use(me) restores the session, so it comes from the fan and lands
        // on this user's post.
        Stub.call(LikePostParser.LikePostListener.class, l -> new LikePostParser(l, post));
        use(me);
        MainActivity main = Stub.launch().get();
        // item3 is the tab that shows the notifications; list() then waits until its adapter
        // exists.
        main.findViewById(R.id.item3).performClick();
        RecyclerView list = list(main);
        // the like, the follow and the welcome, then the spacer
        assertEquals(3 + 1, list.getAdapter().getItemCount());
        // All three rows count as new because nothing had been seen before this first opening.
        for (int i = 0; i < 3; i++)
            assertTrue(isNew(list.getChildAt(i)));
        // Opening the tab stores the last notification seen; this value is what lets a later load
        // mark only newer rows as new.
        assertFalse(Stub.prefs("notifications").getString("lastNotification", "").isEmpty());

        // Rows are newest first, so row 0 is the like, row 1 the follow and row 2 the welcome;
        // each kind opens a different target.
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(post, opened.getIntExtra("postId", 0));
        list.getChildAt(1).performClick();
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(fan, opened.getStringExtra("nick"));
        // The follow message is a Spanned whose first StyleSpan covers exactly "@" plus the fan's
        // nick.
        Spanned follow = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.notification_message)).getText();
        StyleSpan bold = follow.getSpans(0, follow.length(), StyleSpan.class)[0];
        assertEquals("@" + fan, follow.subSequence(follow.getSpanStart(bold), follow.getSpanEnd(bold)).toString());
        list.getChildAt(2).performClick();
        // The welcome row opens a dialog, not an activity, so its text is read from the latest
        // dialog.
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(text.getText().toString().startsWith("Share your pictures"));
    }

    @Test
    public void onlyNotificationsAfterTheLastSeenOneAreNew() throws Exception {
        String[] me = user("nn");
        MainActivity main = Stub.launch().get();
        main.findViewById(R.id.item3).performClick();
        assertTrue(isNew(list(main).getChildAt(0)));
        // Waits a second so the follow created next is stamped later than the welcome, which was
        // recorded as last seen when the tab first opened.
        Thread.sleep(1000);
        Stub.signUp(Stub.nick("nm"));
        Stub.follow(me[1]);
        use(me);
        // The fragment already shown is refreshed in place, so it reloads using the last-seen
        // value stored by the first opening.
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            if (tab instanceof NotificationsFragment)
                ((NotificationsFragment) tab).onRefresh();
        // 3 means the follow, the welcome and the spacer.
        Stub.until(() -> ((RecyclerView) main.findViewById(R.id.notifications_list)).getAdapter().getItemCount() == 3);
        RecyclerView list = list(main);
        // Only the follow is newer than the stored last-seen notification; the welcome row is now
        // old.
        assertTrue(isNew(list.getChildAt(0)));
        assertFalse(isNew(list.getChildAt(1)));
    }

    @Test
    public void badgeFollowsTheServerAndPushesAndClearsOnTheTab() throws Exception {
        Stub.signUp(Stub.nick("nb"));
        MainActivity main = Stub.launch().get();
        View badge = main.findViewById(R.id.badge);
        // A fresh user has an unseen welcome, so the badge is shown as soon as the activity
        // launches.
        assertEquals(View.VISIBLE, badge.getVisibility());
        main.findViewById(R.id.item3).performClick();
        // Loading the tab marks everything as seen, and that clears the badge.
        list(main);
        assertEquals(View.GONE, badge.getVisibility());

        // seen ones give no badge at the next start, and a push gives it again
        main = Stub.launch().get();
        badge = main.findViewById(R.id.badge);
        assertEquals(View.GONE, badge.getVisibility());
        // push() idles the looper, so the badge is visible again without any reload.
        push("title", "Ana", "body", "Ana likes your post");
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void settingsFromTheMoreTabSaveOneSwitch() throws Exception {
        Stub.signUp(Stub.nick("ns"));
        // MoreTest.click taps the settings entry on the More tab and returns the intent that entry
        // started.
        Intent intent = MoreTest.click(MoreTest.more(), R.id.more_notifications_settings);
        LinearLayout rows = settings(intent);
        assertEquals(3, rows.getChildCount());
        SwitchCompat first = rows.getChildAt(0).findViewById(R.id.switch_notification);
        assertTrue(first.isChecked());
        // Toggling a switch saves it and shows a dialog until the save ends; the test waits for
        // that dialog to close.
        first.performClick();
        Stub.until(() -> !(ShadowDialog.getLatestDialog().isShowing()));

        // The screen is built again from the same intent, so the switches come from a fresh load:
        // only the first one changed, and the second stays checked.
        rows = settings(intent);
        assertFalse(((SwitchCompat) rows.getChildAt(0).findViewById(R.id.switch_notification)).isChecked());
        assertTrue(((SwitchCompat) rows.getChildAt(1).findViewById(R.id.switch_notification)).isChecked());
    }

    @Test
    public void firstPushIsShownAndLaterOnesAreSummed() throws Exception {
        push("title", "Ana", "body", "Ana likes your post", "trackingCode", "T1");
        // Waits until receipt of this tracked push has been reported to the server.
        Stub.until(() -> Stub.reported("register/pushreceived"));
        Notification shown = shown();
        assertEquals("Ana", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana likes your post", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The last broadcast sent by the application must carry the action "markNotifiactions".
        assertEquals("markNotifiactions", last(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).getAction());

        // A second push replaces notification 0 with a summary: the title becomes
        // have_new_notifications, and the text puts each push's title after a newline, which is
        // why it starts with one.
        push("title", "Bob", "body", "Bob follows you");
        shown = shown();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.have_new_notifications),
                shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\nAna\nBob", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushImagesAreDownloaded() throws Exception {
        // Both images are downloaded before the notification is posted; one becomes the big
        // picture bitmap and the other the large icon.
        push("title", "Ana", "body", "Ana posted", "bigImage", "https://localhost/art/E57373.jpg",
                "miniImage", "https://localhost/art/64B5F6.jpg");
        Notification shown = shown();
        assertTrue(shown.extras.getParcelable(Notification.EXTRA_PICTURE) instanceof Bitmap);
        assertTrue(shown.getLargeIcon() != null);
    }

    @Test
    public void pushThatMustCloseTheAppClosesIt() throws Exception {
        Stub.signUp(Stub.nick("nc"));
        MainActivity main = Stub.launch().get();
        // mustCloseApp set to "1" finishes the running activity and sets mustReload in the default
        // preferences, which the next assertion reads.
        push("mustCloseApp", "1");
        assertTrue(main.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("mustReload", false));
    }

    @Test
    public void openedPushGoesThroughTheSplashToItsLink() throws Exception {
        Stub.signUp(Stub.nick("no"));
        // Uninitializing the application forces the opened push through the splash rather than
        // straight to its link.
        AppApplication.uninitialize();
        push("title", "Ana", "body", "Ana commented", "deeplink", "/post/7", "trackingCode", "T2");
        shown().contentIntent.send();
        // Sending the content intent reports the opening and resets numberPushNotifications to 0.
        Stub.until(() -> Stub.reported("register/pushopened"));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(0, Stub.prefs("notifications").getInt("numberPushNotifications", -1));

        // The splash that the push started is run, and its next intent builds MainActivity; the
        // deep link it then starts is handed over through newIntent and routes "/post/7" to
        // FullPostActivity with postId 7.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                Stub.next(Stub.splash(start).get())).setup();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main.newIntent(link);
        Intent post = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(7, post.getIntExtra("postId", 0));
    }

    @Test
    public void dismissedPushIsReported() throws Exception {
        push("title", "Ana", "body", "Ana commented", "trackingCode", "T3");
        // The delete intent fires when the user dismisses the notification; it reports that and
        // also resets the counter to 0.
        shown().deleteIntent.send();
        Stub.until(() -> Stub.reported("register/pushdismissed"));
        assertEquals(0, Stub.prefs("notifications").getInt("numberPushNotifications", -1));
    }

    @Test
    public void refreshedTokenIsStoredAndRegistered() throws Exception {
        // onTokenRefresh stores the current token in the "install" preferences and registers the
        // device asynchronously; the wait ends once deviceRegistered is true.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Stub.prefs("install").getString("FirebaseToken", ""));
        Stub.until(() -> Stub.prefs("install").getBoolean("deviceRegistered", false));
    }

    @Test
    public void tokenIsSentAgainOnlyWhenNewFailedOrOfAnotherVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Building a FirebaseTokenRegisterer starts the registration check; registrations() counts
        // only successful answers.
        new FirebaseTokenRegisterer(app);
        assertEquals(1, registrations());
        // A second instance sends nothing, since the device is registered and the stored version
        // has not changed.
        new FirebaseTokenRegisterer(app);
        assertEquals(1, registrations());
        // commit writes synchronously, so the next registerer already sees deviceRegistered as
        // false and registers again.
        Stub.prefs("install").edit().putBoolean("deviceRegistered", false).commit();
        new FirebaseTokenRegisterer(app);
        assertEquals(2, registrations());
        // A stored app_version of 0 differs from the running version, so the token is sent again
        // and the count reaches 3.
        Stub.prefs("install").edit().putInt("app_version", 0).commit();
        new FirebaseTokenRegisterer(app);
        assertEquals(3, registrations());
        assertTrue(Stub.prefs("install").getBoolean("deviceRegistered", false));
    }

    /** The settings screen's rows once loaded. */
    private static LinearLayout settings(Intent intent) throws Exception {
        NotificationsSettingsActivity screen = Robolectric.buildActivity(NotificationsSettingsActivity.class, intent)
                .setup().get();
        // The rows are filled only after the load, which is over once loading_layout is GONE.
        Stub.until(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return screen.findViewById(R.id.push_layout);
    }

    // ---------------------------------------------------------------- helpers

    /** Signs a new user up; returns its session (token, nick), which stays in use. */
    private static String[] user(String prefix) throws Exception {
        String nick = Stub.signUp(Stub.nick(prefix));
        // The token is read right after sign-up, while this user's session is still the stored
        // one.
        return new String[]{Stub.prefs("user").getString("token", ""), nick};
    }

    private static void use(String[] session) {
        // commit rather than apply, so the activity launched next reads this session.
        Stub.prefs("user").edit().putString("token", session[0]).putString("nick", session[1]).commit();
    }

    /** Delivers a push message with the given data (key, value, ...) as the push service does. */
    private static void push(String... data) {
        // Arguments come in key/value pairs; for example, ("mustCloseApp", "1") gives
        // {mustCloseApp=1}. An odd count throws on data[i + 1].
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2)
            map.put(data[i], data[i + 1]);
        // A new service instance is built for every push, so anything that carries over between
        // pushes, such as the summed second notification, is not kept in instance fields.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(map));
        // Runs the work the service posted to the main thread, such as updating the badge or
        // finishing the activity, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Notification shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push is shown under id 0, so a later push replaces the earlier notification
        // instead of adding one.
        return shadowOf(manager).getNotification(0);
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list; callers use it only after a broadcast is expected.
        return list.get(list.size() - 1);
    }

    /** Device registrations answered so far, once every call started before has ended. */
    private static long registrations() throws Exception {
        boolean[] done = new boolean[1];
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
        // AsyncTask queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        Stub.until(() -> done[0]);
        // Only log lines for register/device answered with code 200 are counted, so failed
        // registrations do not count.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Api response with code 200 to register/device:")).count();
    }

    /** The notifications list once loaded, laid out. */
    private static RecyclerView list(MainActivity main) throws Exception {
        Stub.until(() -> {
            RecyclerView list = main.findViewById(R.id.notifications_list);
            // The view is null until the tab's fragment has its layout, and the adapter is set
            // only once the load has answered.
            return list != null && list.getAdapter() != null;
        });
        // Laying the list out creates its child rows; without this, getChildAt would return null.
        return (RecyclerView) Stub.laidOut(main.findViewById(R.id.notifications_list));
    }

    private static boolean isNew(View row) {
        // A new row has a background of colorDisabled; any background that is not a ColorDrawable
        // throws ClassCastException here.
        return ((ColorDrawable) row.getBackground()).getColor()
                == ContextCompat.getColor(row.getContext(), R.color.colorDisabled);
    }
}
