package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.utils.FlavourUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;

/**
 * Clase ApiParser para obtener posts relacionados con el indicado por el usuario
 */
public class GetRelatedsParser extends ApiParser {
    private GetRelatedsListener listener;

    private ArrayList<Post> relatedPosts;

    /**
     * Genera una nueva petición para obtener post relacionados con el indicado.
     *
     * @param listener                listener al que notificar el resultado
     * @param postID                  post del que se piden sus post relacionados
     * @param lastKnownRelatedPostsID ID de los post relacionados ya cargados
     */
    public GetRelatedsParser(GetRelatedsListener listener, int postID, String lastKnownRelatedPostsID) {
        super("content/getrelateds", requestType.GET, true);
        this.listener = listener;
        addParameter("post_id", postID);
        // Unlike GetPostsParser, ids is added even when lastKnownRelatedPostsID is empty.
        addParameter("ids", lastKnownRelatedPostsID);
        relatedPosts = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                // "relateds" is required. If it is absent, the exception sets success to false and
                // the error callback runs.
                JSONArray jsonArray = jsonDoc.getJSONArray("relateds");
                // Posts are built with FlavourUtils.parsePost. Unlike GetPostsParser, posts
                // without pictures are kept.
                for (int i = 0; i < jsonArray.length(); i++)
                    relatedPosts.add(FlavourUtils.parsePost(jsonArray.getJSONObject(i)));
            } catch (Exception e) {
                success = false;
                RC.report(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success)
            listener.onLoadRelatedsSuccess(relatedPosts);
        else
            listener.onLoadRelatedsError(error_message);
    }

    /**
     * Exactly one of these is called per request, based on the success flag.
     */
    public interface GetRelatedsListener {
        void onLoadRelatedsSuccess(ArrayList<Post> relatedPosts);

        void onLoadRelatedsError(String errorMessage);
    }
}
