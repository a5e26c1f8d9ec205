/*
 * Posts a post_id and folder_id to saved/add to save a post into a folder. It then calls the
 * addSavedPostListener's success method, or its error method with error_message when success is
 * false. Nothing from the reply body is parsed.
 */
package net.norderio.androidapps.data.net.savedPosts;

import net.norderio.androidapps.data.net.ApiParser;

public class addSavedPostParser extends ApiParser {

    private addSavedPostListener listener;

    public addSavedPostParser(addSavedPostListener listener, int postId, int folderId) {
        super("saved/add", requestType.POST, true);
        this.listener = listener;

        addParameter("post_id", postId);
        addParameter("folder_id", folderId);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.addSavedPostSuccess();
        } else {
            listener.addSavedPostError(error_message);
        }
    }

    public interface addSavedPostListener {
        void addSavedPostSuccess();

        void addSavedPostError(String message);
    }

}
