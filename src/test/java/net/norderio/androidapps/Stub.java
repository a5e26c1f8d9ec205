/*
 * Helpers shared by the app's tests. start launches an API server process once per JVM and resets
 * the app's static state. call turns any parser's listener into a dynamic proxy and waits for its
 * answer, and the sign-up, edit, follow and publish helpers are built on it. The rest drive
 * screens, dialogs, permission requests and view lookups. Robolectric keeps the main looper
 * paused, so every wait goes through until, which runs that looper until a condition holds or 15
 * seconds pass.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.data.net.content.UploadPostParser;
import net.norderio.androidapps.data.net.login.LogoutParser;
import net.norderio.androidapps.data.net.login.RegisterParser;
import net.norderio.androidapps.data.net.user.FollowUserParser;
import net.norderio.androidapps.data.net.user.ProfilePostsParser;
import net.norderio.androidapps.data.net.user.UserEditParser;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The tests' shared support: the stand-in API server in stubs/server, the app's calls to it, the
 * app's start, and the dialogs and texts that tests look for on screen.
 */
public final class Stub {

    /**
     * Holds only static helpers and is never built.
     */
    private Stub() {
    }

    /**
     * Starts the server on localhost:443 for this test JVM, unless one already answers there, and
     * gives the device the id that every device has (Robolectric leaves it unset). The app's static
     * state starts as in a new process: not initialised, no purchase, no profile to create.
     */
    public static synchronized void start() throws Exception {
        // All tests share one JVM and the app keeps these flags in static fields, so a previous
        // test's values would carry over without this reset.
        AppApplication.uninitialize();
        AppApplication.setPaidNoAds(false);
        AppApplication.setMustCreateProfile(false);
        // Written to the secure settings before any app code in the test reads ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // A connection within 200 ms means a server started by an earlier test already listens, so
        // it is reused and nothing more is done.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", 443), 200);
            return;
        } catch (Exception notRunning) {
            // start it below
        }
        // The server runs on the same Java installation as the tests. The apistub.* system
        // properties must be set, since ProcessBuilder.start throws on a null argument.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("apistub.classpath"),
                "net.norderio.apistub.ApiStubServer", System.getProperty("apistub.keystore"), "changeit",
                System.getProperty("apistub.seed")).redirectErrorStream(true).start();
        // Stops the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // Echoes the server's output and blocks until a line contains "listening", so no test
        // calls it before it is ready.
        while ((line = output.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        // readLine returns null only once the stream has ended, meaning the process exited before
        // it was ready.
        if (line == null)
            throw new IllegalStateException("the stand-in API server did not start");
        // Keeps reading the server's output so a full pipe buffer never blocks it. Being a daemon,
        // this thread does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) {
                    // the server's log is not needed
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /**
     * Runs a call of one of the app's parsers, made with the given listener, until it answers, and
     * returns the arguments of the answer. An answer whose name tells of an error fails the test.
     * e.g. {@code call(FollowUserParser.FollowUserListener.class, l -> new FollowUserParser(l, user))}
     */
    public static <L> Object[] call(Class<L> listener, Function<L, ApiParser> parser) throws Exception {
        // A one-slot array so the proxy's handler can store the answer that the lambda below waits
        // for.
        Object[][] answer = new Object[1][];
        L proxy = listener.cast(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
                (self, method, args) -> {
                    // Methods from Object are answered by identity, and toString gives the
                    // listener's name, so the proxy can be compared, hashed and printed.
                    if (method.getDeclaringClass() == Object.class)
                        return method.getName().equals("equals") ? self == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(self) : listener.getName();
                    // Any listener method with "error" in its name, in any case, fails the test
                    // with the method name and its arguments.
                    if (method.getName().toLowerCase(Locale.ROOT).contains("error"))
                        throw new AssertionError(method.getName() + " " + Arrays.toString(args));
                    // An answer with no arguments is stored as an empty array, so answer[0] still
                    // becomes non-null and the wait ends.
                    answer[0] = args == null ? new Object[0] : args;
                    return null;
                }));
        parser.apply(proxy).execute();
        until(() -> answer[0] != null);
        return answer[0];
    }

    /** A nick that no other user of this run has: the prefix and a number. */
    public static String nick(String prefix) {
        // e.g. "sr" with nanoTime 12345678901234 gives "sr678901234", since the remainder keeps
        // the last nine digits.
        return prefix + System.nanoTime() % 1000000000;
    }

    /** Registers a new user with the mail through the app's call and keeps the session, with no nick yet. */
    public static void register(String mail) throws Exception {
        // The first argument of the listener's answer is the new user, which is saved as the
        // session.
        UserDataSource.saveUser((LTMUser) call(RegisterParser.RegisterParserListener.class,
                l -> new RegisterParser(l, mail, "secret1"))[0]);
    }

    /**
     * Signs a new user up (mail nick@example.com, password secret1), gives it the nick and keeps the
     * session, as registration and profile creation do. Returns the nick.
     */
    public static String signUp(String nick) throws Exception {
        // register saves the session first, so the edit call runs as the new user. The nick is
        // then stored on the device too.
        register(nick + "@example.com");
        edit("nick", nick);
        UserDataSource.saveNick(nick);
        return nick;
    }

    /** Saves profile fields (key, value, ...) of the signed-in user through user/edit. */
    public static void edit(String... keyValues) throws Exception {
        // Arguments are read in pairs, e.g. edit("nick", "sr1") gives one entry. An odd count
        // throws on keyValues[i + 1].
        SimpleArrayMap<String, String> edits = new SimpleArrayMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            edits.put(keyValues[i], keyValues[i + 1]);
        call(UserEditParser.UserEditListener.class, l -> new UserEditParser(l, edits));
    }

    /** Follows the user as the signed-in one. */
    public static void follow(String nick) throws Exception {
        LTMSimpleUser user = new LTMSimpleUser();
        user.setNick(nick);
        // The second argument of the follow answer must be true.
        assertTrue((Boolean) call(FollowUserParser.FollowUserListener.class, l -> new FollowUserParser(l, user))[1]);
    }

    /**
     * Publishes a post of the type (2: a choice between two pictures) in the first category, as the
     * signed-in user, with the number of pictures; returns its id.
     */
    public static int publish(int type, String title, String description, int pictures) throws Exception {
        // Each picture is a new temporary file.
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < pictures; i++)
            uris.add(picture());
        call(UploadPostParser.UploadPostListener.class,
                l -> new UploadPostParser(l, type, title, description, 1, false, uris));
        // The id is read back from the signed-in user's first page of posts. This relies on that
        // page being newest first, so the post just published is at index 0.
        return postsOf(UserDataSource.readNick()).get(0).getId();
    }

    /** The first page of the user's posts, newest first. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Post> postsOf(String nick) throws Exception {
        return (ArrayList<Post>) call(ProfilePostsParser.ProfilePostsListener.class,
                l -> new ProfilePostsParser(l, nick, 1))[0];
    }

    /** A new 400 px square JPEG file, as the gallery, a camera or the cropper gives one. */
    public static Uri picture() throws Exception {
        return picture(File.createTempFile("picture", ".jpg"));
    }

    /** Writes a 400 px square JPEG to the file and gives its uri. */
    public static Uri picture(File file) throws Exception {
        // A new BufferedImage is all zeros, so the file is a black image.
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    /** Installs apps of these packages on the device. */
    public static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Whether the server has answered the app's call to the path (as the app logs it). */
    public static boolean reported(String path) {
        // The trailing colon makes the path match exactly: "user" does not match a log line for
        // "user/edit", whose path is followed by "/edit" rather than ":".
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Api response with code 200 to " + path + ":"));
    }

    /** The app's preferences of the name (null: the default ones). */
    public static SharedPreferences prefs(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE.
        return name == null ? PreferenceManager.getDefaultSharedPreferences(app) : app.getSharedPreferences(name, 0);
    }

    /** Starts the splash screen with the intent (null: the launcher's) of a user past the onboarding. */
    public static ActivityController<SplashActivity> splash(Intent intent) {
        // commit writes the flag synchronously, so the splash reads firstStart as false and skips
        // the onboarding.
        prefs(null).edit().putBoolean("firstStart", false).commit();
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** Starts the app as a returning user does and gives the intent of the screen the splash opens. */
    public static Intent boot() throws Exception {
        // Waits until the splash starts the screen that follows it.
        return next(splash(null).get());
    }

    /** Starts the app as a returning user does, up to the main screen. */
    public static ActivityController<MainActivity> launch() throws Exception {
        // MainActivity is built with the intent that the splash sent, as the real start would
        // deliver it.
        return Robolectric.buildActivity(MainActivity.class, boot()).setup();
    }

    /** Waits for the next screen that the activity starts and gives its intent. */
    public static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment inside the
        // condition keeps the first non-null one.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Answers the permission request that the activity started last; gives its request code. */
    public static int permissionRequest(Activity a, boolean grant) throws Exception {
        // The last request started for a result must be the system's permission request, or the
        // test fails.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every asked permission gets the same result, all granted or all denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant the application is given the permissions too, so later permission checks
        // agree with the result.
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Delivers the result as the permission screen would, with the names and their results in
        // the extras.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // An always-true condition still idles the main looper once, so the activity handles the
        // result before this returns.
        until(() -> true);
        return request.requestCode;
    }

    /**
     * Waits for an alert other than the given one (null: any) to show, the loading dialog of a
     * request left aside, and gives its message.
     */
    public static String alert(Dialog after) throws Exception {
        // ProgressDialog is itself an AlertDialog, so loading dialogs are skipped explicitly.
        // Passing an earlier alert as after lets a test wait for a second one.
        until(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert != after && alert.isShowing() && !(alert instanceof ProgressDialog);
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The message of the dialog on screen (the loading dialog of a request too), or null. */
    public static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null is returned when there is no dialog, it is hidden, or it has no standard message
        // view, as with a custom layout.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(android.R.id.message) == null)
            return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the button of the latest alert and runs what it posts. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs what the click posted, such as the dismissal and the listener's work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a form field of the app (a CustomEditText). */
    public static void type(Activity activity, int field, String text) {
        ((CustomEditText) activity.findViewById(field)).setText(text);
    }

    /** The error that a form field of the app (a CustomEditText) shows, or null. */
    public static CharSequence fieldError(Activity activity, int field) {
        // The field's error lives on the TextInputLayout inside it, found by the id text_input.
        return ((TextInputLayout) activity.findViewById(field).findViewById(R.id.text_input)).getError();
    }

    /** Lays the view out on a 1000 x 3000 px screen, which the paused main looper never does. */
    public static View laidOut(View view) {
        // EXACTLY specs force the view to 1000 by 3000 px whatever it asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 3000);
        return view;
    }

    /**
     * Scrolls the list to its end while logged out, so that the next page fails with the expired
     * session's alert, then signs up again and scrolls back to the end to ask for that page again.
     */
    public static void failAPageThenScrollAgain(RecyclerView list) throws Exception {
        // After logout the next page request fails, because the session is gone.
        call(LogoutParser.LogoutParserListener.class, LogoutParser::new);
        // Scrolling far past the end reaches the last row and makes the list ask for the next
        // page.
        list.scrollBy(0, 100000);
        assertEquals("Your session has expired, please log in again", alert(null));
        // A new user signs up, so the session is valid again before the retry.
        signUp(nick("r"));
        // Scrolling up and back down makes the list reach its end again and ask for the same page
        // once more.
        list.scrollBy(0, -500);
        list.scrollBy(0, 500);
    }

    /** The shown TextView on the activity's screen with exactly this text, or null. */
    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The shown TextView under the view with exactly this text, or null. */
    public static TextView find(View view, String text) {
        // contentEquals compares the characters whatever the CharSequence type, so styled text
        // still matches.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        // Children are searched depth first in order, and the first match found is returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Runs the main looper, letting the app's calls to the server end, until the condition holds.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock, so it covers time spent in the server as well as in
        // the app.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task on the main looper that is due, which is where the app's UI work and
            // call results are handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            // The short sleep gives background threads, such as network calls, time to finish
            // before the next check.
            Thread.sleep(10);
        }
    }
}
