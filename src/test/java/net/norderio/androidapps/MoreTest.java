package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.ui.activities.AboutThisActivity;
import net.norderio.androidapps.ui.activities.AccountActivity;
import net.norderio.androidapps.ui.activities.DrawActivity;
import net.norderio.androidapps.ui.activities.ExplorerActivity;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.NotificationsSettingsActivity;
import net.norderio.androidapps.ui.activities.PointsActivity;
import net.norderio.androidapps.ui.activities.RankingActivity;
import net.norderio.androidapps.ui.activities.RewardsActivity;
import net.norderio.androidapps.ui.activities.SavedPostsActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The More tab: logout, language, contact, the web sections, About and the entries that open
 * other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    /**
     * Starts the app as the launcher does (splash, then the main screen) and returns the main
     * screen's controller.
     */
    static ActivityController<MainActivity> start() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstStart", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] main = new Intent[1];
        Stub.until(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup();
    }

    /** Starts the app and shows the More tab, the last one. */
    static MainActivity more() throws Exception {
        return more(start());
    }

    static MainActivity more(ActivityController<MainActivity> started) throws Exception {
        MainActivity main = started.get();
        ViewPager pager = main.findViewById(R.id.posts_fragment_container);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        Stub.until(() -> main.findViewById(R.id.more_logout) != null);
        return main;
    }

    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app and opens the screen of a More entry. */
    static <T extends Activity> T open(int entry, Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, click(more(), entry)).setup().get();
    }

    static String nick() throws Exception {
        return Stub.signUp("m" + System.nanoTime() % 1000000000);
    }

    @Test
    public void logoutShowsTheLoggedOutTabs() throws Exception {
        nick();
        ActivityController<MainActivity> controller = start();
        MainActivity main = more(controller);
        main.findViewById(R.id.more_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        Stub.until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);

        assertFalse(UserDataSource.isLogged());
        assertTrue(next[0].getBooleanExtra("refreshFragments", false));
        controller.newIntent(next[0]);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.posts_fragment_container)).getAdapter().getCount());
    }

    @Test
    public void loggedOutHidesOnlyTheEntriesThatNeedAUser() throws Exception {
        MainActivity main = more();
        for (int id : new int[]{R.id.more_account, R.id.more_notifications_settings, R.id.more_invite, R.id.more_logout})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        for (int id : new int[]{R.id.more_saved_posts, R.id.more_language, R.id.more_contact, R.id.more_about_this})
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        nick();
        MainActivity main = more();
        Object[][] entries = {{R.id.more_account, AccountActivity.class},
                {R.id.more_notifications_settings, NotificationsSettingsActivity.class},
                {R.id.more_invite, InviteFriendsActivity.class}, {R.id.more_saved_posts, SavedPostsActivity.class},
                {R.id.more_explore, ExplorerActivity.class}, {R.id.more_ranking, RankingActivity.class},
                {R.id.more_points, PointsActivity.class}, {R.id.more_rewards, RewardsActivity.class},
                {R.id.more_draw, DrawActivity.class}};
        for (Object[] entry : entries)
            assertEquals(((Class<?>) entry[1]).getName(), click(main, (Integer) entry[0]).getComponent().getClassName());
    }

    @Test
    public void webSectionsAndAboutShowTheServersHtml() throws Exception {
        MainActivity main = more();
        Object[][] entries = {{R.id.more_terms, "<h1>Terms of use</h1>"}, {R.id.more_privacy, "<h1>Privacy</h1>"},
                {R.id.more_about_us, "<h1>About</h1>"}, {R.id.more_about_this, "<h1>About</h1>"}};
        for (Object[] entry : entries) {
            Intent intent = click(main, (Integer) entry[0]);
            Class<? extends Activity> screen = entry[0].equals(R.id.more_about_this) ? AboutThisActivity.class : WebViewActivity.class;
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            Activity web = Robolectric.buildActivity(screen, intent).setup().get();
            WebView view = web.findViewById(R.id.webview);
            Stub.until(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.startsWith((String) entry[1]));
            if (screen == AboutThisActivity.class)
                assertEquals("Version 1.0", ((TextView) web.findViewById(R.id.about_version)).getText().toString());
        }
    }

    @Test
    public void contactMailCarriesNickVersionAndDevice() throws Exception {
        String nick = nick();
        Intent chooser = click(more(), R.id.more_contact);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("contact@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "User: " + nick + "\r\nApp version: 1.0\r\nDevice: 9774d56d682e549c"));
    }

    @Test
    public void languageChangeRestartsInTheNewLocale() throws Exception {
        nick();
        MainActivity main = more();
        main.findViewById(R.id.more_language).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("español", languages.getListView().getAdapter().getItem(0));
        shadowOf(languages.getListView()).performItemClick(0);
        Intent[] restart = new Intent[1];
        Stub.until(() -> (restart[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), restart[0].getComponent().getClassName());
        assertFalse(UserDataSource.isLogged());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart[0]).setup().get();
        Intent[] next = new Intent[1];
        Stub.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity spanish = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertEquals("Destacados", spanish.getString(R.string.mb_featured));
        assertEquals("Aceptar", AppApplication.getInstance().getString(R.string.generic_ok));
    }
}
