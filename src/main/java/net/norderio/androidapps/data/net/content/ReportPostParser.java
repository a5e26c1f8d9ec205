package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;

/**
 * API parse para reportar un post
 */
public class ReportPostParser extends ApiParser {
    private final ReportPostListener listener;

    /**
     * Genera una petición al backend para reportar el post indicado por el usuario
     *
     * @param listener  listener al que notificar
     * @param id        Id de la imagen que se quiere reportar
     * @param reason    motivo del reporte
     */
    public ReportPostParser(ReportPostListener listener, int id, int reason) {
        // Same endpoint as ReportCommentParser, but sent with post_id instead of comment_id.
        super("content/report", requestType.POST, true);
        this.listener = listener;
        addParameter("post_id", id);
        addParameter("reason", reason);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Called regardless of success, since the listener has no error callback.
        listener.reportPostComplete(getMedals(), getPoints());
    }


    /**
     * Receives the medals and points awarded for the report.
     */
    public interface ReportPostListener {
        void reportPostComplete(ArrayList<Medal> medals, Points points);
    }

}
