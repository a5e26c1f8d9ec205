/*
 * Receives the install broadcast that carries a "referrer" extra. The referrer is stored in the
 * "install" preferences and then handed to ReferrerRegisterParser to send. The parser reports back
 * through the two listener methods, which record the outcome as the "referrerRegisterError" flag
 * in the same file.
 */
package net.norderio.androidapps.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.register.ReferrerRegisterParser;
import net.norderio.androidapps.utils.RC;

public class InstallBroadcastReceiver extends WakefulBroadcastReceiver
        implements ReferrerRegisterParser.ReferrerRegisterListener {

    @Override
    public void onReceive(Context context, Intent intent) {

        String referrer = intent.getStringExtra("referrer");
        // A broadcast without a referrer is ignored, so nothing is stored or sent and the error
        // flag keeps its previous value.
        if (referrer != null) {
            RC.log(Log.INFO, "Sending installation referrer: " + referrer);
            // The referrer is saved before the send starts, so it is kept even when sending fails.
            AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit()
                    .putString("referrer", referrer)
                    .apply();
            new ReferrerRegisterParser(this, referrer).execute();
        }
    }

    @Override
    public void referrerRegisterSuccess() {

        RC.log(Log.INFO, "Installation referrer sent successfully");
        // Success sets the flag back to false after an earlier failed attempt.
        AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit()
                .putBoolean("referrerRegisterError", false)
                .apply();
    }

    @Override
    public void referrerRegisterError(String error) {

        RC.log(Log.ERROR, "Error sending installation referrer: " + error);
        AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit()
                .putBoolean("referrerRegisterError", true)
                .apply();
    }
}
