/*
 * Loads the user's points history with a GET to user/pointslog. The reply's user_points total is
 * required, and the user_log array is parsed into LogEntry items when present. onPostExecute
 * passes both to the LogPointsListener, or passes error_message when success is false.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LogEntry;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class LogPointsParser extends ApiParser {

    private LogPointsListener listener;
    private ArrayList<LogEntry> logEntries;
    private int userPoints;

    public LogPointsParser(LogPointsListener listener) {
        super("user/pointslog", requestType.GET, true);
        this.listener = listener;
        this.logEntries = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // user_points is read first and is required. If it is missing, the exception skips
                // the log parsing and the error callback runs.
                userPoints = jsonDoc.getInt("user_points");

                // A missing or null user_log still succeeds and delivers an empty list.
                if (jsonDoc.has("user_log") && !jsonDoc.isNull("user_log")) {
                    JSONArray jsonArray = jsonDoc.getJSONArray("user_log");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        logEntries.add(LogEntry.parse(jsonArray.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                RC.report(e);
                success = false;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onLoadLogSuccess(userPoints, logEntries);
        } else {
            listener.onLoadLogError(error_message);
        }
    }

    public interface LogPointsListener {
        void onLoadLogSuccess(int userPoints, ArrayList<LogEntry> logEntries);

        void onLoadLogError(String message);
    }
}
