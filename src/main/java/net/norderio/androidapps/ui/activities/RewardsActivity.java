/*
 * Shows the rewards screen, whose content comes from a layout-declared fragment, behind the
 * "rewards" feature flag and a login check. The toolbar gets the rewards title and an up button,
 * and a "Rewards" screen view is logged only when the screen is actually built. onShownAllMedals
 * is left empty here. Lifecycle callbacks report timings to the Firebase Performance app start
 * trace.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;

public class RewardsActivity extends LTMActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.RewardsActivity");
        super.onCreate(savedInstanceState);

        if (!AppApplication.isFeatureActive("rewards")) {
            finish();
        }

        // Setup and screen logging run only when checkIfNeedsLogin returns false.
        if (!checkIfNeedsLogin()) {
            setContentView(R.layout.activity_rewards);
            rootView = findViewById(R.id.root_view);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            toolbarTextView.setText(R.string.generic_rewards);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Retained so the same fragment instance survives configuration changes.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.points_rewards_fragment);
            fragment.setRetainInstance(true);

            AppApplication.logScreen("Rewards");
        }
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.RewardsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.RewardsActivity");
        super.onStart();
    }
}
