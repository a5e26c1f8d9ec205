package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.login.RegisterParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.NotificationsSettingsActivity;
import net.norderio.androidapps.ui.activities.OnBoardingActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.presenters.LoginPresenter;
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

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    @Test
    public void startInitsAndOpensMainOrProfileCreation() throws Exception {
        prefs().edit().putBoolean("firstStart", false).commit();
        Intent next = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(next.hasExtra("splash"));
        assertEquals(DateTime.now().toString("yyyy-MM-dd"), prefs().getString("lastAppLaunch", "").substring(0, 10));

        registerWithoutNick();
        next = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(ChangeProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppApplication.mustCreateProfile());
    }

    @Test
    public void blockingSplashStopsAndInitErrorClosesTheApp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash);
        AppApplication.uninitialize();
        Splash blocking = new Splash();
        blocking.setContent("<p>Please update the app</p>");
        blocking.setBlocking(true);
        new SplashPresenter(splash).gotInitInfo(null, blocking, new ArrayList<>(), false, null, false, null, null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(AppApplication.initialized());
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());

        SplashActivity failing = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(failing);
        new SplashPresenter(failing).onGetInitInfoError("No connection");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failing.isFinishing());
    }

    @Test
    public void onboardingSkipOrDoneGoesToMain() throws Exception {
        Intent intro = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(OnBoardingActivity.class.getName(), intro.getComponent().getClassName());

        OnBoardingActivity skipped = Robolectric.buildActivity(OnBoardingActivity.class, intro).setup().get();
        skipped.findViewById(R.id.skip).performClick();
        assertFalse(prefs().getBoolean("firstStart", true));
        Intent main = shadowOf(skipped).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.hasExtra("splash"));
        assertTrue(skipped.isFinishing());

        prefs().edit().putBoolean("firstStart", true).commit();
        OnBoardingActivity done = Robolectric.buildActivity(OnBoardingActivity.class, intro).setup().get();
        done.findViewById(R.id.next).performClick();
        done.findViewById(R.id.next).performClick();
        Stub.until(() -> done.findViewById(R.id.done).isShown());
        done.findViewById(R.id.done).performClick();
        assertFalse(prefs().getBoolean("firstStart", true));
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newStartOfTheRunningSplashKeepsItsDeepLink() throws Exception {
        prefs().edit().putBoolean("firstStart", false).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        next(splash.get());
        splash.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("deeplink", "/notifications"));
        assertEquals("/notifications", next(splash.get()).getStringExtra("deeplink"));
    }

    @Test
    public void screensRestartThroughTheSplashAfterADayOrWhenToldTo() throws Exception {
        initApp();
        prefs().edit().putString("lastAppLaunch", DateTime.now().minusDays(2).toString("yyyy-MM-dd HH:mm:ss")).commit();
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertRestarted(old);

        initApp();
        prefs().edit().putBoolean("mustReload", true).commit();
        assertRestarted(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void screensNeedingLoginCloseWithoutIt() throws Exception {
        initApp();
        ActivityController<NotificationsSettingsActivity> settings =
                Robolectric.buildActivity(NotificationsSettingsActivity.class).setup();
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void languageIsOneOfTheLocalesOrSpanish() throws Exception {
        initApp();
        prefs().edit().putString("Locale.Helper.Selected.Language", "fr").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("es", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals("es", prefs().getString("Locale.Helper.Selected.Language", ""));

        prefs().edit().putString("Locale.Helper.Selected.Language", "en").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Locale.ENGLISH.getLanguage(), main.getResources().getConfiguration().locale.getLanguage());
    }

    private static void assertRestarted(Activity screen) {
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, restart.getAction());
        assertTrue(screen.isFinishing());
    }

    /** Runs the start once, so the app is initialised as the screens need. */
    static void initApp() throws Exception {
        next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        Stub.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Signs a new user up through the app's call and keeps the session, with no nick chosen yet. */
    private static void registerWithoutNick() throws Exception {
        LoginPresenter.logOut();
        boolean[] done = new boolean[1];
        new RegisterParser(new RegisterParser.RegisterParserListener() {
            @Override
            public void onRegisterComplete(LTMUser user, ArrayList<Medal> medals, Points points) {
                UserDataSource.saveUser(user);
                done[0] = true;
            }

            @Override
            public void onRegisterError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        }, "n" + System.nanoTime() + "@example.com", "secret1").execute();
        Stub.until(() -> done[0]);
    }
}
