// Stand-in for the kennyc BottomSheet listener: told when a sheet shows, which item was picked,
// and how the sheet went away (one of the DISMISS_EVENT_* values).
package com.kennyc.bottomsheet;

import android.support.annotation.IntDef;
import android.view.MenuItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface BottomSheetListener {

    /** Closed without a pick: back, a tap outside, a swipe or a call to dismiss(). */
    int DISMISS_EVENT_CLOSED = 0;
    /** Closed because an item was picked. */
    int DISMISS_EVENT_ITEM_PICKED = 1;

    @IntDef({DISMISS_EVENT_CLOSED, DISMISS_EVENT_ITEM_PICKED})
    @Retention(RetentionPolicy.SOURCE)
    @interface DismissEvent {
    }

    void onSheetShown(BottomSheet bottomSheet);

    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item);

    void onSheetDismissed(BottomSheet bottomSheet, @DismissEvent int dismissEvent);
}
