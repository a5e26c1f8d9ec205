package net.norderio.androidapps.data.net.content;

import android.text.TextUtils;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Filter;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Clase ApiParser para filtrar post en el servicio de la plataforma
 */
public class NavigateParser extends ApiParser {
    private NavigationPostsListener listener;

    //Araay para guardar los post cargados
    private ArrayList<Post> posts;
    //Array para cargar los filtros
    private ArrayList<Filter> filters;

    /**
     * Genera una petición al backend para filtrar el listado de posts
     *
     * @param listener    listener al que se notificaran los resultados
     * @param lastIDS     IDs de los posts ya cargados
     * @param activeFacet el facet del filtrado
     */
    public NavigateParser(NavigationPostsListener listener, String lastIDS, String activeFacet) {
        super("content/navigate", requestType.GET, true);
        this.listener = listener;

        // ids is omitted when lastIDS is null or empty; facets is always sent.
        if (!TextUtils.isEmpty(lastIDS))
            addParameter("ids", lastIDS);
        addParameter("facets", activeFacet);

        posts = new ArrayList<>();
        filters = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // "posts" and "navigators" are both required. If "navigators" is missing after the posts
        // were parsed, success becomes false and those posts are not delivered.
        super.doInBackground(params);
        //Si la llamada ha sido exitosa
        if (success)
            try {
                //Obtenemos el listado de post
                JSONArray jsonArray = jsonDoc.getJSONArray("posts");
                // Posts without pictures are skipped, as in GetPostsParser.
                for (int i = 0; i < jsonArray.length(); i++) {
                    Post post = Post.parse(jsonArray.getJSONObject(i));
                    if (!post.getPictures().isEmpty())
                        posts.add(post);
                }

                //Obtenemos el listado de filtros
                jsonArray = jsonDoc.getJSONArray("navigators");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Filter filter = Filter.parse(jsonArray.getJSONObject(i));
                    // Filter.parse may return null; such entries are skipped rather than failing
                    // the call.
                    if (filter != null)
                        filters.add(filter);
                }
            } catch (JSONException e) {
                // Only JSONException is caught here.
                success = false;
                RC.report(e);
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Posts and filters are delivered together, and only when both arrays were read.
        if (success)
            listener.onLoadPostsSuccess(posts, filters);
        else
            listener.onLoadPostsError(error_message);
    }

    /**
     * Clase Listener para eventos de {@link NavigateParser}
     */
    public interface NavigationPostsListener {
        /**
         * Notifica al listener que la carga de posts y filtros ha concluido satisfactoriamente
         *  @param updatedPosts   listado de posts obtenidos
         * @param updatedFilters listado de filtros obtenidos
         */
        void onLoadPostsSuccess(ArrayList<Post> updatedPosts, ArrayList<Filter> updatedFilters);

        /**
         * Notifica al listener que se ha producido un error al consultar los post y filtros a la plataforma
         * @param errorMessage mensaje de error
         */
        void onLoadPostsError(String errorMessage);
    }
}
