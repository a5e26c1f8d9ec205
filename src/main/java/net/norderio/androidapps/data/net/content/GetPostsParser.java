package net.norderio.androidapps.data.net.content;

import android.text.TextUtils;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.utils.DeviceDataUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ApiParser para obtener de la plataforma una lista de posts
 */
public class GetPostsParser extends ApiParser {
    //Listener al que notificar los resultados de la llamada
    private GetPostsListener listener;
    //Array donde guardar los posts recibidos
    private ArrayList<Post> posts;

    //Tipos de listados
    public static final String TYPE_FEATURED = "featured"; //Post destacados
    /**
     * These values are appended to "content/" to form the endpoint; TYPE_TIMELINE calls
     * content/timeline.
     */
    public static final String TYPE_TIMELINE = "timeline";

    /**
     * Genera una petición al backend de la plataforma para obtener una lista de posts según
     * un filtrado
     *
     * @param listener    listener al que notificar el resultado
     * @param listType    tipo de listado que se quiere obtener. Los tipos del listado son proporcionados por esta misma clase.
     * @param lastKnownID ids de los posts ya cargados
     * @param onlyFriends indica si el listado debe contener sólo post de contactos
     */
    public GetPostsParser(GetPostsListener listener, String listType, String lastKnownID, boolean onlyFriends) {
        // listType is not checked; any string becomes part of the request path.
        super("content/" + listType, requestType.GET, true);
        this.listener = listener;

        // The country is always sent, taken from the device.
        addParameter("country", DeviceDataUtils.getCountry());

        // ids is left out when lastKnownID is null or empty.
        if (!TextUtils.isEmpty(lastKnownID))
            addParameter("ids", lastKnownID);
        // network=1 is sent only when onlyFriends is true; otherwise the parameter is absent
        // rather than 0.
        if (onlyFriends)
            addParameter("network", 1);

        posts = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                //El JSON devuelto contiene un array de JSON Objects. Cada uno de ellos, un post
                JSONArray jsonArray = jsonDoc.getJSONArray("posts");
                // Posts without pictures are dropped. The list can therefore be shorter than the
                // server's array, or empty while success stays true.
                for (int i = 0; i < jsonArray.length(); i++) {
                    //Por cada elemento, creamos un objeto Post
                    Post post = Post.parse(jsonArray.getJSONObject(i));
                    //Si el post tiene fotos, lo guardamos en el array.
                    if (!post.getPictures().isEmpty())
                        posts.add(post);
                }
            } catch (JSONException e) {
                // Only JSONException is caught, so a runtime exception thrown by Post.parse does
                // not become the error callback here.
                success = false;
                RC.report(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success)
            listener.onLoadingPostsSuccess(posts);
        else
            listener.onLoadingPostsError(error_message);
    }

    /**
     * Listener para eventos de {@link GetPostsParser}
     */
    public interface GetPostsListener {
        /**
         * Notifica al listener que se ha completado la carga de posts
         *
         * @param posts lista de posts cargados
         */
        void onLoadingPostsSuccess(ArrayList<Post> posts);

        /**
         * Notifica al listener que se ha producido un error al intentar solicitar posts a la plataforma
         *
         * @param errorMessage mensaje de error
         */
        void onLoadingPostsError(String errorMessage);
    }
}
