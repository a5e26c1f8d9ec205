/*
 * Loads the user's notifications from user/notifications. The stored token read from
 * UserDataSource is sent as an explicit parameter. Each entry of the "notifications" array is
 * parsed in doInBackground, and onPostExecute delivers the list or the error message to the
 * listener.
 */
package net.norderio.androidapps.data.net.user;

import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Notification;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads the user's notification list and adds it to the listener in a ready-to-use array.
 */
public class UserNotificationsParser extends ApiParser  {
	private UserNotificationsListener listener;
	private ArrayList<Notification> notifications;
	
	public UserNotificationsParser(UserNotificationsListener listener) {
		super("user/notifications", requestType.GET, false);
		this.listener = listener;
		// The token is read once, when the parser is built, so a token changed afterwards is not
		// used by this request.
		addParameter("token", UserDataSource.readToken());
		notifications = new ArrayList<Notification>();
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if(success) {
			try {
				JSONArray rawNotifications = jsonDoc.getJSONArray("notifications");
				for(int i = 0; i < rawNotifications.length(); i++) {
					// Every entry is kept. Unlike the user-list parsers, nothing is filtered out.
					notifications.add(Notification.parse(rawNotifications.getJSONObject(i)));
				}
			} catch(JSONException e) {
				success = false;
				// The message is replaced with fixed text, so on a parse failure the listener sees
				// this text rather than any message set earlier.
				error_message = ("Error parsing /user/notifications");
				RC.log(Log.ERROR, error_message);
				RC.report(e);
			}
		}
		return null; //Nothing to pass to onPostExecute
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(success) listener.onLoadNotificationsComplete(notifications);
		else listener.onLoadNotificationsError(error_message);
	}

	public interface UserNotificationsListener {
		void onLoadNotificationsError(String errorMessage);
		void onLoadNotificationsComplete(ArrayList<Notification> notifications);
	}
}
