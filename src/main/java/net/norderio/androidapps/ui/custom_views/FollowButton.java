/*
 * A follow/unfollow button inflated from one layout. setFollowing switches its background, label,
 * icon and tint between the two states.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.norderio.androidapps.R;

public class FollowButton extends LinearLayout {

    /**
     * This is kept from the constructor so setFollowing can read strings and colors.
     */
    private final Context context;

    /**
     * All three constructors inflate the same layout into this view. The look set in that layout
     * stays until setFollowing is called.
     */
    public FollowButton(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.button_follow, this);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.button_follow, this);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.button_follow, this);
    }

    public void setFollowing(boolean following){
        // In the following state the icon's tint is removed so it shows in its own colors. In the
        // other state the icon is tinted with the button text color to match the label.
        if (following){
            setBackgroundResource(R.drawable.background_button_white);
            ((TextView) findViewById(R.id.follow_button_text)).setText(context.getString(R.string.generic_following));
            ((ImageView) findViewById(R.id.follow_button_icon)).setImageResource(R.drawable.icon_del);
            ((TextView) findViewById(R.id.follow_button_text)).setTextColor(ContextCompat.getColor(context, R.color.clickableText));
            ((ImageView) findViewById(R.id.follow_button_icon)).setColorFilter(null);
        } else {
            setBackgroundResource(R.drawable.background_button);
            ((TextView) findViewById(R.id.follow_button_text)).setText(context.getString(R.string.generic_follow));
            ((ImageView) findViewById(R.id.follow_button_icon)).setImageResource(R.drawable.icon_add);
            ((TextView) findViewById(R.id.follow_button_text)).setTextColor(ContextCompat.getColor(context, R.color.buttonText));
            ((ImageView) findViewById(R.id.follow_button_icon)).setColorFilter(ContextCompat.getColor(context, R.color.buttonText));
        }
    }
}
