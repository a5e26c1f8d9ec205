/*
 * Posts a number of participations for one draw to "draws/participate" and reports back through a
 * ParticipateDrawListener. No response body is parsed here. On success the listener receives the
 * medals and points from the inherited getters; otherwise it receives the base-class error
 * message.
 */
package net.norderio.androidapps.data.net.draw;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;

public class ParticipateDrawParser extends ApiParser {

    private final ParticipateDrawListener listener;

    public ParticipateDrawParser(ParticipateDrawListener listener, int drawId, int participations) {
        super("draws/participate", requestType.POST, true);

        this.listener = listener;

        addParameter("draw_id", drawId);
        addParameter("participations", participations);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.participateComplete(getMedals(), getPoints());
        } else {
            listener.participateError(error_message);
        }
    }

    public interface ParticipateDrawListener {
        void participateComplete(ArrayList<Medal> medals, Points points);

        void participateError(String errorMessage);
    }

}
