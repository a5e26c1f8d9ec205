/*
 * Creates an account through "login/signup" with email, password, device id and country, then
 * parses the returned "profile" into an LTMUser for a RegisterParserListener. A parse failure
 * clears the success flag set by the inherited request, so request errors and parse errors reach
 * onPostExecute through the same error path.
 */
package net.norderio.androidapps.data.net.login;

import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.DeviceDataUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

public class RegisterParser extends ApiParser {

    private final RegisterParserListener listener;
    private LTMUser user;

    public RegisterParser(RegisterParserListener listener, String email, String password) {
        super("login/signup", requestType.POST, false);

        this.listener = listener;

        addParameter("email", email);
        addParameter("password", password);
        addParameter("device_id", DeviceDataUtils.getDeviceId());
        addParameter("country", DeviceDataUtils.getCountry());
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                user = LTMUser.parse(jsonDoc.getJSONObject("profile"));
            } catch (JSONException e) {
                // Clearing success here keeps onRegisterComplete from receiving a user that failed
                // to parse.
                success = false;
                error_message = "Error parsing login/signup";
                RC.log(Log.ERROR, error_message);
                RC.report(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onRegisterComplete(user, getMedals(), getPoints());
        } else {
            listener.onRegisterError(error_message);
        }
    }

    @Override
    protected void onCancelled() {

        // Cancellation is reported through the error callback with the literal message
        // "cancelled", and only when a listener was given.
        if (listener != null) listener.onRegisterError("cancelled");

    }

    public interface RegisterParserListener {
        void onRegisterComplete(LTMUser user, ArrayList<Medal> medals, Points points);

        void onRegisterError(String errorMessage);
    }

}
