// Stand-in for the kennyc BottomSheet: a design-library BottomSheetDialog that lists the items of
// a menu (a menu resource, or the apps that take a share intent) under an optional title, or shows
// a view of the caller's, and tells its listener when it shows, which item was picked and how it
// went away. Picking an item that carries an intent (a share target) starts that intent.
package com.kennyc.bottomsheet;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.menu.MenuBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class BottomSheet extends BottomSheetDialog {

    private final BottomSheetListener listener;
    private int dismissEvent;

    private BottomSheet(Context context, CharSequence title, Menu menu, View view, BottomSheetListener listener) {
        super(context);
        this.listener = listener;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView titleView = row(context, title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            content.addView(titleView);
        }
        if (view != null) {
            content.addView(view);
        } else {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    content.addView(itemRow(context, menu.getItem(i)));
                }
            }
        }
        NestedScrollView scroll = new NestedScrollView(context);
        scroll.addView(content);
        setContentView(scroll);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dismissEvent = BottomSheetListener.DISMISS_EVENT_CLOSED;
                if (BottomSheet.this.listener != null) {
                    BottomSheet.this.listener.onSheetShown(BottomSheet.this);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (BottomSheet.this.listener != null) {
                    BottomSheet.this.listener.onSheetDismissed(BottomSheet.this, dismissEvent);
                }
            }
        });
    }

    /**
     * A sheet of the apps that can take the intent, or null when none can. Picking one starts the
     * intent in that app. The last argument chooses a layout style; this stand-in always shows a
     * list.
     */
    public static BottomSheet createShareBottomSheet(Context context, Intent intent, String title, boolean grid) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        if (apps.isEmpty()) {
            return null;
        }
        MenuBuilder menu = new MenuBuilder(context);
        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo app = apps.get(i);
            ActivityInfo activity = app.activityInfo;
            menu.add(Menu.NONE, i, i, app.loadLabel(pm))
                    .setIcon(app.loadIcon(pm))
                    .setIntent(new Intent(intent).setComponent(new ComponentName(activity.packageName, activity.name)));
        }
        return new BottomSheet(context, title, menu, null, null);
    }

    private View itemRow(final Context context, final MenuItem item) {
        TextView row = row(context, item.getTitle());
        row.setEnabled(item.isEnabled());
        Drawable icon = item.getIcon();
        if (icon != null) {
            int size = dp(context, 32);
            icon.setBounds(0, 0, size, size);
            row.setCompoundDrawablesRelative(icon, null, null, null);
            row.setCompoundDrawablePadding(dp(context, 16));
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissEvent = BottomSheetListener.DISMISS_EVENT_ITEM_PICKED;
                dismiss();
                if (item.getIntent() != null) {
                    context.startActivity(item.getIntent());
                }
                if (listener != null) {
                    listener.onSheetItemSelected(BottomSheet.this, item);
                }
            }
        });
        return row;
    }

    private static TextView row(Context context, CharSequence text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(context, 48));
        row.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        return row;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private Menu menu;
        private View view;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSheet(int menuRes) {
            menu = new MenuBuilder(context);
            new MenuInflater(context).inflate(menuRes, menu);
            return this;
        }

        public Builder setTitle(int titleRes) {
            title = context.getString(titleRes);
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet create() {
            return new BottomSheet(context, title, menu != null ? menu : new MenuBuilder(context), view, listener);
        }

        public BottomSheet show() {
            BottomSheet sheet = create();
            sheet.show();
            return sheet;
        }
    }
}
