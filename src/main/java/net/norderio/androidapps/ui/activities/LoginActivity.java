package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;

/**
 * Hosts login_fragment; login handling comes from AbstractLoginActivity and that fragment.
 */
public class LoginActivity extends AbstractLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui."
            + "activities.LoginActivity");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // getRootView and setTitle in LTMActivity read rootView, so it is set right after
        // setContentView.
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_text);
        textView.setText(R.string.session_login);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Fragment loginFragment = getSupportFragmentManager().findFragmentById(R.id.login_fragment);
        // Retained so the login fragment survives configuration changes.
        loginFragment.setRetainInstance(true);

        AppApplication.logScreen("Login");
    }

    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui."
            + "activities.LoginActivity");

        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui."
            + "activities.LoginActivity");

        super.onStart();
    }
}
