/*
 * Lays out one post as a RecyclerView list: a separator, the post body drawn by a template holder,
 * then optional likers, receipt extras, steps mixed with swap ads, final buttons, invite and ad
 * rows, the comments or a no-comments placeholder, related-post rows and a trailing loading space.
 * buildItems turns the post, flags and comments into the viewTypes list and records where the
 * steps, comments and related rows begin. onCreateViewHolder picks a holder for each type, and
 * onBindViewHolder maps a position back to a step, comment or related index using those start
 * positions. Every method that changes comments or relateds calls buildItems again before
 * notifying, so positions stay in line with the rows.
 */
package net.norderio.androidapps.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostStep;
import net.norderio.androidapps.definition.StepsPost;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.view_holders.AbstractExtraViewHolder;
import net.norderio.androidapps.ui.view_holders.AbstractFullPostHolder;
import net.norderio.androidapps.ui.view_holders.CommentViewHolder;
import net.norderio.androidapps.ui.view_holders.LikersViewHolder;
import net.norderio.androidapps.ui.view_holders.RelatedPostsViewHolder;
import net.norderio.androidapps.ui.view_holders.StepViewHolder;
import net.norderio.androidapps.ui.view_holders.SwapAdViewHolder;
import net.norderio.androidapps.utils.FlavourUtils;

public class FullPostAdapter extends AbstractPostAdapter {

    /**
     * The post being shown; buildItems and every bind read it, and updatePost replaces it.
     */
    private Post post;
    /**
     * Loaded comments in display order. It stays null until setComments runs, and until then
     * buildItems adds the no-comments row.
     */
    private ArrayList<Comment> comments;
    /**
     * One view type per adapter position, rebuilt from scratch by buildItems; its size is the item
     * count.
     */
    private ArrayList<Integer> viewTypes;
    private FullPostAdapterListener listener;

    /**
     * Holder of the trailing loading row, kept so setLoading can reach its indicator; null until
     * that row is first created.
     */
    private LoadingViewHolder loadingHolder;

    /**
     * adView is the post ad shown by the ad row. The two swap views exist only for step posts and
     * are handed to every swap ad row.
     */
    private NativeExpressAdView adView, swapAdViewOne, swapAdViewTwo;
    private AdRequest adRequest;

    private final boolean showInvite;
    /**
     * Adapter positions of the first step row, the first comment row (or the no-comments row) and
     * the first related row. buildItems sets them, and the bind and id methods use them to turn a
     * position into a list index.
     */
    private int commentsPosition, stepsStartPosition, relatedsStartPosition;
    /**
     * All of these are fixed in the constructor except adFailed, which the ad listener updates and
     * the ad row reads on each bind.
     */
    private boolean isReceiptTemplate = false, hasRelateds = false, hasLikers = false, adsEnabled = false, adFailed = false;

    public FullPostAdapter(Context context, Post post) {
        super();

        this.post = post;

        adsEnabled = AppApplication.isFeatureActive("show_ads");

        if (post.getTemplate() == C.TEMPLATE_RECEIPT)
            isReceiptTemplate = true;

        if (!post.getRelateds().isEmpty())
            hasRelateds = true;

        if (adsEnabled) {
            // One request is built and reused for the post ad and both swap ads.
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AppApplication.getInstance().getString(R.string.admob_test_device_nofre))
                    .addTestDevice(AppApplication.getInstance().getString(R.string.admob_test_device_ltm))
                    .build();

            ViewGroup.LayoutParams adContainerLp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            adView = new NativeExpressAdView(AppApplication.getContext());
            adView.setAdSize(new AdSize(context.getResources().getInteger(R.integer.ad_post_width), context.getResources().getInteger(R.integer.ad_post_height)));
            adView.setAdUnitId(AppApplication.getInstance().getString(R.string.ad_post));
            adView.setLayoutParams(adContainerLp);
            // Recorded so that the next renderAd hides the ad holder after a failed load and shows
            // it again after a later successful one.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adFailed = false;
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    adFailed = true;
                }
            });
            adView.loadAd(adRequest);

            // Swap ad views are made only for step posts that have a step list. Otherwise both
            // stay null, and the null checks in the pause, resume and destroy methods skip them.
            if (post instanceof StepsPost && ((StepsPost) post).getSteps() != null) {
                //Two separate list ad views, used alternately by the swap ad rows
                AdSize listAdSize = new AdSize(context.getResources().getInteger(R.integer.ad_list_width), context.getResources().getInteger(R.integer.ad_list_height));
                String adUnit = AppApplication.getInstance().getString(R.string.ad_list);
                swapAdViewOne = new NativeExpressAdView(context);
                swapAdViewOne.setAdSize(listAdSize);
                swapAdViewOne.setAdUnitId(adUnit);
                swapAdViewOne.setLayoutParams(adContainerLp);
                // Only the first swap view is loaded here; both views and the request are passed
                // to each SwapAdViewHolder.
                swapAdViewOne.loadAd(adRequest);

                swapAdViewTwo = new NativeExpressAdView(context);
                swapAdViewTwo.setAdSize(listAdSize);
                swapAdViewTwo.setAdUnitId(adUnit);
                swapAdViewTwo.setLayoutParams(adContainerLp);
            }
        }

        // The invite row appears only on the user's own post with 3 to 9 likes, inclusive.
        showInvite = post.isMine() && post.getNumLikes() >= 3 && post.getNumLikes() <= 9;
        hasLikers = !post.getLikers().isEmpty();
        // Runs last because buildItems reads the flags set above.
        buildItems();
    }

    @Override
    public long getItemId(int position) {
        // Only comment rows have a stable id, the comment's own id; every other row gets -1.
        // Example: with commentsPosition 5 and two comments, positions 5 and 6 return those ids
        // and position 7 returns -1.
        if (position >= commentsPosition && comments != null && position < commentsPosition + comments.size())
            return comments.get(position - commentsPosition).getId();
        else
            return -1;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        // The cases are the fixed codes written by buildItems. The template row uses the template
        // value itself as its type and is handled by the default branch.
        switch (viewType) {
            case 20: //comment
                View commentView = inflater.inflate(R.layout.adapter_comment, parent, false);
                holder = new CommentViewHolder(commentView);
                break;
            case 21: //no comments
                View noCommentView = inflater.inflate(R.layout.row_no_comments, parent, false);
                holder = new NoCommentsViewHolder(noCommentView);
                break;
            case 24: //separator
                View separatorView = inflater.inflate(R.layout.separator_list, parent, false);
                holder = new SeparatorViewHolder(separatorView);
                break;
            case 22: //loading
                View loadingView = inflater.inflate(R.layout.row_empty_space, parent, false);
                // Saved so setLoading can reach the indicator; if the row is created again, the
                // newest holder replaces the old one.
                loadingHolder = new LoadingViewHolder(loadingView);
                holder = loadingHolder;
                break;
            case 23: //step
                View stepView = inflater.inflate(R.layout.row_step, parent, false);
                holder = new StepViewHolder(stepView);
                break;
            case 25: //final buttons
                View buttonsView = inflater.inflate(R.layout.row_final_buttons, parent, false);
                holder = new FinalButtonsViewHolder(buttonsView);
                break;
            case 13: //ad
                View adContainerView = inflater.inflate(R.layout.row_ad, parent, false);
                holder = new AdViewHolder(adContainerView);
                break;
            case 14: //swap ad
                View swapAdContainerView = inflater.inflate(R.layout.row_ad, parent, false);
                holder = new SwapAdViewHolder(swapAdContainerView, swapAdViewOne, swapAdViewTwo, adRequest, false);
                break;
            case 26: //related posts
                View relatedView = inflater.inflate(R.layout.row_related_posts, parent, false);
                holder = new RelatedPostsViewHolder(relatedView);
                break;
            case 18: //invite
                View inviteView = inflater.inflate(R.layout.row_invite, parent, false);
                holder = new InviteViewHolder(inviteView);
                break;
            case 27: //likers
                View likersView = inflater.inflate(R.layout.row_likers, parent, false);
                holder = new LikersViewHolder(likersView);
                break;
            case 28: //extra template
                // Receipt extras row; the holder is chosen from the post template rather than from
                // the view type.
                holder = FlavourUtils.createExtraViewHolder(inflater, parent, post.getTemplate());
                break;
            default:
                holder = FlavourUtils.createFullPostHolder(inflater, parent, viewType);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on holder class rather than view type. Rows that show one item of a list
        // subtract their recorded start position to find which item to render.
        if (holder instanceof AbstractFullPostHolder)
            ((AbstractFullPostHolder) holder).render(post, listener);
        else if (holder instanceof CommentViewHolder) {
            ((CommentViewHolder) holder).renderView(comments.get(position - commentsPosition), listener);
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).renderAd();
        } else if (holder instanceof SwapAdViewHolder) {
            ((SwapAdViewHolder) holder).render(position);
        } else if (holder instanceof InviteViewHolder) {
            ((InviteViewHolder) holder).bindInvite();
        } else if (holder instanceof StepViewHolder) {
            // When ads are on, every fourth row of the steps block is an ad, so floor(relative row
            // / 4) ad rows come before this one. Example: with stepsStartPosition 4, position 9 is
            // relative row 5; one ad precedes it, so it shows step index 4. Relative row 3 is the
            // ad itself and never reaches this branch.
            int offset = stepsStartPosition + (adsEnabled ? (int) Math.floor((position - stepsStartPosition) / 4f) : 0);
            int stepNum = position - offset;
            // The holder's second argument is true only for the final step, when stepNum + 1
            // equals the step count.
            PostStep step = (((StepsPost) post).getSteps().get(stepNum));

            ((StepViewHolder) holder).render(step, ((StepsPost) post).getSteps().size() == stepNum + 1);
        } else if (holder instanceof FinalButtonsViewHolder) {
            ((FinalButtonsViewHolder) holder).renderButtons(post, listener);
        } else if (holder instanceof RelatedPostsViewHolder) {
            // Each related row shows up to three posts, and pos is the index of its first one.
            // Example: with 7 relateds there are rows for indexes 0, 3 and 6, so the third row
            // gets the seventh post and two nulls. Only the row where pos is 0 gets the heading
            // string; the others get -1.
            int pos = (position - relatedsStartPosition) * 3;

            ((RelatedPostsViewHolder) holder).render(
                    post.getRelateds().get(pos),
                    (pos + 1) < post.getRelateds().size() ? post.getRelateds().get(pos + 1) : null,
                    (pos + 2) < post.getRelateds().size() ? post.getRelateds().get(pos + 2) : null,
                    (pos == 0) ? R.string.post_relateds_also : -1, listener);
        } else if (holder instanceof LikersViewHolder) {
            ((LikersViewHolder) holder).render(post.getLikers(), listener);
        } else if (holder instanceof AbstractExtraViewHolder) {
            ((AbstractExtraViewHolder) holder).render(post);
        }
    }

    @Override
    public int getItemCount() {
        return (post == null) ? 0 : viewTypes.size();
    }

    public Post getPost() {
        return post;
    }

    /**
     * Adds to the existing list, so setComments has to have created it first. Rebuilding the types
     * updates commentsPosition and relatedsStartPosition before the full refresh.
     */
    public void appendComments(ArrayList<Comment> newComments) {
        comments.addAll(newComments);

        buildItems();
        notifyDataSetChanged();
    }

    public void setComments(ArrayList<Comment> newComments) {
        // Replaces the list instead of clearing it, then goes through the append path to rebuild
        // and refresh.
        comments = new ArrayList<>();

        appendComments(newComments);
    }

    /**
     * Only recomputes the rows. hasRelateds was fixed in the constructor, so related rows appear
     * only if the post had relateds when the adapter was built.
     */
    public void appendRelateds() {
        //The related posts are already included in the post
        buildItems();
        notifyDataSetChanged();
    }

    /**
     * Matches by comment id and copies only the liking state and like count onto the stored
     * comment. It then refreshes that one row at commentsPosition plus its list index; an id that
     * isn't loaded is ignored.
     */
    public void updateComment(Comment comment) {
        Comment toUpdate = null;
        for (Comment com : comments) {
            if (com.getId() == comment.getId()) {
                toUpdate = com;
                break;
            }
        }
        if (toUpdate != null) {
            toUpdate.setLiking(comment.isLiking());
            toUpdate.setNumLikes(comment.getNumLikes());

            notifyItemChanged(commentsPosition + comments.indexOf(toUpdate));
        }
    }


    public void updatePost(Post post) {
        this.post = post;
        // Position 1 is the template row, right after the separator at 0; only that row is
        // refreshed.
        notifyItemChanged(1);
    }

    /**
     * Scans every row through getItemId. When no comment has this id it returns 0, the separator's
     * position.
     */
    public int getPosById(int id) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == id)
                return i;
        }
        return 0;
    }

    /**
     * Any ad view may be null: adView when ads are disabled, and the swap views also when the post
     * has no steps.
     */
    public void pauseAdViews() {
        if (adView != null)
            adView.pause();
        if (swapAdViewOne != null)
            swapAdViewOne.pause();
        if (swapAdViewTwo != null)
            swapAdViewTwo.pause();
    }

    public void resumeAdViews() {
        if (adView != null)
            adView.resume();
        if (swapAdViewOne != null)
            swapAdViewOne.resume();
        if (swapAdViewTwo != null)
            swapAdViewTwo.resume();
    }

    public void destroyAdViews() {
        if (adView != null)
            adView.destroy();
        if (swapAdViewOne != null)
            swapAdViewOne.destroy();
        if (swapAdViewTwo != null)
            swapAdViewTwo.destroy();
    }

    public void setListener(FullPostAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before the loading row has been created.
     */
    public void setLoading(boolean isLoading) {
        if (loadingHolder != null)
            loadingHolder.showLoading(isLoading);
    }

    /**
     * Rebuilds the whole type list in this row order: separator, template, likers, receipt extras,
     * steps with ads, final buttons, invite, ad, comments or placeholder, related rows, loading
     * space.
     */
    private void buildItems() {
        viewTypes = new ArrayList<>();

        viewTypes.add(24);

        viewTypes.add(post.getTemplate());

        if (hasLikers)
            viewTypes.add(27);

        if (post.getTemplate() == C.TEMPLATE_RECEIPT)
            viewTypes.add(28);

        if (post instanceof StepsPost) {
            stepsStartPosition = viewTypes.size();

            int stepsCount = ((StepsPost) post).getSteps().size();
            for (int i = 1; i <= stepsCount; i++) {
                // The loop index counts rows, not steps. With ads on, five steps give three steps,
                // an ad (row 4, bound raised to 6), then two steps.
                if (adsEnabled && i % 4 == 0) {
                    viewTypes.add(14);
                    //an ad row takes a slot, so one more row is needed for the steps
                    stepsCount++;
                } else
                    viewTypes.add(23);
            }
        }

        if (isReceiptTemplate)
            viewTypes.add(25);

        if (showInvite)
            viewTypes.add(18);


        if (adsEnabled)
            viewTypes.add(13);

        // Set even when there are no comments, so it then points at the no-comments row.
        commentsPosition = viewTypes.size();
        if (comments != null && !comments.isEmpty()) {
            for (int i = 0; i < comments.size(); i++)
                viewTypes.add(20);
        } else
            viewTypes.add(21);

        if (hasRelateds) {
            relatedsStartPosition = viewTypes.size();
            // One row per started group of three: 1 to 3 relateds give one row, 4 to 6 give two.
            for (int i = 0; i < post.getRelateds().size(); i += 3)
                viewTypes.add(26);
        }

        //trailing space with the loading indicator
        viewTypes.add(22);
    }

    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        private SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class NoCommentsViewHolder extends RecyclerView.ViewHolder {
        private NoCommentsViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        private LoadingViewHolder(View itemView) {
            super(itemView);
        }

        private void showLoading(boolean isLoading) {
            if (isLoading) {
                itemView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.loading).setVisibility(View.GONE);
            }

        }
    }

    private class FinalButtonsViewHolder extends RecyclerView.ViewHolder {
        private FinalButtonsViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Click handlers are set again on every bind. The download button is shown only when the
         * post allows downloading and hidden otherwise, so a recycled row doesn't keep an old
         * state.
         */
        private void renderButtons(Post post, final FullPostAdapterListener listener) {

            itemView.findViewById(R.id.save_final_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSaveClick(-1);
                }
            });

            if (post.canDownload()) {
                itemView.findViewById(R.id.download_final_button).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.download_final_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDownloadClick();
                    }
                });
            } else
                itemView.findViewById(R.id.download_final_button).setVisibility(View.GONE);

            itemView.findViewById(R.id.share_final_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sharePost(-1);
                }
            });
        }
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        private AdViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Empties the wrapper first, then either hides the holder after a failed load or moves the
         * shared adView into it. A view can have only one parent, so adView is detached from any
         * earlier container before it is added.
         */
        private void renderAd() {
            ((ViewGroup) itemView.findViewById(R.id.ad_wrapper)).removeAllViews();

            if (adFailed) {
                itemView.findViewById(R.id.ad_holder).setVisibility(View.GONE);
            }
            else {
                itemView.findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                if (adView.getParent() != null)
                    ((ViewGroup) adView.getParent()).removeAllViews();

                ((ViewGroup) itemView.findViewById(R.id.ad_wrapper)).addView(adView);
            }
        }
    }

    private class InviteViewHolder extends RecyclerView.ViewHolder {
        private InviteViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Logs an analytics event and opens the invite screen from the row's context.
         */
        private void bindInvite() {
            itemView.findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppApplication.logEvent("Post", "Go to Invite");
                    Intent intent = new Intent(itemView.getContext(), InviteFriendsActivity.class);
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * Position of the first comment row, or of the no-comments row when no comments are loaded.
     */
    public int getCommentsPosition() {
        return commentsPosition;
    }

    /**
     * Callbacks the holders use to pass user actions back to the screen that owns the adapter.
     */
    public interface FullPostAdapterListener extends AbstractPostAdapter.AbstractPostAdapterListener {
        void onCategoryClick(int id);

        void zoomImage(Picture picture, String description);

        void likeComment(int commentId, CommentViewHolder holder);

        void answerComment(Comment comment);

        void longPressComment(int userId);

        void onCommentUserClick(String username);

        void focusCommentEditText();

        void goToRelated(int postId);

        void onDownloadClick();

        void onLikersClick();
    }
}
