/*
 * Renders a full post whose pictures, up to four, are choices to vote on. render runs the
 * full-post rendering with a plain description and rebuilds the choice layout only when the
 * picture count changed. It then loads the images, shows votes or results and sets per-image
 * gestures. choiceCount and choiceViews persist across renders of the recycled holder, and the
 * later steps index into them. render also turns animateLike off, so onLikeComplete never plays
 * the like animation here.
 */
package net.norderio.androidapps.ui.view_holders;

import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;
import net.norderio.androidapps.ui.custom_views.ChoiceView;

public class ChoiceFullPostHolder extends AbstractFullPostHolder {

    /**
     * choiceCount starts at 0, so the first render of a post with pictures always builds the
     * layout.
     */
    private int choiceCount = 0;
    /**
     * choiceViews holds one view per shown choice, in order A to D, and is refilled only when the
     * layout is rebuilt.
     */
    private ChoiceView[] choiceViews;

    public ChoiceFullPostHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void render(Post post, FullPostAdapter.FullPostAdapterListener listener) {
        super.genericFullPostRender(post, listener, AbstractPostHolder.DESCRIPTION_PLAIN);

        if (choiceCount != post.getPictures().size()) {
            // The count is capped at four, matching the four choice view ids (A to D).
            choiceCount = Math.min(post.getPictures().size(), 4);
            resetChoiceLayout();
            choiceViews = new ChoiceView[choiceCount];

            // The first two slots are always filled, and C and D are added only for three or four
            // choices.
            choiceViews[0] = (ChoiceView) itemView.findViewById(R.id.choiceA);
            choiceViews[1] = (ChoiceView) itemView.findViewById(R.id.choiceB);

            if (choiceCount >= 3) {
                choiceViews[2] = (ChoiceView) itemView.findViewById(R.id.choiceC);
            }

            if (choiceCount == 4) {
                choiceViews[3] = (ChoiceView) itemView.findViewById(R.id.choiceD);
            }

            // Only the three-choice layout turns on every choice's bottom bar.
            if (choiceCount == 3) {
                for (int i = 0; i < choiceCount; i++) {
                    choiceViews[i].showBottomBar(true);
                }
            }

        }

        renderChoiceImages(post);
        renderVotes(post, listener);

        setImageTouchListeners(post, listener);

        animateLike = false;
    }

    /**
     * Removing all views first ensures that findViewById afterwards finds the freshly inflated
     * choice views, not old ones.
     */
    private void resetChoiceLayout() {
        ((ViewGroup) itemView.findViewById(R.id.image_choice_layout)).removeAllViews();

        // A count of 2 or 3 gets its matching layout, and any other count uses the four-element
        // layout.
        if (choiceCount == 2) {
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_two_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));
        } else if (choiceCount == 3) {
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_three_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));
        } else {
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_four_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));
        }

    }

    private void renderChoiceImages(final Post post) {

        // Each image's width is the screen width divided by 3 for three choices and by 2
        // otherwise. A 1080 px screen gives 360 and 540 respectively.
        int width = itemView.getResources().getDisplayMetrics().widthPixels / (choiceCount != 3 ? 2 : 3);

        for (int i = 0; i < choiceCount; i++) {
            // The tag holds the post id, so re-rendering the same post, for example after a vote,
            // skips reloading images already shown.
            if (choiceViews[i].getTag() == null || !choiceViews[i].getTag().equals(post.getId())) {
                choiceViews[i].setTag(post.getId());
                choiceViews[i].setImage(post.getPictures().get(i), width);
            }
        }
    }

    private void renderVotes(final Post post, final FullPostAdapter.FullPostAdapterListener listener) {

        // Results are shown once the user has voted or when the post is the user's own.
        boolean showResults = post.hasUserVoted() || post.isMine();

        for (int i = 0; i < choiceCount; i++) {
            // reset(i) clears each choice view before any result is applied, so recycled views
            // drop an earlier post's results.
            choiceViews[i].reset(i);

            final int choiceIndex = i;
            choiceViews[i].getHeader().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!post.hasUserVoted()) {
                        choiceViews[choiceIndex].animatedLike();
                    }

                    // A header tap always reports a vote with -1 as the post id and the choice
                    // index, and it animates only if the user has not voted yet.
                    listener.onVoteClick(-1, choiceIndex);
                }
            });

            if (showResults) {
                // Each choice receives its own vote count and the total, and setVote marks the
                // choice whose index equals getUserHasVoted().
                choiceViews[i].setResult(post.getVotesResults().get(i), post.getVotesResults().getTotal());
                choiceViews[i].setVote(post.getUserHasVoted() == i);
            }
        }
    }

    /**
     * A double tap on a choice image votes like a header tap, and a confirmed single tap zooms
     * that picture, passing the owner's nick.
     */
    private void setImageTouchListeners(final Post post, final FullPostAdapter.FullPostAdapterListener listener) {
        for (int i = 0; i < choiceCount; i++) {
            final int index = i;
            choiceViews[i].setImageTouchListener(new View.OnTouchListener() {

                final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {

                        if (listener != null) {

                            if (!post.hasUserVoted()) {
                                choiceViews[index].animatedLike();
                            }

                            listener.onVoteClick(-1, index);
                        }


                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (listener != null) {
                            listener.zoomImage(post.getPictures().get(index), post.getUser().getNick());
                        }
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    // Returning true consumes the touch, so only the detector handles gestures on
                    // the choice image.
                    return true;
                }
            });
        }
    }

}
