/*
 * Sets up the toolbar with the draws title and an up button, retains the fragment declared in the
 * layout, and logs the screen view; the fragment does the rest. When the fragment's medals have
 * been shown, the points that came with them are shown too. The lifecycle methods mark their times
 * for the app start trace.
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
import net.norderio.androidapps.utils.UIUtils;

/**
 * Draws screen, reached from the "more" menu and the /draw deep link; its behaviour lives in the
 * layout's draw_fragment.
 */
public class DrawActivity extends LTMActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.DrawActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_draw);
        // Looked up after setContentView, since findViewById finds nothing before the layout is
        // set.
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
        toolbarTextView.setText(R.string.draw_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            // Shows the up arrow on the toolbar set as the action bar just above.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Retained so the fragment instance survives configuration changes.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.draw_fragment);
        fragment.setRetainInstance(true);

        // Logged only after the layout and fragment are set up.
        AppApplication.logScreen("Draw");
    }

    /**
     * The fragment shows the medals of a participation; the points that came with it follow.
     */
    @Override
    public void onShownAllMedals(Points pointsToSend) {
        UIUtils.showPoints(pointsToSend, this);
    }

    @Override
    protected void onResume() {
        // Marks the resume time for the app start trace before the parent's onResume runs.
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.DrawActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.DrawActivity");
        super.onStart();
    }
}
