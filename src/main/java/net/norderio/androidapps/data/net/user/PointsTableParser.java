/*
 * Loads the points table from user/pointstable, sent here as a POST. It parses the points array
 * into Points items and reads the user's own user_points. Both keys are required, and a JSON error
 * sends error_message to onError instead of calling onTableLoaded.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class PointsTableParser extends ApiParser {

    private PointsTableListener listener;
    private ArrayList<Points> points;
    private int userPoints;

    public PointsTableParser(PointsTableListener listener) {
        super("user/pointstable", requestType.POST, true);
        this.listener = listener;
        this.points = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                JSONArray jsonArray = jsonDoc.getJSONArray("points");
                for (int i = 0; i < jsonArray.length(); i++) {
                    points.add(Points.parse(jsonArray.getJSONObject(i)));
                }

                // Read after the array, so a malformed points entry fails the call before
                // user_points is looked at; any items already added are not delivered.
                userPoints = jsonDoc.getInt("user_points");
            } catch (JSONException e) {
                success = false;
                RC.report(e);
            }
        }
        
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onTableLoaded(points, userPoints);
        } else {
            listener.onError(error_message);
        }
    }

    public interface PointsTableListener {
        void onTableLoaded(ArrayList<Points> points, int userPoints);

        void onError(String message);
    }
}
