/*
 * Stand-in for the image slider library's SliderLayout (the app needs a version whose click
 * listener also reports double taps, which the served release lacks): a ViewPager of the added
 * slider views, one page each.
 */
package com.daimajia.slider.library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;

public class SliderLayout extends FrameLayout {

    /** Page transitions; only the plain slide is used. */
    public enum Transformer {Default}

    private final ArrayList<BaseSliderView> sliders = new ArrayList<>();
    private final ViewPager pager;

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return sliders.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = sliders.get(position).getView();
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addSlider(BaseSliderView slider) {
        sliders.add(slider);
        pager.getAdapter().notifyDataSetChanged();
    }

    public void removeAllSliders() {
        sliders.clear();
        pager.getAdapter().notifyDataSetChanged();
    }

    public void setCurrentPosition(int position) {
        // Jumps without animation and lets ViewPager clamp an out-of-range position, unlike the
        // library's one-argument form, which scrolls smoothly and throws IllegalStateException for
        // a position past the last slide.
        pager.setCurrentItem(position, false);
    }

    /** The pages never cycle on their own. */
    public void stopAutoCycle() {
    }

    /**
     * The transformer is ignored, whereas the library sets it as the pager's page transformer.
     */
    public void setPresetTransformer(Transformer transformer) {
    }
}
