/*
 * Sets up the registration screen: its layout, a toolbar titled with the register action, an up
 * button, and a layout-declared fragment kept across configuration changes. It then logs a
 * "Register" screen view. Unlike its sibling screens it has no login check or feature flag, and it
 * builds on AbstractLoginActivity. Lifecycle callbacks report timings to the Firebase Performance
 * app start trace.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;

public class RegisterActivity extends AbstractLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.RegisterActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        // rootView is inherited and can be looked up only once setContentView has set the layout.
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
        toolbarTextView.setText(R.string.register_action);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Retaining the fragment keeps its instance, and whatever it holds, across rotation.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.register_fragment);
        fragment.setRetainInstance(true);

        AppApplication.logScreen("Register");
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.RegisterActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.RegisterActivity");
        super.onStart();
    }
}
