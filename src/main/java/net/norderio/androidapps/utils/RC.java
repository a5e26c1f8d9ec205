/*
 * Sends messages and caught exceptions to Logcat under the one tag "androidapps", which the tests
 * read back through ShadowLog.
 */
package net.norderio.androidapps.utils;

import android.util.Log;

/**
 * The app's log and error reports: both go to Logcat under one tag.
 */
public class RC {

    private static final String TAG = "androidapps";

    public static void log(int priority, String message) {
        // String.valueOf turns a null message into "null", where Log.println would throw.
        Log.println(priority, TAG, String.valueOf(message));
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "Reported error", throwable);
    }
}
