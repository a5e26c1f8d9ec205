/*
 * Builds a five-item bottom navigation bar from the main_bar layout and reports taps to a
 * MainBarListener as positions. init caches each item's container, label, icon and, below Lollipop
 * only, stroke view, along with the default and selected colors. selectItem recolors one item as
 * selected and the rest as default. setUserLogged shows or hides the third item and relabels the
 * fourth. While logged out, selectItem and onClick shift indexes past the hidden item, so callers
 * always work with a contiguous list of visible positions.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;

public class MainBar extends LinearLayout implements View.OnClickListener {

	/**
	 * Receives positions from onClick, which calls it without a null check, so setListener must
	 * run before the bar can be tapped.
	 */
	private MainBarListener listener;
	/**
	 * Stays false until setUserLogged(true) is called, and drives the index shift in both
	 * selectItem and onClick.
	 */
	private boolean userLogged;
	private final int itemCount = 5;
	private final RelativeLayout[] items = new RelativeLayout[itemCount];
	private TextView[] labels = new TextView[itemCount];
	private ImageView[] icons = new ImageView[itemCount];
	/**
	 * Filled only below Lollipop. On newer releases every slot stays null, and each use of this
	 * array sits behind the same SDK check.
	 */
	private View[] strokes = new View[itemCount];
	private int backgroundColorDefault, backgroundColorSelected, textColorDefault, textColorSelected, iconColorDefault, iconColorSelected, strokeColorDefault, strokeColorSelected;

	public MainBar(Context context) {
		super(context);
		init(context);
	}

	public MainBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MainBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// Inflates with this view as the parent, so the findViewById lookups below search the
		// inflated children.
		LayoutInflater.from(context).inflate(R.layout.main_bar, this);
		items[0] = findViewById(R.id.item1);
		items[1] = findViewById(R.id.item2);
		items[2] = findViewById(R.id.item3);
		items[3] = findViewById(R.id.item4);
		items[4] = findViewById(R.id.item5);
		labels[0] = findViewById(R.id.item1_label);
		labels[1] = findViewById(R.id.item2_label);
		labels[2] = findViewById(R.id.item3_label);
		labels[3] = findViewById(R.id.item4_label);
		labels[4] = findViewById(R.id.item5_label);
		icons[0] = findViewById(R.id.item1_img);
		icons[1] = findViewById(R.id.item2_img);
		icons[2] = findViewById(R.id.item3_img);
		icons[3] = findViewById(R.id.item4_img);
		icons[4] = findViewById(R.id.item5_img);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			strokes[0] = findViewById(R.id.item1_stroke);
			strokes[1] = findViewById(R.id.item2_stroke);
			strokes[2] = findViewById(R.id.item3_stroke);
			strokes[3] = findViewById(R.id.item4_stroke);
			strokes[4] = findViewById(R.id.item5_stroke);
			strokeColorDefault = ContextCompat.getColor(context, R.color.mainBarStrokeDefault);
			strokeColorSelected = ContextCompat.getColor(context, R.color.mainBarStrokeSelected);
		}
		backgroundColorDefault = ContextCompat.getColor(context, R.color.mainBarBackgroundDefault);
		backgroundColorSelected = ContextCompat.getColor(context, R.color.mainBarBackgroundSelected);
		textColorDefault = ContextCompat.getColor(context, R.color.mainBarTextDefault);
		textColorSelected = ContextCompat.getColor(context, R.color.mainBarTextSelected);
		iconColorDefault = ContextCompat.getColor(context, R.color.mainBarIconDefault);
		iconColorSelected = ContextCompat.getColor(context, R.color.mainBarIconSelected);
		items[0].setOnClickListener(this);
		items[1].setOnClickListener(this);
		items[2].setOnClickListener(this);
		items[3].setOnClickListener(this);
		items[4].setOnClickListener(this);
	}

	public void setListener(MainBarListener l) {
		listener = l;
	}

	public void selectItem(int pos) {
		// When logged out, item index 2 is GONE, so visible positions 2 and up map to one index
		// higher. For example, selectItem(2) highlights index 3, the login entry. Any pos outside
		// the resulting 0..4 range leaves every item in its default colors.
		if (!userLogged && pos > 1)
			pos++;
		for (int i = 0; i < itemCount; i++) {
			if (pos != i) {
				items[i].setBackgroundColor(backgroundColorDefault);
				labels[i].setTextColor(textColorDefault);
				icons[i].setColorFilter(iconColorDefault);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
					strokes[i].setBackgroundColor(strokeColorDefault);
			} else {
				items[i].setBackgroundColor(backgroundColorSelected);
				labels[i].setTextColor(textColorSelected);
				icons[i].setColorFilter(iconColorSelected);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
					strokes[i].setBackgroundColor(strokeColorSelected);
			}
		}
	}

	public void setUserLogged(boolean logged) {
		userLogged = logged;
		if (logged) {
			items[2].setVisibility(VISIBLE);
			// Index 3 is the login entry while logged out and the profile entry while logged in.
			labels[3].setText(getContext().getString(R.string.mb_profile));
		} else {
			items[2].setVisibility(GONE);
			labels[3].setText(getContext().getString(R.string.mb_login));
		}
	}

	public void notificationBadge(boolean show) {
		if (show) {
			findViewById(R.id.badge).setVisibility(VISIBLE);
		} else {
			findViewById(R.id.badge).setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Reverses the shift made in selectItem. When logged out, item4 reports 2 and item5
		// reports 3, matching the positions selectItem accepts, and item3 cannot be tapped because
		// it is GONE.
		switch (v.getId()) {
			case R.id.item1:
				listener.onItemClicked(0);
				break;
			case R.id.item2:
				listener.onItemClicked(1);
				break;
			case R.id.item3:
				listener.onItemClicked(2);
				break;
			case R.id.item4:
				listener.onItemClicked((!userLogged) ? 2 : 3);
				break;
			case R.id.item5:
				listener.onItemClicked((userLogged) ? 4 : 3);
				break;
		}
	}

	public interface MainBarListener {
		void onItemClicked(int position);
	}

	public void hideLabels() {
		labels[0].setVisibility(GONE);
		labels[1].setVisibility(GONE);
		labels[2].setVisibility(GONE);
		labels[3].setVisibility(GONE);
		labels[4].setVisibility(GONE);
		// Compacts the bar with the labels hidden. The root height becomes 48, and each icon's top
		// margin becomes 12, both multiplied by AppApplication.getScreenDensity() and truncated to
		// int.
		findViewById(R.id.root).getLayoutParams().height = (int) (AppApplication.getScreenDensity() * 48);
		((RelativeLayout.LayoutParams) icons[0].getLayoutParams()).topMargin = (int) (AppApplication.getScreenDensity() * 12);
		((RelativeLayout.LayoutParams) icons[1].getLayoutParams()).topMargin = (int) (AppApplication.getScreenDensity() * 12);
		((RelativeLayout.LayoutParams) icons[2].getLayoutParams()).topMargin = (int) (AppApplication.getScreenDensity() * 12);
		((RelativeLayout.LayoutParams) icons[3].getLayoutParams()).topMargin = (int) (AppApplication.getScreenDensity() * 12);
		((RelativeLayout.LayoutParams) icons[4].getLayoutParams()).topMargin = (int) (AppApplication.getScreenDensity() * 12);
	}
}
