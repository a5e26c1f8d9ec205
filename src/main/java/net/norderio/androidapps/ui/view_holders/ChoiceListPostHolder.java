/*
 * Renders a list-feed post whose pictures are voting choices, using two, three or four ChoiceView
 * slots. render first applies the shared list layout. It rebuilds the choice layout only when the
 * picture count differs from the stored choiceCount, then loads images, binds vote headers and
 * results, and attaches gesture handling to each image. choiceCount and choiceViews persist across
 * binds of the recycled holder. The three later steps all index choiceViews up to choiceCount, so
 * they rely on the rebuild having run first. Votes and post opens are forwarded to the
 * AbstractListAdapterListener.
 */
package net.norderio.androidapps.ui.view_holders;

import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.AbstractListAdapter;
import net.norderio.androidapps.ui.custom_views.ChoiceView;
import net.norderio.androidapps.utils.RC;

public class ChoiceListPostHolder extends AbstractListPostHolder {

    /**
     * Number of choices currently inflated, capped at 4; it starts at 0, so the first render
     * always builds the layout.
     */
    private int choiceCount = 0;
    private ChoiceView[] choiceViews;

    public ChoiceListPostHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void render(final Post post, final AbstractListAdapter.AbstractListAdapterListener listener, final int pos) {
        super.genericListRender(post, listener, DESCRIPTION_PLAIN, pos);

        // The rebuild is skipped when the recycled holder already holds views for the same number
        // of pictures, so those views and their tags are reused.
        if(choiceCount != post.getPictures().size()) {
            choiceCount = Math.min(post.getPictures().size(), 4);

            inflateChoiceLayout();


            // Assumes at least two pictures, because choiceViews[1] is always assigned. The fresh
            // views have no tag, so renderChoiceImages reloads their images.
            choiceViews = new ChoiceView[choiceCount];
            choiceViews[0] = (ChoiceView) itemView.findViewById(R.id.choiceA);

            choiceViews[1] = (ChoiceView) itemView.findViewById(R.id.choiceB);
            if(choiceCount>=3)
                choiceViews[2] = (ChoiceView) itemView.findViewById(R.id.choiceC);
            if(choiceCount==4)
                choiceViews[3] = (ChoiceView) itemView.findViewById(R.id.choiceD);

            // Only the three-choice layout shows a bottom bar on each choice.
            if(choiceCount==3) {
                for(int i=0;i<choiceCount;i++) {
                    choiceViews[i].showBottomBar(true);
                }
            }
        }

       renderChoiceImages(post);
       bindVotes(post,listener);
       bindTouchListeners(post,listener);

        // Choice posts switch the like animation flag off, while the multi-picture holders set it
        // to true.
        animateLike=false;
    }

    /**
     * Clears the container before inflating so the old choice views are not left beside the new
     * ones; a count of two or three gets its own layout, and every other count uses the
     * four-choice layout.
     */
    private void inflateChoiceLayout() {

        ((ViewGroup) itemView.findViewById(R.id.image_choice_layout)).removeAllViews();
        if(choiceCount==2) {
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_two_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));

        }
        else if(choiceCount==3) {
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_three_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));
        }
        else {
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_four_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));

        }
    }

    private void renderChoiceImages(Post post ) {
        // Target width for each image is the screen width split three ways for three choices and
        // two ways otherwise: a 1080 px screen gives 360 px for three choices and 540 px for two
        // or four.
        int width = itemView.getResources().getDisplayMetrics().widthPixels;
        width = width /((choiceCount==3)?3:2);

        // Only reload the images when the view is bound to another post
        for(int i=0;i<choiceCount;i++) {
            // The tag holds the post id whose image was last loaded, so a null tag or a different
            // id triggers a load.
            if(choiceViews[i].getTag()==null || !choiceViews[i].getTag().equals(post.getId())) {
                choiceViews[i].setTag(post.getId());
                choiceViews[i].setImage(post.getPictures().get(i),width);
            }
        }

    }

    /**
     * reset(i) runs on every bind so vote state from a previously bound post is cleared before
     * results are applied. Results and the user's pick appear only when the user has voted or owns
     * the post. getUserHasVoted is compared with each choice index to mark the chosen one.
     */
    private void bindVotes(final Post post, final AbstractListAdapter.AbstractListAdapterListener listener) {
        boolean showResults = post.hasUserVoted() || post.isMine();

        for(int i=0;i<choiceCount;i++) {
            choiceViews[i].reset(i);
            final int index = i;
            // Tapping a choice header plays the like animation only before the user has voted, but
            // the vote is forwarded to the listener either way.
            choiceViews[i].getHeader().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!post.hasUserVoted()) {
                        choiceViews[index].animatedLike();
                    }
                    listener.onVoteClick(post.getId(),index);
                }
            });
            if(showResults) {
                choiceViews[i].setResult(post.getVotesResults().get(i),post.getVotesResults().getTotal() );
                choiceViews[i].setVote(post.getUserHasVoted()==i);
            }
        }

    }

    private void bindTouchListeners(final Post post, final AbstractListAdapter.AbstractListAdapterListener listener) {

        for(int i=0;i<choiceCount;i++) {
            final int choiceIndex = i;
            // Each image gets its own GestureDetector, and onTouch returns true for every event so
            // the detector receives the whole gesture. A double tap votes the same way as the
            // header. A single tap is reported only once no second tap follows, and it opens the
            // post.
            choiceViews[i].setImageTouchListener(new View.OnTouchListener() {
                final GestureDetector gestureDetector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if(listener!=null) {
                            if(!post.hasUserVoted())
                                choiceViews[choiceIndex].animatedLike();
                            listener.onVoteClick(post.getId(), choiceIndex);
                        }
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if(listener!=null)
                            listener.onPostClick(post.getId(),false);
                        else
                            RC.log(Log.ERROR, "ChoiceListPostHolder singleTap, listener == null");
                        return true;
                    }
                });
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

        }
    }

}
