/*
 * Loads the user's points log through LogPointsParser and hands the award and entries, or an
 * error, to LogPointsActivity.
 */
package net.norderio.androidapps.ui.presenters;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.user.LogPointsParser;
import net.norderio.androidapps.definition.LogEntry;
import net.norderio.androidapps.ui.activities.LogPointsActivity;

public class LogPointsPresenter extends LTMPresenter implements LogPointsParser.LogPointsListener {

    private LogPointsActivity activity;

    public LogPointsPresenter(LogPointsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void reload() {
        // Any earlier request is cancelled before the new one takes its place in parser; both
        // callbacks clear parser again.
        cancelParser();

        parser = new LogPointsParser(this);
        parser.execute();
    }

    @Override
    public void onLoadLogSuccess(int award, ArrayList<LogEntry> logEntries) {
        activity.prepareView(award, logEntries);
        parser = null;
    }

    @Override
    public void onLoadLogError(String error) {
        activity.showError(error, true);
        parser = null;
    }
}
