/*
 * Base RecyclerView adapter for posts that only defines the callbacks for post actions: voting,
 * saving, user taps, liking and sharing, mostly keyed by position.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v7.widget.RecyclerView;

import net.norderio.androidapps.ui.view_holders.AbstractPostHolder;

public abstract class AbstractPostAdapter extends RecyclerView.Adapter {

    public interface AbstractPostAdapterListener {

        void onVoteClick(int position, int value);

        void onSaveClick(int position);

        void onPostUserClick(String user);

        void likePost(int position, AbstractPostHolder holder);

        void sharePost(int position);
    }
}
