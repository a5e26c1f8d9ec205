/*
 * Draws a separator drawable under each visible RecyclerView row except the last one. The divider
 * spans the list's width inside its padding.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.norderio.androidapps.R;

public class CustomVerticalDividerItemDecoration extends DividerItemDecoration {
    private Drawable divider;
    public CustomVerticalDividerItemDecoration(Context context){
        super(context, DividerItemDecoration.VERTICAL);
        divider = ContextCompat.getDrawable(context, R.drawable.separator);
        // The space kept below each item is this drawable's height, not the theme divider's.
        setDrawable(divider);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The horizontal bounds come from the RecyclerView's padding, so dividers do not run under
        // the side padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Note: only call for visible items
        int childCount = parent.getChildCount();
        // The loop stops one short of childCount, so 5 visible children get 4 dividers and the
        // last visible row has none.
        for (int i = 0; i < childCount-1; i++){
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin. For example, a bottom of 200, a
            // margin of 8 and a drawable 2 high give bounds from 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);

            divider.draw(c);
        }
    }
}
