/*
 * Sends a post's new title and description to the server while a blocking load dialog is shown,
 * then reports the outcome on the edit screen.
 */
package net.norderio.androidapps.ui.presenters;

import android.support.v4.util.SimpleArrayMap;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.content.UpdatePostParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.EditPostActivity;

/**
 * Logic to edit a post
 */
public class EditPostPresenter extends LTMPresenter implements UpdatePostParser.UpdatePostListener {
	private EditPostActivity activity;
	private int postId;

	/**
	 * Creates a new edit post presenter
	 */
	public EditPostPresenter(EditPostActivity activity, int postId) {
		this.activity = activity;
		this.postId = postId;
	}

	@Override
	public void reload() {
		// Don't refresh information
	}

	public void submit(String title, String description) {
		// The post id fixed at construction is sent with every submit.
		parser = new UpdatePostParser(this, postId, title, description);
		parser.execute();
		activity.showLoadDialog(R.string.generic_sending);
	}

	@Override
	public void onUpdatePostSuccess(ArrayList<Medal> medals, Points points) {
		activity.hideLoadDialog();
		// The points go to the medals manager together with the medals.
		activity.getMedalsManager().showMedals(medals, points);
		parser = null;
	}

	@Override
	public void onUpdatePostError(SimpleArrayMap<String, String> errors) {
		activity.hideLoadDialog();
		parser = null;

		// Errors keyed "title" or "description" appear next to that field; any other key is shown
		// as a general error, one per entry.
		for (int i=0; i<errors.size(); i++) {
			if (errors.keyAt(i).equals("title") || errors.keyAt(i).equals("description")) {
				activity.showErrorMessageField(errors.keyAt(i), errors.valueAt(i));
			}
			else {
				activity.showError(errors.valueAt(i));
			}
		}
	}
}
