/*
 * Redeems one reward for the screen that shows it; setReward must run first, since redeemReward
 * and goToWeb both read the reward. redeemReward shows a progress dialog and starts a
 * RedeemRewardParser. On success the callback hides the dialog and hands the coupon, message,
 * medals and points to the fragment; on failure it shows the error.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.rewards.RedeemRewardParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.ui.fragments.RedeemRewardFragment;

public class RedeemRewardPresenter implements RedeemRewardParser.RedeemRewardListener {

    private RedeemRewardFragment fragment;
    private Reward reward;

    public RedeemRewardPresenter(RedeemRewardFragment fragment){
        this.fragment = fragment;
    }

    public void setReward(Reward reward){
        this.reward = reward;
    }

    public void redeemReward(){
        fragment.showLoadDialog(R.string.rewards_redeeming);

        // The parser is local, so nothing here keeps or cancels the request once started.
        RedeemRewardParser parser = new RedeemRewardParser(this, reward.getId());
        parser.execute();

        AppApplication.logEvent("More", "Rewards", "Redeem reward");
    }


    @Override
    public void loadCodeComplete(String coupon, String message, ArrayList<Medal> medals, Points points) {
        fragment.hideLoadDialog();
        fragment.showCoupon(coupon, message, medals, points);
    }

    @Override
    public void loadWithError(String errorMessage) {
        fragment.showError(errorMessage);
    }

    public void goToWeb() {

        // Opens the reward's redemption URL with whatever app handles ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(reward.getRedemptionUrl()));
        fragment.getActivity().startActivity(browserIntent);

        AppApplication.logEvent("More", "Rewards", "Go to web");
    }
}
