package net.norderio.androidapps.ui.view_holders;

import android.view.View;

import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;

/**
 * Steps Post full post
 */
public class StepsFullPostHolder extends PictureFullPostHolder {

    public StepsFullPostHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void render(Post post, FullPostAdapter.FullPostAdapterListener listener) {
        // Passes DESCRIPTION_HTML instead of DESCRIPTION_PLAIN to the generic render. Everything
        // else matches the parent's render.
        super.genericFullPostRender(post, listener, DESCRIPTION_HTML);

        renderDoubleClickLike(post, listener);
        renderPicture(post); // Use the renderPicture of PictureFullPostHolder

        animateLike = true;
    }
}
