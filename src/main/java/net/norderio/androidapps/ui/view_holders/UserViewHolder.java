/*
 * Binds one LTMUser to a reused list row and sends taps back through the listener given at
 * construction. render fills the nick, avatar, follow button, bio and post/follower counters, and
 * attaches the click handlers. UserDataSource.me decides whether the row shows the signed-in user,
 * which adds a suffix to the nick and hides the follow button. Each view is looked up again on
 * every render, and the if/else branches write a value either way, so a reused row is overwritten
 * rather than partly kept.
 */
package net.norderio.androidapps.ui.view_holders;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.adapters.CircleTransformation;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;
import net.norderio.androidapps.ui.custom_views.FollowButton;

public class UserViewHolder extends RecyclerView.ViewHolder {

    /**
     * May be null: both click handlers check it before calling, so a holder built without a
     * listener ignores taps.
     */
    private UsersListAdapter.UsersListListener listener;

    public UserViewHolder(View itemView, UsersListAdapter.UsersListListener listener) {
        super(itemView);
        this.listener = listener;
    }

    /**
     * Both click listeners are replaced on every call, so their anonymous classes capture the user
     * just bound, not one from an earlier bind of this row.
     */
    public void render(final LTMUser user) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClick(user.getNick());
                }
            }
        });
        // Computed once and used twice, for the nick suffix and for the follow button's
        // visibility.
        boolean myUser = UserDataSource.me(user.getNick());

        TextView userNick = (TextView) itemView.findViewById(R.id.username);
        // For nick "ana", the signed-in user sees "@ana " followed by the generic_yourself string,
        // and anyone else sees "@ana".
        userNick.setText("@" + user.getNick() + (myUser ? " " + itemView.getResources().getString(R.string.generic_yourself)
                : ""));

        // Without an image or with an empty URL, the bundled avatar is loaded through Picasso at
        // the same user_size and circle-cropped, so both paths produce the same shape and size.
        if (user.getImage() != null && !TextUtils.isEmpty(user.getImage().getUrl())) {
            user.getImage().fillWithPicasso(((ImageView) itemView.findViewById(R.id.user_image)),
                    R.dimen.user_size, R.dimen.user_size, EnumSet.of(Picture.Flag.CENTERCROP, Picture.Flag.DIMEN_ID, Picture.Flag.CIRCLE), null);
        } else {
            Picasso.with(itemView.getContext()).load(R.drawable.avatar).resizeDimen(R.dimen.user_size, R.dimen.user_size)
                    .transform(new CircleTransformation()).into((ImageView) itemView.findViewById(R.id.user_image));
        }
        FollowButton followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
        // Only other users get a follow button. GONE rather than INVISIBLE also frees its space in
        // the row.
        if (!myUser) {
            followButton.setVisibility(View.VISIBLE);
            followButton.setFollowing(user.getFollowing());
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFollowClick(user);
                    }
                }
            });
        } else {
            followButton.setVisibility(View.GONE);
        }

        if (user.getBio() != null) {
            ((TextView) itemView.findViewById(R.id.bio)).setText(user.getBio());
        } else {
            // A recycled row may still show the previous user's bio.
            ((TextView) itemView.findViewById(R.id.bio)).setText("");
        }

        // The bold spans assume placeholder_counters starts with the first number followed by a
        // space, and puts ", " before the second number. For "12 posts, 30 followers", indexOf('
        // ') is 2, so characters 0..2 ("12") are bold. The comma is at 8, so the second span runs
        // from 10 to the next space at 12, making "30" bold.
        String text = itemView.getResources().getString(R.string.placeholder_counters, user.getNumberPosts(), user.getNumberFollowers());
        SpannableString countersText = new SpannableString(text);
        countersText.setSpan(new StyleSpan(Typeface.BOLD), 0, text.indexOf(' '), 0);
        countersText.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(',') + 2, text.indexOf(' ', text.indexOf(',') + 2), 0);
        ((TextView) itemView.findViewById(R.id.counters)).setText(countersText);
    }
}
