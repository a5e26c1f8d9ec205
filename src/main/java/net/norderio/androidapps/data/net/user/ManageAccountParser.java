/*
 * Runs one of four account actions, chosen by passing CHANGE_NICK, CHANGE_PASSWORD, CHANGE_MAIL or
 * DELETE_ACCOUNT as method. The constructor turns value into the one parameter that path needs,
 * and doInBackground reads a date only for the delete path. onPostExecute picks the listener call
 * by comparing the same method string.
 */
package net.norderio.androidapps.data.net.user;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

public class ManageAccountParser extends ApiParser {

    public static final String CHANGE_NICK = "user/changenick", CHANGE_PASSWORD = "user/changepassword",
            CHANGE_MAIL = "user/changemail", DELETE_ACCOUNT = "user/cancelaccount";
    private ManageAccountListener listener;
    private String date;

    public ManageAccountParser(ManageAccountListener listener, String method, String value) {
        super(method, requestType.POST, true);
        this.listener = listener;

        // DELETE_ACCOUNT and any other path match no case, so value is not sent for them.
        switch (method) {
            case CHANGE_NICK:
                addParameter("nick", value);
                break;
            case CHANGE_PASSWORD:
                addParameter("password", value);
                break;
            case CHANGE_MAIL:
                addParameter("mail", value);
                break;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success && this.method.equals(DELETE_ACCOUNT)) {
            try {
                // date stays null when the delete reply has no date or a null one, and
                // onDeleteAccount then receives null.
                if (jsonDoc.has("date") && !jsonDoc.isNull("date"))
                    date = jsonDoc.getString("date");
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
            if(method.equals(DELETE_ACCOUNT))
                listener.onDeleteAccount(date);
            else
                listener.onChangeSuccess();
        } else {
            listener.onChangeError(error_message);
        }
    }

    public interface ManageAccountListener {
        void onChangeSuccess();

        void onDeleteAccount(String date);

        void onChangeError(String message);
    }
}
