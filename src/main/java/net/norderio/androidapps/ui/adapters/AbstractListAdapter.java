/*
 * Shows a list of posts in a RecyclerView by mapping each adapter position through the subclass's
 * getPostRealPosition to an index in posts. That post's template becomes the view type, and
 * FlavourUtils builds a holder for it. A holder that is an AbstractListPostHolder then renders the
 * post with the shared listener. Subclasses decide how adapter positions line up with posts.
 */
package net.norderio.androidapps.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.view_holders.AbstractListPostHolder;
import net.norderio.androidapps.utils.FlavourUtils;

public abstract class AbstractListAdapter extends AbstractPostAdapter {

    protected final Context context;
    protected final AbstractListAdapterListener listener;
    protected ArrayList<Post> posts = new ArrayList<>();

    public AbstractListAdapter(Context context, AbstractListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public ArrayList<Post> getPosts() {
        return posts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return FlavourUtils.createAbstractListPostHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other kind are left unbound; render receives the mapped post but the
        // unmapped adapter position.
        if (holder instanceof AbstractListPostHolder)
            ((AbstractListPostHolder) holder).render(posts.get(getPostRealPosition(position)), listener, position);
    }

    @Override
    public int getItemViewType(int position) {
        // The post's template value is the view type, so onCreateViewHolder gets it back as
        // viewType when it builds a holder.
        return posts.get(getPostRealPosition(position)).getTemplate();
    }

    /**
     * Must give a valid index into posts for every adapter position, or posts.get throws during
     * binding and view-type lookup.
     */
    abstract int getPostRealPosition(int position);

    /**
     * Adds list-level clicks to the post actions inherited from AbstractPostAdapterListener.
     */
    public interface AbstractListAdapterListener extends AbstractPostAdapterListener {

        void onPostClick(int position, boolean video);

        void onDrawClick();

        void onExplorerClick();
    }
}
