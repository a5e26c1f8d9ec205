/*
 * Deletes a saved-posts folder by posting its folder_id to saved/removefolder, and reports the
 * outcome to a removeFolderListener.
 */
package net.norderio.androidapps.data.net.savedPosts;

import net.norderio.androidapps.data.net.ApiParser;

public class removeFolderParser extends ApiParser {

    private removeFolderListener listener;
    private int folderId;

    public removeFolderParser(removeFolderListener listener, int folderId) {
        super("saved/removefolder", requestType.POST, true);
        this.listener = listener;

        addParameter("folder_id", folderId);
        // Kept so removeFolderSuccess can name the folder that was removed, since the reply is not
        // parsed.
        this.folderId = folderId;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.removeFolderSuccess(folderId);
        } else {
            listener.removeFolderError(error_message);
        }
    }

    public interface removeFolderListener {
        void removeFolderSuccess(int folderId);

        void removeFolderError(String message);
    }
}
