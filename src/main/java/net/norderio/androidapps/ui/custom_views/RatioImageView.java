/*
 * Keeps the width the superclass measured and, while a ratio is enabled, replaces the height with
 * width times ratio. setRatio and disableRatio change that state and request a layout so the next
 * measure pass uses it.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView whose height follows its width once a ratio is set, so a picture takes its final
 * height before it is loaded. Without a ratio, or after disableRatio(), it measures like a plain
 * ImageView and honours its LayoutParams.
 */
public class RatioImageView extends AppCompatImageView {

    /**
     * Height divided by width. For example, 0.75 gives a 1080 px wide view a height of 810 px.
     */
    private float ratio;
    /**
     * Only setRatio turns this on; a ratio of 0 would still be applied and give a height of 0.
     */
    private boolean ratioEnabled = false;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        ratioEnabled = true;
        requestLayout();
    }

    public void disableRatio() {
        ratioEnabled = false;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratioEnabled) {
            int width = getMeasuredWidth();
            // The cast truncates: a width of 1001 with ratio 0.75 gives 750, not 750.75. The
            // height spec is not consulted, so a fixed or at-most height from the parent does not
            // limit it.
            setMeasuredDimension(width, (int) (width * ratio));
        }
    }
}
