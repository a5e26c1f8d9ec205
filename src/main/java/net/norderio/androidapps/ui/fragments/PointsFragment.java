/*
 * Shows the user's point total and a table of point rules, with a button to log points that only
 * logged-in users see. A PointsPresenter is created together with the fragment, reloaded on every
 * resume and cancelled on stop. prepareView fills the total and the rules table, and setLoading
 * toggles the loading overlay.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.LogPointsActivity;
import net.norderio.androidapps.ui.presenters.PointsPresenter;
import net.norderio.androidapps.utils.UIUtils;

public class PointsFragment extends LTMFragment {

    private PointsPresenter presenter;

    public PointsFragment() {
        presenter = new PointsPresenter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume, not just once, refreshes the data each time the fragment
        // returns to the front, for example after the screen opened from the button closes.
        presenter.reload();
    }

    @Override
    public void onStop() {
        presenter.cancelParser();
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_points, container, false);
        // Users who are not logged in get no button; it is hidden instead of being wired to
        // LogPointsActivity.
        if (UserDataSource.isLogged()) {
            rootView.findViewById(R.id.log_points).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LogPointsActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        } else {
            rootView.findViewById(R.id.log_points).setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * The total is formatted with UIUtils.NUMBER_DOTS. The rule rows replace those of an earlier
     * call.
     */
    public void prepareView(ArrayList<Points> pointsArray, int userPoints) {
        ((TextView) rootView.findViewById(R.id.user_points)).setText(UIUtils.formatNumber(userPoints, UIUtils.NUMBER_DOTS));
        TableLayout tableRules = (TableLayout) rootView.findViewById(R.id.rules_table);
        // Clearing first keeps rows from piling up when prepareView runs again after a later
        // resume.
        tableRules.removeAllViews();
        for (Points points : pointsArray) {
            // Each rule gets its own row. A daily limit of 0 is shown as "-", so a rule with daily
            // 5 shows "5" and one with daily 0 shows "-".
            TableRow row = (TableRow) LayoutInflater.from(rootView.getContext()).inflate(R.layout.partial_point_rules_row, tableRules, false);
            ((TextView) row.findViewById(R.id.rule_name)).setText(points.getDescription());
            ((TextView) row.findViewById(R.id.rule_points)).setText(points.getPoints() + "");
            ((TextView) row.findViewById(R.id.rule_max_day)).setText(points.getDaily() != 0 ? points.getDaily() + "" : "-");
            tableRules.addView(row);
        }
    }

    public void setLoading(boolean isLoading) {
        if (isLoading)
            rootView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }
}
