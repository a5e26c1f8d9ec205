/*
 * Shows a user's medals, each row with the medal name and picture, and a trophy for medals already
 * achieved. Medals not yet achieved are dimmed and have no trophy. A click reports the row
 * position to the profile medals fragment.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.fragments.ProfileMedalsFragment;

public class ProfileMedalsAdapter extends RecyclerView.Adapter
{
    private ProfileMedalsFragment listener;
    private ArrayList<Medal> medals = new ArrayList<>();

    public void setListener(ProfileMedalsFragment listener)
    {
        this.listener = listener;
    }

    public void setMedals(ArrayList<Medal> medals)
    {
        // Only replaces the reference and does not notify the RecyclerView; a null list makes
        // getItemCount return 0.
        this.medals = medals;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_user_medal, parent, false);
        return new MedalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ((MedalViewHolder) holder).bindMedal(medals.get(position));
    }

    @Override
    public int getItemCount()
    {
        return medals == null ? 0 : medals.size();
    }

    private class MedalViewHolder extends RecyclerView.ViewHolder
    {
        public MedalViewHolder(View itemView)
        {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener != null)
                    {
                        // Passes the current adapter position rather than the medal itself.
                        listener.onMedalClick(getAdapterPosition());
                    }
                }
            });
        }

        public void bindMedal(Medal medal)
        {
            ((ImageView) itemView.findViewById(R.id.medal_image)).setImageDrawable(null);
            itemView.findViewById(R.id.medal_image).setAlpha(1f);

            ((TextView) itemView.findViewById(R.id.medal_name)).setText(medal.getName());

            if(medal.isAchieved())
            {
                itemView.findViewById(R.id.medal_image).setAlpha(1f);
                itemView.findViewById(R.id.medal_trophy).setVisibility(View.VISIBLE);
            }
            else
            {
                itemView.findViewById(R.id.medal_image).setAlpha(0.2f);
                itemView.findViewById(R.id.medal_trophy).setVisibility(View.GONE);
            }

            // 50 dp in pixels, rounded: density 1.5 gives 75, and density 2.625 gives 131.
            int largeWidth = Math.round(50 * AppApplication.getScreenDensity());

            // The same pixel value is used for width and height, with the ONLYSCALEDOWN flag and
            // no callback.
            medal.getImage().fillWithPicasso((ImageView) itemView.findViewById(R.id.medal_image), largeWidth, largeWidth, EnumSet.of(Picture.Flag.ONLYSCALEDOWN), null);
        }
    }
}
