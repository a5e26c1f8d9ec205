/*
 * Binds one comment row of a full post: author avatar and nick, date, like count and heart, text
 * with links, an optional photo, and indentation that marks answers and adds a strip under
 * comments that have answers. Every bind sets visibility, margins and listeners again because the
 * holder is reused for other comments. Taps on the author, answer button and photo, and long
 * presses, are forwarded to the FullPostAdapterListener. Liking takes two steps: showLikeProgress
 * swaps the heart for a spinner and calls likeComment, then drawLikeIcon removes the spinner and
 * picks the heart from one of the three state constants.
 */
package net.norderio.androidapps.ui.view_holders;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.adapters.CircleTransformation;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;
import net.norderio.androidapps.ui.custom_views.RatioImageView;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

public class CommentViewHolder extends  RecyclerView.ViewHolder {
    public CommentViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * States for drawLikeIcon: NO_CHANGE keeps the current heart, while DRAW_EMPTY and DRAW_FULL
     * set the empty or the full one.
     */
    public static final int NO_CHANGE = 0;
    public static final int DRAW_EMPTY = 1;
    public static final int DRAW_FULL = 2;


    public void renderView   (final Comment comment, final FullPostAdapter.FullPostAdapterListener listener) {

        // Users with a picture get it loaded at the big user dimensions, scaled down only,
        // center-cropped and circular. Others get the bundled avatar resized to user_size and
        // circle-cropped. Both branches load into the view, replacing the previous comment's face.
        if(comment.getUser().hasImage())
            comment.getUser().getImage().fillWithPicasso((ImageView) itemView.findViewById(R.id.user_image),
                                                        R.dimen.user_width_big,
                                                        R.dimen.user_height_big,
                                                        EnumSet.of(Picture.Flag.ONLYSCALEDOWN, Picture.Flag.CENTERCROP, Picture.Flag.DIMEN_ID, Picture.Flag.CIRCLE),
                                                        null);
        else
            Picasso.with(itemView.getContext()).
                    load(R.drawable.avatar).
                    resizeDimen(R.dimen.user_size, R.dimen.user_size).
                    transform(new CircleTransformation()).
                    into(((ImageView) itemView.findViewById(R.id.user_image)));

        ((TextView) itemView.findViewById(R.id.username)).setText("@" + comment.getUser().getNick());
        // Avatar and nick both pass the author's nick to onCommentUserClick.
        itemView.findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onCommentUserClick(comment.getUser().getNick());
                else
                    RC.log(Log.ERROR, "CommentViewHolder userimageClick, mListener == null");
            }
        });
        itemView.findViewById(R.id.username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onCommentUserClick(comment.getUser().getNick());
                else
                    RC.log(Log.ERROR, "CommentViewHolder usernameClick, mListener == null");
            }
        });
        ((TextView) itemView.findViewById(R.id.date)).setText(UIUtils.getDateString(comment.getCreationDate()));
        ((TextView) itemView.findViewById(R.id.likes)).setText(itemView.getResources().getString(R.string.comment_likes, comment.getNumLikes()));
        ((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource(( comment.isLiking()) ? R.drawable.icon_like_full : R.drawable.icon_like_empty);
        // The like button starts the spinner-and-request flow in showLikeProgress.
        itemView.findViewById(R.id.like_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLikeProgress(comment, listener);
            }
        });


        // Left indentation for answers is the answer spacing dimension minus one
        // density-independent pixel, in pixels; for example, a 144 px dimension at density 3.0
        // gives 144 - 3 = 141.
        int leftMargin = (int) (itemView.getResources().getDimension(R.dimen.answer_left_space_width) - 1.0f *  AppApplication.getScreenDensity());

        RelativeLayout.LayoutParams separatorParams = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.bottom_separator).getLayoutParams();
        RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.main_layout).getLayoutParams();
        //rectangle_answers_parent
        if(comment.isAnswer()) {
            // Answers hide the answers strip, show the left spacer and drop the main layout's
            // margins.
            itemView.findViewById(R.id.rectangle_answers_parent).setVisibility(View.GONE);
            itemView.findViewById(R.id.answer_left_space).setVisibility(View.VISIBLE);
            mainLayoutParams.setMargins(0,0,0,0);

            LinearLayout.LayoutParams answerSpaceLp = (LinearLayout.LayoutParams) itemView.findViewById(R.id.answer_left_space).getLayoutParams();
            // The last answer of a thread gets a bottom spacer and a full-width separator, closing
            // the group; earlier answers get a separator indented by leftMargin.
            if(comment.isLastAnswer()) {
                itemView.findViewById(R.id.answer_bottom_space).setVisibility(View.VISIBLE);
                separatorParams.setMargins(0, 0, 0, 0);
                answerSpaceLp.setMargins(leftMargin, 0, 0, (int) itemView.getResources().getDimension(R.dimen.last_answer_bottom_space));
            } else {
                itemView.findViewById(R.id.answer_bottom_space).setVisibility(View.GONE);
                separatorParams.setMargins(leftMargin, 0, 0, 0);
                answerSpaceLp.setMargins(leftMargin, 0, 0, 0);
            }
            itemView.findViewById(R.id.answer_left_space).setLayoutParams(answerSpaceLp);
        } else {
            itemView.findViewById(R.id.answer_left_space).setVisibility(View.GONE);
            itemView.findViewById(R.id.answer_bottom_space).setVisibility(View.GONE);

            // A top-level comment with answers reserves room under its main layout for the answers
            // strip, through a bottom margin equal to the strip height, and indents its separator;
            // one without answers uses no margins and hides the strip.
            if(comment.getAnswers().size()!=0) {
                separatorParams.setMargins(leftMargin, 0, 0, 0);
                mainLayoutParams.setMargins(0, 0, 0, (int) itemView.getResources().getDimension(R.dimen.rectangle_answers_parent_height));
                itemView.findViewById(R.id.rectangle_answers_parent).setVisibility(View.VISIBLE);
            } else {
                separatorParams.setMargins(0,0,0,0);
                mainLayoutParams.setMargins(0,0,0,0);
                itemView.findViewById(R.id.rectangle_answers_parent).setVisibility(View.GONE);
            }
            // setLayoutParams is called again so the changed margins lead to a new layout pass.
            itemView.findViewById(R.id.main_layout).setLayoutParams(mainLayoutParams);
            itemView.findViewById(R.id.bottom_separator).setLayoutParams(separatorParams);
        }

        itemView.findViewById(R.id.answer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.answerComment(comment);
                else
                    RC.log(Log.ERROR, "CommentViewHolder answer, mListener == null");
            }
        });



        // Row gestures: a long press reports the comment id, and a double tap likes through
        // showLikeProgress only when the comment is not already liked, so a double tap never
        // unlikes. onTouch consumes every event so the detector receives whole gestures.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            private final GestureDetector gestureDetector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if(listener!=null)
                        listener.longPressComment(comment.getId());
                    else
                        RC.log(Log.ERROR, "CommentViewHolder longPress, mListener == null");
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (listener != null && !comment.isLiking()) {
                        showLikeProgress(comment,listener);
                    }
                    return true;
                }
            });
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });


        // Link handling is set on the content view before its text is assigned.
        UIUtils.linkifyTextView(((TextView) itemView.findViewById(R.id.content)));
        ((TextView) itemView.findViewById(R.id.content)).setText(comment.getContent());
        if(comment.getImage()!=null) {
            itemView.findViewById(R.id.comment_photo).setVisibility(View.VISIBLE);
            Picture image = comment.getImage();

             float aspectRatio;
             // The photo ratio is height over width, computed in float. Landscape pictures keep
             // it, while square or taller ones are capped at 1, so the view is never taller than
             // it is wide. For example, 800x600 gives 0.75, and 600x900 gives 1.5, which becomes
             // 1.
             aspectRatio = (float) image.getHeight()/image.getWidth();
             if(aspectRatio < 1.0f)
                  ((RatioImageView) itemView.findViewById(R.id.comment_photo)).setRatio(aspectRatio);
             else
                 ((RatioImageView) itemView.findViewById(R.id.comment_photo)).setRatio(1f);


            // The photo is loaded with zero sizes and no flags, unlike the avatars.
            image.fillWithPicasso((ImageView) itemView.findViewById(R.id.comment_photo),0,0, EnumSet.noneOf(Picture.Flag.class), null);

                // Tapping the photo asks the listener to zoom it, passing the author's nick.
                itemView.findViewById(R.id.comment_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener!=null)
                            listener.zoomImage(comment.getImage(), comment.getUser().getNick());
                        else
                            RC.log(Log.ERROR, "CommentViewHolder photoClick, mListener == null");
                    }
                });

        }else {
            // Comments without a photo hide the view, so a recycled row does not show the previous
            // comment's photo.
            itemView.findViewById(R.id.comment_photo).setVisibility(View.GONE);
        }

    }

    /**
     * Hides the heart and shows a ProgressBar with id loading in its place. The listener receives
     * this holder so it can call drawLikeIcon when done. While that bar is shown, taps do nothing.
     */
    private void showLikeProgress(Comment comment, FullPostAdapter.FullPostAdapterListener listener) {
        if(itemView.findViewById(R.id.loading) != null)
            return;
        itemView.findViewById(R.id.like_button_image).setVisibility(View.GONE);
        // The spinner gets the loading id, which the re-entry check above and drawLikeIcon both
        // use to find it, and it fills the like_button frame.
        ProgressBar bar = new ProgressBar(itemView.getContext());
        bar.setId(R.id.loading);
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) itemView.findViewById(R.id.like_button)).addView(bar);

        if(listener != null)
            listener.likeComment(comment.getId(), this);
        else
            RC.log(Log.ERROR, "CommentViewHolder like, mListener == null");
    }

    /**
     * Ends the like flow by removing the spinner by its loading id, which also lets
     * showLikeProgress run again. The heart then changes unless state is NO_CHANGE, and it is made
     * visible again. For example, DRAW_FULL shows icon_like_full and DRAW_EMPTY shows
     * icon_like_empty.
     */
    public void drawLikeIcon(int state) {
        ((FrameLayout) itemView.findViewById(R.id.like_button)).removeView(itemView.findViewById(R.id.loading));
        if(state!=NO_CHANGE)
            ((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource((state == DRAW_FULL)?R.drawable.icon_like_full:R.drawable.icon_like_empty);
        itemView.findViewById(R.id.like_button_image).setVisibility(View.VISIBLE);
    }
}
