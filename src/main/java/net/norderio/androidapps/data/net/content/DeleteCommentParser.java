package net.norderio.androidapps.data.net.content;

import net.norderio.androidapps.data.net.ApiParser;

/**
 * ApiParser para borrar un comentario de la plataforma
 */
public class DeleteCommentParser extends ApiParser {
    /**
     * Receives exactly one callback per request, chosen by the success flag that the base class
     * sets.
     */
    private final DeleteCommentListener listener;

    /**
     * Genera una petición al backend para borrar un comentario
     *
     * @param listener listener al que notificar
     * @param id       Id del comentario a borrar
     */
    public DeleteCommentParser(DeleteCommentListener listener, int id) {
        super("content/deletecomment", requestType.POST, true);
        this.listener = listener;
        // The comment is identified only by comment_id; no post id is sent.
        addParameter("comment_id", id);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // No response body is read here, so the outcome depends only on the base class success
        // flag and error_message.
        if (success)
            listener.deleteCommentComplete();
        else
            listener.deleteCommentError(error_message);
    }

    /**
     * Listener para eventos de {@link DeleteCommentParser}
     */
    public interface DeleteCommentListener {
        /**
         * Notifica al listener que se ha completado el borrado el comentario
         */
        void deleteCommentComplete();

        /**
         * Notifica al listener que ha habido un error al solicitar el borrado del comentario
         *
         * @param errorMessage mensaje de error
         */
        void deleteCommentError(String errorMessage);
    }
}
