/*
 * Shows a row of up to ten liker avatars, each a 30 dp square with a 2 dp gap on its right. The
 * avatars are created fresh on each bind after the row is cleared. Each one is the user's picture
 * cropped to a circle or the default avatar. The last three fade out, and a tap anywhere on the
 * row reports onLikersClick.
 */
package net.norderio.androidapps.ui.view_holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.adapters.CircleTransformation;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;

public class LikersViewHolder extends RecyclerView.ViewHolder {
    public LikersViewHolder(View itemView) {
        super(itemView);
    }

    public void render(ArrayList<LTMSimpleUser> likers,final FullPostAdapter.FullPostAdapterListener listener) {

        // A null or empty list returns at once, touching neither the row nor its click listener.
        if(likers==null || likers.isEmpty())
            return;

        LinearLayout likersLayout =(LinearLayout) itemView.findViewById(R.id.likers);
        likersLayout.removeAllViews();
        // Sizes are converted from dp with the screen density; at density 3.0 this gives 90 px
        // avatars and a 6 px gap.
        int width = (int) (30 * AppApplication.getScreenDensity());
        int margin = (int) (2 * AppApplication.getScreenDensity());
        // Shows at most ten avatars; indices 7, 8 and 9 get alpha 1 - (i - 4)/8, which is 0.625,
        // 0.5 and 0.375.
        for(int i=0;(i<likers.size() && i<10);i++) {
            ImageView imageView = new ImageView(itemView.getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,width);
            layoutParams.setMargins(0,0,margin,0);
            imageView.setLayoutParams(layoutParams);

            if(likers.get(i).hasImage())
                likers.get(i).getImage().fillWithPicasso(imageView, width, width, EnumSet.of(Picture.Flag.CIRCLE),null);
            else
                Picasso.with(imageView.getContext()).
                        load(R.drawable.avatar).
                        resize(width, width).
                        transform(new CircleTransformation()).
                        into(imageView);

            // Fade out the last avatars of the row
            if(i>=7)
                imageView.setAlpha(1f - ((float) (i-4)/8));


            likersLayout.addView(imageView);

        }


        likersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onLikersClick();
            }
        });
    }
}
