/*
 * Base for profile screens with pull-to-refresh that keeps the profile nick and delays reloads
 * until the fragment has resumed. Subclasses must assign layout and presenter. reload either calls
 * the presenter right away or sets mustReload, which onResume then uses once. The nick is written
 * to the saved state and read back on recreation.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;

import net.norderio.androidapps.ui.custom_views.SwipeRefreshLoading;
import net.norderio.androidapps.ui.presenters.LTMPresenter;

public abstract class AbstractProfileFragment extends LTMFragment implements SwipeRefreshLayout.OnRefreshListener {

	protected String nick;
	protected SwipeRefreshLoading layout;
	protected LTMPresenter presenter;

	public void setLoading(boolean loading) {
		layout.setRefreshing(loading);

	}

	protected boolean mustReload = false;
	/**
	 * Set in onResume and never cleared here, so after the first resume every reload runs at once.
	 */
	protected boolean resumed = false;


	public void setNick(String nick) {
		this.nick = nick;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null ) {
			// Falls back to an empty nick when the saved state has no entry.
			nick = savedInstanceState.getString("nick", "");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("nick", nick);

		super.onSaveInstanceState(outState);
	}


	@Override public void onResume() {
		super.onResume();

		if (mustReload) {
			layout.setRefreshing(true);
			presenter.reload();
			mustReload = false;
		}

		resumed = true;

	}

	public void reload () {

		// If reload is called before the first onResume, only mustReload is set; onResume then
		// shows the spinner and reloads exactly once.
		if (!resumed) mustReload = true;
		else {
			layout.setRefreshing(true);
			presenter.reload();
			mustReload = false;
		}
	}

	@Override
	public void showError(String error) {
		// Stops the refresh spinner so an error never leaves it running.
		layout.setRefreshing(false);
		super.showError(error);
	}
}
