/*
 * Shows the user's points screen, whose content comes from a fragment declared in the layout,
 * behind a login check and the "points" feature flag. LTMActivity supplies checkIfNeedsLogin, the
 * rootView field and the onShownAllMedals callback, which this screen leaves empty. Lifecycle
 * callbacks report their timings to the Firebase Performance app start trace, and each resume logs
 * a "Points" screen view.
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

public class PointsActivity extends LTMActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.PointsActivity");
        super.onCreate(savedInstanceState);

        // All screen setup runs only when checkIfNeedsLogin returns false; otherwise no layout is
        // set here.
        if(!checkIfNeedsLogin()) {
            if (!AppApplication.isFeatureActive("points")) {
                finish();
            }

            setContentView(R.layout.activity_points);
            // rootView is inherited from LTMActivity and can only be looked up after
            // setContentView has put the layout in place.
            rootView = findViewById(R.id.root_view);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            toolbarTextView.setText(R.string.generic_points);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Retaining the layout-declared fragment keeps the same instance across configuration
            // changes such as rotation.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.user_points_fragment);
            fragment.setRetainInstance(true);
        }
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.PointsActivity");
        super.onResume();

        // Logged on every resume, so coming back to this screen counts as another view.
        AppApplication.logScreen("Points");
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {

    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.PointsActivity");
        super.onStart();
    }
}
