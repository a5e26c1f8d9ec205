/*
 * Loads the points table through a PointsTableParser kept in the inherited parser field and hands
 * the table and the user's own points to the fragment; reload cancels any running parser first,
 * and both callbacks clear the field when the request ends.
 */
package net.norderio.androidapps.ui.presenters;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.user.PointsTableParser;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.fragments.PointsFragment;

public class PointsPresenter extends LTMPresenter implements PointsTableParser.PointsTableListener {

    private PointsFragment fragment;

    public PointsPresenter(PointsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void reload() {
        fragment.setLoading(true);

        cancelParser();
        parser = new PointsTableParser(this);
        parser.execute();
    }

    @Override
    public void onTableLoaded(ArrayList<Points> pointsTable, int userPoints) {
        fragment.setLoading(false);
        fragment.prepareView(pointsTable, userPoints);
        parser = null;
    }

    @Override
    public void onError(String message) {
        fragment.setLoading(false);
        fragment.showError(message);
        parser = null;
    }
}
