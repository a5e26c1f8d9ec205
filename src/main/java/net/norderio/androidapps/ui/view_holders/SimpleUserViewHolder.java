/*
 * Binds one user row. A tap on the row reports the user's nick. The name shows with an "@" prefix,
 * plus a "yourself" suffix for the current user. The avatar loads from the user's image, or from a
 * bundled avatar drawable when there is no URL. A follow button appears only for other users and
 * reports the whole user object when tapped.
 */
package net.norderio.androidapps.ui.view_holders;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.adapters.CircleTransformation;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;
import net.norderio.androidapps.ui.custom_views.FollowButton;

/**
 * Simple user
 */
public class SimpleUserViewHolder extends RecyclerView.ViewHolder {

    /**
     * May be null. Item and follow clicks are then ignored.
     */
    private UsersListAdapter.UsersListListener listener;

    /**
     * The listener may be null, as documented on the field.
     */
    public SimpleUserViewHolder(View itemView, UsersListAdapter.UsersListListener listener) {
        super(itemView);
        this.listener = listener;
    }

    public void render(final LTMSimpleUser user) {

        // Replaced on every render and captures this render's user, so a recycled row never
        // reports a user bound earlier.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onUserClick(user.getNick());
                }
            }
        });

        // One lookup decides both the name suffix and whether the follow button is shown.
        boolean me = UserDataSource.me(user.getNick());

        ((TextView) itemView.findViewById(R.id.username)).setText("@" + user.getNick() + (me ? " " + itemView.getResources().getString(R.string.generic_yourself) : ""));

        // A null image and an empty URL both fall through to the default avatar. The sizes passed
        // are dimension resource ids rather than pixels, together with the DIMEN_ID flag.
        if(user.getImage() != null && ! TextUtils.isEmpty(user.getImage().getUrl())) {
            user.getImage().fillWithPicasso(((ImageView) itemView.findViewById(R.id.user_image)),
                    R.dimen.user_size, R.dimen.user_size, EnumSet.of(Picture.Flag.CENTERCROP,
                            Picture.Flag.DIMEN_ID,
                            Picture.Flag.CIRCLE),
                    null);

        } else {
            // Loads default photo
            Picasso.with(itemView.getContext())
                    .load(R.drawable.avatar)
                    .resizeDimen(R.dimen.user_size, R.dimen.user_size)
                    .transform(new CircleTransformation())
                    .into(((ImageView) itemView.findViewById(R.id.user_image)));
        }

        FollowButton followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
        if(me) {
            // Uses GONE, so the button takes no space in the current user's row.
            followButton.setVisibility(View.GONE);
        } else {
            // Set back to VISIBLE because the recycled row may have hidden the button for the
            // current user earlier.
            followButton.setVisibility(View.VISIBLE);
            followButton.setFollowing(user.getFollowing());
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onFollowClick(user);
                    }
                }
            });
        }
    }
}
