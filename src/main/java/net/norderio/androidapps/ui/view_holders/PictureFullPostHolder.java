/*
 * Renders a picture post in the full-post screen. It first runs the shared full-post render with a
 * plain description, then attaches the double-click like handler, then sizes and loads the first
 * picture. The image height comes from the picture's aspect ratio, limited by the screen size, and
 * is applied to the layout params before the load starts. One Picasso callback, built in the
 * constructor, hides the loading indicator on success and on error. animateLike is set only after
 * everything else has been bound.
 */
package net.norderio.androidapps.ui.view_holders;

import android.view.View;

import com.squareup.picasso.Callback;

import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;
import net.norderio.androidapps.ui.custom_views.RatioImageView;

/**
 * Picture Post full post
 */
public class PictureFullPostHolder extends AbstractFullPostHolder {

    /**
     * Built once per holder and reused by every render, so each load, whether it succeeds or
     * fails, hides this item's own loading indicator.
     */
    private Callback imageCallback;

    public PictureFullPostHolder(View itemView) {
        super(itemView);

        imageCallback = new Callback() {
            @Override
            public void onSuccess() {
                itemView.findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                itemView.findViewById(R.id.loading).setVisibility(View.GONE);
            }
        };
    }

    @Override
    public void render(Post post, FullPostAdapter.FullPostAdapterListener listener) {
        super.genericFullPostRender(post, listener, DESCRIPTION_PLAIN);

        renderDoubleClickLike(post, listener);
        renderPicture(post);

        animateLike = true;
    }

    void renderPicture(Post post) {

        RatioImageView imageView = (RatioImageView) itemView.findViewById(R.id.img_alone);

        // Shown before each load; only imageCallback hides it again.
        this.itemView.findViewById(R.id.loading).setVisibility(View.VISIBLE);

        int newHeight;
        boolean heightCapped = false;

        // Only the first picture is used, so the post must have at least one picture.
        int width = post.getPictures().get(0).getWidth();
        int height = post.getPictures().get(0).getHeight();
        int screenWidth = this.itemView.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.itemView.getResources().getDisplayMetrics().heightPixels;
        float ratio = (float)height / (float)width;
        // Image height is capped at 60% of the screen height
        if(screenWidth * ratio > screenHeight * 0.6F) {
            // Worked example: a 1000x1500 picture gives a ratio of 1.5. On a 1080x1920 screen,
            // 1080*1.5=1620 exceeds 0.6*1920=1152, so the height becomes 1152 and is marked as
            // capped.
            newHeight = (int)(screenHeight * 0.6F);
            heightCapped = true;
        } else {
            // Uncapped case: a 1000x500 picture on a 1080-pixel-wide screen gives 0.5*1080=540.
            newHeight = (int)(ratio * screenWidth);
        }

        imageView.disableRatio();

        imageView.getLayoutParams().height = newHeight;

        // A capped image is requested by height only (width 0). Otherwise it is requested by
        // screen width only (height 0).
        if(heightCapped) {
            post.getPictures().get(0).fillWithPicasso(imageView, 0, newHeight, EnumSet.noneOf(Picture.Flag.class), imageCallback);
        } else {
            post.getPictures().get(0).fillWithPicasso(imageView, itemView.getResources().getDisplayMetrics().widthPixels, 0, EnumSet.noneOf(Picture.Flag.class), imageCallback);
        }
    }
}
