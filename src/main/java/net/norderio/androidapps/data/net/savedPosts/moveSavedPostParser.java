/*
 * Moves a saved post between two folders by posting post_id, from_folder and to_folder to
 * saved/movepost, then reports the outcome through a moveSavedPostListener.
 */
package net.norderio.androidapps.data.net.savedPosts;

import net.norderio.androidapps.data.net.ApiParser;

public class moveSavedPostParser extends ApiParser {

    private moveSavedPostListener listener;
    private int postId;

    public moveSavedPostParser(moveSavedPostListener listener, int postId, int fromFolder, int toFolder) {
        super("saved/movepost", requestType.POST, true);
        this.listener = listener;

        addParameter("post_id", postId);
        addParameter("from_folder", fromFolder);
        addParameter("to_folder", toFolder);
        // postId is stored so the success callback can tell the caller which post moved; the reply
        // body is not read.
        this.postId = postId;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.moveSavedPostSuccess(postId);
        } else {
            listener.moveSavedPostError(error_message);
        }
    }

    public interface moveSavedPostListener {
        void moveSavedPostSuccess(int postId);

        void moveSavedPostError(String message);
    }
}
