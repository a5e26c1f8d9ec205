/*
 * Removes one post from a saved-posts folder by posting post_id and folder_id to saved/remove,
 * then reports to a removeSavedPostListener.
 */
package net.norderio.androidapps.data.net.savedPosts;

import net.norderio.androidapps.data.net.ApiParser;

public class removeSavedPostParser extends ApiParser {

    private removeSavedPostListener listener;
    private int postId;

    public removeSavedPostParser(removeSavedPostListener listener, int postId, int folderId) {
        super("saved/remove", requestType.POST, true);
        this.listener = listener;

        addParameter("post_id", postId);
        addParameter("folder_id", folderId);
        // Only postId is kept for the success callback; folderId goes out with the request but is
        // not handed back.
        this.postId = postId;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.removeSavedPostSuccess(postId);
        } else {
            listener.removeSavedPostError(error_message);
        }
    }

    public interface removeSavedPostListener {
        void removeSavedPostSuccess(int postId);

        void removeSavedPostError(String message);
    }

}
