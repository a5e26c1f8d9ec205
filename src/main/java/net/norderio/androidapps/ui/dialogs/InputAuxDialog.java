/*
 * Shows a non-cancelable dialog with a title, a body text formatted with the app name and one or
 * two input fields, then reports the typed texts to a listener that decides whether the dialog
 * closes. newInstance builds the arguments and also shows the dialog under the given tag in one
 * transaction. onCreateDialog fills an empty listener from the activity, reads the arguments and
 * wires the close and accept buttons.
 */
package net.norderio.androidapps.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.custom_views.CustomEditText;

public class InputAuxDialog extends DialogFragment {

    private InputAuxDialogListener acceptButtonListener;

    /**
     * The show is committed here, so the caller must not show the returned instance again. Pass 0
     * or less for titleResId or inputHint2 to hide the title or the second field. inputHint1 and
     * textResId are resolved without a check and must be real string ids.
     */
    public static InputAuxDialog newInstance(
            String tag, FragmentManager supportFragmentManager,
            final int titleResId,
            final int textResId,
            final int inputHint1,
            final int inputHint2,
            final String inputType,
            final InputAuxDialogListener acceptButtonListener) {

        final InputAuxDialog auxDialog = new InputAuxDialog();
        // Held only in this field. It must be non-null by the time accept is tapped, because the
        // click handler calls it without a check; after a recreation it is the hosting activity.
        auxDialog.setAcceptButtonListener(acceptButtonListener);
        Bundle bundle = new Bundle();
        bundle.putInt("titleResId", titleResId);
        bundle.putInt("textResId", textResId);
        bundle.putInt("inputHint1", inputHint1);
        bundle.putInt("inputHint2", inputHint2);
        bundle.putString("inputType", inputType);
        auxDialog.setArguments(bundle);


        // Removing any fragment already under this tag in the same transaction that shows the new
        // one leaves a single dialog per tag. show(ft, tag) commits that transaction.
        FragmentTransaction ft = supportFragmentManager.beginTransaction();
        final Fragment prev = supportFragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        auxDialog.show(ft, tag);
        return auxDialog;
    }

    public void setAcceptButtonListener(final InputAuxDialogListener acceptButtonListener) {
        this.acceptButtonListener = acceptButtonListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // This only fills an empty field. A listener set through newInstance or the setter is kept
        // even when the activity also implements the interface.
        if (acceptButtonListener == null && getActivity() instanceof InputAuxDialogListener)
            acceptButtonListener = (InputAuxDialogListener) getActivity();

        final int titleResId = getArguments().getInt("titleResId");
        final int textResId = getArguments().getInt("textResId");
        final int inputHint1 = getArguments().getInt("inputHint1");
        final int inputHint2 = getArguments().getInt("inputHint2");
        final String inputType = getArguments().getString("inputType");

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_aux, null);

        dialogView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        if (titleResId > 0)
            ((TextView) dialogView.findViewById(R.id.title)).setText(titleResId);
        else
            dialogView.findViewById(R.id.title).setVisibility(View.GONE);

        ((CustomEditText) dialogView.findViewById(R.id.input1)).setHint(getString(inputHint1));
        ((CustomEditText) dialogView.findViewById(R.id.input1)).setType(inputType);

        // The second field gets the same input type as the first, and a hint id of 0 or below
        // hides it instead.
        if (inputHint2 > 0) {
            ((CustomEditText) dialogView.findViewById(R.id.input2)).setHint(getString(inputHint2));
            ((CustomEditText) dialogView.findViewById(R.id.input2)).setType(inputType);
        } else
            dialogView.findViewById(R.id.input2).setVisibility(View.GONE);

        ((TextView) dialogView.findViewById(R.id.text)).setText(getString(textResId, getString(R.string.app_name)));
        // Both fields are read at tap time, and the hidden second field is read too, so its text
        // is passed as well. The dialog's tag goes in as the id, which lets one listener tell
        // several dialogs apart. A true result dismisses, while false keeps the dialog open with
        // the typed text.
        dialogView.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (acceptButtonListener.onAcceptDialog(getTag(), ((CustomEditText) dialogView.findViewById(R.id.input1)).getText(), ((CustomEditText) dialogView.findViewById(R.id.input2)).getText()))
                    dismiss();
            }
        });

        // Only the close button or a true result from the listener closes it.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    /**
     * Receives the accept tap. A hosting activity that implements it is picked up automatically
     * when no listener was set.
     */
    public interface InputAuxDialogListener {
        boolean onAcceptDialog(String id, String input1, String input2);
    }
}
