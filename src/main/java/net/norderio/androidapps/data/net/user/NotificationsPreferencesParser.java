/*
 * Reads or changes notification settings at /user/managenotifications, with the request type
 * deciding which. A GET parses every entry of the notifications object into NotificationSetting
 * items. A POST sends one named setting as 1 or 0 and reads nothing back. onPostExecute chooses
 * the load or saved callback by the same type.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;
import java.util.Iterator;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.NotificationSetting;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsPreferencesParser extends ApiParser {

    private final NotificationsPreferencesListener listener;
    private ArrayList<NotificationSetting> settings;

    public NotificationsPreferencesParser(NotificationsPreferencesListener listener, requestType type, String param, boolean value) {
        super("/user/managenotifications", type, true);
        this.listener = listener;

        // settings is created only for GET, and only GET fills or delivers it, so it stays null
        // for a POST.
        if (type == requestType.GET) {
            settings = new ArrayList<>();
        } else if (type == requestType.POST) {
            // true is sent as 1 and false as 0; for a GET, param and value are not used.
            addParameter(param, value ? 1 : 0);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (type == requestType.GET && success) {
            try {
                JSONObject settingsJSON = jsonDoc.getJSONObject("notifications");

                Iterator<String> keys = settingsJSON.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject settingObject = settingsJSON.getJSONObject(key);

                    NotificationSetting setting = NotificationSetting.parse(key, settingObject);
                    // Entries for which parse returns null are dropped, so the list can be shorter
                    // than the number of keys.
                    if (setting != null)
                        settings.add(setting);
                }
            } catch (JSONException e) {
                success = false;
                RC.report(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            // On success with a type other than GET or POST, neither callback runs.
            if (type == requestType.GET)
                listener.onNotificationsLoadComplete(settings);
            else if (type == requestType.POST)
                listener.onNotificationsSavedComplete();
        } else {
            listener.onNotificationsPreferencesError(error_message);
        }
    }

    public interface NotificationsPreferencesListener {
        void onNotificationsLoadComplete(ArrayList<NotificationSetting> settings);

        void onNotificationsSavedComplete();

        void onNotificationsPreferencesError(String message);
    }

}
