package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.LocaleHelper;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.MedalsManager;
import net.norderio.androidapps.utils.RC;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

/**
 * Base for the app's activities: locale, portrait lock, login gate, splash restarts, shared slide
 * animations and app-wide background tracking.
 */
public abstract class LTMActivity extends AppCompatActivity {

    /**
     * These flags are static and shared by every activity, so they track the app as a whole rather
     * than one screen.
     */
    private static boolean wasBackgrounded = false;
    private static boolean leftByBackPress = false;
    private static boolean fromBackground = false;
    private static boolean mainLostFocus = false;

    protected boolean finishOnBackPress = true;
    private boolean finishWithTransition = false;

    protected boolean needsLogin = false;
    protected boolean appNotInitialized = false;

    protected MedalsManager medalsManager;

    protected View rootView;

    private ProgressDialog loadDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so that resources resolve in the locale chosen by LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without app initialisation the activity closes at once and medalsManager stays null;
        // subclass onCreate code still runs afterwards.
        if(!AppApplication.initialized()) {

            appNotInitialized = true;
            finish();

        } else {

            medalsManager = new MedalsManager(this);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        // Moving from MainActivity to another screen of the app is not backgrounding, so the flags
        // are cleared before updateBackgroundState; fromBackground can thus be set only when
        // MainActivity starts.
        if (!(this instanceof MainActivity)) {
            wasBackgrounded = false;
            mainLostFocus = false;
        }

        updateBackgroundState();

        leftByBackPress = false;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String lastAppLaunchString = sp.getString("lastAppLaunch", "");

        // An empty value means no launch was recorded, and the age check is skipped.
        if (!lastAppLaunchString.isEmpty()) {
            DateTime lastAppLaunch = DateTimeFormat
                    .forPattern("yyyy-MM-dd HH:mm:ss")
                    .parseDateTime(lastAppLaunchString);

            // daysBetween counts whole days: a launch 25 hours ago gives 1 and restarts from the
            // splash screen, one 23 hours ago gives 0.
            int daysSinceLastLaunch =
                    Days.daysBetween(lastAppLaunch, DateTime.now()).getDays();

            RC.log(Log.INFO, daysSinceLastLaunch + " days since last app launch");
            if (daysSinceLastLaunch >= 1) {
                // Restart from the splash screen
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);

                finish();
                super.onStart();
            } else {
                super.onStart();
            }
        } else {
            super.onStart();
        }
    }

    private void updateBackgroundState() {

        // Once set, fromBackground stays true until clearFromBackground is called.
        if (wasBackgrounded && !leftByBackPress) {
             fromBackground = true;
             wasBackgrounded = false;
        }
    }

    public static void clearFromBackground() {
        fromBackground = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Null when onCreate stopped early because the app was not initialised.
        if (medalsManager != null) {
            medalsManager.onSaveInstanceState();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        applicationWillEnterBackground();
        super.onStop();
    }

    public void applicationWillEnterBackground() {

        // Backgrounding is marked only after MainActivity has lost focus and the stop was not
        // caused by a back press.
        if (mainLostFocus && !leftByBackPress) {
            wasBackgrounded = true;
        }
    }

    @Override
    public void onBackPressed() {

        // Back presses are ignored while the app is marked as backgrounded.
        if (!wasBackgrounded) {

            if (!(this instanceof MainActivity)) {
                leftByBackPress = true;
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (this instanceof MainActivity && !hasFocus) {
            mainLostFocus = true;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // onBackPressed runs first; a subclass sets finishOnBackPress to false to keep the
            // activity open, for example while a confirmation dialog is showing.
            onBackPressed();
            if (finishOnBackPress) {

                // finishAfterTransition is only available from Lollipop on.
                if (finishWithTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            }

            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {

        if (!AppApplication.initialized()) {

            appNotInitialized = true;
            finish();

        } else {

            SharedPreferences sharedPreferences
                    = PreferenceManager.getDefaultSharedPreferences(this);

            // The mustReload preference forces a restart through the splash screen.
            if (sharedPreferences.getBoolean("mustReload", false)) {

                // Restart from the splash screen
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);

                finish();
            }

            checkIfNeedsLogin();

            super.onResume();

            medalsManager.onResume();
        }
    }

    protected boolean checkIfNeedsLogin() {

        // Returns true and finishes when the screen requires login and no user is logged in, so
        // callers can skip their own setup.
        if (needsLogin && !UserDataSource.isLogged()) {

            finish();
            return true;

        } else {

            return false;
        }
    }

    public void showLoadDialog(int stringId) {

        // The dialog is created once and reused by later calls.
        if (loadDialog == null) {

            loadDialog = new ProgressDialog(this);
            loadDialog.setTitle("");
            loadDialog.setIndeterminate(true);
            loadDialog.setCancelable(false);
        }

        // A stringId of 0 selects the generic loading text.
        loadDialog.setMessage(getString(
                stringId == 0 ? R.string.generic_loading : stringId));

        loadDialog.show();
    }

    public void hideLoadDialog() {

        // Skipped while finishing; dismiss can throw IllegalArgumentException once the window is
        // detached, and that is logged instead.
        if (loadDialog != null && loadDialog.isShowing() && !isFinishing()) {
            try {
                loadDialog.dismiss();
            } catch (IllegalArgumentException e) {
                RC.log(Log.ERROR, e.getMessage());
            }

        }
    }

    public void showError(int errorTextId) {
        showError(getString(errorTextId), false);
    }

    public void showError(String error) {
        showError(error, false);
    }

    public void showError(String error, final boolean finish) {

        // No dialog is shown on a finishing activity; a null or empty message falls back to the
        // generic error text.
        if (!isFinishing()) {

            hideLoadDialog();

            new AlertDialog.Builder(this)
                    .setMessage(TextUtils.isEmpty(error) ? getString(R.string.error_generic) : error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // With finish true, the activity closes only after the user
                                    // presses OK.
                                    if (finish) {
                                        finish();
                                    }
                                }
                            })
                    .show();
        }
    }

    public MedalsManager getMedalsManager() {
        return medalsManager;
    }

    public abstract void onShownAllMedals(Points pointsToSend);

    public View getRootView() {
        return rootView;
    }

    public void setTitle(String title) {
        ((TextView) rootView.findViewById(R.id.toolbar_text)).setText(title);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // The screens write their titles in toolbar_text, not as the action bar's title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void startActivity(Intent intent) {

        super.startActivity(intent);

        // Every start slides the new screen in while this one stays put; finish plays the matching
        // exit.
        overridePendingTransition(R.anim.slide_left, R.anim.nothing);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        super.startActivityForResult(intent, requestCode);

        overridePendingTransition(R.anim.slide_left, R.anim.nothing);
    }

    @Override
    public void finish() {

        super.finish();

        overridePendingTransition(R.anim.nothing, R.anim.slide_right);
    }

}
