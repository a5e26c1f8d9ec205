/*
 * Drives the saved-posts screen: browsing folders, creating, renaming and deleting folders,
 * deleting posts, and moving or saving a post into a folder, each through its own parser. A single
 * loading flag lets only one such request run at a time; every success or error callback clears
 * it, and most actions are ignored while it is set. movePostId and savePostId are -1 when unused;
 * when set, goToFolder uses the tapped folder as the move or save target instead of opening it.
 * currentFolderId is the folder shown, and the one that reload, rename and post removal act on.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.savedPosts.GetSavedParser;
import net.norderio.androidapps.data.net.savedPosts.addFolderParser;
import net.norderio.androidapps.data.net.savedPosts.addSavedPostParser;
import net.norderio.androidapps.data.net.savedPosts.changeFolderParser;
import net.norderio.androidapps.data.net.savedPosts.moveSavedPostParser;
import net.norderio.androidapps.data.net.savedPosts.removeFolderParser;
import net.norderio.androidapps.data.net.savedPosts.removeSavedPostParser;
import net.norderio.androidapps.definition.Folder;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.fragments.SavedPostsFragment;

public class SavedPostsPresenter extends LTMPresenter implements GetSavedParser.GetSavedListener, addFolderParser.addFolderListener, addSavedPostParser.addSavedPostListener, changeFolderParser.changeFolderListener, moveSavedPostParser.moveSavedPostListener, removeFolderParser.removeFolderListener, removeSavedPostParser.removeSavedPostListener {

    /**
     * Folder id of the top level, where the screen starts.
     */
    public static final int ROOT_ID = 0;

    /**
     * moveFromFolder is the folder a post is being moved out of, captured when the move begins.
     */
    private int currentFolderId, savePostId, movePostId, moveFromFolder;
    private SavedPostsFragment fragment;

    /**
     * When keepLoadedPosts is false, later folder listings drop their posts, leaving only folders
     * to choose from while a post is being saved.
     */
    private boolean loading = false, keepLoadedPosts = true;

    public SavedPostsPresenter(SavedPostsFragment fragment) {
        this.fragment = fragment;

        currentFolderId = ROOT_ID;

        movePostId = -1;
        savePostId = -1;
    }


    /**
     * Fetches currentFolderId whether or not another request is running, unlike the navigation
     * methods.
     */
    @Override
    public void reload() {
        cancelParser();

        parser = new GetSavedParser(this, currentFolderId);
        parser.execute();
        loading = true;
        fragment.showLoading(true);
    }






    /**
     * Returns false and does nothing while a request runs or when already at the root; otherwise
     * loads the root folder and returns true.
     */
    public boolean goRoot() {
        boolean changeStatus = true;

        if(!loading && currentFolderId != ROOT_ID) {
            currentFolderId = ROOT_ID;
            parser = new GetSavedParser(this, currentFolderId);
            parser.execute();
            loading = true;
            fragment.showLoading(true);

        } else changeStatus = false;

        return changeStatus;
    }

    public void goToFolder(int id) {

        // A pending move or save takes precedence: the tapped folder becomes the target and the
        // view stays where it is.
        if(movePostId != -1){
            movePostToFolder(id);
        } else if(savePostId != -1){
            savePostToFolder(id);

        } else if(!loading) {
            currentFolderId = id;
            parser = new GetSavedParser(this, currentFolderId);
            parser.execute();
            loading = true;
            fragment.showLoading(true);
        }
    }

    public void goToPost(int id) {

        if(fragment.getActivity() != null) {
            Intent i = new Intent(fragment.getActivity(), FullPostActivity.class);
            i.putExtra("postId", id);
            fragment.startActivity(i);

            AppApplication.logEvent("Saved Posts", "Go to post");
        }
    }







    public void savePostToFolder(int folder_id){
        // Sends savePostId into the given folder; unlike the other actions, it leaves the
        // fragment's loading view alone.
        if(!loading) {
            (new addSavedPostParser(this, savePostId, folder_id)).execute();
            loading = true;
        }
    }


    public void addFolder(String name) {
        if(!loading) {
            (new addFolderParser(this, name)).execute();
            loading = true;
            fragment.showLoading(true);

            AppApplication.logEvent("Saved Posts", "Create folder");
        }
    }


    public void removePostFromCurrentFolder(int postId) {
        if(!loading) {
            (new removeSavedPostParser(this, postId, currentFolderId)).execute();
            loading = true;
            fragment.showLoading(true);

            AppApplication.logEvent("Saved Posts", "Delete post");
        }
    }

    public void removeFolder(int folder_id) {
        if(!loading) {
            (new removeFolderParser(this, folder_id)).execute();
            loading = true;
            fragment.showLoading(true);

            AppApplication.logEvent("Saved Posts", "Delete folder");
        }
    }

    public void onMovePostClick(int id) {
        // The source folder is captured before goRoot changes currentFolderId; goRoot only reloads
        // when the view is not already at the root.
        moveFromFolder = currentFolderId;
        movePostId = id;

        goRoot();
    }
    public void onSavePostClick(int id) {
        // From here on, goToFolder saves this post instead of navigating.
        savePostId = id;
        keepLoadedPosts = false;
    }

    public void onCancelMove() {
        // Clears only the move; moveFromFolder keeps its value until the next move starts.
        movePostId = -1;
    }

    public void movePostToFolder(int folder_id) {
        if(!loading){
            // Moving into the source folder is refused with an error and no request; a post moved
            // out of folder 4 cannot be sent back into folder 4.
            if(moveFromFolder != folder_id) {
                (new moveSavedPostParser(this, movePostId, moveFromFolder, folder_id)).execute();
                loading = true;
                fragment.showLoading(true);

                AppApplication.logEvent("Saved Posts", "Move post");
            } else fragment.showError(fragment.getString(R.string.error_move_to_same_folder));
        }
    }



    public void changeCurrentFolder(String newName) {
        if(!loading) {
            (new changeFolderParser(this, currentFolderId, newName)).execute();
            loading = true;
            fragment.showLoading(true);

            AppApplication.logEvent("Saved Posts", "Change folder");
        }
    }

    @Override
    public void getSavedSuccess(Folder currentFolder, ArrayList<Folder> folders, ArrayList<Post> posts) {

        // While a save target is being chosen, the returned posts are emptied before display so
        // only folders are listed.
        if(!keepLoadedPosts) {
            posts.clear();
        }

        fragment.loadData(currentFolder, folders, posts);
        loading = false;
    }

    @Override
    public void getSavedError(String errorMessage) {
        fragment.showError(errorMessage);
        loading = false;
    }

    @Override
    public void addSavedPostSuccess() {
        loading = false;
        fragment.closeDialog();
    }

    @Override
    public void addSavedPostError(String errorMessage) {
        fragment.showError(errorMessage);
        loading = false;
    }


    @Override
    public void addFolderSuccess() {
        // Clears loading, then reloads the current folder so the new folder appears in the list.
        loading = false;
        reload();
    }

    @Override
    public void addFolderError(String errorMessage) {
        fragment.showError(errorMessage);
        loading = false;
    }


    @Override
    public void changeFolderSuccess(String newName) {
        fragment.changeFolderName(newName);
        loading = false;
    }

    @Override
    public void changeFolderError(String errorMessage) {
        fragment.showError(errorMessage);
        loading = false;
    }


    @Override
    public void removeFolderSuccess(int removedFolderId) {
        fragment.removeFolder(removedFolderId);
        loading = false;
    }

    @Override
    public void removeFolderError(String errorMessage) {
        fragment.showError(errorMessage);
        loading = false;
    }


    @Override
    public void removeSavedPostSuccess(int removedPostId) {
        fragment.removePost(removedPostId);
        loading = false;
    }

    @Override
    public void removeSavedPostError(String errorMessage) {
        fragment.showError(errorMessage);
        loading = false;
    }


    @Override
    public void moveSavedPostSuccess(int removedPostId) {
        // Ends move mode and clears movePostId before reloading the folder currently shown.
        fragment.showMoveLayout(false);
        loading = false;
        movePostId = -1;

        reload();
    }

    @Override
    public void moveSavedPostError(String errorMessage) {
        fragment.showError(errorMessage);
        loading = false;
    }
}
