/*
 * Authenticates a user, either by email and password against "login/authorize" or by a Google or
 * Facebook id against "login/social", and reports to a LoginParserListener. Both constructors
 * queue the device id and country alongside the credentials. doInBackground parses the profile
 * plus the optional ban reason and profile-creation flag. onPostExecute uses profileLoaded, not
 * success, to choose between the completion, ban and error callbacks.
 */
package net.norderio.androidapps.data.net.login;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.DeviceDataUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

public class LoginParser extends ApiParser {

    private final LoginParserListener listener;

    private LTMUser user;
    private String bannedReason;

    private boolean mustCreateProfile = false;
    private boolean profileLoaded = false;

    public LoginParser(LoginParserListener listener, String username, String password) {
        super("login/authorize", requestType.POST, false);

        bannedReason = null;

        this.listener = listener;

        addParameter("email", username);
        addParameter("password", password);
        addParameter("device_id", DeviceDataUtils.getDeviceId());
        addParameter("country", DeviceDataUtils.getCountry());
    }

    /**
     * Any loginMode other than 1 or 2 sends no id parameter at all, only email, country, image and
     * device id.
     */
    public LoginParser(LoginParserListener listener, String uid, String email, String image, int loginMode) {
        super("login/social", requestType.GET, false);

        this.listener = listener;

        addParameter("email", email);
        addParameter("country", DeviceDataUtils.getCountry());
        // 1 = Google login, 2 = Facebook login
        if (loginMode == 1) {
            addParameter("google_id", uid);
        } else if (loginMode == 2) {
            addParameter("fb_id", uid);
        }
        addParameter("image", image);
        addParameter("device_id", DeviceDataUtils.getDeviceId());
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                user = LTMUser.parse(jsonDoc.getJSONObject("profile"));
                // A non-null "banned" takes precedence: when it is present, "must_create_profile"
                // is never read and mustCreateProfile keeps its false default.
                if (jsonDoc.has("banned") && !jsonDoc.isNull("banned")) {
                    bannedReason = jsonDoc.getString("banned");
                } else {
                    if (jsonDoc.has("must_create_profile") && !jsonDoc.isNull("must_create_profile")) {
                        // Any non-zero integer counts as true, so 1 and 2 both require profile
                        // creation.
                        mustCreateProfile = jsonDoc.getInt("must_create_profile") != 0;
                    }
                }
                // Set only after every read above finished without throwing. A JSONException skips
                // it without touching success, and onPostExecute still reports onLoginError.
                profileLoaded = true;
            } catch (JSONException e) {
                error_message = "Error parsing login/authorize";
                RC.log(Log.ERROR, error_message);
                RC.report(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (profileLoaded) {
            // An empty ban string is treated like no ban and leads to onLoginComplete.
            if (!TextUtils.isEmpty(bannedReason)) {
                listener.onLoginBanned(user, bannedReason);
            } else {
                listener.onLoginComplete(user, mustCreateProfile, getMedals(), getPoints());
            }
        } else {
            listener.onLoginError(error_message);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onLoginCancel();
    }

    public interface LoginParserListener {
        void onLoginComplete(LTMUser user, boolean must_create_profile, ArrayList<Medal> medals, Points points);

        void onLoginError(String errorMessage);

        void onLoginBanned(LTMUser user, String reason);

        void onLoginCancel();
    }

}
