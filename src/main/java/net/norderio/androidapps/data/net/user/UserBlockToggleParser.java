/*
 * Posts a nick to user/block and reports the block state that the server returns. The state is
 * read from "new_blocked" in doInBackground, and onPostExecute hands it or the error message to
 * the listener.
 */
package net.norderio.androidapps.data.net.user;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

/**
 * Sends a block-toggle command to /user/block.
 */
public class UserBlockToggleParser extends ApiParser {
    private BlockToggleUserListener listener;
    /**
     * Stays false when the response has no "new_blocked" key or holds null there, so the listener
     * is then told the user is not blocked.
     */
    private boolean newBlocked;

    public UserBlockToggleParser(BlockToggleUserListener listener, String nick) {
        super("user/block", requestType.POST, true);
        this.listener = listener;
        addParameter("nick", nick);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if(success) {
            try { //Check if the JSON reveals whether the user is now blocked or not
                if(jsonDoc.has("new_blocked") && !jsonDoc.isNull("new_blocked")) {
                    // Any nonzero integer counts as blocked: 1 gives true and 0 gives false.
                    newBlocked = jsonDoc.getInt("new_blocked") != 0;
                }
            } catch(JSONException e) {
                success = false;
                RC.report(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if(success) listener.userBlockToggleComplete(newBlocked);
        else listener.userBlockToggleError(error_message);
    }

    public interface BlockToggleUserListener {
        void userBlockToggleError(String errorMessage);
        void userBlockToggleComplete(boolean newBlocked);
    }
}
