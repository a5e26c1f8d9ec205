/*
 * Shows a list of rewards in a RecyclerView, one adapter_reward row per Reward. setRewards swaps
 * in a new list and redraws every row. onCreateViewHolder inflates a row, and onBindViewHolder
 * hands the Reward at that position to the holder's bind, which fills the logo, texts, counters
 * and availability state. Row taps go to the single OnRewardClickListener, which gets only the
 * adapter position, so the caller must look the reward up itself, for example through getRewards.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.utils.UIUtils;

public class RewardAdapter extends RecyclerView.Adapter {

    /**
     * Backing list that bind, the item ids and the count read by position. setRewards replaces it
     * with the caller's own list, and getRewards hands back that same list.
     */
    private ArrayList<Reward> rewards = new ArrayList<>();
    private OnRewardClickListener listener;

    public RewardAdapter() { }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new RewardAdapter.RewardViewHolder(inflater.inflate(R.layout.adapter_reward, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RewardViewHolder) holder).bind(rewards.get(position));
    }

    /**
     * Row ids come from each Reward's getId rather than from its position.
     */
    @Override
    public long getItemId(int i) { return rewards == null ? -1 : rewards.get(i).getId(); }

    @Override
    public int getItemCount() {
        return rewards.size();
    }
    public ArrayList<Reward> getRewards() { return rewards; }
    /**
     * Keeps the passed list itself rather than a copy. notifyDataSetChanged then rebinds every
     * visible row.
     */
    public void setRewards(ArrayList<Reward> updated) {
        rewards = updated;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnRewardClickListener listener) { this.listener = listener; }
    /**
     * Receives the adapter position of the tapped row, not the Reward.
     */
    public interface OnRewardClickListener {
        void onItemClick(int position);
    }


    private class RewardViewHolder extends RecyclerView.ViewHolder {

        public RewardViewHolder(View view) { super(view); }

        public void bind(final Reward reward) {

            //LOGO
            reward.getLogo().fillWithPicasso(
                (ImageView) itemView.findViewById(R.id.reward_logo),
                R.dimen.reward_logo_width, R.dimen.reward_logo_height,
                EnumSet.of(Picture.Flag.DIMEN_ID, Picture.Flag.ONLYSCALEDOWN), null
            );
            ((TextView) itemView.findViewById(R.id.reward_name)).setText(reward.getName());
            ((TextView) itemView.findViewById(R.id.reward_description)).setText(reward.getShortDescription());
            ((TextView) itemView.findViewById(R.id.reward_points)).setText(UIUtils.formatNumber(reward.getPoints(), UIUtils.NUMBER_CHAR));
            // With a positive limit the counter reads used/limit, so 2 used of 5 gives "2/5". With
            // a limit of 0 or less it shows only the used count, "2".
            if (reward.getMaxTimes() > 0) {
                ((TextView) itemView.findViewById(R.id.reward_times)).setText (
                    reward.getUsedTimes() + "/" + reward.getMaxTimes()
                );
            } else {
                ((TextView) itemView.findViewById(R.id.reward_times)).setText(
                    "" + reward.getUsedTimes()
                );
            }

            // Every alpha, text and icon is set in both branches because holders are recycled. A
            // row last bound to an unavailable reward would keep its 0.3 fading unless this bind
            // puts it back to 1.
            if(reward.isAvailable()) {
                itemView.findViewById(R.id.left_layout).setAlpha(1f);
                itemView.findViewById(R.id.reward_name).setAlpha(1f);
                itemView.findViewById(R.id.reward_description).setAlpha(1f);
                ((TextView)itemView.findViewById(R.id.reward_status)).setText(
                    itemView.getResources().getString(R.string.rewards_available)
                );
                ((ImageView)itemView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_yes);
            } else {
                // Unavailable rewards fade left_layout, the name and the description to 30%
                // opacity. The points and status views are not faded.
                itemView.findViewById(R.id.left_layout).setAlpha(0.3f);
                itemView.findViewById(R.id.reward_name).setAlpha(0.3f);
                itemView.findViewById(R.id.reward_description).setAlpha(0.3f);
                if (reward.getUsedTimes() == reward.getMaxTimes()) {
                    ((TextView)itemView.findViewById(R.id.reward_status)).setText(
                        itemView.getResources().getString(R.string.rewards_not_available)
                    );
                    ((ImageView)itemView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_no);
                } else {
                    ((TextView)itemView.findViewById(R.id.reward_status)).setText(
                        itemView.getResources().getString(R.string.rewards_not_available)
                    );
                    ((ImageView)itemView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_no);
                }
            }


            // A new listener replaces the old one on each bind, so a recycled row never reports
            // through a listener from an earlier bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!= null) {
                       // getAdapterPosition is read at tap time, so it reflects moves made after
                       // binding. RecyclerView returns NO_POSITION (-1) while the row is being
                       // removed.
                       listener.onItemClick(getAdapterPosition());
                    }
                }
            });

        }
    }
}
