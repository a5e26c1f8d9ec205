/*
 * Checks the start path and the rules every screen shares. Stub.boot returns the intent the splash
 * starts; the tests check its target, flags, extras and the recorded launch time. They also cover
 * upgrading a version-3 database, a blocking splash and an init error, both ways out of
 * onboarding, a deep link arriving at a running splash, restarts through the splash, closing
 * screens that need a login, and falling back to Spanish.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.NotificationsSettingsActivity;
import net.norderio.androidapps.ui.activities.OnBoardingActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.presenters.SplashPresenter;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start path (splash, init, onboarding) and the rules every in-app screen follows (LTMActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The server is started before every test; nothing is seeded, so each test registers any user
     * it needs.
     */
    @Before
    public void server() throws Exception {
        Stub.start();
    }

    @Test
    public void startInitsAndOpensMainOrProfileCreation() throws Exception {
        // A guest boot goes to MainActivity with clear-top and new-task flags and a splash extra.
        // It also records the launch time, whose first ten characters must be today's date.
        Intent next = Stub.boot();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(next.hasExtra("splash"));
        assertEquals(DateTime.now().toString("yyyy-MM-dd"), Stub.prefs(null).getString("lastAppLaunch", "").substring(0, 10));

        // The timestamp makes the email unique on each run. This account is registered with no
        // profile, so the next boot goes to profile creation instead of the home screen.
        Stub.register("n" + System.nanoTime() + "@example.com");
        next = Stub.boot();
        assertEquals(ChangeProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppApplication.mustCreateProfile());
    }

    @Test
    public void startUpgradesADatabaseOfVersionThree() throws Exception {
        // Creates the app database at version 3 with only the old tables; booting must upgrade it
        // and leave filters readable.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("ltmAppDB", 0, null);
        for (String table : new String[] {"categories (id INTEGER PRIMARY KEY, name, image)",
                "posttypes (id INTEGER PRIMARY KEY, name, template, can_publish, icon, share_text)",
                "medals (id INTEGER PRIMARY KEY, name, description, image)",
                "searches (_id INTEGER PRIMARY KEY AUTOINCREMENT, suggest_text_1, suggest_intent_data)"})
            old.execSQL("CREATE TABLE " + table);
        old.setVersion(3);
        old.close();
        assertEquals(MainActivity.class.getName(), Stub.boot().getComponent().getClassName());
        assertFalse(DbHelper.readFilters(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void blockingSplashStopsAndInitErrorClosesTheApp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Stub.next(splash);
        // The app is marked uninitialized first, so the assertion below shows that the blocking
        // splash did not initialize it.
        AppApplication.uninitialize();
        Splash blocking = new Splash();
        blocking.setContent("<p>Please update the app</p>");
        blocking.setBlocking(true);
        // Only the blocking splash is given; every other init value is empty, false or null.
        new SplashPresenter(splash).gotInitInfo(null, blocking, new ArrayList<>(), false, null, false, null, null, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(AppApplication.initialized());
        // No next screen may start while a blocking splash is shown; the negative button then
        // closes the splash screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Stub.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());

        SplashActivity failing = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Stub.next(failing);
        // The error text is shown as given, and the positive button closes the app's start screen.
        new SplashPresenter(failing).onGetInitInfoError("No connection");
        assertEquals("No connection", Stub.alertText());
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(failing.isFinishing());
    }

    @Test
    public void onboardingSkipOrDoneGoesToMain() throws Exception {
        // The first start after init leads to onboarding instead of the home screen.
        Intent intro = Stub.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(AppApplication.initialized());
        assertEquals(OnBoardingActivity.class.getName(), intro.getComponent().getClassName());

        OnBoardingActivity skipped = Robolectric.buildActivity(OnBoardingActivity.class, intro).setup().get();
        // Skipping clears firstStart, starts MainActivity with the splash extra and finishes
        // onboarding.
        skipped.findViewById(R.id.skip).performClick();
        assertFalse(Stub.prefs(null).getBoolean("firstStart", true));
        Intent main = shadowOf(skipped).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.hasExtra("splash"));
        assertTrue(skipped.isFinishing());

        // firstStart is set back to true so a second onboarding can go through its pages to the
        // done button.
        Stub.prefs(null).edit().putBoolean("firstStart", true).commit();
        OnBoardingActivity done = Robolectric.buildActivity(OnBoardingActivity.class, intro).setup().get();
        done.findViewById(R.id.next).performClick();
        done.findViewById(R.id.next).performClick();
        // The done button only shows on the last page, reached after two next clicks, so the test
        // waits until it is shown.
        Stub.until(() -> done.findViewById(R.id.done).isShown());
        done.findViewById(R.id.done).performClick();
        assertFalse(Stub.prefs(null).getBoolean("firstStart", true));
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newStartOfTheRunningSplashKeepsItsDeepLink() throws Exception {
        ActivityController<SplashActivity> splash = Stub.splash(null);
        Stub.next(splash.get());
        // A new intent delivered to the running splash must replace its deep link; the following
        // next screen carries "/notifications".
        splash.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("deeplink", "/notifications"));
        assertEquals("/notifications", Stub.next(splash.get()).getStringExtra("deeplink"));
    }

    @Test
    public void screensRestartThroughTheSplashAfterADayOrWhenToldTo() throws Exception {
        Stub.boot();
        // A last launch two days back is older than one day, so a newly created screen restarts
        // through the splash and finishes.
        Stub.prefs(null).edit().putString("lastAppLaunch", DateTime.now().minusDays(2).toString("yyyy-MM-dd HH:mm:ss")).commit();
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertRestarted(old);

        Stub.boot();
        // After a fresh boot, the mustReload flag alone is enough to force the same restart.
        Stub.prefs(null).edit().putBoolean("mustReload", true).commit();
        assertRestarted(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void screensNeedingLoginCloseWithoutIt() throws Exception {
        Stub.boot();
        // After a guest boot no one is logged in, so this screen finishes as soon as it is set up.
        ActivityController<NotificationsSettingsActivity> settings =
                Robolectric.buildActivity(NotificationsSettingsActivity.class).setup();
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void languageIsOneOfTheLocalesOrSpanish() throws Exception {
        Stub.boot();
        // "fr" is not one of the app's locales: the screen falls back to Spanish and rewrites the
        // preference to "es". "en" is kept as it is.
        Stub.prefs(null).edit().putString("Locale.Helper.Selected.Language", "fr").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("es", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals("es", Stub.prefs(null).getString("Locale.Helper.Selected.Language", ""));

        Stub.prefs(null).edit().putString("Locale.Helper.Selected.Language", "en").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Locale.ENGLISH.getLanguage(), main.getResources().getConfiguration().locale.getLanguage());
    }

    private static void assertRestarted(Activity screen) {
        // A restart means the next started activity is SplashActivity with ACTION_MAIN, and the
        // old screen is finishing.
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, restart.getAction());
        assertTrue(screen.isFinishing());
    }
}
