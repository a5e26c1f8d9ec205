package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

/**
 * ApiParser para marcar como me gusta un comentario
 */
public class LikeCommentParser extends ApiParser {
    //Listener al que se notificara el resultado
    private final LikeCommentListener listener;
    //Id del comentario al que se aplica el me gusta
    private int commentId;
    //Boolean que indica si se esta marcandocomo me gusta o quitando el me gusta
    private boolean liked;

    /**
     * Genera una petición al backend de la plataforma para marcar el coentario indicado como "me gusta"
     *
     * @param listener listener al que se notificaran los resultados
     * @param id       id del comentario al que se aplicara el "me gusta"
     */
    public LikeCommentParser(LikeCommentListener listener, int id) {
        // A single endpoint toggles the like; the response's "liking" tells which way it went.
        super("content/likecomment", requestType.POST, true);
        this.listener = listener;
        // Kept so that both callbacks can report which comment the result belongs to.
        commentId = id;
        addParameter("comment_id", id);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A "liking" of 1 means liked; any other integer means the like was removed. A missing or
        // non-integer value fails the call.
        super.doInBackground(params);
        //Si la llamada fue bien
        if (success)
            try {
                //Obtenemos el valor de la llave "liking", que nos indicara si se esta estableciendo
                //el "me gusta" o quitandolo
                liked = jsonDoc.getInt("liking") == 1;
            } catch (JSONException e) {
                success = false;
                RC.report(e);
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Medals and points come from the base class response and are passed only on success.
        if (success)
            listener.onLikeCommentComplete(commentId, liked, getMedals(), getPoints());
        else
            listener.onLikeCommentError(commentId, error_message);
    }

    /**
     * Listener para eventos {@link LikeCommentParser}
     */
    public interface LikeCommentListener {
        /**
         * Notifica al listener que el "me gusta" sobre el comentario se ha aplicado correctamente
         *
         * @param commentId identificador del comentario
         * @param liked     boolean que indica si se esta marcando o quitando el me gusta
         * @param medals    medallas conseguidas
         * @param points    puntos conseguidos
         */
        void onLikeCommentComplete(int commentId, boolean liked, ArrayList<Medal> medals, Points points);

        /**
         * Notifica al listener que se a producido un error al aplicar el "me gusta" al comentario
         *
         * @param commentId    identificador del comentario
         * @param errorMessage mensaje de error
         */
        void onLikeCommentError(int commentId, String errorMessage);
    }
}
