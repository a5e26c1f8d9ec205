/*
 * Defers setRefreshing calls made before the first layout: they are kept in two fields and
 * replayed from onLayout. Until then isRefreshing reports the kept value, so callers see the state
 * they asked for rather than the spinner's real one.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that can be told to show its spinner before it has been laid out, as
 * screens do when they start loading in onResume. Such a call is kept and applied after the first
 * layout, where the spinner can be placed.
 */
public class SwipeRefreshLoading extends SwipeRefreshLayout {

    /**
     * True while a call made before the first layout waits to be applied; pendingRefreshing holds
     * its value.
     */
    private boolean hasPendingRefreshing = false;
    private boolean pendingRefreshing;

    public SwipeRefreshLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (ViewCompat.isLaidOut(this)) {
            // A direct call after layout drops any older pending value, so it cannot be replayed
            // over this one.
            hasPendingRefreshing = false;
            super.setRefreshing(refreshing);
        } else {
            // The last call before the layout wins.
            hasPendingRefreshing = true;
            pendingRefreshing = refreshing;
        }
    }

    @Override
    public boolean isRefreshing() {
        return hasPendingRefreshing ? pendingRefreshing : super.isRefreshing();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Applied after super.onLayout, so the spinner is placed with the final size; the flag is
        // cleared first, so later layouts do nothing more.
        if (hasPendingRefreshing) {
            hasPendingRefreshing = false;
            super.setRefreshing(pendingRefreshing);
        }
    }
}
