package net.norderio.androidapps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.support.v4.util.SimpleArrayMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.login.RegisterParser;
import net.norderio.androidapps.data.net.user.UserEditParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' way to the stand-in API server in stubs/server, and to the app's background calls.
 */
public final class Stub {

    private Stub() {
    }

    /**
     * Starts the server on localhost:443 for this test JVM, unless one already answers there, and
     * gives the device the id that every device has (Robolectric leaves it unset).
     */
    public static synchronized void start() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", 443), 200);
            return;
        } catch (Exception notRunning) {
            // start it below
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("apistub.classpath"),
                "net.norderio.apistub.ApiStubServer", System.getProperty("apistub.keystore"), "changeit",
                System.getProperty("apistub.seed")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = output.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        if (line == null)
            throw new IllegalStateException("the stand-in API server did not start");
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
     * Signs a new user up through the app's own calls, gives it the nick and keeps the session,
     * as registration and profile creation do. Returns the nick.
     */
    public static String signUp(String nick) throws Exception {
        final boolean[] done = new boolean[1];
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
        }, nick + "@example.com", "secret1").execute();
        until(() -> done[0]);
        SimpleArrayMap<String, String> edits = new SimpleArrayMap<>();
        edits.put("nick", nick);
        done[0] = false;
        new UserEditParser(new UserEditParser.UserEditListener() {
            @Override
            public void UserLoadError(String errorMessage) {
            }

            @Override
            public void UserLoadSuccess(LTMUser user) {
            }

            @Override
            public void UserSaveError(String errorMessage, String failedField) {
                throw new AssertionError(errorMessage);
            }

            @Override
            public void UserSaveSuccess(ArrayList<Medal> medals, Points newPoints) {
                UserDataSource.saveNick(nick);
                done[0] = true;
            }
        }, edits).execute();
        until(() -> done[0]);
        return nick;
    }

    /**
     * Runs the main looper, letting the app's calls to the server end, until the condition holds.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            Thread.sleep(10);
        }
    }
}
