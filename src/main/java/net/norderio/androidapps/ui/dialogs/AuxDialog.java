/*
 * Shows a non-cancelable message dialog built from resource ids: an optional title and image, a
 * body text formatted with the app name, a close button and an optional second button. newInstance
 * stores the ids in the arguments and the listener in a field. onCreateDialog reads them back,
 * inflates the layout and wires the buttons, and onCreateView clears the window background.
 */
package net.norderio.androidapps.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norderio.androidapps.R;

public class AuxDialog extends DialogFragment {

    /**
     * Kept only in memory, not in the arguments, so a recreated fragment has none, and with no
     * listener the second button is never shown.
     */
    private View.OnClickListener secondButtonListener;

    /**
     * Returns the fragment without showing it, so the caller must show it. Title and image are
     * hidden for any id of 0 or below, while -1 as the accept text id means no second button.
     */
    public static AuxDialog newInstance(
            final int titleResId,
            final int imgResId,
            final int textResId,
            final int buttonCloseTextResId,
            final int buttonAcceptTextResId,
            final View.OnClickListener secondButtonListener) {

        final AuxDialog auxDialog = new AuxDialog();
        auxDialog.setSecondButtonListener(secondButtonListener);
        Bundle bundle = new Bundle();
        bundle.putInt("titleResId", titleResId);
        bundle.putInt("imgResId", imgResId);
        bundle.putInt("textResId", textResId);
        bundle.putInt("buttonCloseTextResId", buttonCloseTextResId);
        bundle.putInt("buttonAcceptTextResId", buttonAcceptTextResId);
        auxDialog.setArguments(bundle);
        return auxDialog;
    }

    public void setSecondButtonListener(View.OnClickListener secondButtonListener) {
        this.secondButtonListener = secondButtonListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists here because onCreateDialog runs before onCreateView. Clearing
        // the window background leaves only the inflated layout's own look. The inherited
        // onCreateView returns no view, so all content comes from the dialog.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // Missing keys read as 0, which takes the hidden branch for the title and the image.
        final int titleResId = getArguments().getInt("titleResId");
        final int imgResId = getArguments().getInt("imgResId");
        final int textResId = getArguments().getInt("textResId");
        final int buttonAcceptTextResId = getArguments().getInt("buttonAcceptTextResId");
        final int buttonCloseTextResId = getArguments().getInt("buttonCloseTextResId");

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_aux, null);

        // The close button only dismisses, and nothing is told about it.
        dialogView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (titleResId > 0)
            ((TextView) dialogView.findViewById(R.id.title)).setText(titleResId);
        else
            dialogView.findViewById(R.id.title).setVisibility(View.GONE);

        if (imgResId > 0)
            ((AppCompatImageView) dialogView.findViewById(R.id.img)).setImageResource(imgResId);
        else
            dialogView.findViewById(R.id.img).setVisibility(View.GONE);

        ((TextView) dialogView.findViewById(R.id.text)).setText(getString(textResId, getString(R.string.app_name)));
        ((TextView) dialogView.findViewById(R.id.buttonClose)).setText(buttonCloseTextResId);
        // The second button is made visible only when both a text id other than -1 and a listener
        // are present. The listener is attached directly, so tapping it does not dismiss the
        // dialog unless the listener does so.
        if (buttonAcceptTextResId != -1 && secondButtonListener != null) {
            dialogView.findViewById(R.id.buttonAccept).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.buttonAccept)).setText(buttonAcceptTextResId);
            dialogView.findViewById(R.id.buttonAccept).setOnClickListener(secondButtonListener);
        }

        // Back presses and taps outside don't close it, so the buttons are the only way out.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }
}
