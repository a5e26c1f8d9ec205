/*
 * Binds a row of up to three related posts. Each shows its title and its first picture,
 * center-cropped, and a tap passes that post's id to the listener's goToRelated. post1 is always
 * filled. post2 and post3 may be null; their cells then become invisible and lose their click
 * listener. An optional header shows a string resource, but only when the reference is positive.
 */
package net.norderio.androidapps.ui.view_holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;

/**
 * Grid of related posts
 */
public class RelatedPostsViewHolder extends RecyclerView.ViewHolder {
    public RelatedPostsViewHolder(View itemView) {
        super(itemView);
    }

    public void render(final Post post1, final Post post2, final Post post3, int messageStringRef, final FullPostAdapter.FullPostAdapterListener listener) {

        // Zero or a negative value means no header; a positive value is used as a string resource
        // id.
        if(messageStringRef > 0) {
            itemView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.title)).setText(messageStringRef);
        } else {
            itemView.findViewById(R.id.title).setVisibility(View.GONE);
        }

        // --- post1 -----
        ((TextView) itemView.findViewById(R.id.post1_title)).setText(post1.getTitle());
        // post1 is not null-checked, so it must be non-null and have at least one picture. The
        // load passes 0 for width and height, with no callback.
        post1.getPictures().get(0).fillWithPicasso(((ImageView) itemView.findViewById(R.id.post1_img)), 0, 0, EnumSet.of(Picture.Flag.CENTERCROP), null);
        // Each click handler captures its own post, so a holder rebound to new posts reports the
        // new ids.
        itemView.findViewById(R.id.post1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.goToRelated(post1.getId());
            }
        });

        // --- post2 -----
        if(post2 != null) {
            ((TextView) itemView.findViewById(R.id.post2_title)).setText(post2.getTitle());
            // Same load as post1: first picture, center-cropped, no callback.
            post2.getPictures().get(0).fillWithPicasso(((ImageView) itemView.findViewById(R.id.post2_img)), 0, 0, EnumSet.of(Picture.Flag.CENTERCROP), null);
            // Set back to VISIBLE because a recycled holder may have hidden this cell on an
            // earlier bind.
            itemView.findViewById(R.id.post2).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.post2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.goToRelated(post2.getId());
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the cell's space in the layout, so the remaining
            // cells keep their positions.
            itemView.findViewById(R.id.post2).setVisibility(View.INVISIBLE);
            // Clearing the listener drops a handler from a post bound earlier to this recycled
            // holder; otherwise tapping the blank cell would still navigate.
            itemView.findViewById(R.id.post2).setOnClickListener(null);
        }


        // --- post3 -----
        if(post3 != null) {
            ((TextView) itemView.findViewById(R.id.post3_title)).setText(post3.getTitle());
            post3.getPictures().get(0).fillWithPicasso(((ImageView) itemView.findViewById(R.id.post3_img)), 0, 0, EnumSet.of(Picture.Flag.CENTERCROP), null);
            itemView.findViewById(R.id.post3).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.post3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.goToRelated(post3.getId());
                }
            });
        } else {
            // Mirrors post2: a missing third post leaves an empty, non-clickable slot that still
            // takes up its space.
            itemView.findViewById(R.id.post3).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.post3).setOnClickListener(null);
        }
    }
}
