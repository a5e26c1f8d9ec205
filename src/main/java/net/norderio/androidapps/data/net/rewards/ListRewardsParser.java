/*
 * Fetches the reward list with a GET to rewards/list. It turns the "rewards" array into Reward
 * objects and reads the optional user points and mail from the same reply. doInBackground fills
 * the fields after the base request step. onPostExecute then hands them to the
 * ListRewardsListener, or passes error_message to its error callback when success is false.
 */
package net.norderio.androidapps.data.net.rewards;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class ListRewardsParser extends ApiParser {

    private final ListRewardsListener listener;
    private ArrayList<Reward> rewards;
    private int userPoints;
    private String userMail;

    public ListRewardsParser(ListRewardsListener listener) {
        super("rewards/list", requestType.GET, true);

        // The listener receives -1 and the empty string when the reply lacks user_points or
        // user_mail, or holds null for them.
        userPoints = -1;
        userMail = "";
        this.listener = listener;
        this.rewards = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // The rewards key is required. If it is missing, getJSONArray throws, success
                // turns false, and any rewards already added are never delivered.
                JSONArray jsonArray = jsonDoc.getJSONArray("rewards");
                for (int i = 0; i < jsonArray.length(); i++) {
                    rewards.add(Reward.parse(jsonArray.getJSONObject(i)));
                }

                if (jsonDoc.has("user_points") && !jsonDoc.isNull("user_points"))
                    userPoints = jsonDoc.getInt("user_points");
                if (jsonDoc.has("user_mail") && !jsonDoc.isNull("user_mail"))
                    userMail = jsonDoc.getString("user_mail");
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
            listener.loadRewardsComplete(rewards, userPoints, userMail);
        } else {
            listener.loadRewardsError(error_message);
        }
    }

    public interface ListRewardsListener {
        void loadRewardsComplete(ArrayList<Reward> rewards, int userPoints, String userMail);

        void loadRewardsError(String message);
    }
}
