/*
 * Loads saved posts with a GET to saved/get, optionally limited to one folder. It parses the
 * reply's current folder, folder list and post list. doInBackground fills the three fields, and
 * onPostExecute passes them to the GetSavedListener, or passes error_message when success is
 * false.
 */
package net.norderio.androidapps.data.net.savedPosts;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Folder;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class GetSavedParser extends ApiParser {

    private Folder currentFolder;
    private ArrayList<Folder> folders;
    private ArrayList<Post> posts;
    private GetSavedListener listener;

    public GetSavedParser(GetSavedListener listener, int folderId) {
        super("saved/get", requestType.GET, true);
        this.listener = listener;

        // A negative folderId sends no folder_id at all; 0 and above are sent as given.
        if (folderId >= 0)
            addParameter("folder_id", folderId);

        folders = new ArrayList<>();
        posts = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // Each of the three keys is optional. A missing or null entry leaves currentFolder
                // null or the matching list empty, and the listener still gets the success call.
                if (jsonDoc.has("current_folder") && !jsonDoc.isNull("current_folder"))
                    currentFolder = Folder.parse(jsonDoc.getJSONObject("current_folder"));

                if (jsonDoc.has("folders") && !jsonDoc.isNull("folders")) {
                    JSONArray foldersArray = jsonDoc.getJSONArray("folders");
                    for (int i = 0; i < foldersArray.length(); i++) {
                        folders.add(Folder.parse(foldersArray.getJSONObject(i)));
                    }
                }

                if (jsonDoc.has("posts") && !jsonDoc.isNull("posts")) {
                    JSONArray postsArray = jsonDoc.getJSONArray("posts");
                    for (int i = 0; i < postsArray.length(); i++) {
                        posts.add(Post.parse(postsArray.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                // On a JSON error the lists may already hold some items, but they are not
                // delivered because the error branch runs.
                success = false;
                RC.report(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.getSavedSuccess(currentFolder, folders, posts);
        } else {
            listener.getSavedError(error_message);
        }
    }

    public interface GetSavedListener {
        void getSavedSuccess(Folder currentFolder, ArrayList<Folder> folders, ArrayList<Post> posts);

        void getSavedError(String message);
    }
}
