/*
 * Checks how links reach the app. A link arrives as a browsable VIEW intent that the manifest must
 * route to SplashActivity, which forwards it to MainActivity. MainActivity either handles it in
 * place, when open returns null, or starts another screen. The splash and main fields hold the
 * running controllers set by start(); open and onMain reuse them through newIntent, so start must
 * run first. Other tests cover referrers kept in the "user" and "install" preferences, splash
 * call-to-action dialogs, and taps on a post's @mentions and #tags.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import com.google.android.gms.appinvite.AppInviteReferral;

import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.DrawActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.activities.UserActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Native graphics mode lets the post's text be laid out, so touch can find where a word lies on
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinksTest {

    /**
     * Set by start() and reused by open(); null until start has run.
     */
    private ActivityController<SplashActivity> splash;
    private ActivityController<MainActivity> main;

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    @Test
    public void viewLinksOpenTheirScreens() throws Exception {
        Stub.signUp(Stub.nick("dl"));
        // The post link goes splash, then main, then onMain, and ends at FullPostActivity with
        // postId 12 taken from the path.
        start(view("https://localhost/post/12"));
        Intent post = onMain(next(main.get()));
        assertEquals(FullPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(12, post.getIntExtra("postId", 0));

        // The notifications link opens nothing; instead the pager moves to its page at index 2.
        assertNull(open("https://localhost/notifications"));
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.posts_fragment_container)).getCurrentItem());
        Intent user = open("norderio://user/somebody");
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("somebody", user.getStringExtra("nick"));
        // The number before ".html" is taken as the post id, here 34.
        assertEquals(34, open("https://localhost/a-nice-title-34.html").getIntExtra("postId", 0));
        // The part after "/url/" is percent-decoded ("%2F" becomes "/") and opened as an https
        // VIEW outside the app.
        Intent browser = open("https://localhost/url/localhost%2Fterms");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost/terms", browser.getDataString());
        assertEquals(DrawActivity.class.getName(), open("norderio://draw").getComponent().getClassName());
        // Each search form, path or "q" parameter, opens nothing and puts its decoded query in the
        // toolbar, so "red%20roof" shows "red roof".
        String[][] searches = {{"https://localhost/search/cats", "cats"}, {"https://localhost/search?q=dogs", "dogs"},
                {"https://localhost/trending/birds", "birds"}, {"https://localhost/search/red%20roof", "red roof"}};
        for (String[] search : searches) {
            assertNull(open(search[0]));
            assertEquals(search[1], ((TextView) main.get().findViewById(R.id.toolbar_text)).getText().toString());
        }
        // An unknown path opens nothing, and the test passes as long as nothing is thrown.
        assertNull(open("https://localhost/somewhere/else"));
    }

    @Test
    public void linkBeforeTheProfileIsMadeGoesToMakeIt() throws Exception {
        Stub.signUp(Stub.nick("dp"));
        start(null);
        // Clearing the stored nick after start makes the app see a user without a profile, so the
        // link leads to ChangeProfileActivity with mustCreateProfile instead of the post.
        Stub.prefs("user").edit().putString("nick", "").commit();
        splash.newIntent(view("https://localhost/post/12"));
        Intent profile = next(splash.get());
        assertEquals(ChangeProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("mustCreateProfile", false));
    }

    @Test
    public void referrerAndTrackingLinksOpenNothing() throws Exception {
        Stub.signUp(Stub.nick("dr"));
        start(null);
        // The referrer link only stores "ana" in the "user" preferences.
        assertNull(open("https://localhost/referrer/ana"));
        assertEquals("ana", Stub.prefs("user").getString("referrer", ""));
        assertNull(open("norderio://tracking/spring?utm_source=mail"));
        Stub.until(() -> Stub.reported("register/referrer"));
        // The tracking link's path segment "spring" is the referrer sent, bounded in the log by
        // "{" or a space before and "," or "}" after.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.matches("Api call: register/referrer .*[{ ]referrer=spring[,}].*")));
    }

    @Test
    public void installReferrerIsStoredAndRegistered() throws Exception {
        // The referrer string is kept as given. The test waits for the error flag to appear and
        // then requires it to be false.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        Stub.until(() -> Stub.prefs("install").contains("referrerRegisterError"));
        assertFalse(Stub.prefs("install").getBoolean("referrerRegisterError", true));
        assertEquals("utm_source=ads", Stub.prefs("install").getString("referrer", ""));
    }

    @Test
    public void splashResendsAReferrerThatFailed() throws Exception {
        // A stored referrer flagged as failed is sent again by the splash screen, which clears the
        // flag.
        Stub.prefs("install").edit().putString("referrer", "utm_source=ads").putBoolean("referrerRegisterError", true).commit();
        start(null);
        Stub.until(() -> !Stub.prefs("install").getBoolean("referrerRegisterError", true));
    }

    @Test
    public void inviteLinkOpensOnTopOfTheMainScreen() throws Exception {
        Activity splash = Stub.splash(
                new Intent(Intent.ACTION_MAIN).putExtra(AppInviteReferral.EXTRA_DEEP_LINK, "/draw")).get();
        // Started activities are taken in the order they were started: DrawActivity first, then
        // MainActivity under it.
        assertEquals(DrawActivity.class.getName(), Stub.next(splash).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void splashCallToActionOpensItsLink() throws Exception {
        start(null);
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DrawActivity.class.getName(), next(main.get()).getComponent().getClassName());
    }

    @Test
    public void splashCallsToActionWithAReferrerLinkOpenNothing() throws Exception {
        start(null);
        // The main screen is handed a splash whose link is a referrer. Accepting it stores "bea"
        // and opens nothing, and the splash screen's blocking splash stores "cai" and finishes
        // that screen.
        main.newIntent(new Intent().putExtra("splash", referrerSplash("bea")));
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertNull(next(main.get()));
        assertEquals("bea", Stub.prefs("user").getString("referrer", ""));
        splash.get().showBlockingSplash(referrerSplash("cai"));
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("cai", Stub.prefs("user").getString("referrer", ""));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void mentionsAndTagsInAPostOpenTheirLinks() throws Exception {
        Stub.signUp(Stub.nick("dt"));
        start(null);
        int id = Stub.publish(1, "A post", "Look @somebody #sunset", 1);
        FullPostActivity screen = Robolectric.buildActivity(FullPostActivity.class,
                new Intent().putExtra("postId", id)).setup().get();
        TextView[] content = new TextView[1];
        // The one-element array lets the lambda hand back the view it found.
        Stub.until(() -> (content[0] = find(screen.getWindow().getDecorView(), "#sunset")) != null);
        Intent user = touch(content[0], "@somebody");
        assertEquals("somebody", user.getStringExtra("nick"));
        Intent search = touch(content[0], "#sunset");
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("#sunset", search.getStringExtra("query"));
    }

    // ---------------------------------------------------------------- helpers

    /** The laid-out text view showing the given text, if any. */
    private static TextView find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        Stub.laidOut(root).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /** Taps the given words of a text view, as a finger does; returns the screen it opens. */
    private static Intent touch(TextView view, String words) {
        // The +1 puts the tap on the word's second character, inside the link rather than on its
        // edge.
        int offset = view.getText().toString().indexOf(words) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // Coordinates are relative to the view: padding plus the layout position, with y in the
        // middle of the line.
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // The view's context is the hosting activity, whose next started screen is returned.
        return next((Activity) view.getContext());
    }

    private static Splash referrerSplash(String code) throws Exception {
        // The JSON uses unquoted keys and single quotes, which org.json accepts; app_url points at
        // "/referrer/" plus the code.
        return Splash.parse(new JSONObject("{id: 99, content: 'Hi', app_url: '/referrer/" + code + "', call_to_action: 'Go'}"));
    }

    /** A link tapped outside the app, which the platform hands to the splash screen. */
    private static Intent view(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Fails if the manifest routes this link to any other screen, so the routing is checked on
        // every call.
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);
        return intent;
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app with the given intent on the splash screen (null: the launcher's), up to the main screen. */
    private void start(Intent intent) throws Exception {
        splash = Stub.splash(intent);
        // The main screen is built from the intent that the splash started.
        main = Robolectric.buildActivity(MainActivity.class, Stub.next(splash.get())).setup();
    }

    /**
     * Hands a link to the running app as the platform does: a VIEW intent on the splash screen,
     * which passes it to the main screen. Returns the screen it opens, or null when the main screen
     * handles it.
     */
    private Intent open(String link) {
        splash.newIntent(view(link));
        // newIntent delivers to the main screen already running instead of building a new one.
        main.newIntent(next(splash.get()));
        return onMain(next(main.get()));
    }

    /** The screen that an intent opens, following it once through the running main screen. */
    private Intent onMain(Intent opened) {
        // If the opened intent targets MainActivity again, it is passed to the running main screen
        // once and what that starts is returned; any further hop is returned as it is.
        if (opened == null || !new ComponentName(main.get(), MainActivity.class).equals(opened.getComponent()))
            return opened;
        main.newIntent(opened);
        return next(main.get());
    }
}
