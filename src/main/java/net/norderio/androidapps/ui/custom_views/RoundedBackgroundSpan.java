/*
 * Draws a span's text over a filled rounded rectangle, with padding around the text and horizontal
 * margins outside the rectangle. getSize reserves the full width, and draw places the background
 * and text inside it.
 */
package net.norderio.androidapps.ui.custom_views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

	private final int backgroundColor, textColor, paddingLeft, paddingRight, paddingTop, paddingBottom, marginLeft, marginRight;
	private final float rx, ry;

	public RoundedBackgroundSpan(int backgroundColor, int textColor, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int marginLeft, int marginRight, float rx, float ry) {
		super();
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		this.paddingTop = paddingTop;
		this.paddingBottom = paddingBottom;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.rx = rx;
		this.ry = ry;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// Returns width only and leaves fm untouched, so the line height is unchanged. For
		// example, margins of 4 and paddings of 8 around 50 pixels of text reserve 74.
		return (int) (marginLeft + paddingLeft + paint.measureText(text.subSequence(start, end).toString()) + paddingRight + marginRight);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		float textWidth = paint.measureText(text.subSequence(start, end).toString());
		// Horizontally, this spans x+marginLeft to
		// x+marginLeft+paddingLeft+textWidth+paddingRight, leaving marginRight empty; with the
		// numbers above, that is x+4 to x+70. The bottom edge extends paddingBottom below the line
		// bottom.
		RectF rect = new RectF(marginLeft + x, top - (paint.getFontMetricsInt().top + paddingTop) + paint.getFontMetricsInt().ascent, x + textWidth + marginLeft + paddingLeft + paddingRight, bottom + paddingBottom);
		paint.setColor(backgroundColor);
		canvas.drawRoundRect(rect, rx, ry, paint);
		// The caller's paint keeps textColor after this call. The baseline is raised by half the
		// font descent, using integer division.
		paint.setColor(textColor);
		canvas.drawText(text, start, end, marginLeft + x + paddingLeft, y - (paint.getFontMetricsInt().descent / 2), paint);
	}
}
