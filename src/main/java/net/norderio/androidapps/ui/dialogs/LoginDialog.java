/*
 * Builds an AlertDialog around the login_chooser layout, with no title or buttons of its own. The
 * layout's two buttons each start an activity first and dismiss the dialog afterwards, while
 * getActivity is still set.
 */
package net.norderio.androidapps.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.activities.LoginActivity;
import net.norderio.androidapps.ui.activities.RegisterActivity;

/**
 * The login chooser that UIUtils.showLoginChooser shows for every action a guest cannot do: log in
 * or sign up. Either choice closes it and opens that screen.
 */
public class LoginDialog extends DialogFragment {

    /**
     * An empty public constructor is required so the framework can recreate the fragment after a
     * configuration change.
     */
    public LoginDialog() {
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null parent, as the view has none yet; AlertDialog attaches it through setView.
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.login_chooser, null);

        dialogView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started before dismiss, while the fragment is still attached and getActivity is
                // not null.
                startActivity(new Intent(getActivity(), LoginActivity.class));
                dismiss();
            }
        });

        dialogView.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                dismiss();
            }
        });

        // The dialog's own context is the activity, so it takes the activity's theme.
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }
}
