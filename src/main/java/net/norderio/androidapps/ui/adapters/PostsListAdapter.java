/*
 * Builds a feed of posts that mixes in extra rows: an optional explorer button at the top, native
 * ads every sixth row, an app-rating prompt and a suggested-friends row. The constructor uses the
 * list type and feature flags to decide which of these rows appear. getItemCount, getItemViewType
 * and getPostRealPosition must agree on one layout, so that each adapter position maps either to a
 * special row or to one index in posts. In ads mode the review and suggested-friends rows take
 * over the ad slots at 6 and 12. The review row runs a short question flow inside its holder and
 * records the outcome in the shared reviewAnswered flag.
 */
package net.norderio.androidapps.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.ui.view_holders.SuggestedFriendsViewHolder;
import net.norderio.androidapps.ui.view_holders.SwapAdViewHolder;
import net.norderio.androidapps.utils.RateAppUtils;

public class PostsListAdapter extends AbstractListAdapter
{
    /**
     * True only when the ads feature is on and the list type carries ads; every ad branch and both
     * ad views depend on it.
     */
    private boolean adsEnabled = false;
    private boolean showReviewRow = false;
    /**
     * Set once the user picks a final answer in the review row. From then on the review row stays
     * counted even if RateAppUtils.mustShow() turns false, so the thanks text keeps its slot.
     */
    private boolean reviewAnswered = false;
    private AdRequest adRequest;
    /**
     * Created only when ads are enabled and null otherwise. The first loads in the constructor;
     * the second gets no loadAd call in this class and is handed to the ad holder with adRequest.
     */
    private NativeExpressAdView firstAdView;
    private NativeExpressAdView secondAdView;
    private boolean showExplorerButton = false;
    /**
     * Null or empty means there is no suggested-friends row; the list is replaced through
     * setSuggestedFriends.
     */
    private ArrayList<LTMUser> suggestedFriends;
    private UsersListAdapter.UsersListListener suggestedFriendsListener;

    public PostsListAdapter(Context context, AbstractListAdapterListener listener, int type, UsersListAdapter.UsersListListener usersListListener)
    {
        super(context, listener);

        suggestedFriendsListener = usersListListener;

        // Ads are shown for list types 0, 1 and 3; the review row for list types 0 and 1
        adsEnabled = AppApplication.isFeatureActive("show_ads") && (type == C.LIST_TIMELINE || type == C.LIST_FEATURED || type == C.LIST_NAVIGATOR);
        showReviewRow = type == C.LIST_TIMELINE || type == C.LIST_FEATURED;

        if(adsEnabled)
        {
            // One request, with two test devices registered, is shared by the first ad view and
            // every ad holder.
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AppApplication.getInstance().getString(R.string.admob_test_device_nofre))
                    .addTestDevice(AppApplication.getInstance().getString(R.string.admob_test_device_ltm))
                    .build();

            // Width and height come from integer resources, so the ad size can differ per resource
            // configuration.
            AdSize adSize = new AdSize(context.getResources().getInteger(R.integer.ad_list_width), context.getResources().getInteger(R.integer.ad_list_height));
            ViewGroup.LayoutParams adParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            String adPlacement = AppApplication.getInstance().getString(R.string.ad_list);

            firstAdView = new NativeExpressAdView(context);
            firstAdView.setAdSize(adSize);
            firstAdView.setAdUnitId(adPlacement);
            firstAdView.setLayoutParams(adParams);
            firstAdView.loadAd(adRequest);

            secondAdView = new NativeExpressAdView(context);
            secondAdView.setAdSize(adSize);
            secondAdView.setAdUnitId(adPlacement);
            secondAdView.setLayoutParams(adParams);
        }

        // The explorer button row at position 0 exists only in the featured list with the
        // navigation feature on.
        if(type == C.LIST_FEATURED && AppApplication.isFeatureActive("navigation"))
        {
            showExplorerButton = true;
        }
    }

    /**
     * Forwards pause to both ad views. Each is null-checked because neither exists when ads are
     * disabled, so this method and the two below can be called for any list type.
     */
    public void pauseAdViews()
    {
        if(firstAdView != null)
        {
            firstAdView.pause();
        }

        if(secondAdView != null)
        {
            secondAdView.pause();
        }
    }

    /**
     * Counterpart of pauseAdViews, with the same null checks.
     */
    public void resumeAdViews()
    {
        if(firstAdView != null)
        {
            firstAdView.resume();
        }

        if(secondAdView != null)
        {
            secondAdView.resume();
        }
    }

    /**
     * Destroys the ad views that exist; the adapter keeps its references to them afterwards.
     */
    public void destroyAdViews()
    {
        if(firstAdView != null)
        {
            firstAdView.destroy();
        }

        if(secondAdView != null)
        {
            secondAdView.destroy();
        }
    }

    /*
     * Abstract List Adapter methods
     */

    @Override
    public long getItemId(int position)
    {
        // Every non-post row gets -1, and so does every row when posts is null or empty. Post rows
        // return the id of the post that getPostRealPosition maps them to.
        if(posts == null || posts.size() == 0 || (position == 0 && showExplorerButton) || isAdPosition(position) || isReviewPosition(position) || isSuggestedFriendsPosition(position))
        {
            return -1;
        }
        else
        {
            return posts.get(getPostRealPosition(position)).getId();
        }
    }

    @Override
    public int getItemCount()
    {
        // Starts at 1 so that an empty list still shows the explorer button when it is enabled.
        // With no posts and no button the list is empty, and ad, review and friends rows are never
        // added without posts.
        int size = 1;

        if(posts == null || posts.size() == 0)
        {
            if(!showExplorerButton)
            {
                size = 0;
            }
        }
        else if(adsEnabled)
        {
            // One ad slot per six rows, counted over posts plus the button. Example: 10 posts with
            // the button give 11 + 11/6 = 12 rows. Review and friends rows are not added here
            // because isAdPosition hands slots 6 and 12 to them. Math.floor has no effect, since
            // the division is already integer.
            size = posts.size() + (showExplorerButton ? 1 : 0) + (int) Math.floor((posts.size() + (showExplorerButton ? 1 : 0)) / 6);
        }
        else
        {
            // Without ads, the review and suggested friends rows are each added as one extra row,
            // once the list reaches their rows 6 and 12.
            size = posts.size() + (showExplorerButton ? 1 : 0);

            // Example: 5 posts plus the button make 6, so the review row is added for a total of
            // 7. The friends check below then sees the size that already includes the review row.
            if(showReviewRow && (RateAppUtils.mustShow() || reviewAnswered) && size >= 6)
            {
                size = size + 1;
            }

            if(suggestedFriends != null && !suggestedFriends.isEmpty() && size >= 12)
            {
                size = size + 1;
            }
        }

        return size;
    }

    // View types: 10 ad, 11 review, 13 explorer button, 14 suggested friends
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if(viewType == 10)
        {
            View v = inflater.inflate(R.layout.row_ad, parent, false);
            // Every ad row receives the same two shared ad views and request rather than an ad of
            // its own.
            viewHolder = new SwapAdViewHolder(v, firstAdView, secondAdView, adRequest, true);
        }
        else if(viewType == 11)
        {
            View v = inflater.inflate(R.layout.row_review, parent, false);
            viewHolder = new ReviewViewHolder(v);
        }
        else if(viewType == 13)
        {
            View v = inflater.inflate(R.layout.row_explorer_button, parent, false);
            viewHolder = new ExplorerButtonViewHolder(v);
        }
        else if(viewType == 14)
        {
            View v = inflater.inflate(R.layout.row_suggest_friends, parent, false);
            viewHolder = new SuggestedFriendsViewHolder(v);
        }
        else
        {
            // Any other view type is a post row and is created by the base adapter.
            viewHolder = super.onCreateViewHolder(parent, viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The base adapter binds every holder first, then each special row adds its own binding.
        super.onBindViewHolder(holder, position);

        if(holder instanceof SwapAdViewHolder)
        {
            ((SwapAdViewHolder) holder).render(position);
        }
        else if(holder instanceof ReviewViewHolder)
        {
            ((ReviewViewHolder) holder).bind();
        }
        else if(holder instanceof ExplorerButtonViewHolder)
        {
            ((ExplorerButtonViewHolder) holder).bind();
        }
        else if(holder instanceof SuggestedFriendsViewHolder)
        {
            ((SuggestedFriendsViewHolder) holder).render(suggestedFriends, suggestedFriendsListener);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // Checks run in this order, so position 0 is the explorer button when it is shown;
        // isAdPosition also never returns true for 0.
        if(showExplorerButton && position == 0)
        {
            return 13;
        }
        else if(isAdPosition(position))
        {
            return 10;
        }
        else if(isReviewPosition(position))
        {
            return 11;
        }
        else if(isSuggestedFriendsPosition(position))
        {
            return 14;
        }
        else
        {
            return super.getItemViewType(position);
        }
    }

    private boolean isAdPosition(int position)
    {
        // Ads go on multiples of 6 except 0. Slot 6 goes to the review row when it is shown, and
        // slot 12 to suggested friends when there are any. Example: 18 is always an ad when ads
        // are on, while 6 is an ad only when the review row is hidden.
        return adsEnabled
                && position != 0
                && !(showReviewRow && (RateAppUtils.mustShow() || reviewAnswered) && position == 6)
                && !(suggestedFriends != null && !suggestedFriends.isEmpty() && position == 12)
                && ((position) % 6 == 0);
    }

    private boolean isReviewPosition(int position)
    {
        // True while RateAppUtils.mustShow() holds, or after the user has answered.
        return showReviewRow && (RateAppUtils.mustShow() || reviewAnswered) && position == 6;
    }

    private boolean isSuggestedFriendsPosition(int position)
    {
        return suggestedFriends != null && !suggestedFriends.isEmpty() && position == 12;
    }

    @Override
    protected int getPostRealPosition(int adapterPosition)
    {
        // Keeps the raw position because the review and friends checks below compare against raw
        // rows 6 and 12. The ad arithmetic uses the position without the button.
        int rowPosition = adapterPosition;

        // Subtract the explorer button
        if(showExplorerButton)
        {
            adapterPosition--;
        }

        // Calculate or discount the ads and the review row
        int realPosition;

        if(adsEnabled)
        {
            // Removes one ad for each six rows before this one. Example with the button: position
            // 8 becomes 7, minus 7/6 = 1 ad, giving post index 6. The rows run button, five posts,
            // ad, post 5, post 6.
            realPosition = adapterPosition - (int)Math.floor(adapterPosition / 6);
        }
        else
        {
            realPosition = adapterPosition;

            // Example without the button or ads, with review and friends both shown: row 13 maps
            // to post 11 after subtracting the review row at 6 and the friends row at 12.
            if(rowPosition > 6 && showReviewRow && (RateAppUtils.mustShow() || reviewAnswered))
            {
                realPosition--;
            }

            if(rowPosition > 12 && suggestedFriends != null && !suggestedFriends.isEmpty())
            {
                realPosition--;
            }
        }

        return realPosition;
    }

    public void setSuggestedFriends(ArrayList<LTMUser> suggestedFriends)
    {
        this.suggestedFriends = suggestedFriends;
        // A full refresh is used because the count, the view types and the post mapping all change
        // with whether this list is empty.
        notifyDataSetChanged();
    }

    /*
     * Review view holder
     */

    private class ReviewViewHolder extends RecyclerView.ViewHolder
    {
        private ReviewViewHolder(View itemView)
        {
            super(itemView);
        }

        /**
         * Rebuilds the row from reviewAnswered on each bind. Answered rows show only the thanks
         * text. Otherwise the first question is shown: the left button leads to the feedback
         * prompt, the right one to the rate prompt.
         */
        public void bind()
        {
            if(reviewAnswered)
            {
                showThanks();
            }
            else
            {
                ((TextView) itemView.findViewById(R.id.row_review_title)).setText(context.getString(R.string.app_rate_are_you_liking, context.getString(R.string.app_name)));
                ((TextView) itemView.findViewById(R.id.row_review_action_left)).setText(context.getString(R.string.app_rate_not_much));
                ((TextView) itemView.findViewById(R.id.row_review_action_right)).setText(context.getString(R.string.app_rate_yes));

                itemView.findViewById(R.id.row_review_action_left).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showFeedbackPrompt();
                    }
                });

                itemView.findViewById(R.id.row_review_action_right).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showRatePrompt();
                    }
                });
            }
        }

        /**
         * Second step after the user says they do not like the app; both texts and both click
         * handlers are replaced.
         */
        private void showFeedbackPrompt()
        {
            ((TextView) itemView.findViewById(R.id.row_review_title)).setText(AppApplication.getInstance().getString(R.string.app_rate_why_not_liking));
            ((TextView) itemView.findViewById(R.id.row_review_action_left)).setText(context.getString(R.string.generic_no));
            ((TextView) itemView.findViewById(R.id.row_review_action_right)).setText(context.getString(R.string.generic_yes));

            itemView.findViewById(R.id.row_review_action_left).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Answering no turns the rating request off for good and thanks the user.
                    reviewAnswered = true;
                    RateAppUtils.neverRate();
                    showThanks();
                }
            });

            itemView.findViewById(R.id.row_review_action_right).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // reviewAnswered is set before the listener check. The custom review click,
                    // neverRate and the thanks text run only when the adapter has a listener.
                    reviewAnswered = true;

                    if(listener != null)
                    {
                        RateAppUtils.clickOnCustomReview();
                        RateAppUtils.neverRate();
                        showThanks();
                    }
                }
            });
        }

        /**
         * Second step after the user says they like the app. It also reveals the center action.
         */
        private void showRatePrompt()
        {
            ((TextView) itemView.findViewById(R.id.row_review_title)).setText(AppApplication.getInstance().getString(R.string.app_rate_ask_review));
            ((TextView) itemView.findViewById(R.id.row_review_action_left)).setText(context.getString(R.string.generic_no));
            ((TextView) itemView.findViewById(R.id.row_review_action_right)).setText(context.getString(R.string.generic_yes));

            itemView.findViewById(R.id.row_review_action_center_layout).setVisibility(View.VISIBLE);

            itemView.findViewById(R.id.row_review_action_left).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    reviewAnswered = true;
                    RateAppUtils.rateLater();
                    showThanks();
                }
            });

            // The center action repeats the left one: mark answered, ask RateAppUtils to rate
            // later, then show thanks.
            View.OnClickListener rateLaterClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    reviewAnswered = true;
                    RateAppUtils.rateLater();
                    showThanks();
                }
            };

            itemView.findViewById(R.id.row_review_action_center).setOnClickListener(rateLaterClickListener);

            itemView.findViewById(R.id.row_review_action_right).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // As in the feedback prompt, the store review click, neverRate and thanks run
                    // only when a listener is set.
                    reviewAnswered = true;

                    if(listener != null)
                    {
                        RateAppUtils.clickOnPlayStoreReview();
                        RateAppUtils.neverRate();
                        showThanks();
                    }

                }
            });
        }

        /**
         * Final state of every path: the thanks text with the app name, with the whole action area
         * hidden.
         */
        private void showThanks()
        {
            ((TextView) itemView.findViewById(R.id.row_review_title)).setText(context.getString(R.string.app_rate_thanks, context.getString(R.string.app_name)));
            itemView.findViewById(R.id.row_review_actions).setVisibility(View.GONE);
        }
    }

    /*
     * Explorer button view holder
     */

    private class ExplorerButtonViewHolder extends RecyclerView.ViewHolder
    {

        public ExplorerButtonViewHolder(View itemView)
        {
            super(itemView);
        }

        /**
         * The explore button always forwards to the adapter's listener. The draw button is shown
         * and wired only when the draws feature is on and an initial draw exists; otherwise its
         * visibility is left as inflated.
         */
        public void bind()
        {
            itemView.findViewById(R.id.explore_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PostsListAdapter.this.listener.onExplorerClick();
                }
            });

            if(AppApplication.isFeatureActive("draws") && AppApplication.getInitDraw() != null)
            {
                itemView.findViewById(R.id.draw_button).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.draw_button).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PostsListAdapter.this.listener.onDrawClick();
                    }
                });
            }
        }
    }
}
