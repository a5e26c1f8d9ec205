package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;

/**
 * ApiParser para cargar los comentarios de un post
 */
public class GetCommentsParser extends ApiParser {
    private GetCommentsListener listener;
    /**
     * Created empty in the constructor so onLoadCommentsSuccess never receives null, even for an
     * empty array.
     */
    private ArrayList<Comment> comments;

    /**
     * Genera una petición a la plataforma para cargar los comentarios del Post indicado
     *
     * @param listener             listener al que se notificaran la respuesta de la plataforma
     * @param id                   Id del post del que se cargaran los comentarios
     * @param requestedPageNumber  número de página solicitado
     */
    public GetCommentsParser(GetCommentsListener listener, int id,
                             int requestedPageNumber) {
        super("content/getcomments", requestType.GET, true);
        this.listener = listener;
        addParameter("post_id", id);
        // page is forwarded as given; no bounds check is done here.
        addParameter("page", requestedPageNumber);
        //Creamos el ArrayList para guardas los nuevos comentarios recibidos
        comments = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        //Si la llamada no ha dado error
        if (success)
            try {
                //Recorremos el array, creando un objeto Comment por cada elemento
                JSONArray jsonArray = jsonDoc.getJSONArray("comments");
                // Answers are flattened right after their parent. A comment A with answers A1 and
                // A2, followed by B, gives [A, A1, A2, B].
                for (int i = 0; i < jsonArray.length(); i++) {
                    Comment comment = Comment.parse(jsonArray.getJSONObject(i));
                    comments.add(comment);
                    comments.addAll(comment.getAnswers());
                }
            } catch (Exception e) {
                // Any Exception, including one thrown by Comment.parse, ends in the error
                // callback. Comments already added are not delivered.
                success = false;
                RC.report(e);
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success)
            listener.onLoadCommentsSuccess(comments);
        else
            listener.onLoadCommentsError(error_message);
    }

    /**
     * Listener para eventos de {@link GetCommentsParser}
     */
    public interface GetCommentsListener {
        /**
         * Notifica al listener que se a completado la carga de comentarios
         *
         * @param comments Array de comentarios cargados
         */
        void onLoadCommentsSuccess(ArrayList<Comment> comments);

        /**
         * Notifica al listener que se ha producido un error al solicitar los comentarios
         *
         * @param errorMessage mensaje de error
         */
        void onLoadCommentsError(String errorMessage);
    }
}
