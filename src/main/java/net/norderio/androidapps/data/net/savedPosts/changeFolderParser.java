/*
 * Renames a saved-posts folder by posting folder_id and the new name to saved/changefolder, and
 * reports the result to a changeFolderListener.
 */
package net.norderio.androidapps.data.net.savedPosts;

import net.norderio.androidapps.data.net.ApiParser;

public class changeFolderParser extends ApiParser {

    private changeFolderListener listener;
    private String name;

    public changeFolderParser(changeFolderListener listener, int folderId, String newFolderName) {
        super("saved/changefolder", requestType.POST, true);
        this.listener = listener;

        addParameter("folder_id", folderId);
        addParameter("name", newFolderName);
        // The name is kept so the success callback can hand it back without reading anything from
        // the reply.
        name = newFolderName;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.changeFolderSuccess(name);
        } else {
            listener.changeFolderError(error_message);
        }
    }

    public interface changeFolderListener {
        void changeFolderSuccess(String name);

        void changeFolderError(String message);
    }

}
