/*
 * Tests the last tab of MainActivity, the More tab, against the Stub environment. The static
 * helpers more, click and open are package-visible, so other test classes can reach this tab and
 * its screens too. more switches the pager to its last page and waits until the tab's views exist.
 * click returns the intent an entry starts, and open builds the screen from that intent. The tests
 * check which entries a logged-out user sees, where each entry leads, the HTML shown in web
 * sections, the contact mail and the restart after a language change.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The More tab: logout, language, contact, the web sections, About and the entries that open
 * other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * Only the Stub environment is started here; every test launches MainActivity itself through
     * more or Stub.launch.
     */
    @Before
    public void server() throws Exception {
        Stub.start();
    }

    /** Starts the app and shows the More tab, the last one. */
    static MainActivity more() throws Exception {
        return more(Stub.launch());
    }

    /**
     * Takes a controller the caller already holds, so a test can still deliver new intents to the
     * same activity. getCount() - 1 selects the last page, e.g. 5 pages gives index 4. Passing
     * false skips the scroll animation so the switch happens at once.
     */
    static MainActivity more(ActivityController<MainActivity> started) throws Exception {
        MainActivity main = started.get();
        ViewPager pager = main.findViewById(R.id.posts_fragment_container);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        // The logout view only exists once the tab's fragment has inflated its layout, so its
        // presence marks the tab as ready.
        Stub.until(() -> main.findViewById(R.id.more_logout) != null);
        return main;
    }

    /**
     * Returns the intent the click started, or null when nothing was started.
     */
    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app and opens the screen of a More entry. */
    static <T extends Activity> T open(int entry, Class<T> screen) throws Exception {
        // The screen is built from the intent the More entry started, so it receives the same
        // extras the app would pass.
        return Robolectric.buildActivity(screen, click(more(), entry)).setup().get();
    }

    /**
     * Logging out from More and confirming the dialog ends the session. The refresh intent,
     * delivered back to the same MainActivity, rebuilds the pager with the four logged-out pages.
     */
    @Test
    public void logoutShowsTheLoggedOutTabs() throws Exception {
        Stub.signUp(Stub.nick("m"));
        ActivityController<MainActivity> controller = Stub.launch();
        MainActivity main = more(controller);
        main.findViewById(R.id.more_logout).performClick();
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        Intent next = Stub.next(main);

        assertFalse(UserDataSource.isLogged());
        assertTrue(next.getBooleanExtra("refreshFragments", false));
        // The refresh intent goes to the running activity through the controller, which is why
        // this test keeps the controller from Stub.launch.
        controller.newIntent(next);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.posts_fragment_container)).getAdapter().getCount());
    }

    /**
     * Without a user, the entries that need an account are GONE while the public ones stay
     * VISIBLE.
     */
    @Test
    public void loggedOutHidesOnlyTheEntriesThatNeedAUser() throws Exception {
        MainActivity main = more();
        for (int id : new int[]{R.id.more_account, R.id.more_notifications_settings, R.id.more_invite, R.id.more_logout})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        for (int id : new int[]{R.id.more_saved_posts, R.id.more_language, R.id.more_contact, R.id.more_about_this})
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }

    /**
     * Each row pairs an entry id with the activity class its click must start; a user is signed up
     * so the account-only entries lead to their screens.
     */
    @Test
    public void entriesOpenTheirScreens() throws Exception {
        Stub.signUp(Stub.nick("m"));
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

    /**
     * About this opens AboutThisActivity and every other entry opens WebViewActivity. Each page
     * must load HTML that starts with the expected heading, and About this also shows the version
     * text.
     */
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
            // The HTML arrives asynchronously, so the test waits until the WebView has been given
            // data through loadDataWithBaseURL.
            Stub.until(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.startsWith((String) entry[1]));
            if (screen == AboutThisActivity.class)
                assertEquals("Version 1.0", ((TextView) web.findViewById(R.id.about_version)).getText().toString());
        }
    }

    /**
     * Contact starts a chooser that wraps a mailto intent in EXTRA_INTENT. The mail body must end
     * with the user's nick, the app version and the device id, each on its own CRLF-separated
     * line.
     */
    @Test
    public void contactMailCarriesNickVersionAndDevice() throws Exception {
        String nick = Stub.signUp(Stub.nick("m"));
        Intent chooser = click(more(), R.id.more_contact);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("contact@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "User: " + nick + "\r\nApp version: 1.0\r\nDevice: 9774d56d682e549c"));
    }

    /**
     * Picking the first language, Spanish, unregisters the device, logs the user out and restarts
     * at SplashActivity. The screens started after the restart, and the application context too,
     * then resolve strings in Spanish.
     */
    @Test
    public void languageChangeRestartsInTheNewLocale() throws Exception {
        Stub.signUp(Stub.nick("m"));
        MainActivity main = more();
        main.findViewById(R.id.more_language).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("español", languages.getListView().getAdapter().getItem(0));
        shadowOf(languages.getListView()).performItemClick(0);
        // The restart waits for the device to be unregistered.
        Intent restart = Stub.next(main);
        // Stub.reported is asked whether the path register/unregister was requested.
        assertTrue(Stub.reported("register/unregister"));
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(UserDataSource.isLogged());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        // The splash screen's next intent leads to MainActivity, which is built in the new locale.
        MainActivity spanish = Robolectric.buildActivity(MainActivity.class, Stub.next(splash)).setup().get();
        assertEquals("Destacados", spanish.getString(R.string.mb_featured));
        assertEquals("Aceptar", AppApplication.getInstance().getString(R.string.generic_ok));
    }
}
