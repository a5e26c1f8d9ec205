/*
 * Fills a container with one inflated entry per suggested friend. Each entry shows the avatar,
 * nick, bio and follow state. A tap on the avatar reports the user's nick, and a tap on follow
 * reports the whole user. The container is emptied at the start of every render, so rebinding
 * replaces the entries rather than adding to them. A null listener makes both taps do nothing.
 */
package net.norderio.androidapps.ui.view_holders;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.adapters.CircleTransformation;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;
import net.norderio.androidapps.ui.custom_views.FollowButton;

/**
 * Suggested friends
 */
public class SuggestedFriendsViewHolder extends RecyclerView.ViewHolder {

    public SuggestedFriendsViewHolder(View itemView) {
        super(itemView);
    }

    public void render(ArrayList<LTMUser> suggestedFriends, final UsersListAdapter.UsersListListener listener) {

        // ------- Populate recommended users

        // Adds a container for each suggested friend
        LinearLayout suggestedFriendsLayout = (LinearLayout) itemView.findViewById(R.id.suggested_friends_layout);
        // Without this step, each rebind of a recycled holder would append a second full set of
        // entries.
        suggestedFriendsLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for(final LTMUser user : suggestedFriends) {
            // attachToRoot is false, so the entry takes the container's layout params but is added
            // only at the end of the loop, once it is fully bound.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.partial_suggested_friend, suggestedFriendsLayout, false);

            // 70dp in pixels: 210 at density 3.0, 140 at density 2.0. It is the same value on
            // every pass.
            final int size = (int)(70.0F * AppApplication.getScreenDensity());
            // Both paths produce a circle of the same size, so entries with and without an image
            // line up.
            if(user.hasImage()) {
                user.getImage().fillWithPicasso((ImageView)layout.findViewById(R.id.image),
                        size,// width
                        size, // height
                        EnumSet.of(Picture.Flag.CIRCLE),
                        null); //callback

            } else {
                // Loads default photo
                Picasso.with(itemView.getContext())
                        .load(R.drawable.avatar)
                        .resize(size, size)
                        .transform(new CircleTransformation())
                        .into(((ImageView)layout.findViewById(R.id.image)));
            }

            ((layout.findViewById(R.id.image))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the avatar image is clickable for opening the profile, not the whole
                    // entry.
                    if(listener != null) {
                        listener.onUserClick(user.getNick());
                    }
                }
            });

            ((TextView)layout.findViewById(R.id.name)).setText(user.getNick());
            ((TextView)layout.findViewById(R.id.bio)).setText(user.getBio());
            ((FollowButton)layout.findViewById(R.id.follow)).setFollowing(user.getFollowing());
            // A new handler per entry captures that entry's user; the whole object is passed, not
            // just the nick.
            layout.findViewById(R.id.follow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onFollowClick(user);
                    }
                }
            });

            // Entries are added in list order. An empty list leaves the container empty.
            suggestedFriendsLayout.addView(layout);
        }
    }
}
