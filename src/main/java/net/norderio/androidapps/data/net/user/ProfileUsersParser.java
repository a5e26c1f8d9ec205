/*
 * Fetches one page of the users that a given nick follows or is followed by, together with that
 * user's profile. The constructor builds the request, doInBackground runs the superclass request
 * and then reads the list and the "profile" object from the response, and onPostExecute passes
 * either both results or the error message to the listener. A JSON parsing failure turns success
 * false, so the listener then gets only the error.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads (from the JSON array named after the mode) a list of LTMSimpleUsers.
 * Additionally, it loads the profile of the requested user.
 */
public class ProfileUsersParser extends ApiParser  {
	/**
	 * Each mode string is used both as the path suffix and as the response array key: "following"
	 * requests user/following and reads the "following" array.
	 */
	public static final String GET_FOLLOWING = "following";
	public static final String GET_FOLLOWERS = "followers";
	
	private String mode;
	private ProfileUsersListener listener;
	private ArrayList<LTMSimpleUser> users;
	private LTMUser profile;
	
	public ProfileUsersParser(ProfileUsersListener listener, String mode, String nick, int offset) {
		super("user/" + mode, requestType.GET, true);
		users = new ArrayList<LTMSimpleUser>();
		this.listener = listener;
		this.mode = mode;
		addParameter("nick", nick);
		addParameter("page", offset);
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if(success) {
			try {
				JSONArray rawUsers = jsonDoc.getJSONArray(mode);
				for(int i = 0; i < rawUsers.length(); i++) {
					LTMSimpleUser thisUser = LTMSimpleUser.parse(rawUsers.getJSONObject(i));
					// Entries whose parsed nick is null are dropped, so the list can be shorter
					// than the raw array.
					if(thisUser.getNick() != null) users.add(thisUser);
				}
				// The profile is parsed after the list. If it is missing, success becomes false
				// and the users already collected are never delivered.
				profile = LTMUser.parse(jsonDoc.getJSONObject("profile"));
			} catch(JSONException e) {	
				success = false;
				RC.report(e);
			}	
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(success) listener.onLoadComplete(users, profile);
		else listener.onLoadError(error_message);
	}

	public interface ProfileUsersListener {
		void onLoadError(String errorMessage);
		void onLoadComplete(ArrayList<LTMSimpleUser> users, LTMUser user);
	}
}
