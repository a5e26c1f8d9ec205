package net.norderio.androidapps.data.net.user;

import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

/**
 * Downloads the user from user/edit, and also uploads data back
 */
public class UserEditParser extends ApiParser {
	private UserEditListener listener;
	private boolean saving;
	private LTMUser user;
	private String failedField;

	/**
	 * Constructs a new user/edit parser.
	 * @param listener A callback to return data asynchronously.
	 * @param edits If null, will simply load the user, otherwise it will try to save.
	 */
	public UserEditParser(UserEditListener listener, SimpleArrayMap<String, String> edits) {
		// Null edits means a GET that loads the user; non-null means a POST that saves. The saving
		// flag records which, and it drives both parsing and callback choice.
		super("user/edit/", edits == null ? requestType.GET : requestType.POST, true);
		saving = false;
		user = null;
		failedField = "";
		this.listener = listener;
		if(edits != null) {
			addParameters(edits);
			saving = true;
		} 
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		// Only a load carries a profile. A successful save is reported through getMedals() and
		// getPoints() instead.
		if(success && !saving) {
			try {
				user = LTMUser.parse(jsonDoc.getJSONObject("profile"));
			} catch (JSONException e) {
				success = false;
				error_message = "Error parsing user/edit";
				RC.log(Log.ERROR, error_message);
				RC.report(e);
			}
		} else if (!success && (saving && jsonDoc != null && jsonDoc.has("field") && !jsonDoc.isNull("field"))){
			try {
				failedField = jsonDoc.getString("field"); //In case it's null, we still get the "" value that was provided by initialisation.
			} catch(JSONException e) {
				RC.report(e);
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(saving) {
			// A 404 on a save is reported as an invalid token with no field, taking precedence
			// over the server's message.
			if(success) listener.UserSaveSuccess(getMedals(), getPoints());
			else if(responseCode == 404) listener.UserSaveError("Invalid token", "");
			else listener.UserSaveError(error_message, failedField);
		} else {
			// The load branch keys on user rather than success, so a parse failure also ends in
			// UserLoadError.
			if(user != null) listener.UserLoadSuccess(user);
			else listener.UserLoadError(error_message);
		}
	}
	
	public interface UserEditListener {
            void UserLoadError(String errorMessage);
            void UserLoadSuccess(LTMUser user);
            void UserSaveError(String errorMessage, String failedField);
            void UserSaveSuccess(ArrayList<Medal> medals, Points newPoints);
	}

}
