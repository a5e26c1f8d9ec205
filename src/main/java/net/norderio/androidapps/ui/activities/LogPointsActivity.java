package net.norderio.androidapps.ui.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.LogEntry;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.presenters.LogPointsPresenter;
import net.norderio.androidapps.utils.UIUtils;

/**
 * Lists the user's point history in a table filled through LogPointsPresenter.
 */
public class LogPointsActivity extends LTMActivity {

    LogPointsPresenter presenter;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui."
            + "activities.LogPointsActivity");

        super.onCreate(savedInstanceState);

        // Setup runs only when checkIfNeedsLogin did not finish the activity.
        if (!checkIfNeedsLogin()) {

            setContentView(R.layout.activity_log_points);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            textView.setText(R.string.account_log_points);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            presenter = new LogPointsPresenter(this);

            AppApplication.logScreen("Log points");
        }
    }

    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui."
            + "activities.LogPointsActivity");

        super.onResume();

        // The spinner shows on every resume until prepareView hides it.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        presenter.reload();
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {
    }

    /**
     * Shows the formatted total and one table row per log entry, in place of earlier rows.
     */
    public void prepareView(int totalPoints, ArrayList<LogEntry> logEntries) {

        findViewById(R.id.loading).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.user_points))
                .setText(UIUtils.formatNumber(totalPoints, UIUtils.NUMBER_DOTS));

        // Fill table with data

        TableLayout logTable = (TableLayout) findViewById(R.id.log_table);
        logTable.removeAllViews();

        View rowView;

        for (LogEntry entry : logEntries) {

            rowView = LayoutInflater.from(this).inflate(R.layout.partial_log_points_row,
                    logTable, false);

            entry.getImage().fillWithPicasso(((ImageView) rowView.findViewById(R.id.image)),
                    0, 0, EnumSet.noneOf(Picture.Flag.class), null);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Only positive values get a "+"; negative ones already carry "-" and zero has no
            // sign.
            if (entry.getPoints() > 0) {
                ssb.append("+");
            }

            ssb.append(Integer.toString(entry.getPoints()));
            ssb.append(": ");
            // Bolds the number and colon but not the trailing space: "+15: " has length 5, so the
            // span covers 0 to 4, i.e. "+15:".
            ssb.setSpan(new StyleSpan(Typeface.BOLD),
                    0, ssb.length() - 1 /* exclude space */, 0);

            // The entry name follows unstyled; below, a current total of Integer.MIN_VALUE is
            // shown as "-".
            ssb.append(entry.getName());

            ((TextView) rowView.findViewById(R.id.name)).setText(ssb);
            ((TextView) rowView.findViewById(R.id.date))
                    .setText(UIUtils.getShortDateString(entry.getDate()));
            ((TextView) rowView.findViewById(R.id.total))
                    .setText(entry.getCurrentPoints() == Integer.MIN_VALUE
                            ? "-" : "" + entry.getCurrentPoints());

            logTable.addView(rowView);
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui."
            + "activities.LogPointsActivity");

        super.onStart();
    }
}
