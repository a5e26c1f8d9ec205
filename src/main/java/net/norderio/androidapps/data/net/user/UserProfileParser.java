/*
 * Loads a user's profile from a path built by appending the query string to user/profile/nick/.
 * When the request fails and the blocked flag is set, the "can_unblock" value decides whether the
 * caller gets the blocked or the forbidden callback. onPostExecute picks exactly one of five
 * listener callbacks.
 */
package net.norderio.androidapps.data.net.user;

import android.util.Log;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

/**
 * Loads information about a user's profile.
 */
public class UserProfileParser extends ApiParser {
	private UserProfileListener listener;
	private LTMUser profile;
	private boolean canUnblock;
	
	public UserProfileParser(String queryString, UserProfileListener listener) {
		super("user/profile/nick/" + queryString, requestType.GET, true);
		this.listener = listener;
		profile = null;
		canUnblock = false;
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if(success) {
			try {
				profile = LTMUser.parse(jsonDoc.getJSONObject("profile"));
			} catch(JSONException e) {
				success = false;
				error_message = "Error parsing /user/profile/nick";
                RC.log(Log.ERROR, error_message);
                RC.report(e);
			}
		} else if(blocked) {
			if(jsonDoc.has("can_unblock") && !jsonDoc.isNull("can_unblock")) {
				try {
					canUnblock = jsonDoc.getInt("can_unblock") != 0;
				} catch(JSONException e) {
					// A malformed "can_unblock" value leaves canUnblock false, so the forbidden
					// callback follows.
					success = false;
					RC.report(e);
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Checks run in this order: success, then blocked, then a 404 error code, then the generic
		// error. For example, blocked with can_unblock 1 calls onLoadBlockedProfile, while 0 or an
		// absent value calls onLoadForbiddenProfile.
		if(success) listener.onLoadProfileComplete(profile);
		else if(blocked) {
			if(canUnblock) listener.onLoadBlockedProfile(error_message);
			else {
				listener.onLoadForbiddenProfile(error_message);
			}
		} else if(error_code == 404) {
			listener.onLoadProfileNonExistent();
		}
		else listener.onLoadProfileError(error_message);
	}

	public interface UserProfileListener {
		void onLoadProfileComplete(LTMUser profile);
		void onLoadProfileError(String errorMessage);
		void onLoadBlockedProfile(String reason);
		void onLoadForbiddenProfile(String reason);
		void onLoadProfileNonExistent();
	}

}
