/*
 * Shows a list of notifications followed by one empty spacer row, and no rows at all when the list
 * is null or empty. setNotifications replaces the list and refreshes everything. getItemViewType
 * marks positions inside the list as type 0 and the extra last position as type 1, and only type 0
 * rows are bound. Each notification row bolds the first mentioned handle, loads its image with a
 * circle or rectangle style chosen from the deeplink, styles new items differently and reports
 * clicks by adapter position to the registered listener.
 */
package net.norderio.androidapps.ui.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Notification;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.custom_views.TextViewTTF;
import net.norderio.androidapps.utils.UIUtils;

public class NotificationAdapter extends RecyclerView.Adapter {

    /**
     * Set only through setNotifications, which stores the given list itself.
     */
    private ArrayList<Notification> notifications;
    private OnNotificationClickListener mNotificationClickListener;

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnNotificationClickListener listener) {
        this.mNotificationClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Example: three notifications give four rows, positions 0 to 2 plus the spacer at 3.
        return notifications == null || notifications.size() == 0 ? 0 : notifications.size() + 1;//for the extra space at the end
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 0) {
            View view = inflater.inflate(R.layout.adapter_notification, parent, false);
            viewHolder = new NotificationViewHolder(view);
        }else{
            View view = inflater.inflate(R.layout.row_empty_space, parent, false);
            viewHolder = new EmptySpaceViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NotificationViewHolder){
            ((NotificationViewHolder) holder).renderView(notifications.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Called only for positions below getItemCount, which is zero whenever the list is null,
        // so the list is non-null here.
        return position < notifications.size() ? 0 : 1;
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        public NotificationViewHolder(View itemView) {
            super(itemView);
        }

        public void renderView(Notification notification) {
            SpannableString spannableString = new SpannableString(notification.getDescription());
            StyleSpan style = new StyleSpan(Typeface.BOLD);

            // Bolds from the first '@' to the next space or to the end of the text; an '@' at
            // index 0, or none at all, leaves the text plain. Example: in "Liked by @user
            // yesterday" the '@' is at 9 and the next space at 14, so "@user" is bold.
            int nameStart = spannableString.toString().indexOf("@");
            if(nameStart>0) {
                int spanEnd = spannableString.toString().indexOf(" ", nameStart);
                if (spanEnd < 0)
                    spanEnd = spannableString.length();
                spannableString.setSpan(style, nameStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ((TextView) itemView.findViewById(R.id.notification_message)).setText(spannableString);
            ((TextView) itemView.findViewById(R.id.notification_time)).setText(UIUtils.getDateString(notification.getDate()));

            // Without an image URL a fixed notification icon is shown. With one, deeplinks
            // starting with /user get a circular image and a circle border, and others get a
            // rectangle border.
            if (!TextUtils.isEmpty(notification.getImage().getUrl())) {
                if (notification.getDeeplink().startsWith("/user")) {
                    notification.getImage().fillWithPicasso(
                            ((ImageView) itemView.findViewById(R.id.notification_image)),
                            R.dimen.notification_image, R.dimen.notification_image,
                            EnumSet.of(Picture.Flag.DIMEN_ID, Picture.Flag.CIRCLE),
                            null);
                    itemView.findViewById(R.id.notification_image).setBackgroundResource(R.drawable.circle_border);
                } else {
                    notification.getImage().fillWithPicasso(
                            ((ImageView) itemView.findViewById(R.id.notification_image)),
                            R.dimen.notification_image, R.dimen.notification_image,
                            EnumSet.of(Picture.Flag.DIMEN_ID),
                            null);

                    itemView.findViewById(R.id.notification_image).setBackgroundResource(R.drawable.rectangle_border);
                }
            } else {
                ((ImageView) itemView.findViewById(R.id.notification_image)).setImageResource(R.drawable.bb_notificaciones);
            }


            // Both branches set every attribute because holders are recycled. Without that, a
            // reused row would keep the previous notification's styling.
            if (notification.isNew()) {
                ((TextViewTTF) itemView.findViewById(R.id.notification_message)).setBold(itemView.getContext());
                ((TextView) itemView.findViewById(R.id.notification_time)).setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text));
                ((ImageView) itemView.findViewById(R.id.clock_icon)).setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.text));
                itemView.findViewById(R.id.notification_layout).setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.colorDisabled));
            } else {
                ((TextViewTTF) itemView.findViewById(R.id.notification_message)).setNormal(itemView.getContext());
                ((TextView) itemView.findViewById(R.id.notification_time)).setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.hint));
                ((ImageView) itemView.findViewById(R.id.clock_icon)).clearColorFilter();
                itemView.findViewById(R.id.notification_layout).setBackgroundColor(Color.TRANSPARENT);
            }

            // The message switches to normal weight as soon as it is clicked. The listener then
            // gets the holder's current adapter position, not the position it had at bind time.
            itemView.findViewById(R.id.notification_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TextViewTTF) itemView.findViewById(R.id.notification_message)).setNormal(itemView.getContext());

                    if (mNotificationClickListener != null) {
                        mNotificationClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    private class EmptySpaceViewHolder extends RecyclerView.ViewHolder {
        private EmptySpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the screen using this adapter to react to a tapped row.
     */
    public interface OnNotificationClickListener {
        void onItemClick(int position);
    }

}
