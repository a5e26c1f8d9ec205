package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;

/**
 * ApiParse para registrar un comparto
 */
public class SharedPostParser extends ApiParser {
    private final SharedPostListener listener;

    /**
     * Genera una petición al backend de la plataforma para informar que se ha compartido un post
     *
     * @param listener listener al que se notificará el resultado
     * @param id       id del post que se ha compartido
     */
    public SharedPostParser(SharedPostListener listener, int id) {
        // A GET request that only records the share; no response fields are read here.
        super("content/shared", requestType.GET, true);
        this.listener = listener;
        addParameter("post_id", id);
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        // The listener is notified only on success. On failure it hears nothing, so callers should
        // not wait for a reply.
        if (success)
            listener.onSharedPostSuccess(getMedals(), getPoints());
    }

    /**
     * Listener para eventos de {@link SharedPostParser}
     */
    public interface SharedPostListener {
        /**
         * Notifica al listener que se ha completado el registro del compartir y se obtenido los medallas y puntos
         * que el comparto hayan otorgado al usuario
         * @param medals medallas conseguidas
         * @param points puntos conseguidos
         */
        void onSharedPostSuccess(ArrayList<Medal> medals, Points points);
    }
}
