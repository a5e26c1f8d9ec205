/*
 * Decides when to ask the user to rate the app, using counters kept in the default shared
 * preferences. addAppInit records each launch and the first-launch time, mustShow checks them, and
 * rateLater and neverRate store the user's answer. The click handlers open an email chooser or the
 * store listing. mustShow can only return true if addAppInit has run on launches.
 */
package net.norderio.androidapps.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Date;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;

public class RateAppUtils {

    public static void addAppInit() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext());
        // Counts launches; the first call also stores the installation time, which later calls
        // never overwrite.
        int numTimes = prefs.getInt("numTimes", 0);

        prefs.edit().putInt("numTimes", numTimes + 1).apply();

        Date date = new Date();
        if (prefs.getLong("installationTimestamp", -1) == -1) {
            prefs.edit().putLong("installationTimestamp", date.getTime()).apply();
        }
    }

    public static boolean mustShow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext());
        long lastTimeShowed = prefs.getLong("rateAppLastTimeShowed", 0);
        // True only with more than 3 whole days since installation, more than 10 launches, no
        // opt-out, and either no earlier "later" or more than 2 whole days since it; e.g.
        // installed 4.5 days ago with 11 launches and no answer gives true.
        return (daysSince(prefs.getLong("installationTimestamp", 0)) > 3)
                && (prefs.getInt("numTimes", 0) > 10)
                && (!prefs.getBoolean("neverShowRateApp", false))
                && (lastTimeShowed == 0 || (lastTimeShowed > 0 && daysSince(lastTimeShowed) > 2));
    }

    private static int daysSince(long timestamp) {
        // An unset timestamp counts as 0 days, so mustShow stays false until addAppInit has stored
        // the installation time.
        if (timestamp == 0) return 0;
        Date d = new Date();
        long milliseconds = d.getTime() - timestamp;
        // Integer division already truncates, e.g. 71 hours gives 2 days; a timestamp in the
        // future gives a negative count.
        return (int) Math.floor(milliseconds / 1000 / 60 / 60 / 24);
    }

    public static void rateLater() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext());
        Date date = new Date();
        // Saved under the last-shown key, which mustShow uses to wait more than 2 days before
        // asking again.
        prefs.edit().putLong("rateAppLastTimeShowed", date.getTime()).apply();
    }

    public static void neverRate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext());
        prefs.edit().putBoolean("neverShowRateApp", true).apply();
    }

    public static void clickOnCustomReview() {
        String nick = UserDataSource.readNick();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to email-capable apps; the subject is
        // formatted with the user's nick.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{AppApplication.getInstance().getString(R.string.app_contact_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppApplication.getInstance().getString(R.string.contact_subject, nick));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, AppApplication.getContext().getString(R.string.contact_body_first_line) + "\r\n\r\n\r\n\r\n");
        Intent chooser = Intent.createChooser(emailIntent, AppApplication.getContext().getString(R.string.generic_contact));
        // NEW_TASK is needed because the chooser is started from the application context, not from
        // an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppApplication.getContext().startActivity(chooser);
    }

    public static void clickOnPlayStoreReview() {
        try {
            // Removes ".debug" from the package name for the store id; if starting the market URI
            // throws, the web listing is opened instead.
            Uri uri = Uri.parse("market://details?id=" + AppApplication.getContext().getPackageName().replace(".debug", ""));
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            AppApplication.getContext().startActivity(goToMarket);
        } catch (Exception e) {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + AppApplication.getContext().getPackageName().replace(".debug", ""));
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            AppApplication.getContext().startActivity(goToMarket);
        }
    }
}
