/*
 * Drives app startup from the splash activity. initApp clears the reload flag and counts the
 * launch. It builds the shared Google API client if none exists, starts the Firebase token service
 * and retries a failed referrer registration. It then sends the stored catalogue versions, last
 * notification and last splash id to GetInitInfoParser. gotInitInfo either shows a blocking splash
 * or settles the session, initialises app-wide state, opens onboarding, profile creation or the
 * main screen, and checks App Invite and Facebook deferred links. The referrer callbacks set or
 * clear a flag in the "install" preferences that decides whether initApp retries next launch.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.FirebaseTokenRegisterer;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.GetInitInfoParser;
import net.norderio.androidapps.data.net.register.ReferrerRegisterParser;
import net.norderio.androidapps.definition.Draw;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.services.MyFirebaseInstanceIDService;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.OnBoardingActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.utils.DeepLinkingUtils;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.RateAppUtils;

public class SplashPresenter implements GetInitInfoParser.GetInitInfoListener,
        ReferrerRegisterParser.ReferrerRegisterListener {

    private final SplashActivity activity;

    /**
     * Assigned in initApp and read in gotInitInfo, so initApp must run before the init info
     * callback.
     */
    private SharedPreferences preferences;

    public SplashPresenter(SplashActivity activity) {
        this.activity = activity;
    }

    public void initApp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        final SharedPreferences installPrefs = activity.getSharedPreferences("install", Context.MODE_PRIVATE);
        final SharedPreferences versionsPrefs = activity.getSharedPreferences("versions", Context.MODE_PRIVATE);
        final SharedPreferences notificationsPrefs = activity.getSharedPreferences("notifications", Context.MODE_PRIVATE);

        // Cleared on every start before anything else runs.
        preferences.edit().putBoolean("mustReload", false).apply();

        RateAppUtils.addAppInit();

        // The client is created only once and kept in AppApplication. enableAutoManage ties its
        // connection to this activity, which also receives connection failures.
        if (AppApplication.getGoogleApiClient() == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            AppApplication.setGoogleApiClient(new GoogleApiClient.Builder(activity)
                    .enableAutoManage(activity, activity)
                    .addApi(AppInvite.API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build());
        }

        Intent service = new Intent(activity, MyFirebaseInstanceIDService.class);
        activity.startService(service);
        new FirebaseTokenRegisterer(activity);

        // A retry happens only when the last attempt recorded an error and a non-empty referrer
        // was stored.
        if (installPrefs.getBoolean("referrerRegisterError", false)) {
            String referrer = installPrefs.getString("referrer", "");
            if (!TextUtils.isEmpty(referrer)) {
                new ReferrerRegisterParser(SplashPresenter.this, referrer).execute();
            }
        }

        // Each missing version falls back to 0, so a first launch sends zeros for all four.
        int catsVersion = versionsPrefs.getInt("cat_version", 0);
        int typesVersion = versionsPrefs.getInt("types_version", 0);
        int medalsVersion = versionsPrefs.getInt("medals_version", 0);
        int filtersVersion = versionsPrefs.getInt("filters_version", 0);
        String lastNotifications = notificationsPrefs.getString("lastNotification", "");
        int lastSplashId = installPrefs.getInt("lastSplashId", 0);
        // The push counter and multi-title are reset before the request, whatever its outcome.
        notificationsPrefs.edit()
                .putInt("numberPushNotifications", 0)
                .putString("multiTitle", "")
                .apply();
        new GetInitInfoParser(this, catsVersion, typesVersion, medalsVersion, filtersVersion, lastNotifications, lastSplashId).execute();
    }

    @Override
    public void gotInitInfo(LTMUser user, Splash splash, ArrayList<Post> offlinePage, boolean loggedWithNotifications,
                            SimpleArrayMap<String, Boolean> featuresStatusMap, Boolean mustCreateProfile,
                            Draw currentDraw, ArrayList<Medal> medals, Points points) {
        // A blocking splash stops the flow here. No user is saved, no app state is initialised and
        // no navigation or deep link handling happens.
        if (splash != null && splash.isBlocking()) {
            activity.showBlockingSplash(splash);
        } else {
            if (user != null) {
                // A user who must create a profile is saved even without a nick or token;
                // otherwise both must be non-empty or the session is logged out. mustCreateProfile
                // is unboxed here and again for routing, so it must be non-null whenever the
                // splash does not block.
                if (mustCreateProfile) {
                    UserDataSource.saveUser(user);
                    RC.log(Log.DEBUG, "Splash: User logged with no profile");
                } else if (!TextUtils.isEmpty(user.getNick()) && !TextUtils.isEmpty(user.getToken())) {
                    UserDataSource.saveUser(user);
                    RC.log(Log.DEBUG, "Splash: User logged: " + user.getNick());
                } else {
                    RC.log(Log.DEBUG, "Splash: Attempt to login invalid user, logging out");
                    LoginPresenter.logOut();
                }
            } else {
                LoginPresenter.logOut();
            }

            // When no user came back, the following count passed on is 0.
            AppApplication.init(
                    featuresStatusMap,
                    offlinePage,
                    currentDraw,
                    user != null ? user.getNumberFollowing() : 0,
                    points,
                    medals);

            AppApplication.setMustCreateProfile(mustCreateProfile);
            Intent intent;
            // firstStart defaults to true, so onboarding takes precedence even over profile
            // creation. Only the main screen clears the back stack and starts a new task.
            if (preferences.getBoolean("firstStart", true)) {
                intent = new Intent(activity, OnBoardingActivity.class);
            } else if (mustCreateProfile) {
                intent = new Intent(activity, ChangeProfileActivity.class);
            } else {
                intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (splash != null) {
                intent.putExtra("splash", splash);
            }
            intent.putExtra("hasNotifications", loggedWithNotifications);

            // The returned code is used only to pick a log message; codes other than 1, 2 and 3
            // log nothing.
            int check = DeepLinkingUtils.copyDeeplink(activity.getIntent(), intent);
            if (check == 1) {
                RC.log(Log.INFO, "SplashActivity started with deeplink intent");
            } else if (check == 2) {
                RC.log(Log.INFO, "SplashActivity started with ACTION_VIEW intent");
            } else if (check == 3) {
                RC.log(Log.INFO, "SplashActivity started with ACTION_SEND intent");
            }
            activity.startActivity(intent);

            //This is for App Invite
            AppInvite.AppInviteApi.getInvitation(AppApplication.getGoogleApiClient(), activity, true)
                    .setResultCallback(
                            new ResultCallback() {
                                @Override
                                public void onResult(@NonNull Result result) {
                                    handleInvitationResult((AppInviteInvitationResult) result);
                                }

                                public void handleInvitationResult(@NonNull AppInviteInvitationResult result) {
                                    if (result.getStatus().isSuccess()) {
                                        Intent intent = result.getInvitationIntent();
                                        String deepLink = AppInviteReferral.getDeepLink(intent);
                                        RC.log(Log.DEBUG, "AppInviteReferral link: " + deepLink);
                                        intent = DeepLinkingUtils.getIntent(activity, deepLink);
                                        if (intent != null) {
                                            activity.startActivity(intent);
                                        }
                                    }
                                }
                            });

            // This is for Facebook App Invite Deferred deeplinking
            AppLinkData.fetchDeferredAppLinkData(activity,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if (appLinkData != null) {
                                RC.log(Log.INFO, "onDeferredAppLinkDataFetched " + appLinkData.getTargetUri().toString());
                                Intent intent = DeepLinkingUtils.getIntent(activity, appLinkData.getTargetUri().toString());
                                if (intent != null) {
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onGetInitInfoError(String errorMsg) {
        // No navigation happens on error; the splash activity only shows the message.
        activity.showError(errorMsg);
    }

    @Override
    public void referrerRegisterSuccess() {
        RC.log(Log.INFO, "Splash: Installation referrer sent successfully");
        // Writes through the application context rather than the splash activity. Clearing the
        // flag stops the retry in initApp on the next launch.
        AppApplication.getContext()
                .getSharedPreferences("install", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("referrerRegisterError", false)
                .apply();
    }

    @Override
    public void referrerRegisterError(String error) {
        RC.log(Log.ERROR, "Splash: Error sending installation referrer: " + error);
        // Setting the flag makes initApp resend the stored referrer on the next launch.
        AppApplication.getContext()
                .getSharedPreferences("install", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("referrerRegisterError", true)
                .apply();
    }
}
