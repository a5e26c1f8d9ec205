/*
 * Shows one reward's details, taken from the hosting activity's intent, and lets the user redeem
 * it. onCreateView reads the reward and the user's mail from the intent, hands the reward to the
 * presenter built in the constructor, fills the views and wires the web and redeem buttons.
 * Redeeming asks for confirmation first and then calls the presenter's redeemReward. showCoupon
 * shows the outcome: it copies any coupon to the clipboard and passes the earned medals and points
 * to the activity's medals manager when its dialog's button is pressed.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.presenters.RedeemRewardPresenter;
import net.norderio.androidapps.utils.UIUtils;

public class RedeemRewardFragment extends LTMFragment {
    /**
     * Built in the constructor, so it already exists when onCreateView gives it the reward.
     */
    private RedeemRewardPresenter redeemPresenter;
    private Reward reward;
    private String userMail;

    public RedeemRewardFragment() {
        super();
        redeemPresenter = new RedeemRewardPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The intent must carry a "reward" parcelable, since every later step of this method reads
        // from it.
        reward = getActivity().getIntent().getParcelableExtra("reward");
        redeemPresenter.setReward(reward);
        // Used only in the confirmation text for rewards delivered by mail.
        userMail = getActivity().getIntent().getStringExtra("userMail");
        rootView = inflater.inflate(R.layout.fragment_redeem_reward, container, false);
        ((TextView)rootView.findViewById(R.id.reward_name)).setText(reward.getName());
        ((TextView)rootView.findViewById(R.id.reward_description)).setText(reward.getLongDescription());
        ((TextView)rootView.findViewById(R.id.reward_points)).setText(UIUtils.formatNumber(reward.getPoints(),UIUtils.NUMBER_CHAR));
        // A positive maximum shows used over max, so 2 of 5 reads "2/5"; zero or less shows only
        // the used count, such as "3".
        if(reward.getMaxTimes() > 0) {
            ((TextView)rootView.findViewById(R.id.reward_times)).setText(reward.getUsedTimes()+"/"+reward.getMaxTimes());
        } else {
            ((TextView)rootView.findViewById(R.id.reward_times)).setText(""+reward.getUsedTimes());
        }

        reward.getLogo().fillWithPicasso((ImageView)rootView.findViewById(R.id.reward_logo), R.dimen.reward_logo_width, R.dimen.reward_logo_height, EnumSet.of(Picture.Flag.DIMEN_ID,Picture.Flag.ONLYSCALEDOWN), null);
        // Passes the screen width in pixels and a height of 0, while the logo above passes
        // dimension resource ids together with the DIMEN_ID flag.
        reward.getImage().fillWithPicasso((ImageView)rootView.findViewById(R.id.reward_image), rootView.getResources().getDisplayMetrics().widthPixels, 0, EnumSet.noneOf(Picture.Flag.class), null);
        rootView.findViewById(R.id.web_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redeemPresenter.goToWeb();
            }
        });
        // Only an available reward gets a click listener on the redeem button; otherwise the
        // button is only restyled to look disabled.
        if(reward.isAvailable()) {
            ((TextView)rootView.findViewById(R.id.reward_status)).setText(R.string.rewards_available);
            ((ImageView)rootView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_yes);
            rootView.findViewById(R.id.redeem_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog cannot be cancelled, so the user has to pick OK or Cancel. For a
                    // reward sent by mail, the message includes userMail.
                    new AlertDialog.Builder(rootView.getContext())
                            .setMessage(reward.isByMail()?getString(R.string.rewards_confirmation_mail,userMail):getString(R.string.rewards_confirmation))
                            .setCancelable(false)
                            .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only the OK button starts the redemption.
                                    redeemPresenter.redeemReward();
                                }
                            })
                            .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).show();
                }
            });
        } else {
            if(reward.getUsedTimes() == reward.getMaxTimes()) {
                ((TextView)rootView.findViewById(R.id.reward_status)).setText(R.string.rewards_not_available);
                ((ImageView)rootView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_no);
            } else {
                ((TextView)rootView.findViewById(R.id.reward_status)).setText(R.string.rewards_not_available);
                ((ImageView)rootView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_no);
            }
            // The disabled look is a grey background, with the disabled colour on the button's
            // text and icon.
            rootView.findViewById(R.id.redeem_button).setBackgroundResource(R.drawable.background_disabled_button);
            ((TextView)rootView.findViewById(R.id.redeem_button_text)).setTextColor(ContextCompat.getColor(rootView.getContext(),R.color.colorDarkDisabled));
            ((ImageView)rootView.findViewById(R.id.redeem_button_icon)).setColorFilter(ContextCompat.getColor(rootView.getContext(),R.color.colorDarkDisabled));
        }
        // Logs the screen under a path made of "Rewards/" followed by the reward id.
        AppApplication.logScreen("Rewards/"+reward.getId());
        return rootView;
    }

    public void showCoupon(String coupon, String message, final ArrayList<Medal> medals, final Points points) {
        // TextUtils.isEmpty treats both null and "" as no coupon, which selects the plain-message
        // dialog below; medals and points are passed on unchanged in either branch.
        if(!TextUtils.isEmpty(coupon)) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // The coupon is copied before the dialog appears, under a clip label built from the
            // reward name.
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.rewards_discount_label,reward.getName()),coupon));
            // Builds the message as HTML from message and coupon. The dialog cannot be cancelled,
            // so its only exit is the button, which first shows the medals and then opens the web
            // page.
            new AlertDialog.Builder(rootView.getContext())
                    .setMessage(Html.fromHtml(getString(R.string.rewards_redeem_code,message,coupon)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.rewards_go_to_web, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((LTMActivity)getActivity()).getMedalsManager().showMedals(medals, points);
                            redeemPresenter.goToWeb();
                        }
                    })
                    .show();
        } else {
            // Without a coupon, the message is shown as plain text and OK only shows the medals.
            new AlertDialog.Builder(rootView.getContext())
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((LTMActivity)getActivity()).getMedalsManager().showMedals(medals, points);
                        }
                    })
                    .show();
        }
    }
}
