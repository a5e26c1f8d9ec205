/*
 * Loads and saves the user's notification settings through NotificationsPreferencesParser: reload
 * issues a GET for the whole list, and each toggle issues a POST for one setting name and value.
 * Every callback first checks isAdded, so results arriving after the fragment has been detached
 * are dropped.
 */
package net.norderio.androidapps.ui.presenters;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.data.net.user.NotificationsPreferencesParser;
import net.norderio.androidapps.definition.NotificationSetting;
import net.norderio.androidapps.ui.fragments.NotificationsSettingsFragment;

public class NotificationsSettingsPresenter implements NotificationsPreferencesParser.NotificationsPreferencesListener {

    private final NotificationsSettingsFragment fragment;

    public NotificationsSettingsPresenter(NotificationsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public void reload() {
        fragment.setLoading(true);
        // The name and value arguments are only used for POST, so null and false are placeholders
        // here.
        new NotificationsPreferencesParser(this, ApiParser.requestType.GET, null, false).execute();
    }

    public void saveNotificationSetting(String name, boolean value) {
        fragment.showLoadDialog(R.string.generic_sending);
        new NotificationsPreferencesParser(this, ApiParser.requestType.POST, name, value).execute();
        AppApplication.logEvent("More", "Notification settings", "Save changes");
    }

    @Override
    public void onNotificationsLoadComplete(ArrayList<NotificationSetting> notifications) {
        if (fragment.isAdded()) {
            fragment.prepareView(notifications);
            fragment.setLoading(false);
        }
    }

    @Override
    public void onNotificationsSavedComplete() {
        if (fragment.isAdded()) {
            fragment.hideLoadDialog();
        }
    }

    @Override
    public void onNotificationsPreferencesError(String error_message) {
        // Either a load or a save may have failed, so both the loading state and the send dialog
        // are closed.
        if (fragment.isAdded()) {
            fragment.setLoading(false);
            fragment.hideLoadDialog();
            fragment.showError(error_message);
        }
    }

}
