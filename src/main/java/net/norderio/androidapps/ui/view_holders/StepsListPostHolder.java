package net.norderio.androidapps.ui.view_holders;

import android.view.View;

import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.AbstractListAdapter;

/**
 * Steps Post
 */
public class StepsListPostHolder extends PictureListPostHolder {

    public StepsListPostHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void render(Post post, AbstractListAdapter.AbstractListAdapterListener listener, int position) {
        // Passes DESCRIPTION_HTML_TO_PLAIN instead of DESCRIPTION_PLAIN to the generic list
        // render. Everything else matches the parent's render.
        super.genericListRender(post, listener, DESCRIPTION_HTML_TO_PLAIN, position);

        renderDoubleClickLikeAndSingleClickGoToFullPost(post, listener);
        renderPicture(post); // Use the renderPicture of PictureListPostHolder

        animateLike = true;
    }
}
