/*
 * Renders a post as an item in a list or a grid. genericListRender sets column gutters, runs the
 * shared base rendering and caps the content at four lines. It then sends taps on the comments
 * area and on the whole item to onPostClick, passing true only for the comments area.
 * renderDoubleClickLikeAndSingleClickGoToFullPost lets the image frame tell taps apart: a single
 * tap opens the post and a double tap likes it.
 */
package net.norderio.androidapps.ui.view_holders;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.AbstractListAdapter;
import net.norderio.androidapps.utils.RC;

public abstract class AbstractListPostHolder extends AbstractPostHolder {

  AbstractListPostHolder(View itemView) {
    super(itemView);
  }

  public abstract void render(Post post, AbstractListAdapter.AbstractListAdapterListener listener, int position);

  protected void genericListRender(final Post post, final AbstractListAdapter.AbstractListAdapterListener listener, int descriptionMode, int position) {
    // In two-column mode, the position's parity picks the side. Position 4 sits in the left column
    // and gets postMargin on its right, and position 5 gets it on its left. For any other column
    // count, the padding is left as it is.
    if (itemView.getResources().getInteger(R.integer.numberColumns) == 2) {
      if (position % 2 == 0) {
        itemView.findViewById(R.id.root_adapter_post).setPadding(0, 0, itemView.getResources().getDimensionPixelSize(R.dimen.postMargin), 0);
      } else {
        itemView.findViewById(R.id.root_adapter_post).setPadding(itemView.getResources().getDimensionPixelSize(R.dimen.postMargin), 0, 0, 0);
      }
    }

    super.genericRender(post, listener, descriptionMode);
    ((TextView) itemView.findViewById(R.id.content)).setMaxLines(4);

    itemView.findViewById(R.id.comments_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passing true tells onPostClick that the comments area was tapped rather than the item
        // body.
        listener.onPostClick(post.getId(), true);
      }
    });

    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onPostClick(post.getId(), false);
        } else {
          RC.log(Log.ERROR, "AbstractListPostHolder contentClick, listener == null");
        }
      }
    });
  }

  protected void renderDoubleClickLikeAndSingleClickGoToFullPost(final Post post, final AbstractListAdapter.AbstractListAdapterListener listener) {
    itemView.findViewById(R.id.image_frame_layout).setOnTouchListener(new View.OnTouchListener() {

      private final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {

          if (!post.hasLiked()) {
            if (listener != null) {
              // Unlike the full-post holder, this passes the real post id, together with this
              // holder so the listener can call onLikeComplete later.
              listener.likePost(post.getId(), AbstractListPostHolder.this);
            } else {
              RC.log(Log.ERROR, "AbstractListPostHolder doubleTap, listener == null");
            }
          }

          return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          if (listener != null) {
            listener.onPostClick(post.getId(), false);
          } else {
            RC.log(Log.ERROR, "AbstractListPostHolder singleTap, listener == null");
          }
          return true;
        }
      });

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        // Consuming every event keeps the item's own click listener from also firing for touches
        // on the image frame.
        return true;
      }
    });
  }

}
