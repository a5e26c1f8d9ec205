/*
 * Posts a new folder name to saved/createfolder and tells the addFolderListener only whether it
 * succeeded. No reply fields are read, so only the result step is overridden.
 */
package net.norderio.androidapps.data.net.savedPosts;

import net.norderio.androidapps.data.net.ApiParser;

public class addFolderParser extends ApiParser {

    private addFolderListener listener;

    public addFolderParser(addFolderListener listener, String folderName) {
        super("saved/createfolder", requestType.POST, true);
        this.listener = listener;

        addParameter("name", folderName);
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.addFolderSuccess();
        } else {
            listener.addFolderError(error_message);
        }
    }

    public interface addFolderListener {
        void addFolderSuccess();

        void addFolderError(String message);
    }
}
