package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;

/**
 * API parse para reportar un comentario
 */
public class ReportCommentParser extends ApiParser {
    private final ReportCommentListener listener;

    /**
     * Genera una petición al backend para reportar el comentario indicado por el usuario
     *
     * @param listener  listener al que notificar
     * @param id        Id del comentario
     * @param reason    motivo del reporte
     */
    public ReportCommentParser(ReportCommentListener listener, int id, int reason) {
        // Shares content/report with ReportPostParser; the request differs by carrying comment_id
        // instead of post_id.
        super("content/report", requestType.POST, true);
        this.listener = listener;
        addParameter("comment_id", id);
        // reason is sent as the raw int the caller gives.
        addParameter("reason", reason);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // There is no error callback. The listener is notified whatever the outcome, with medals
        // and points from the base class.
        listener.reportCommentComplete(getMedals(), getPoints());
    }

    /**
     * Listener para eventos de {@link ReportCommentParser}
     */
    public interface ReportCommentListener {
        /**
         * Notifica al listener que se ha completado el envio del reporte
         *
         * @param medals medallas conseguidas
         * @param points puntos conseguidos
         */
        void reportCommentComplete(ArrayList<Medal> medals, Points points);
    }
}
