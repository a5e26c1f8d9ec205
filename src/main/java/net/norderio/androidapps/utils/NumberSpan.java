/*
 * Draws a list number such as "3. " in a paragraph's leading margin; every line of the span is
 * indented by the label's width, but the label is painted only once.
 */
package net.norderio.androidapps.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

public class NumberSpan implements LeadingMarginSpan {
    private final String label;
    private final int labelWidth;

    public NumberSpan(TextPaint p, int startNum) {
        label = Integer.toString(startNum) + ". ";
        // Measured once here; getLeadingMargin returns this same width for the first line and for
        // wrapped lines.
        labelWidth = (int) p.measureText(label);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return labelWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
                                  int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        if (text instanceof Spanned) {
            final Spanned sp = (Spanned) text;
            final int sstart = sp.getSpanStart(this);
            // Only the line where the span starts gets the number; wrapped lines keep a blank
            // indent.
            if (sstart == start) c.drawText(label, x, baseline, p);
        }
    }
}
