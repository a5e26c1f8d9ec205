/*
 * Handles taps on and dismissals of the push notifications built by the messaging service. Either
 * action resets the stored notification count and the collected titles, then reports the
 * notification's tracking code as "opened" or "dismissed". On open, any deep link is turned into
 * an activity start: it goes through the splash screen while the app is not ready, or straight
 * through DeepLinkingUtils otherwise.
 */
package net.norderio.androidapps.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.register.PushNotificationRegisterParser;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.utils.DeepLinkingUtils;

public class OpenPushNotificationReceiver extends BroadcastReceiver{

    public static final String ACTION_OPEN = "openPushNotification";
    public static final String ACTION_DISMISS = "dismissPushNotification";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Zeroing the counter and "multiTitle" makes the next push show as a single notification
        // again, because the messaging service builds a summary only when the stored count is
        // above zero.
        SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("numberPushNotifications", 0)
                .putString("multiTitle", "")
                .apply();

        if(intent.getAction().equals(ACTION_OPEN)) {

            if(intent.hasExtra("trackingCode")) {
                new PushNotificationRegisterParser(
                                "opened",
                                intent.getStringExtra("trackingCode"))
                        .execute();
            }

            if(intent.hasExtra("deeplink")) {

                Intent resultIntent;
                // Before the app is initialized, or while a profile still has to be created, the
                // link is not resolved here; it is passed to SplashActivity in the "deeplink"
                // extra.
                if (!AppApplication.initialized() || AppApplication.mustCreateProfile()) {

                    resultIntent = new Intent(context, SplashActivity.class);
                    resultIntent.setAction(Intent.ACTION_MAIN);
                    resultIntent.putExtra("deeplink", intent.getStringExtra("deeplink"));
                } else {

                    resultIntent = DeepLinkingUtils.getIntent(context, intent.getStringExtra("deeplink"));
                }

                // When no intent results, for example a link DeepLinkingUtils does not map,
                // nothing is launched.
                if (resultIntent != null) {
                    // NEW_TASK is required to start an activity from a receiver's context, which
                    // is not an activity; CLEAR_TOP reuses a running instance of the target by
                    // clearing the activities above it.
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(resultIntent);
                }
            }

        } else if(intent.getAction().equals(ACTION_DISMISS)) {

            if(intent.hasExtra("trackingCode")) {
                new PushNotificationRegisterParser(
                        "dismissed",
                        intent.getStringExtra("trackingCode"))
                        .execute();
            }
        }
    }
}
