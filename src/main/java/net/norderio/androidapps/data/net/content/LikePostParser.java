package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;

import org.json.JSONException;

/**
 * ApiParser para marcar como me gusta una foto
 */
public class LikePostParser extends ApiParser {
    //Listener al que notificar el resultado
    private LikePostListener listener;
    //Id del post al que se aplica el "me gusta"
    private int postId;
    //Boolean que indica si se esta marcandocomo me gusta o quitando el me gusta
    private boolean liked;

    /**
     * Genera la petición para marcar el post indicado.
     *
     * @param listener Listener al que notificar el resultado
     * @param id       ID del post que se quiere marcar como "me gusta"
     */
    public LikePostParser(LikePostListener listener, int id) {
        // Unlike LikeCommentParser, this is a GET to content/like. The response's "liking" states
        // whether the post is now liked.
        super("content/like", requestType.GET, true);
        this.listener = listener;
        addParameter("post_id", id);
        // Stored so that both callbacks can tell the caller which post the result belongs to.
        postId = id;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // liked is true only when "liking" equals 1; any other integer means unliked.
        super.doInBackground(params);
        //Si la llamada ha sido correcta
        if (success)
            try {
                //Obtenemos el valor de la llave "liking", que nos indicara si se esta estableciendo
                //el "me gusta" o quitandolo
                liked = jsonDoc.getInt("liking") == 1;
            } catch (JSONException e) {
                // A missing or non-integer "liking" turns into onLikePostError.
                success = false;
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Both callbacks carry postId, so one listener can serve several posts at once.
        if (success)
            listener.onLikePostSuccess(postId, liked, getMedals(), getPoints());
        else
            listener.onLikePostError(postId, error_message);
    }

    /**
     * Listener para eventos de {@link LikePostParser}
     */
    public interface LikePostListener {
        /**
         * Notifica al listener que la operación se ha realizado correctamente
         *
         * @param idPost identificador del post que se ha marcado/desmarcado
         * @param liked  boolean que indica si se esta marcando o quitando el me gusta
         * @param medals medallas conseguidas
         * @param points puntos conseguidos
         */
        void onLikePostSuccess(int idPost, boolean liked, ArrayList<Medal> medals, Points points);

        /**
         * Notifica al listener que se ha producido un error al marcar/desmarcar el "me gusta" al post indicado.
         *
         * @param idPost identificador del post que se ha marcado/desmarcado
         * @param errorMessage mensaje de error
         */
        void onLikePostError(int idPost, String errorMessage);
    }
}
