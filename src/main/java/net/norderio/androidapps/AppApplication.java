/*
 * Keeps process-wide state in static fields so any class can reach it without a reference to the
 * application object. The splash screen's init call fills the feature map and startup data, stamps
 * the launch time in the default shared preferences and marks the state initialized. restartApp
 * clears that mark and sends the user back through the splash screen so init runs again. The
 * Google API client, the billing service and the no-ads purchase live in the same static holder,
 * and isFeatureActive checks the purchase before the server's map. Static helpers that touch
 * resources or the package manager go through instance, so they need onCreate to have run first.
 */
package net.norderio.androidapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Draw;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.utils.RC;

import org.joda.time.DateTime;

/**
 * The application: app-wide state handed over by the init call of the splash screen, the features
 * the server turns on, and the shared clients.
 */
public class AppApplication extends Application {

    /**
     * Set in onCreate; getContext, getScreenDensity, getAppVersion and restartApp all read through
     * it, so it is null before the application is created.
     */
    private static AppApplication instance;

    private static boolean initialized = false;
    /**
     * Starts empty so that isFeatureActive reports every feature as off, rather than failing,
     * before init runs.
     */
    private static SimpleArrayMap<String, Boolean> features = new SimpleArrayMap<>();
    private static ArrayList<Post> initPosts;
    private static Draw initDraw;
    private static Points initPoints;
    private static ArrayList<Medal> initMedals;
    private static int numberFollowing;
    private static boolean mustCreateProfile;
    /**
     * Set through setPaidNoAds; it overrides the server's answer for the ads feature and no other.
     */
    private static boolean paidNoAds;

    private static GoogleApiClient googleApiClient;
    private static IInAppBillingService billingService;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the application's own resources use the locale LocaleHelper
        // picks from the very start.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the SDK call so anything that call triggers can already reach getContext.
        instance = this;
        FacebookSdk.sdkInitialize(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static AppApplication getInstance() {
        return instance;
    }

    /**
     * Keeps what the init call returned and records the launch, which LTMActivity ages to restart
     * the app from the splash screen after a day.
     */
    public static void init(SimpleArrayMap<String, Boolean> features, ArrayList<Post> offlinePosts, Draw draw,
                            int numberFollowing, Points points, ArrayList<Medal> medals) {
        // A null map becomes an empty one, so later lookups never need a null check; init(null,
        // ...) simply leaves every feature off.
        AppApplication.features = features != null ? features : new SimpleArrayMap<String, Boolean>();
        AppApplication.initPosts = offlinePosts;
        AppApplication.initDraw = draw;
        AppApplication.numberFollowing = numberFollowing;
        AppApplication.initPoints = points;
        AppApplication.initMedals = medals;
        // The launch time is written as a yyyy-MM-dd HH:mm:ss string in the device's default time
        // zone; apply saves it without blocking the caller.
        PreferenceManager.getDefaultSharedPreferences(instance).edit()
                .putString("lastAppLaunch", DateTime.now().toString("yyyy-MM-dd HH:mm:ss"))
                .apply();
        // Set last, so initialized() turns true only after every field above holds the new values.
        initialized = true;
    }

    public static boolean initialized() {
        return initialized;
    }

    public static void uninitialize() {
        initialized = false;
    }

    /**
     * A feature is on only when init said so; ads are also off once the no-ads purchase is made.
     */
    public static boolean isFeatureActive(String feature) {
        // With the ads feature mapped to true and paidNoAds set, the result is false; any other
        // feature follows the map alone.
        if (C.FEATURE_SHOW_ADS.equals(feature) && paidNoAds)
            return false;
        // A key missing from the map gives null, which the next line counts as off.
        Boolean active = features.get(feature);
        return active != null && active;
    }

    public static ArrayList<Post> getInitPosts() {
        return initPosts;
    }

    public static ArrayList<Medal> getInitMedals() {
        return initMedals;
    }

    /**
     * Handed out once: the main screen asks on every start.
     */
    public static Points getInitPoints() {
        Points points = initPoints;
        // Cleared on read, so a second call returns null until init stores new points.
        initPoints = null;
        return points;
    }

    public static Draw getInitDraw() {
        return initDraw;
    }

    public static boolean mustCreateProfile() {
        return mustCreateProfile;
    }

    public static void setMustCreateProfile(Boolean mustCreateProfile) {
        AppApplication.mustCreateProfile = mustCreateProfile;
    }

    public static int getNumberFollowing() {
        return numberFollowing;
    }

    public static void setNumberFollowing(int numberFollowing) {
        AppApplication.numberFollowing = numberFollowing;
    }

    public static GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public static void setGoogleApiClient(GoogleApiClient googleApiClient) {
        AppApplication.googleApiClient = googleApiClient;
    }

    public static IInAppBillingService getBillingService() {
        return billingService;
    }

    public static void setBillingService(IInAppBillingService billingService) {
        AppApplication.billingService = billingService;
    }

    public static void setPaidNoAds(boolean paidNoAds) {
        AppApplication.paidNoAds = paidNoAds;
    }

    public static float getScreenDensity() {
        return instance.getResources().getDisplayMetrics().density;
    }

    public static int getAppVersion() {
        try {
            // Reads the versionCode of this package from its own package info.
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            RC.report(e);
            // After reporting the failure, 0 stands in as the version.
            return 0;
        }
    }

    /**
     * Analytics events go to the log.
     */
    public static void logEvent(String category, String action) {
        RC.log(Log.DEBUG, "Event: " + category + " / " + action);
    }

    public static void logEvent(String category, String subcategory, String action) {
        RC.log(Log.DEBUG, "Event: " + category + " / " + subcategory + " / " + action);
    }

    public static void logScreen(String screen) {
        RC.log(Log.DEBUG, "Screen: " + screen);
    }

    /**
     * Closes every screen of the task, the splash screen under the main one included.
     */
    public static void closeApp(Activity activity) {
        ActivityCompat.finishAffinity(activity);
    }

    /**
     * Starts the app again from the splash screen in a new task, so every screen is built again
     * with the current settings.
     */
    public static void restartApp(Activity activity) {
        // Cleared first so initialized() reports false until the splash screen's init call runs
        // again.
        uninitialize();
        // The texts read through getInstance() follow the language chosen last, as the new
        // screens do.
        Resources resources = instance.getResources();
        // Works on a copy of the current configuration, then pushes the change back through
        // updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(LocaleHelper.getLocale(activity));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK with CLEAR_TASK removes every activity of the current task, so the splash
        // screen starts alone and every later screen is built afresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
