/*
 * Loads the reward list, the user's points and the user's mail through ListRewardsParser and hands
 * them to RewardsFragment. onResume loads only while no list has arrived yet, while reload always
 * fetches again. Tapping a reward opens RedeemRewardActivity with that reward and the stored mail,
 * started for a result under REDEEM_REQUEST_CODE.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.rewards.ListRewardsParser;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.ui.activities.RedeemRewardActivity;
import net.norderio.androidapps.ui.fragments.RewardsFragment;

public class RewardsPresenter extends LTMPresenter implements ListRewardsParser.ListRewardsListener {

    private RewardsFragment fragment;
    /**
     * Stays null until the first successful load, which is what onResume tests; an error leaves it
     * null, so the next resume tries again.
     */
    private ArrayList<Reward> rewards;
    private String userMail;

    public RewardsPresenter(RewardsFragment fragment) {
        this.fragment = fragment;
    }




    @Override
    public void reload() {
        cancelParser();

        parser = new ListRewardsParser(this);
        parser.execute();
    }

    // Loads the rewards only if they have not been loaded yet
    public void onResume(){
        if(rewards == null)
            reload();
    }






    @Override
    public void loadRewardsComplete(ArrayList<Reward> rewards, int userPoints, String userMail) {
        this.rewards = rewards;
        this.userMail = userMail;

        fragment.rewardsLoaded(rewards, userPoints);

        parser = null;
    }

    @Override
    public void loadRewardsError(String error_message) {
        fragment.showError(error_message);

        parser = null;
    }

    public static final int REDEEM_REQUEST_CODE = 548, REDEEM_RESULT_REDEEMED = 274;
    public void goToRewardDetail(int position) {
        Intent intent = new Intent(fragment.getActivity(), RedeemRewardActivity.class);
        // position indexes the list from the last successful load.
        intent.putExtra("reward", rewards.get(position));
        intent.putExtra("userMail", userMail);
        fragment.startActivityForResult(intent, REDEEM_REQUEST_CODE);
    }
}
