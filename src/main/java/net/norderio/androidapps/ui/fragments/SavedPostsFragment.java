/*
 * Browses saved posts arranged in folders, with a root level and folder levels, and lets the user
 * create, rename and delete folders, delete or move posts, and pick a folder for a post being
 * saved. All data work goes through SavedPostsPresenter, which the fragment triggers from
 * lifecycle, swipe and adapter callbacks and which reports back through loadData,
 * changeFolderName, removePost, removeFolder and showError. Two modes change the screen. Move mode
 * shows the move bar and tells the adapter a post is moving; save mode, entered through
 * setPostToSave, also keeps the SavePostDialog so toolbar updates are skipped and closeDialog can
 * dismiss it.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Folder;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.activities.SavedPostsActivity;
import net.norderio.androidapps.ui.adapters.SavedPostsAdapter;
import net.norderio.androidapps.ui.custom_views.CustomVerticalDividerItemDecoration;
import net.norderio.androidapps.ui.dialogs.SavePostDialog;
import net.norderio.androidapps.ui.presenters.SavedPostsPresenter;

public class SavedPostsFragment extends LTMFragment implements SwipeRefreshLayout.OnRefreshListener, SavedPostsAdapter.SavedPostsAdapterListener
{
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null only after setPostToSave; it marks save mode, in which loadData leaves the host
     * toolbar alone.
     */
    private SavePostDialog savePostDialog;
    /**
     * Null at the root level, where onEditFolderClick does nothing.
     */
    private String currentFolderName;
    private SavedPostsPresenter presenter = new SavedPostsPresenter(this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_saved_posts, container, false);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipable_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        // One adapter per view, with this fragment as its listener for folder and post actions.
        recyclerView.setAdapter(new SavedPostsAdapter());
        ((SavedPostsAdapter)recyclerView.getAdapter()).setListener(this);
        recyclerView.addItemDecoration(new CustomVerticalDividerItemDecoration(getContext()));

        rootView.findViewById(R.id.cancel_move_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                presenter.onCancelMove();
                showMoveLayout(false);
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume without turning on the spinner; onRefresh is the path that shows
        // it.
        presenter.reload();
    }

    @Override
    public void onStop()
    {
        presenter.cancelParser();

        super.onStop();
    }

    @Override
    public void onRefresh()
    {
        // showLoading(true) also hides the empty text while the reload runs.
        showLoading(true);

        presenter.reload();
    }

    /**
     * Presenter callback with one folder level's contents. The adapter is told it is at the root
     * when folderInfo is null or has ROOT_ID. posts and folders are only checked for emptiness
     * when folderInfo is non-null, so they must be non-null then.
     */
    public void loadData(Folder folderInfo, ArrayList<Folder> folders, ArrayList<Post> posts)
    {
        ((SavedPostsAdapter)recyclerView.getAdapter()).setData(folderInfo == null || folderInfo.getId() == SavedPostsPresenter.ROOT_ID, folders, posts);

        showLoading(false);

        // Runs after showLoading(false) because that call hides the empty text; a null folderInfo
        // never shows it, even with nothing listed.
        showEmpty(folderInfo != null && posts.isEmpty() && folders.isEmpty()); // Empty = Inside a folder & empty

        // In save mode, or when detached, the toolbar and edit button are left unchanged.
        if (savePostDialog == null && getActivity() != null) // Only do this when we're not saving a post and we're actually attached to an activity
        {
            if (folderInfo == null) // First folder (listing root)
            {
                ((TextView)getActivity().findViewById(R.id.toolbar_text)).setText(R.string.saved_posts_title);

                // At the root the edit button is hidden when the host is a SavedPostsActivity;
                // inside a folder it is shown and the toolbar carries the folder's name.
                if (getActivity() instanceof SavedPostsActivity)
                {
                    ((SavedPostsActivity)getActivity()).showEditButton(false);
                }
            }
            else // Inside a folder
            {
                ((TextView)getActivity().findViewById(R.id.toolbar_text)).setText(folderInfo.getName());

                ((SavedPostsActivity)getActivity()).showEditButton(true);
            }
        }
        // Updated even in save mode or when detached, so the rename dialog is prefilled with the
        // last loaded folder's name.
        currentFolderName = folderInfo != null ? folderInfo.getName() : null; // Update the name of the current folder. Could be needed later
    }

    /**
     * Sets the toolbar text only while attached, and always stops the spinner.
     */
    public void changeFolderName(String newTextForToolbar)
    {
        if (getActivity() != null)
        {
            ((TextView)getActivity().findViewById(R.id.toolbar_text)).setText(newTextForToolbar);
        }
        showLoading(false);
    }

    /**
     * The adapter's removePost returns whether the list is now empty; showLoading runs first
     * because it hides the empty text, which showEmpty then sets.
     */
    public void removePost(int postId)
    {
        // Delete the post from the list
        boolean empty = ((SavedPostsAdapter)recyclerView.getAdapter()).removePost(postId);
        showLoading(false);
        showEmpty(empty);
    }

    public void removeFolder(int folderId)
    {
        // Delete the folder from the list
        boolean empty = ((SavedPostsAdapter)recyclerView.getAdapter()).removeFolder(folderId);
        showEmpty(empty);
        showLoading(false);
    }

    @Override
    public void onFolderClick(int folderId)
    {
        presenter.goToFolder(folderId);
    }

    @Override
    public void onAddFolderClick()
    {
        // Inflated without a parent since the dialog supplies its own; the clear button empties
        // the name field.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_folder, null, false);
        final EditText edit = (EditText)dialogView.findViewById(R.id.edit);
        dialogView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                edit.setText("");
            }
        });

        // Not cancelable, so only OK or Cancel closes it; OK passes the typed text, possibly
        // empty, to the presenter as the new folder's name.
        new AlertDialog.Builder(rootView.getContext()).setView(dialogView).setCancelable(false).setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                presenter.addFolder(edit.getText().toString());
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onDeleteFolderClick(final int folderId)
    {
        // Deletion waits for confirmation; folderId is final so the OK listener can capture it.
        new AlertDialog.Builder(rootView.getContext()).setMessage(R.string.saved_posts_remove_folder_confirm).setCancelable(false).setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                presenter.removeFolder(folderId);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onPostClick(int postId)
    {
        presenter.goToPost(postId);
    }

    @Override
    public void onMovePostClick(final int postId)
    {
        // Move mode is shown before the presenter learns which post moves; the confirm listener is
        // replaced on each call and passes ROOT_ID to movePostToFolder.
        showMoveLayout(true);

        rootView.findViewById(R.id.confirm_move_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                presenter.movePostToFolder(SavedPostsPresenter.ROOT_ID);
            }
        });

        presenter.onMovePostClick(postId);
    }

    @Override
    public void onDeletePostClick(final int postId)
    {
        new AlertDialog.Builder(rootView.getContext()).setMessage(R.string.saved_posts_remove_post_confirm).setCancelable(false).setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                presenter.removePostFromCurrentFolder(postId);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Enters save mode: keeps the dialog, tells the presenter which post is being saved, marks the
     * adapter as moving and shows a save button that passes ROOT_ID to savePostToFolder. Because
     * savePostDialog is set first, later loadData calls leave the toolbar alone.
     */
    public void setPostToSave(int postId, SavePostDialog dialog)
    {
        savePostDialog = dialog;

        presenter.onSavePostClick(postId);

        ((SavedPostsAdapter)recyclerView.getAdapter()).movingPost(true);
        rootView.findViewById(R.id.save_button).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                presenter.savePostToFolder(SavedPostsPresenter.ROOT_ID);
            }
        });
    }

    public void closeDialog()
    {
        // Dismisses only when a dialog was set and the activity exists and isn't finishing.
        if (savePostDialog != null && getActivity() != null && !getActivity().isFinishing())
        {
            savePostDialog.dismiss();
        }
    }

    /**
     * Returns the same presenter instance the fragment itself uses.
     */
    public SavedPostsPresenter getPresenter()
    {
        return presenter;
    }

    /**
     * Always hides the empty text too, so callers that want the empty state must call showEmpty
     * afterwards.
     */
    public void showLoading(boolean loading)
    {
        refreshLayout.setRefreshing(loading);
        showEmpty(false);
    }

    public void showEmpty(boolean empty)
    {
        rootView.findViewById(R.id.empty_text).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public void showMoveLayout(boolean moveMode)
    {
        // Move mode hides the host's edit button and tells the adapter a post is moving; leaving
        // it shows the button again and clears the flag. The host is cast to SavedPostsActivity in
        // both branches.
        if (moveMode)
        {
            ((SavedPostsActivity)getActivity()).showEditButton(false);

            rootView.findViewById(R.id.move_layout).setVisibility(View.VISIBLE);
            ((SavedPostsAdapter)recyclerView.getAdapter()).movingPost(true);
        }
        else
        {
            ((SavedPostsActivity)getActivity()).showEditButton(true);

            rootView.findViewById(R.id.move_layout).setVisibility(View.GONE);
            ((SavedPostsAdapter)recyclerView.getAdapter()).movingPost(false);
        }
    }

    @Override
    public void showError(String title)
    {
        // Stops the spinner, which also hides the empty text, before the inherited error display
        // runs.
        showLoading(false);
        super.showError(title);
    }

    public void onEditFolderClick()
    {
        // Does nothing at the root, where currentFolderName is null; inside a folder the dialog
        // opens prefilled with the current name, and OK passes the edited text to
        // changeCurrentFolder.
        if (currentFolderName != null)
        {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_folder, null, false);
            final EditText edit = (EditText)dialogView.findViewById(R.id.edit);
            edit.setText(currentFolderName);
            dialogView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    edit.setText("");
                }
            });

            new AlertDialog.Builder(rootView.getContext()).setView(dialogView).setCancelable(false).setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    presenter.changeCurrentFolder(edit.getText().toString());
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            }).show();
        }
    }
}
