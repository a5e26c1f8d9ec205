/*
 * Shows one switch per notification setting and saves each change through a
 * NotificationsSettingsPresenter. The presenter is built together with the fragment, and its
 * reload starts in onActivityCreated. prepareView then fills the rows, and setLoading shows or
 * hides a loading overlay.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.NotificationSetting;
import net.norderio.androidapps.ui.presenters.NotificationsSettingsPresenter;

public class NotificationsSettingsFragment extends LTMFragment {

    private NotificationsSettingsPresenter presenter;

    public NotificationsSettingsFragment() {
        // needsLogin is set here, before onCreateView calls checkIfNeedsLogin.
        needsLogin = true;
        presenter = new NotificationsSettingsPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (checkIfNeedsLogin())
            return null;

        rootView = inflater.inflate(R.layout.fragment_notifications_settings, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.reload();
    }

    public void prepareView(final ArrayList<NotificationSetting> notificationSettings) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.push_layout);
        // Each setting adds one row to push_layout, appended after any children the layout already
        // holds.
        for (int i = 0; i < notificationSettings.size(); i++) {
            // The listener needs a final copy of the index so it can look up the setting's name
            // when it fires.
            final int position = i;
            View view = inflater.inflate(R.layout.row_notification_setting, layout, false);
            SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switch_notification);
            // The saved state is applied before the listener is attached, so setting it does not
            // trigger a save.
            switchCompat.setChecked(notificationSettings.get(i).getActive());
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the setting's name and the new state are passed. For example, turning
                    // off the second row saves that row's name with false.
                    presenter.saveNotificationSetting(notificationSettings.get(position).getName(), isChecked);
                }
            });
            ((TextView) view.findViewById(R.id.notification_title)).setText(notificationSettings.get(i).getLabel());
            layout.addView(view);
        }
    }

    public void setLoading(boolean isLoading) {
        if (isLoading) {
            rootView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        }
    }
}
