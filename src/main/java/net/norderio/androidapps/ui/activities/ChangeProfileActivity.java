/*
 * Two callers share this screen. The mustCreateProfile field, fixed in onCreate from the intent
 * extra or the application flag, decides which path runs once the profile is saved and its medals
 * shown. Creation passes the splash extra, any deep link and the pending points on to
 * SuggestedActivity. Editing sets result 675 for the profile screen. The screen finishes on either
 * path.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.DeepLinkingUtils;

/**
 * Hosts the change profile fragment declared in its layout. Editing returns result 675 to the
 * profile that opened it; creating the profile after a login or registration goes on to the
 * suggested friends.
 */
public class ChangeProfileActivity extends LTMActivity {

    private boolean mustCreateProfile;

    public ChangeProfileActivity() {
        // Makes the parent's login check close the screen when no user is logged in.
        needsLogin = true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.ChangeProfileActivity");
        super.onCreate(savedInstanceState);

        // Read now: saving the profile clears the application flag before the medals are shown.
        // The splash screen opens this screen with the flag alone, without the extra.
        mustCreateProfile = getIntent().getBooleanExtra("mustCreateProfile", false)
                || AppApplication.mustCreateProfile();

        // The fragment builds no view without a logged user, so the layout is set only with one.
        if (!checkIfNeedsLogin()) {
            setContentView(R.layout.activity_change_profile);
            rootView = findViewById(R.id.root_view);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            toolbarTextView.setText(R.string.profile_edit);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Declared in the layout, so it exists once setContentView has run; retaining it keeps
            // the form's instance across configuration changes.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.change_profile_fragment);
            fragment.setRetainInstance(true);
        }
    }

    /**
     * Runs once the profile has been saved and its medals shown.
     */
    @Override
    public void onShownAllMedals(Points pointsToSend) {
        if (mustCreateProfile) {
            Intent intent = new Intent(this, SuggestedActivity.class);
            if (pointsToSend != null) {
                // Left out when null, so SuggestedActivity then gets no pendingPoints extra.
                intent.putExtra("pendingPoints", pointsToSend);
            }
            // SuggestedActivity hands the splash and any deep link on to MainActivity.
            if (getIntent().getParcelableExtra("splash") != null) {
                // The cast picks the putExtra(String, Parcelable) overload for the value that the
                // generic getParcelableExtra returns.
                intent.putExtra("splash", (Parcelable) getIntent().getParcelableExtra("splash"));
            }
            // Copies any deep link from this intent onto the next one so it survives the hop.
            DeepLinkingUtils.copyDeeplink(getIntent(), intent);
            startActivity(intent);
        } else {
            // ProfileMainFragment reloads the profile only on result 675.
            setResult(675);
        }
        // Finishes on both paths, so back from the suggested friends or the profile never returns
        // here.
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.ChangeProfileActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.ChangeProfileActivity");
        super.onStart();
    }
}
