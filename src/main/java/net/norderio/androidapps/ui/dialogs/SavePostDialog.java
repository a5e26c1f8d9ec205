/*
 * Lets a logged-in user save a post through a dialog that hosts the saved-posts list. newInstance
 * sends logged-out users to the login chooser and returns null; otherwise it stores the post id
 * and shows the dialog tagged "save_post". onCreateDialog inflates the layout, wires the close
 * button and passes the post id and this dialog to the SavedPostsFragment found by its id.
 */
package net.norderio.androidapps.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.fragments.SavedPostsFragment;
import net.norderio.androidapps.utils.UIUtils;

public class SavePostDialog extends DialogFragment {

    /**
     * Shows the dialog itself and returns it, or returns null when no user is logged in, so
     * callers must allow for null.
     */
    public static SavePostDialog newInstance(final LTMActivity activity, final int postId) {

        final SavePostDialog savePostDialog;

        if (!UserDataSource.isLogged()){
            UIUtils.showLoginChooser(activity);
            savePostDialog = null;
        }
        else {
            savePostDialog = new SavePostDialog();

            Bundle bundle = new Bundle();
            bundle.putInt("postId", postId);
            savePostDialog.setArguments(bundle);

            // Any earlier "save_post" dialog and any fragment under the saved-posts id are removed
            // in the same transaction that shows the dialog, so neither older instance stays in
            // the manager.
            final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            final Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("save_post");
            if (prev != null) {
                ft.remove(prev);
            }

            final Fragment prevF = activity.getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
            if (prevF != null) {
                ft.remove(prevF);
            }

            // show commits the transaction together with the removals.
            savePostDialog.show(ft, "save_post");
        }
        return savePostDialog;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag("save_post");
        if (prev != null) {
            ft.remove(prev);
        }

        final Fragment prevF = getFragmentManager().findFragmentById(R.id.saved_posts_fragment);
        if (prevF != null) {
            ft.remove(prevF);
        }

        // After inflation, the SavedPostsFragment under the saved-posts id in this fragment's
        // manager is given the post id from the arguments and this dialog.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_saved_posts, null);

        // The close button only dismisses, and nothing is saved by it.
        view.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ((SavedPostsFragment) getFragmentManager().findFragmentById(R.id.saved_posts_fragment)).setPostToSave(getArguments().getInt("postId"), this);

        // Back presses and outside taps also close this dialog.
        setCancelable(true);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }


}
