/*
 * Runs a three-slide introduction built on the AppIntro2 slider. It logs an analytics event when
 * it opens, on every slide change, and when the user skips or finishes. Skip and Done both end in
 * completeOnboarding, which turns off the "firstStart" preference and hands over to MainActivity,
 * carrying along the "splash" extra and any deep link from the launching intent. The slide fields
 * are kept so onSlideChanged can tell the slides apart by reference. Each lifecycle callback also
 * reports its time to the Firebase Performance app start trace.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.fragments.OnBoardingFragment;
import net.norderio.androidapps.utils.DeepLinkingUtils;

public class OnBoardingActivity extends AppIntro2 {

    /**
     * Held so onSlideChanged can match the fragment it receives with ==; all three are set in
     * onCreate, before any slide change can be reported.
     */
    private Fragment firstPage, secondPage, thirdPage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Reported before super.onCreate, so the timestamp is taken ahead of the framework's own
        // setup of this activity.
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.OnBoardingActivity");
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // All slides share one layout and differ only in the number given to the fragment, 1 to 3;
        // the order of the addSlide calls sets the order on screen.
        firstPage = OnBoardingFragment.newInstance(R.layout.onboarding_layout, 1);
        secondPage = OnBoardingFragment.newInstance(R.layout.onboarding_layout, 2);
        thirdPage = OnBoardingFragment.newInstance(R.layout.onboarding_layout, 3);
        addSlide(firstPage);
        addSlide(secondPage);
        addSlide(thirdPage);

        showStatusBar(false);

        AppApplication.logEvent("Onboarding", "Show");
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        AppApplication.logEvent("Onboarding", "Skip");
        completeOnboarding();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        AppApplication.logEvent("Onboarding", "Done");
        completeOnboarding();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // A null newFragment, or one that is none of the three fields, logs nothing.
        if (newFragment == firstPage) {
            AppApplication.logEvent("Onboarding", "Go to Page 1");
        }
        if (newFragment == secondPage) {
            AppApplication.logEvent("Onboarding", "Go to Page 2");
        }
        if (newFragment == thirdPage) {
            AppApplication.logEvent("Onboarding", "Go to Page 3");
        }
    }

    /**
     * Shared ending for Skip and Done. The preference is written with apply(), which does not
     * block. Calling finish() after startActivity keeps Back from returning to the intro.
     */
    private void completeOnboarding() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("firstStart", false);
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);

        // The splash extra is copied only when present, so MainActivity gets what came with the
        // intent that started this activity.
        if (getIntent() != null) {
            if (getIntent().getParcelableExtra("splash") != null) {
                intent.putExtra("splash", (Parcelable) getIntent().getParcelableExtra("splash"));
            }

            DeepLinkingUtils.copyDeeplink(getIntent(), intent);
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.OnBoardingActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.OnBoardingActivity");
        super.onStart();
    }
}
