/*
 * Shows an awarded medal with its name, its description worked into a sentence and its image. It
 * closes itself on a tap or after five seconds and tells an optional listener when it goes. The
 * medal's texts and image URL travel in the arguments, while the listener and the timer handler
 * are fields. onCreateDialog builds the view and schedules the automatic close, and onDismiss
 * notifies the listener and cancels that close. It extends the framework DialogFragment, not the
 * support one.
 */
package net.norderio.androidapps.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Picture;

public class MedalDialog  extends DialogFragment {

    /**
     * Not in the arguments, so a recreated dialog has none and onDismiss skips the callback.
     */
    private DismissListener dismissListener;
    private Handler handler;

    public static MedalDialog newInstanceWithListener(Medal medal, DismissListener onClickDismissListener) {

        final MedalDialog medalDialog = new MedalDialog();
        medalDialog.setDismissListener(onClickDismissListener);
        Bundle bundle = new Bundle();
        bundle.putString("medalName", medal.getName());
        bundle.putString("medalDescription", medal.getDescription());
        // Only the image's cache URL is stored, and onCreateDialog rebuilds a Picture from it.
        bundle.putString("medalImage", medal.getImage().getCacheUrl());
        medalDialog.setArguments(bundle);
        return medalDialog;
    }

    public void setDismissListener(DismissListener onClickDismissListener) {
        this.dismissListener = onClickDismissListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setWindowAnimations(R.style.MedalDialogAnimation);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_medal, null);

        final String name = getArguments().getString("medalName");
        final String description = getArguments().getString("medalDescription");
        final Picture img = new Picture(getArguments().getString("medalImage"));

        ((TextView) dialogView.findViewById(R.id.medal_title)).setText(name);
        // Lowercases just the first character so the description reads mid-sentence in the medal
        // string, e.g. "Won ten draws" becomes "won ten draws".
        char[] chars = description.toCharArray();
        chars[0] = Character.toLowerCase(chars[0]);
        ((TextView) dialogView.findViewById(R.id.medal_content)).setText(getString(R.string.generic_winned_medal, new String(chars)));
        img.fillWithPicasso((ImageView) dialogView.findViewById(R.id.medal_image), 0, 0, EnumSet.noneOf(Picture.Flag.class), null);
        dialogView.findViewById(R.id.medal_trophy).setVisibility(View.VISIBLE);
        // A tap anywhere on the content closes it.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedalDialog.this.dismiss();
            }
        });

        // Created on the thread running onCreateDialog, so the runnable runs there too.
        // dismissAllowingStateLoss is used because the 5000 ms delay can end after the activity
        // has saved its state, when a plain dismiss would throw.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, 5000);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener hears about every close, whether by tap, by timeout or by the system.
        if (dismissListener != null)
            dismissListener.onDismissMedalDialog();
        // Drops the pending five-second close so it can't fire after a manual dismiss.
        handler.removeCallbacksAndMessages(null);
    }

    public interface DismissListener {
        void onDismissMedalDialog();
    }
}
