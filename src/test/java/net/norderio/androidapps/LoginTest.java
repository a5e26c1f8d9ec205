/*
 * Drives the sign-in, sign-up and logout flows of the app under Robolectric. Every test starts the
 * Stub environment and boots the app, then works a real LoginActivity, RegisterActivity or
 * MainActivity by typing into fields and clicking buttons. It checks the outcome through the next
 * intent the screen starts, alert texts, field errors, UserDataSource and the "login" shared
 * preferences. Users come from Stub.signUp, and every one of them can log in with the password
 * "secret1". Tests that need a clean state call LoginPresenter.logOut before building the screen.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import java.time.Duration;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.user.UserProfileParser;
import net.norderio.androidapps.data.net.user.UserReportParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.LoginActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.RegisterActivity;
import net.norderio.androidapps.ui.activities.WebViewActivity;
import net.norderio.androidapps.ui.presenters.LoginPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs before every test, so each one gets a fresh Stub environment; start has to come before
     * boot.
     */
    @Before
    public void startApp() throws Exception {
        Stub.start();
        // The app starts through the splash screen, whose init call the login screens need.
        Stub.boot();
    }

    /**
     * Checks a full password login: a user signed up through Stub logs in by nick, MainActivity is
     * asked to refresh its fragments, the nick and the login method are stored, and the login
     * screen closes.
     */
    @Test
    public void passwordLoginSavesUserAndGoesToMain() throws Exception {
        // The modulo keeps the suffix to at most eight digits, so the nick stays short and still
        // differs between runs, e.g. 1234567890123 % 100000000 = 67890123 gives "pw67890123".
        String nick = Stub.signUp("pw" + System.nanoTime() % 100000000);
        // Starts with no session, so the login screen cannot take a user that is already logged
        // in.
        LoginPresenter.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Stub.type(login, R.id.email, nick);
        Stub.type(login, R.id.password, "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The intent the login screen starts after the server accepts the credentials.
        Intent main = Stub.next(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("refreshFragments", false));
        assertEquals(nick, UserDataSource.readNick());
        // A default of -1 makes the assertion fail when the key was never written.
        assertEquals(LoginPresenter.PASSWORD_LOGIN, login.getSharedPreferences("login", Context.MODE_PRIVATE)
                .getInt("loginMethod", -1));
        assertTrue(login.isFinishing());
    }

    /**
     * An empty form fails with local field errors and no alert; unknown credentials fail with the
     * server's alert, and then there is no session and no started screen.
     */
    @Test
    public void passwordLoginRefusals() throws Exception {
        LoginPresenter.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), Stub.fieldError(login, R.id.email));
        assertEquals(login.getString(R.string.error_invalid_password), Stub.fieldError(login, R.id.password));
        // No alert dialog means the empty-field check stopped the attempt before any server
        // answer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Stub.type(login, R.id.email, "nobody" + System.nanoTime());
        Stub.type(login, R.id.password, "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Wrong nick, e-mail or password", Stub.alert(null));
        // The email error from the first click is cleared by the second attempt.
        assertNull(Stub.fieldError(login, R.id.email));
        assertFalse(UserDataSource.isLogged());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Checks that a user with three reports is refused at login with a suspension alert, and that
     * confirming it closes the login screen without opening anything else.
     */
    @Test
    public void bannedUserGetsDialogThatClosesApp() throws Exception {
        String nick = Stub.signUp("ban" + System.nanoTime() % 100000000);
        // Three users report it, which bans it on the server.
        for (int i = 0; i < 3; i++) {
            // The loop index together with the time suffix gives a new nick on every turn, e.g.
            // "rep0…", "rep1…", "rep2…", so no two reports come from the same reporter.
            Stub.signUp("rep" + i + System.nanoTime() % 100000000);
            // Stub.call gets the listener interface and a factory that builds the parser around
            // that listener; the parser reports the user named by nick.
            Stub.call(UserReportParser.ReportUserListener.class, l -> new UserReportParser(l, nick, 1));
        }
        LoginPresenter.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Stub.type(login, R.id.email, nick);
        Stub.type(login, R.id.password, "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Your account is suspended after reports from other users", Stub.alert(null));
        // Confirming the dialog finishes the login screen, and the asserts below show that no
        // other activity is started.
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * A new e-mail registration logs the user in, and the app then sends them to
     * ChangeProfileActivity with mustCreateProfile set, while the stored nick is still empty.
     */
    @Test
    public void registrationLeadsToCreatingProfile() throws Exception {
        LoginPresenter.logOut();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Stub.type(register, R.id.email, "new" + System.nanoTime() + "@example.com");
        Stub.type(register, R.id.password, "secret1");
        Stub.type(register, R.id.repeat_password, "secret1");
        register.findViewById(R.id.email_sign_up_button).performClick();
        // Registration completes asynchronously, so the test waits for the session before it
        // advances the clock.
        Stub.until(UserDataSource::isLogged);
        // The server's welcome medal closes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent profile = Stub.next(register);
        assertEquals(ChangeProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("mustCreateProfile", false));
        assertTrue(AppApplication.mustCreateProfile());
        // There is no nick until the profile is created.
        assertEquals("", UserDataSource.readNick());
    }

    /**
     * Covers three local validation errors, the server refusing an e-mail that is already
     * registered, and the two legal links opening WebViewActivity.
     */
    @Test
    public void registerFormRulesRefusalAndLegalLinks() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The three inputs break one rule each: the address is malformed, the 5-character password
        // is too short, and the repeat differs in its last letter.
        Stub.type(register, R.id.email, "not an e-mail");
        Stub.type(register, R.id.password, "abcde");
        Stub.type(register, R.id.repeat_password, "abcdf");
        register.findViewById(R.id.email_sign_up_button).performClick();
        assertEquals(register.getString(R.string.error_invalid_email), Stub.fieldError(register, R.id.email));
        assertEquals(register.getString(R.string.error_password_too_short), Stub.fieldError(register, R.id.password));
        assertEquals(register.getString(R.string.error_passwords_not_match), Stub.fieldError(register, R.id.repeat_password));
        assertNull(shadowOf(register).getNextStartedActivity());

        // The duplicate case relies on signUp having registered the address nick + "@example.com".
        String nick = Stub.signUp("dup" + System.nanoTime() % 100000000);
        Stub.type(register, R.id.email, nick + "@example.com");
        Stub.type(register, R.id.password, "secret1");
        Stub.type(register, R.id.repeat_password, "secret1");
        register.findViewById(R.id.email_sign_up_button).performClick();
        assertEquals("This e-mail address is already registered", Stub.alert(null));

        // A link's position in the array must match the section extra it sends: terms is 0 and
        // privacy is 1.
        int[] links = {R.id.terms_conditions_text, R.id.privacy_policy_text};
        for (int section = 0; section < 2; section++) {
            register.findViewById(links[section]).performClick();
            Intent web = shadowOf(register).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(section, web.getIntExtra("section", -1));
        }
    }

    /**
     * Plays the Google sign-in screen by answering its result with hand-built account extras. The
     * app then registers the account, stores GOOGLE_LOGIN as the login method, opens profile
     * creation and uses the account photo as the avatar.
     */
    @Test
    public void googleLoginGoesThroughSocialLogin() throws Exception {
        LoginPresenter.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.google_login_button).performClick();
        // The sign-in intent is started for a result; it is found again so the answer can be
        // delivered to that same request.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Auth.SignInApi.ACTION_SIGN_IN, signIn.getAction());
        String mail = "g" + System.nanoTime() + "@example.com";
        // The id and the e-mail carry the time, so every run looks like a Google account the
        // server has never seen.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, "g" + System.nanoTime())
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, mail)
                .putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, "https://localhost/photo.jpg"));
        Stub.until(UserDataSource::isLogged);
        // Waits out the same self-closing welcome medal as in registration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent profile = Stub.next(login);
        assertEquals(ChangeProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(LoginPresenter.GOOGLE_LOGIN, login.getSharedPreferences("login", Context.MODE_PRIVATE)
                .getInt("loginMethod", -1));
        // The account's photo is the new user's avatar.
        String nick = Stub.nick("g");
        Stub.edit("nick", nick);
        // The parser hands the fetched profile to the listener, and the first value passed to it
        // is the LTMUser.
        LTMUser user = (LTMUser) Stub.call(UserProfileParser.UserProfileListener.class, l -> new UserProfileParser(nick, l))[0];
        assertEquals("https://localhost/photo.jpg", user.getImage().getUrl());
    }

    /**
     * Follows the Facebook button up to the point where FacebookActivity is started, then checks
     * how the app handles that activity's cancel and empty-OK results.
     */
    @Test
    public void facebookLoginRunsUpToTheSdk() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_login_button).performClick();
        // A progress dialog is shown while the Facebook screen is open, and it must close whatever
        // result comes back.
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        // Leaving Facebook's screen without logging in only closes the loading dialog.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        // A result without a login is an SDK error.
        login.findViewById(R.id.facebook_login_button).performClick();
        // RESULT_OK with null data carries no login, so the app shows its Facebook error text.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(login.getString(R.string.error_facebook_login), Stub.alert(null));
    }

    /**
     * Logout must empty the "user" preferences and every other preference file listed, and must
     * end the session.
     */
    @Test
    public void logOutClearsTheSession() throws Exception {
        Stub.signUp("out" + System.nanoTime() % 100000000);
        for (String prefs : new String[] {"login", "notifications", "draft"})
            Stub.prefs(prefs).edit().putInt("x", 1).apply();
        LoginPresenter.logOut();
        assertFalse(UserDataSource.isLogged());
        for (String prefs : new String[] {"user", "login", "notifications", "draft"})
            assertTrue(Stub.prefs(prefs).getAll().isEmpty());
    }

    /**
     * A logged-out user who taps a new-post type gets the "login_dialog" chooser, and each of its
     * buttons opens the matching screen. The two arrays pair by index: login_button with
     * LoginActivity, register_button with RegisterActivity.
     */
    @Test
    public void chooserOpensFromLoggedOutActionAndOffersLoginAndRegister() throws Exception {
        LoginPresenter.logOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View newPost = HomeTest.newPostTypes(main).get(0);
        int[] buttons = {R.id.login_button, R.id.register_button};
        Class<?>[] screens = {LoginActivity.class, RegisterActivity.class};
        for (int i = 0; i < 2; i++) {
            newPost.performClick();
            // Fragment transactions commit on the main looper, so it has to run before the dialog
            // can be found by tag.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login_dialog");
            chooser.getDialog().findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
