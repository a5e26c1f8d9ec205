/*
 * Shows a ranking in which each row has a rank, a name, a score and an image. Names starting with
 * @ are drawn as users, with a round avatar and a points unit. Any other entry gets a
 * square-bordered image and a likes unit. Clicks report the row position through RankingListener.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.RankingItem;

public class RankingAdapter extends RecyclerView.Adapter
{
    protected RankingListener listener;
    /**
     * Must not be null, because getItemCount reads its size without a check.
     */
    protected ArrayList<RankingItem> items = new ArrayList<>();

    public interface RankingListener
    {
        void onItemClick(int position);
    }

    public void setListener(RankingListener listener)
    {
        this.listener = listener;
    }

    public void setItems(ArrayList<RankingItem> items)
    {
        // Only replaces the list; this method does not notify the RecyclerView.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_ranking, parent, false);
        return new RankingViewHolder(view);
    }

    /**
     * The rank shown is the position plus one, so the first item reads 1.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ((RankingViewHolder) holder).bindRanking(items.get(position), position + 1);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    private class RankingViewHolder extends RecyclerView.ViewHolder
    {
        public RankingViewHolder(View itemView)
        {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // NO_POSITION can occur when the row was removed or the data changed before
                    // layout, so such clicks are dropped.
                    int position = getAdapterPosition();

                    if(listener != null && position != RecyclerView.NO_POSITION)
                    {
                        listener.onItemClick(position);
                    }
                }
            });
        }

        public void bindRanking(RankingItem item, int position)
        {
            ((TextView) itemView.findViewById(R.id.item_ranking_name)).setText(item.getName());
            ((TextView) itemView.findViewById(R.id.item_ranking_position)).setText(position + "");
            ((TextView) itemView.findViewById(R.id.item_ranking_points)).setText(item.getScore() + "");

            // 50 dp converted to pixels and truncated rather than rounded: density 2.625 gives
            // 131.
            int largeWidth = (int) (50 * AppApplication.getScreenDensity());

            // Entries whose name starts with @ are treated as users.
            if(item.getName().startsWith("@"))
            {
                // An image with an empty URL counts as missing. The bundled avatar is loaded
                // instead, resized to the user_size dimension and cut into a circle.
                if(item.getImage() != null && !item.getImage().getUrl().isEmpty())
                {
                    item.getImage().fillWithPicasso((ImageView) itemView.findViewById(R.id.item_ranking_image), largeWidth, largeWidth, EnumSet.of(Picture.Flag.CENTERCROP, Picture.Flag.CIRCLE), null);
                }
                else
                {
                    Picasso.with(itemView.getContext()).load(R.drawable.avatar).resizeDimen(R.dimen.user_size, R.dimen.user_size).transform(new CircleTransformation()).into((ImageView) itemView.findViewById(R.id.item_ranking_image));
                }

                ((TextView) itemView.findViewById(R.id.item_ranking_unit)).setText(itemView.getResources().getString(R.string.generic_points).toLowerCase());

                // The border drawable is set on every bind because the same holder can show both
                // kinds of entry.
                itemView.findViewById(R.id.item_ranking_image).setBackgroundResource(R.drawable.circle_border);
            }
            else
            {
                // This branch calls getImage() without a null check, so entries that are not users
                // need an image.
                item.getImage().fillWithPicasso((ImageView) itemView.findViewById(R.id.item_ranking_image), largeWidth, largeWidth, EnumSet.of(Picture.Flag.CENTERCROP), null);

                ((TextView) itemView.findViewById(R.id.item_ranking_unit)).setText(itemView.getResources().getString(R.string.ranking_unit_likes));

                itemView.findViewById(R.id.item_ranking_image).setBackgroundResource(R.drawable.rectangle_border);
            }
        }
    }
}
