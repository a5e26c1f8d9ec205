/*
 * Sends the nick of an LTMSimpleUser to user/follow/ as a POST and reads back whether that user is
 * now followed. The same user object is handed back on both success and error, so the listener can
 * tell which user the reply is for. On success the values from the base getMedals and getPoints
 * are passed along with it.
 */
package net.norderio.androidapps.data.net.user;

import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

public class FollowUserParser extends ApiParser {

    private FollowUserListener listener;
    private LTMSimpleUser user;
    private boolean following;

    public FollowUserParser(FollowUserListener listener, LTMSimpleUser user) {
        super("user/follow/", requestType.POST, true);

        this.listener = listener;
        this.user = user;
        addParameter("nick", user.getNick());
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // Only the integer 1 counts as following, so 0 or any other number gives false. A
                // missing key fails the whole call.
                following = (jsonDoc.getInt("following") == 1);
            } catch (JSONException e) {
                success = false;
                // A fixed error_message replaces whatever the base step left, so errorFollow
                // receives this text.
                error_message = "Error parsing user/follow";
                RC.log(Log.ERROR, error_message);
                RC.report(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.sucessFollow(user, following, getMedals(), getPoints());
        } else {
            listener.errorFollow(user, error_message);
        }
    }

    public interface FollowUserListener {
        void sucessFollow(LTMSimpleUser user, boolean following, ArrayList<Medal> medals, Points points);

        void errorFollow(LTMSimpleUser user, String message);
    }

}
