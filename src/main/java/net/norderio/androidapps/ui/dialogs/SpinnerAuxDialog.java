/*
 * Shows a non-cancelable dialog with an optional title, a message, a spinner of string options and
 * close and accept buttons, and reports the chosen position to a listener. The static factories
 * put every display value into the arguments bundle. They remove any fragment already held under
 * the same tag and show the new dialog in one transaction. onCreateDialog rebuilds the whole view
 * from those arguments, so a recreated dialog looks the same. Close always dismisses, while accept
 * dismisses only when the listener returns true.
 */
package net.norderio.androidapps.ui.dialogs;

import android.annotation.SuppressLint;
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;

public class SpinnerAuxDialog extends DialogFragment {


	/**
	 * Reads the string-array resource through the application context and hands the strings to the
	 * other overload, so the arguments only ever hold plain strings.
	 */
	public static SpinnerAuxDialog newInstance(String tag, FragmentManager fragmentManager, int titleResID, int textResId, int acceptButtonTextResID, int optionsArrayResId, int optionDefault, SpinnerAuxDialogListener listener) {

		return newInstance(tag, fragmentManager, titleResID, textResId, acceptButtonTextResID, AppApplication.getContext().getResources().getStringArray(optionsArrayResId), optionDefault, listener);


	}
	public static SpinnerAuxDialog newInstance(String tag, FragmentManager fragmentManager, int titleResID, int textResId, int acceptButtonTextResID, String[] options, int optionDefault, SpinnerAuxDialogListener listener) {

		SpinnerAuxDialog dialog = new SpinnerAuxDialog();
		// The listener is kept only in a field, not in the arguments. With no listener set, the
		// accept button never dismisses. A fragment listener is also the target fragment, so a
		// recreated dialog finds it again (or the activity, when that is the listener).
		dialog.setAcceptButtonListener(listener);
		if (listener instanceof Fragment)
			dialog.setTargetFragment((Fragment) listener, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("titleResId", titleResID);
		bundle.putInt("textResId", textResId);
		bundle.putInt("acceptButtonTextResId", acceptButtonTextResID);
		bundle.putStringArray("options", options);
		bundle.putInt("defaultPosition", optionDefault);
		dialog.setArguments(bundle);
		// Removing the fragment found under the same tag in the transaction that shows the new one
		// keeps one dialog per tag: calling twice with tag "x" leaves only the second dialog.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment previousFragment = fragmentManager.findFragmentByTag(tag);
		if (previousFragment != null) {
			transaction.remove(previousFragment);
		}


		// show(transaction, tag) adds the dialog and commits the transaction. The same tag comes
		// back to the listener, so one listener can tell several dialogs apart.
		dialog.show(transaction, tag);
		return dialog;

	}
	/**
	 * This field is not in the arguments, so it is empty after recreation until onCreateDialog
	 * looks it up again.
	 */
	private SpinnerAuxDialogListener acceptButtonListener;

	public void setAcceptButtonListener (SpinnerAuxDialogListener acceptButtonListener) {
		this.acceptButtonListener = acceptButtonListener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The support DialogFragment creates its dialog before onCreateView, so getDialog() is set
		// here. The transparent window background lets the custom layout draw its own background.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The target fragment is checked before the activity, so a listener fragment wins when
		// both implement the interface.
		if (acceptButtonListener == null && getTargetFragment() instanceof SpinnerAuxDialogListener)
			acceptButtonListener = (SpinnerAuxDialogListener) getTargetFragment();
		else if (acceptButtonListener == null && getActivity() instanceof SpinnerAuxDialogListener)
			acceptButtonListener = (SpinnerAuxDialogListener) getActivity();
		int titleResId = getArguments().getInt("titleResId");
		int textResId = getArguments().getInt("textResId");
		int acceptButtonTextResId = getArguments().getInt("acceptButtonTextResId");
		String[] options = getArguments().getStringArray("options");
		int defaultPosition = getArguments().getInt("defaultPosition");

		@SuppressLint("InflateParams") View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_spinner_aux, null);

		// A missing key reads as 0, so a title id of 0 or less hides the title view instead of
		// setting text.
		if (titleResId > 0) {
			((TextView)customView.findViewById(R.id.title)).setText(titleResId);
		}
		else {
			customView.findViewById(R.id.title).setVisibility(View.GONE);
		}

		((TextView)customView.findViewById(R.id.text)).setText(getString(textResId, getString(R.string.app_name)));

		final Spinner spinner = (Spinner)customView.findViewById(R.id.spinner);
		spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item, options));
		// defaultPosition is an index into options: 0 preselects the first entry.
		spinner.setSelection(defaultPosition);

		customView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		((TextView)customView.findViewById(R.id.buttonAccept)).setText(acceptButtonTextResId);
		customView.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener gets the dialog's tag and the spinner index. Returning false keeps
				// the dialog open, for example to reject the choice and let the user pick again.
				if (acceptButtonListener!= null && acceptButtonListener.onAcceptSpinnerDialog (getTag(), spinner.getSelectedItemPosition())) {
					dismiss();
				}
			}
		});

		// With cancelable off, back presses and outside touches do nothing, so only the two
		// buttons can close the dialog.
		setCancelable(false);

		return new AlertDialog.Builder(getActivity())
				.setView(customView)
				.create();
	}

	/**
	 * Implemented by the caller, which returns whether the dialog may close. optionSelected is a
	 * position in the options array passed to newInstance.
	 */
	public interface SpinnerAuxDialogListener {

		boolean onAcceptSpinnerDialog (String tag, int optionSelected);

	}
}
