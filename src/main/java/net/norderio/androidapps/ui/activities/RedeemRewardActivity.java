/*
 * Hosts the reward redemption fragment declared in its layout, behind the "rewards" feature flag
 * and a login check. When onShownAllMedals gets the points to send, it returns them to the caller
 * as the "pendingPoints" extra with the result code RewardsPresenter.REDEEM_RESULT_REDEEMED, then
 * closes. Lifecycle callbacks report timings to the Firebase Performance app start trace.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.presenters.RewardsPresenter;

public class RedeemRewardActivity extends LTMActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.RedeemRewardActivity");
        super.onCreate(savedInstanceState);

        if (!AppApplication.isFeatureActive("rewards")) {
            finish();
        }

        // Layout, toolbar and fragment are set up only when checkIfNeedsLogin returns false.
        if(!checkIfNeedsLogin()) {
            setContentView(R.layout.activity_redeem_reward);
            rootView = findViewById(R.id.root_view);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            toolbarTextView.setText(R.string.generic_points);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // The layout-declared fragment is retained so it survives configuration changes such
            // as rotation.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.redeem_reward_fragment);
            fragment.setRetainInstance(true);
        }
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {
        // putExtra accepts pointsToSend, so Points is Parcelable or Serializable. The caller reads
        // it back under "pendingPoints" together with the REDEEMED result code.
        Intent intent = new Intent();
        intent.putExtra("pendingPoints", pointsToSend);
        setResult(RewardsPresenter.REDEEM_RESULT_REDEEMED, intent);
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.RedeemRewardActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.RedeemRewardActivity");
        super.onStart();
    }
}
