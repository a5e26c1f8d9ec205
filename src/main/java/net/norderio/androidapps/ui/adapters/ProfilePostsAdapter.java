/*
 * Shows a user's posts as thumbnail rows. Each row loads the post's first picture and the icon of
 * its post type, read from the local database. A click reports the post id to the profile posts
 * fragment, and the post ids double as stable item ids.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.fragments.ProfilePostsFragment;
import net.norderio.androidapps.utils.RC;

public class ProfilePostsAdapter extends RecyclerView.Adapter
{
    private ProfilePostsFragment listener;
    private ArrayList<Post> posts = new ArrayList<>();

    public ProfilePostsAdapter()
    {
        // Stable ids come from post ids, so the RecyclerView can keep rows matched to posts across
        // refreshes; this relies on ids being unique within the list.
        setHasStableIds(true);
    }

    public void setListener(ProfilePostsFragment listener)
    {
        this.listener = listener;
    }

    public ArrayList<Post> getPosts()
    {
        // Returns the adapter's own list, so changes made through it reach the adapter directly,
        // without any notify call.
        return posts;
    }

    @Override
    public long getItemId(int position)
    {
        return posts.get(position).getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_profile_post, parent, false);
        return new UserPostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ((UserPostViewHolder) holder).render(posts.get(position));
    }

    @Override
    public int getItemCount()
    {
        // posts starts as an empty list, and a null list is counted as empty.
        return posts == null ? 0 : posts.size();
    }

    protected class UserPostViewHolder extends RecyclerView.ViewHolder
    {
        public UserPostViewHolder(View itemView)
        {
            super(itemView);
        }

        public void render(final Post post)
        {
            // The click listener is set on every bind so it captures the post now shown in this
            // reused row. A missing fragment only logs an error.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener != null)
                    {
                        listener.onPostClick(post.getId());
                    }
                    else
                    {
                        RC.log(Log.ERROR, "UserPostViewHolder postClick, listener == null");
                    }
                }
            });

            // Expects the post to have at least one picture; 0, 0 and no flags are passed as size
            // and options.
            post.getPictures().get(0).fillWithPicasso((ImageView) itemView.findViewById(R.id.post_image), 0, 0, EnumSet.noneOf(Picture.Flag.class), null);

            // The type icon is looked up in the local database by the post's type id on every
            // bind.
            DbHelper.readPostType(itemView.getContext(), post.getTypeID()).getIcon().fillWithPicasso((ImageView) itemView.findViewById(R.id.post_type_image), 0, 0, EnumSet.noneOf(Picture.Flag.class), null);
        }
    }
}
