package net.norderio.androidapps.data.net.content;

import net.norderio.androidapps.data.net.ApiParser;

/**
 * ApiParser para borrar una foto de la plataforma
 */
public class DeletePostParser extends ApiParser {
    private final DeletePostListener listener;

    /**
     * Genera una petición al backend para borrar el post indicado
     *
     * @param listener listener al que notificar
     * @param id       Id del post a borrar
     */
    public DeletePostParser(DeletePostListener listener, int id) {
        // Same shape as DeleteCommentParser, but against content/delete with post_id.
        super("content/delete", requestType.POST, true);
        this.listener = listener;
        addParameter("post_id", id);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Nothing is parsed from the response, so success comes straight from the base class
        // request.
        if (success)
            listener.deleteComplete();
        else
            listener.errorDelete(error_message);
    }

    /**
     * Listener para eventos de {@link DeletePostParser}
     */
    public interface DeletePostListener {
        /**
         * Notifica al listener que se ha completado el borrado del post
         */
        void deleteComplete();

        /**
         * Notifica al listener que ha habido un error al solicitar el borrado del post
         *
         * @param errorMessage mensaje de error
         */
        void errorDelete(String errorMessage);
    }
}
