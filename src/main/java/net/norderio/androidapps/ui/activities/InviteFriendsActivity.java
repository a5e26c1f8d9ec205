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

/**
 * Invitation screen; its behaviour lives in the layout's invite_friends_fragment.
 */
public class InviteFriendsActivity extends LTMActivity{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui."
            + "activities.InviteFriendsActivity");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_friends);

        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_text);
        textView.setText(R.string.invite_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Fragment inviteFriendsFragment = getSupportFragmentManager()
                .findFragmentById(R.id.invite_friends_fragment);
        // Retained so the fragment keeps its state across configuration changes.
        inviteFriendsFragment.setRetainInstance(true);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui."
            + "activities.InviteFriendsActivity");

        super.onResume();

        // Logged on every resume, so each return to the screen is counted again.
        AppApplication.logScreen("Invitations");
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) { }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui."
            + "activities.InviteFriendsActivity");

        super.onStart();
    }
}
