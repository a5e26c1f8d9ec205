// Stand-in for the BufferTextInputLayout widget: a design-library TextInputLayout whose hint and
// border colour can be set in one call.
package org.buffer.android.buffertextinputlayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

public class BufferTextInputLayout extends TextInputLayout {

    public BufferTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colours the hint, the box outline and the edit text's underline.
     */
    public void setHintBordersColor(int color) {
        ColorStateList colors = ColorStateList.valueOf(color);
        setDefaultHintTextColor(colors);
        setBoxStrokeColor(color);
        if (getEditText() != null) {
            ViewCompat.setBackgroundTintList(getEditText(), colors);
        }
    }
}
