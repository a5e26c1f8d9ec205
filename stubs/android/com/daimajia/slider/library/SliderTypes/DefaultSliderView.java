/*
 * Stand-in for the image slider library's plain picture slide (see SliderLayout).
 */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;

/**
 * Adds nothing here, whereas the library's class builds its page from its own layout.
 */
public class DefaultSliderView extends BaseSliderView {

    public DefaultSliderView(Context context) {
        super(context);
    }
}
