/*
 * Renders a picture post in a list. It runs the generic list render with a plain description, then
 * attaches a double-click like and a single click that opens the full post, then loads the first
 * picture at screen width. The image view's tag remembers which post id it already shows, so
 * rebinding the same post skips both the reload and the loading indicator.
 */
package net.norderio.androidapps.ui.view_holders;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.AbstractListAdapter;

/**
 * Picture Post
 */
public class PictureListPostHolder extends AbstractListPostHolder {

    /**
     * Created once in the constructor and shared by all loads; it hides the loading indicator
     * whether the load succeeds or fails.
     */
    private Callback imageCallback;

    public PictureListPostHolder(View itemView) {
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
    public void render(Post post, AbstractListAdapter.AbstractListAdapterListener listener, int position) {
        super.genericListRender(post, listener, DESCRIPTION_PLAIN, position);

        renderDoubleClickLikeAndSingleClickGoToFullPost(post, listener);
        renderPicture(post);

        animateLike = true;
    }


    void renderPicture(Post post) {

        ImageView imageView = (ImageView) itemView.findViewById(R.id.img_alone);

        // The tag holds the id of the post whose image is already loaded
        if(imageView.getTag() == null || ! imageView.getTag().equals(post.getId()) ) {
            this.itemView.findViewById(R.id.loading).setVisibility(View.VISIBLE);

            // The tag is set before the load starts, so a rebind for the same post while it is
            // still loading does not start a second load.
            imageView.setTag(post.getId());
            // Only the first picture is used; it is requested at screen width with height 0, with
            // no flags.
            post.getPictures().get(0).fillWithPicasso(imageView, itemView.getResources().getDisplayMetrics().widthPixels, 0, EnumSet.noneOf(Picture.Flag.class), imageCallback);
        }
    }
}
