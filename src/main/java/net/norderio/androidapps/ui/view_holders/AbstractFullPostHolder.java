/*
 * Adds the full-post view on top of the shared post rendering. genericFullPostRender first runs
 * the base genericRender, then shows or hides the category row, then makes the comments area focus
 * the comment input, but only for a logged-in user. Subclasses call renderDoubleClickLike
 * themselves when their layout has an image frame. A double tap on that frame asks the listener to
 * like the post if it is not liked yet. On every render, the category and post type are read again
 * from the local database.
 */
package net.norderio.androidapps.ui.view_holders;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;
import net.norderio.androidapps.ui.custom_views.TextViewTTF;
import net.norderio.androidapps.utils.RC;

public abstract class AbstractFullPostHolder extends AbstractPostHolder {

  AbstractFullPostHolder(View itemView) {
    super(itemView);
  }

  public abstract void render(Post post, final FullPostAdapter.FullPostAdapterListener listener);

  public void genericFullPostRender(final Post post, final FullPostAdapter.FullPostAdapterListener listener, int descriptionMode) {
    super.genericRender(post, listener, descriptionMode);
    renderCategory(post, listener);

    itemView.findViewById(R.id.comments_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (UserDataSource.isLogged()) {
          listener.focusCommentEditText();
        }
      }
    });
  }

  /**
   * The id passed to likePost here is 0, whereas the list holder passes post.getId().
   */
  protected void renderDoubleClickLike(final Post post, final FullPostAdapter.FullPostAdapterListener listener) {
    itemView.findViewById(R.id.image_frame_layout).setOnTouchListener(new View.OnTouchListener() {

      // Each call creates a new touch listener with its own detector, so calling again replaces
      // the earlier gesture handling on the frame.
      private final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {

          if (listener != null && !post.hasLiked()) {
            listener.likePost(0, AbstractFullPostHolder.this);
          }

          return true;
        }
      });

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning true consumes every touch on the frame, so the frame's own click handling
        // never runs and only the detector reacts.
        return true;
      }
    });
  }

  private void renderCategory(final Post post, final FullPostAdapter.FullPostAdapterListener listener) {
    // A category id of -1 means the post has no category, and the three category views are hidden.
    // If the category is missing or shares the post type's name, the views keep whatever
    // visibility they already had.
    if (post.getCategoryID() != -1) {
      Category category = DbHelper.readCategory(itemView.getContext(), post.getCategoryID());
      PostType postType = DbHelper.readPostType(itemView.getContext(), post.getTypeID());
      if (category == null) {
        RC.report(new Throwable("AbstractFullPostHolder renderCategory(): category == null"));
      } else if (!category.getName().equals(postType.getName())) {
        itemView.findViewById(R.id.category_label).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.category).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.category_image).setVisibility(View.VISIBLE);
        ((TextViewTTF) itemView.findViewById(R.id.category)).setText(category.getName());
        if (category.getImage() != null) {
          // The width is 16 dp in pixels, for example 48 at density 3.0, with height 0 and no
          // flags. The user avatar instead passes dimension resource ids with DIMEN_ID.
          category.getImage().fillWithPicasso((ImageView) itemView.findViewById(R.id.category_image), (int) (AppApplication.getScreenDensity() * 16), 0, EnumSet.noneOf(Picture.Flag.class), null);
        }
        itemView.findViewById(R.id.category).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onCategoryClick(post.getCategoryID());
          }
        });
      }
    } else {
      itemView.findViewById(R.id.category_label).setVisibility(View.GONE);
      itemView.findViewById(R.id.category).setVisibility(View.GONE);
      itemView.findViewById(R.id.category_image).setVisibility(View.GONE);
    }
  }
}
