/*
 * Asks user/suggest for friend suggestions matching a set of contact ids and, optionally, Facebook
 * ids, and parses the "users" array into full user objects. Parsing runs in doInBackground after
 * the superclass request. onPostExecute then gives the listener either the list or the error
 * message.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads a list of friend suggestions into an array of LTMUsers.
 */
public class SuggestedFriendsParser extends ApiParser {
    private SuggestedFriendsListener listener;
    private ArrayList<LTMUser> users;

    public SuggestedFriendsParser(SuggestedFriendsListener listener, String contacts, String facebookIds) {
        super("user/suggest", requestType.GET, true);
        users = new ArrayList<LTMUser>();
        this.listener = listener;
        addParameter("ids", contacts);
        // facebook_ids is left out of the request entirely when null. ids is added whatever value
        // contacts holds.
        if (facebookIds != null) addParameter("facebook_ids", facebookIds);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                JSONArray rawUsers = jsonDoc.getJSONArray("users");
                for (int i = 0; i < rawUsers.length(); i++) {
                    LTMUser thisUser = LTMUser.parse(rawUsers.getJSONObject(i));
                    // Suggestions whose parsed nick is null are skipped.
                    if (thisUser.getNick() != null) users.add(thisUser);
                }
            } catch (JSONException e) {
                // A malformed entry partway through the array discards the users already added,
                // because the listener is then told about an error instead.
                success = false;
                RC.report(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (success) listener.onLoadSuggestedFriendsComplete(users);
        else listener.onLoadSuggestedFriendsError(error_message);
    }

    public interface SuggestedFriendsListener {
        void onLoadSuggestedFriendsError(String errorMessage);
        void onLoadSuggestedFriendsComplete(ArrayList<LTMUser> users);
    }


}
