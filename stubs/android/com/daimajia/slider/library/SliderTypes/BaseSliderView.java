/*
 * Stand-in for the image slider library's slide base (see SliderLayout): an image page loaded with
 * Picasso that reports single and double taps to its listener.
 */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public abstract class BaseSliderView {

    public enum ScaleType {CenterInside}

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);

        void onSliderDoubleClick(BaseSliderView slider);
    }

    private final Context context;
    private String url;
    private int resizeWidth, resizeHeight;
    private OnSliderClickListener listener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        return this;
    }

    /**
     * A side of 0 keeps the picture's aspect ratio on that side.
     */
    public BaseSliderView setResizeDimensions(int width, int height) {
        resizeWidth = width;
        resizeHeight = height;
        return this;
    }

    /** Every slide is fitted inside its page, the one type that the app asks for. */
    public BaseSliderView setScaleType(ScaleType scaleType) {
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        this.listener = listener;
        return this;
    }

    /** The page of this slide. */
    public View getView() {
        ImageView imageView = new ImageView(context);
        RequestCreator request = Picasso.with(context).load(url);
        if (resizeWidth > 0 || resizeHeight > 0) {
            // Picasso keeps the ratio for a 0 side, and its centerInside needs both sides.
            request.resize(resizeWidth, resizeHeight).onlyScaleDown();
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            request.fit().centerInside();
        }
        request.into(imageView);
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onSliderClick(BaseSliderView.this);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.onSliderDoubleClick(BaseSliderView.this);
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return imageView;
    }
}
