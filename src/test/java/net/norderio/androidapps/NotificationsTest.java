package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import net.norderio.androidapps.data.net.content.LikePostParser;
import net.norderio.androidapps.data.net.content.UploadPostParser;
import net.norderio.androidapps.data.net.user.FollowUserParser;
import net.norderio.androidapps.data.net.user.ProfilePostsParser;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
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
        MainActivity main = main().get();
        main.findViewById(R.id.item3).performClick();
        RecyclerView list = list(main);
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
        MainActivity main = main().get();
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
        String[] me = user("nb");
        MainActivity main = main().get();
        View badge = main.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        main.findViewById(R.id.item3).performClick();
        list(main);
        assertEquals(View.GONE, badge.getVisibility());

        // seen ones give no badge at the next start
        main = main().get();
        badge = main.findViewById(R.id.badge);
        assertEquals(View.GONE, badge.getVisibility());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("markNotifiactions"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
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

    /** Starts the app from the launcher, up to the main screen. */
    static ActivityController<MainActivity> main() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstStart", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        Stub.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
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

    static void follow(String nick) throws Exception {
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
            public void onUploadPostError(android.support.v4.util.SimpleArrayMap<String, String> errors) {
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
