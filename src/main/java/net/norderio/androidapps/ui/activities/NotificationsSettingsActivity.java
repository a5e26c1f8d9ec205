package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;

/**
 * Notification settings screen, open only to logged-in users.
 */
public class NotificationsSettingsActivity extends LTMActivity {

    public NotificationsSettingsActivity() {

        // Requiring login makes checkIfNeedsLogin finish the activity when no user is logged in.
        super.needsLogin = true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui."
            + "activities.NotificationsSettingsActivity");

        super.onCreate(savedInstanceState);

        // Layout setup is skipped when the activity is finishing for lack of login.
        if (!checkIfNeedsLogin()) {

            setContentView(R.layout.activity_notifications_settings);

            rootView = findViewById(R.id.root_view);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            textView.setText(R.string.account_notifications_settings);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            AppApplication.logScreen("Notification settings");
        }
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) { }

    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui."
            + "activities.NotificationsSettingsActivity");

        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui."
            + "activities.NotificationsSettingsActivity");

        super.onStart();
    }
}
