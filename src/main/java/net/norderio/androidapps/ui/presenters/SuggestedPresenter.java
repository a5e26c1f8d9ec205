/*
 * Loads suggested users for a screen. If a Facebook token exists, reload first fetches the user's
 * Facebook friends asynchronously, joins their ids and passes them to SuggestedFriendsParser.
 * Without a token the parser gets null ids. The activity is set to loading at once, and the screen
 * closes when the result is empty or an error occurs.
 */
package net.norderio.androidapps.ui.presenters;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.user.SuggestedFriendsParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.ui.activities.SuggestedActivity;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestedPresenter extends LTMPresenter implements SuggestedFriendsParser.SuggestedFriendsListener {

    private SuggestedActivity activity;

    /**
     * Rebuilt in each friends callback, so ids never carry over between reloads.
     */
    private StringBuilder friendIds;

    public SuggestedPresenter(SuggestedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void reload() {
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray objects, GraphResponse response) {
                    friendIds = new StringBuilder();

                    if (objects != null) {
                        try {
                            // Ids are joined with commas and none after the last, so "11" and "42"
                            // give "11,42". If parsing fails midway, the ids appended so far are
                            // still sent. A null array sends an empty string.
                            for (int i = 0; i < objects.length(); i++) {
                                friendIds.append(objects.getJSONObject(i).getString("id"));
                                if (i < objects.length() - 1) {
                                    friendIds.append(",");
                                }
                            }
                        } catch (JSONException e) {
                            RC.log(Log.ERROR, "Error parsing facebook friends");
                        }
                    }

                    parser = new SuggestedFriendsParser(SuggestedPresenter.this, "", friendIds.toString());
                    parser.execute();
                }
            }).executeAsync();
        } else {
            parser = new SuggestedFriendsParser(SuggestedPresenter.this, "", null);
            parser.execute();
        }
        // Runs right after the request is scheduled, before either callback, so loading shows
        // while the Facebook and parser requests run.
        activity.setLoading(true);
    }

    @Override
    public void onLoadSuggestedFriendsComplete(ArrayList<LTMUser> users) {
        // An empty suggestion list closes the screen instead of showing an empty list.
        if (users.isEmpty()) {
            activity.exit();
            return;
        }
        activity.setUsers(users);
        activity.setLoading(false);
    }

    @Override
    public void onLoadSuggestedFriendsError(String error) {
        activity.exit();
    }
}
