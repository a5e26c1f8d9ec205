package net.norderio.androidapps.data.net.content;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

/**
 * ApiParser para consultar la dirección URL desde la que descargar una imagen
 */
public class GetDownloadLinkParser extends ApiParser {
    //Listener al que notificar el resultado
    private GetDownloadLinkListener listener;
    //URL final, para descargar la imagen solicitada
    private String downloadLink;

    /**
     * Genera una petición a la plataforma para que devuelva la URL para descargar el post indicado
     *
     * @param listener listener al que notificar
     * @param id       ID del post del que se quiere obtener la URL para descarga
     */
    public GetDownloadLinkParser(GetDownloadLinkListener listener, int id) {
        //Se trata de una petición de tipo GET
        super("content/download", requestType.GET, false);
        this.listener = listener;
        addParameter("post_id", id);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reads "url" only when the base request succeeded. A missing or JSON null "url" leaves
        // downloadLink null.
        super.doInBackground(params);
        //Si la llamada se ha realizado correctamente
        if (success)
            try {
                //Comprobamos si el JSON devuelto contiene la URL
                if (jsonDoc.has("url") && !jsonDoc.isNull("url")) {
                    downloadLink = jsonDoc.getString("url");
                }
            } catch (JSONException e) {
                // On a JSON failure downloadLink stays null, so the error callback follows.
                success = false;
                RC.report(e);
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // This decides on downloadLink, not on success. A successful call with no url or an empty
        // url still goes to onGetDownloadLinkError, carrying whatever error_message holds.
        if (downloadLink != null && !downloadLink.isEmpty())
            listener.onGetDownloadLinkSuccess(downloadLink);
        else
            listener.onGetDownloadLinkError(error_message);
    }

    /**
     * Listener para eventos de {@link GetDownloadLinkParser}
     */
    public interface GetDownloadLinkListener {
        /**
         * Notifica al listener que se ha obtenido la URL para descargar el post
         *
         * @param downloadLink URL obtenida
         */
        void onGetDownloadLinkSuccess(String downloadLink);

        /**
         * Notifica al listener que se ha producido un error al solicitar la URL para descargar el post
         *
         * @param errorMessage mensaje de error
         */
        void onGetDownloadLinkError(String errorMessage);
    }
}
