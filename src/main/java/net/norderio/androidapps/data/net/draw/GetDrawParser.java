/*
 * Loads draw data from "draws/get" and delivers the current draw, the upcoming and past draw
 * lists, the user's points and the user's mail to a GetDrawListener. doInBackground parses the
 * response into the fields after the inherited request runs. onPostExecute passes those same
 * fields on, or the error message if success was cleared.
 */
package net.norderio.androidapps.data.net.draw;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Draw;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class GetDrawParser extends ApiParser {

    private final GetDrawListener listener;

    /**
     * Both lists are created in the constructor, so loadDrawComplete receives non-null lists,
     * empty when the response arrays are empty.
     */
    private ArrayList<Draw> futureDraws;
    private ArrayList<Draw> previousDraws;
    private Draw currentDraw;
    private int userPoints;
    private String userMail;

    public GetDrawParser(GetDrawListener listener) {
        super("draws/get", requestType.GET, true);

        this.listener = listener;
        futureDraws = new ArrayList<>();
        previousDraws = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // "current" is optional: when it is absent or null, currentDraw stays null and the
                // listener receives null.
                if (jsonDoc.has("current") && !jsonDoc.isNull("current")) {
                    currentDraw = Draw.parse(jsonDoc.getJSONObject("current"));
                }

                // Unlike "current", "future" and "previous" are required; if either is missing,
                // getJSONArray throws, success is cleared and the listener gets loadDrawError.
                // Draws parsed before the throw stay in the lists but are never delivered.
                JSONArray futureJsonArray = jsonDoc.getJSONArray("future");
                for (int i = 0; i < futureJsonArray.length(); i++) {
                    futureDraws.add(Draw.parse(futureJsonArray.getJSONObject(i)));
                }

                JSONArray previousJsonArray = jsonDoc.getJSONArray("previous");
                for (int i = 0; i < previousJsonArray.length(); i++) {
                    previousDraws.add(Draw.parse(previousJsonArray.getJSONObject(i)));
                }

                // A missing or null "user_points" becomes 0, while "user_mail" has no default and
                // stays null.
                if (jsonDoc.has("user_points") && !jsonDoc.isNull("user_points")) {
                    userPoints = jsonDoc.getInt("user_points");
                } else {
                    userPoints = 0;
                }

                if (jsonDoc.has("user_mail") && !jsonDoc.isNull("user_mail")) {
                    userMail = jsonDoc.getString("user_mail");
                }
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
            listener.loadDrawComplete(currentDraw, futureDraws, previousDraws, userPoints, userMail);
        } else {
            listener.loadDrawError(error_message);
        }
    }

    public interface GetDrawListener {
        void loadDrawComplete(Draw currentDraw, ArrayList<Draw> futureDrawList, ArrayList<Draw> lastDrawList, int userPoints, String user_mail);

        void loadDrawError(String errorMessage);
    }

}
