package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.utils.FlavourUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;

/**
 * ApiParser para obtener un post de la plataforma
 */
public class GetPostParser extends ApiParser {
    //Listener al que se notificara el resultado
    private GetPostListener listener;

    //Post obtenido
    private Post post;

    /**
     * Genera una petición para obtener el post indicado.
     *
     * @param listener Listener al que se notificara el resultado
     * @param id       ID del post que se quiere obtener
     */
    public GetPostParser(GetPostListener listener, int id) {
        super("content/item", requestType.GET, true);
        this.listener = listener;
        addParameter("post_id", id);
    }

    /**
     * Expects a "post" object with an "id", plus optional "comments" and "relateds". The post and
     * its lists are built in the background.
     */
    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            // If "post" is absent, getJSONObject throws and the call ends as a generic load error.
            // Only a "post" object without "id" counts as a deleted post.
            try {
                //Si el JSON contiene el post
                if (jsonDoc.getJSONObject("post").has("id")) {
                    //Lo procesamos
                    post = FlavourUtils.parsePost(jsonDoc.getJSONObject("post"));
                    //Si el post no tiene fotos, lo damos por fallido.
                    if (post.getPictures().isEmpty())
                        success = false;
                    else {
                        //Creamos un array de comentarios para guardarla lista
                        ArrayList<Comment> comments = new ArrayList<>();
                        //Obtenemos el array de comentarios
                        if (jsonDoc.has("comments") && !jsonDoc.isNull("comments")) {
                            // A missing or null "comments" yields an empty list, so setComments
                            // never gets null. Answers follow their parent, as in
                            // GetCommentsParser.
                            JSONArray jsonArray = jsonDoc.getJSONArray("comments");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Comment comment = Comment.parse(jsonArray.getJSONObject(i));
                                comments.add(comment);
                                comments.addAll(comment.getAnswers());
                            }
                        }
                        post.setComments(comments);

                        //Creamos un array de post para guardar los post relacionados
                        ArrayList<Post> relateds = new ArrayList<>();
                        //Obtenemos el array de post realcionados
                        if (jsonDoc.has("relateds") && !jsonDoc.isNull("relateds")) {
                            // Same rule for "relateds". Related posts are not filtered by pictures
                            // here.
                            JSONArray jsonArray = jsonDoc.getJSONArray("relateds");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                relateds.add(FlavourUtils.parsePost(jsonArray.getJSONObject(i)));
                            }
                        }
                        post.setRelateds(relateds);
                    }
                } else {
                    //Se ha borrado el post
                    success = false;
                    //Para disferenciarlo de un error de carga, establecemos el "eror_code" a 404
                    error_code = 404;
                }
            } catch (Exception e) {
                // Any Exception fails the whole load, even when the main post was already parsed.
                success = false;
                RC.report(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // error_code is only looked at when success is false. A post with no pictures fails
        // without setting error_code, so it reaches onLoadPostError, not onLoadDeletedPost.
        if (success)
            listener.onLoadPostSuccess(post);
        else if (error_code == 404)
            listener.onLoadDeletedPost();
        else
            listener.onLoadPostError(error_message);
    }

    /**
     * Listener para eventos de {@link GetPostParser}
     */
    public interface GetPostListener {
        /**
         * Notifica al listener que se a cargado correctamente el post solicitado
         *
         * @param post post cargado
         */
        void onLoadPostSuccess(Post post);

        /**
         * Notifica al listener que se ha producido un error al solicitar a plataforma el post solicitado
         *
         * @param errorMessage mensaje de error generado
         */
        void onLoadPostError(String errorMessage);

        /**
         * Notifica al listener que esta siendo solicitado un post ya eliminado de la plataforma
         */
        void onLoadDeletedPost();
    }
}
