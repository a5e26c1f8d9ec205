/*
 * Applies a custom font, loaded from app assets, to every instance. It chooses the bold or regular
 * file based on whether the inflated typeface is bold. Each typeface is created once and shared
 * through static fields.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import net.norderio.androidapps.R;

public class TextViewTTF extends AppCompatTextView {

	/**
	 * Shared by all instances and created lazily on first use, so each font file is read from
	 * assets only once per process.
	 */
	private static Typeface regularTypeface, boldTypeface;

	public TextViewTTF(Context context) {
		super(context);
		applyFont(context);
	}

	public TextViewTTF(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	public TextViewTTF(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFont(context);
	}

	private void applyFont(Context context) {
		// getTypeface reflects the style set during inflation, such as a bold textStyle, before
		// the custom font replaces it.
		if (getTypeface() != null && getTypeface().isBold()) {
			setBold(context);
		} else {
			setNormal(context);
		}
	}

	public void setNormal(Context c) {
		if (regularTypeface == null) {
			// The asset path comes from a string resource, and a missing or unreadable file makes
			// createFromAsset fail here.
			regularTypeface = Typeface.createFromAsset(c.getAssets(), c.getString(R.string.ttf_font_regular));
		}
		setTypeface(regularTypeface);
	}

	public void setBold(Context c) {
		if (boldTypeface == null) {
			boldTypeface = Typeface.createFromAsset(c.getAssets(), c.getString(R.string.ttf_font_bold));
		}
		setTypeface(boldTypeface);
	}
}
