/*
 * Builds a five-tab profile bar from the profile_bar layout and reports taps to a
 * ProfileBarListener as fixed positions 0 to 4. Tabs 2 to 5 each have a value view that shows a
 * count. The follower and following counts are also kept in fields, so modNum methods can apply
 * deltas without reading the text back. selectItem only recolors backgrounds, icons and, below
 * Lollipop, strokes. The showMedalsTab and showFollowTabs methods hide tabs without changing any
 * index.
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

import net.norderio.androidapps.R;
import net.norderio.androidapps.utils.UIUtils;

public class ProfileBar extends LinearLayout implements View.OnClickListener {

	private ProfileBarListener listener;
	private final int itemCount = 5;
	private RelativeLayout[] items = new RelativeLayout[itemCount];
	private View[] strokes = new View[itemCount];
	private ImageView[] icons = new ImageView[itemCount];
	private TextView postsView, followersView, followingView, medalsView;
	/**
	 * Last values passed through setNumFollowers and setNumFollowing, which the modNum methods use
	 * as the base for their deltas.
	 */
	private int followersCount, followingCount;
	private int backgroundColorDefault, backgroundColorSelected, iconColorDefault, iconColorSelected, strokeColorDefault, strokeColorSelected;

	public ProfileBar(Context context) {
		super(context);
		init(context);
	}

	public ProfileBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProfileBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.profile_bar, this);
		items[0] = findViewById(R.id.item1);
		items[1] = findViewById(R.id.item2);
		items[2] = findViewById(R.id.item3);
		items[3] = findViewById(R.id.item4);
		items[4] = findViewById(R.id.item5);
		icons[0] = findViewById(R.id.item1_img);
		icons[1] = findViewById(R.id.item2_img);
		icons[2] = findViewById(R.id.item3_img);
		icons[3] = findViewById(R.id.item4_img);
		icons[4] = findViewById(R.id.item5_img);
		// Stroke views and colors are loaded only below Lollipop, so on newer releases the strokes
		// array holds nulls that selectItem never touches.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			strokes[0] = findViewById(R.id.item1_stroke);
			strokes[1] = findViewById(R.id.item2_stroke);
			strokes[2] = findViewById(R.id.item3_stroke);
			strokes[3] = findViewById(R.id.item4_stroke);
			strokes[4] = findViewById(R.id.item5_stroke);
			strokeColorDefault = ContextCompat.getColor(context, R.color.profileBarStrokeDefault);
			strokeColorSelected = ContextCompat.getColor(context, R.color.profileBarStrokeSelected);
		}
		// The first tab has no value view; indexes 1 to 4 each map to one count.
		postsView = findViewById(R.id.item2_value);
		followersView = findViewById(R.id.item3_value);
		followingView = findViewById(R.id.item4_value);
		medalsView = findViewById(R.id.item5_value);
		backgroundColorDefault = ContextCompat.getColor(context, R.color.profileBarBackgroundDefault);
		backgroundColorSelected = ContextCompat.getColor(context, R.color.profileBarBackgroundSelected);
		iconColorDefault = ContextCompat.getColor(context, R.color.profileBarIconDefault);
		iconColorSelected = ContextCompat.getColor(context, R.color.profileBarIconSelected);
		items[0].setOnClickListener(this);
		items[1].setOnClickListener(this);
		items[2].setOnClickListener(this);
		items[3].setOnClickListener(this);
		items[4].setOnClickListener(this);
	}

	public void setListener(ProfileBarListener l) {
		listener = l;
	}

	/**
	 * Uses pos as a raw index with no shifting for hidden tabs. A pos outside 0..4 leaves all five
	 * tabs in their default colors.
	 */
	public void selectItem(int pos) {
		for (int i = 0; i < itemCount; i++) {
			if (pos != i) {
				items[i].setBackgroundColor(backgroundColorDefault);
				icons[i].setColorFilter(iconColorDefault);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
					strokes[i].setBackgroundColor(strokeColorDefault);
			} else {
				items[i].setBackgroundColor(backgroundColorSelected);
				icons[i].setColorFilter(iconColorSelected);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
					strokes[i].setBackgroundColor(strokeColorSelected);
			}
		}
	}

	/**
	 * Blanks the four value views and resets followingCount to 0, so a following modNumFollowing
	 * starts from zero until setNumFollowing is called. followersCount is left unchanged.
	 */
	public void clearValues() {
		postsView.setText("");
		followersView.setText("");
		followingView.setText("");
		medalsView.setText("");
		followingCount = 0;
	}

	public void setNumPosts(int n) {
		postsView.setText(UIUtils.formatNumber(n, UIUtils.NUMBER_CHAR));
	}

	public void setNumFollowers(int n) {
		followersCount = n;
		followersView.setText(UIUtils.formatNumber(n, UIUtils.NUMBER_CHAR));
	}

	public void setNumFollowing(int n) {
		followingCount = n;
		followingView.setText(UIUtils.formatNumber(n, UIUtils.NUMBER_CHAR));
	}

	/**
	 * For example, with followersCount at 10, a delta of -1 stores 9 and shows it through
	 * UIUtils.formatNumber.
	 */
	public void modNumFollowers(int delta) {
		followersCount += delta;
		setNumFollowers(followersCount);
	}

	public void modNumFollowing(int delta) {
		followingCount += delta;
		setNumFollowing(followingCount);
	}

	public void setNumMedals(int n) {
		// Medals are shown as a plain decimal string, unlike the other counts, which go through
		// UIUtils.formatNumber.
		medalsView.setText(n + "");
	}

	public void showMedalsTab(boolean show) {
		if (show) {
			items[4].setVisibility(VISIBLE);
		} else {
			items[4].setVisibility(GONE);
		}
	}

	/**
	 * Hidden tabs keep their indexes, so the positions of the remaining tabs and the values from
	 * onClick stay the same.
	 */
	public void showFollowTabs(boolean show) {
		if (show) {
			items[2].setVisibility(VISIBLE);
			items[3].setVisibility(VISIBLE);
		} else {
			items[2].setVisibility(GONE);
			items[3].setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab maps one to one to positions 0 to 4. The listener must already be set, because
		// it is called without a check.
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
				listener.onItemClicked(3);
				break;
			case R.id.item5:
				listener.onItemClicked(4);
				break;
		}
	}

	public interface ProfileBarListener {
		void onItemClicked(int position);
	}
}
