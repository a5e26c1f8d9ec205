/*
 * Posts a reward_id to rewards/redeem and, on success, reads the reply's message and optional
 * coupon. Both go to the RedeemRewardListener together with the values from the base getMedals and
 * getPoints. A JSON error turns success false, so the listener gets the error callback instead.
 */
package net.norderio.androidapps.data.net.rewards;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

public class RedeemRewardParser extends ApiParser {

    private final RedeemRewardListener listener;
    private String coupon, message;

    public RedeemRewardParser(RedeemRewardListener listener, int rewardID) {
        super("rewards/redeem", ApiParser.requestType.POST, true);

        this.listener = listener;

        addParameter("reward_id", rewardID);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // msg is required; coupon stays null when the reply has no coupon or a null one.
                message = jsonDoc.getString("msg");

                if (jsonDoc.has("coupon") && !jsonDoc.isNull("coupon"))
                    coupon = jsonDoc.getString("coupon");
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
            listener.loadCodeComplete(coupon, message, getMedals(), getPoints());
        } else {
            listener.loadWithError(error_message);
        }
    }

    public interface RedeemRewardListener {
        void loadCodeComplete(String coupon, String message, ArrayList<Medal> medals, Points points);

        void loadWithError(String message);
    }
}
