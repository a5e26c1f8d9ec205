/*
 * Loads the current draw for the draw screen and sends the user's participation in it. The last
 * loaded draw, point balance and email are kept for the fragment to read. Loading uses the
 * inherited parser field and restarts on every onResume through reload. Load results reach the
 * fragment only while it is still added. Participation is single-flight: participating blocks new
 * sends until a callback arrives, and pendingParticipations holds the amount to subtract from the
 * local points on success.
 */
package net.norderio.androidapps.ui.presenters;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.draw.GetDrawParser;
import net.norderio.androidapps.data.net.draw.ParticipateDrawParser;
import net.norderio.androidapps.definition.Draw;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.fragments.DrawFragment;

/**
 * Logic for Draw view
 */
public class DrawPresenter extends LTMPresenter implements GetDrawParser.GetDrawListener, ParticipateDrawParser.ParticipateDrawListener {
	private Draw currentDraw;
	private int userPoints;
	private String userMail;
	private boolean participating = false;
	private int pendingParticipations = 0;

	private DrawFragment fragment;

	/**
	 * Creates a new presenter
	 */
	public DrawPresenter(DrawFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void reload() {
		// Any earlier parser is cancelled before it is replaced, so an older load cannot overwrite
		// a newer one.
		cancelParser();

		parser = new GetDrawParser(this);
		parser.execute();
	}

	public void onResume() {
		reload();
	}

	/**
	 * Requires a loaded currentDraw; calls made while a participation is pending are ignored.
	 */
	public void sendParticipation(int amount) {
		if (!participating) {
			AppApplication.logEvent("More", "Draw", "Participate");
			new ParticipateDrawParser(this, currentDraw.getId(), amount).execute();
			participating = true;
			pendingParticipations = amount;
		}
	}

	@Override
	public void loadDrawComplete(Draw currentDraw, ArrayList<Draw> futuredraws, ArrayList<Draw> previousDraws, int userPoints, String userMail) {
		if (fragment.isAdded()) {
			fragment.hideLoading();
			// A null draw shows the empty state; the stored draw, points and email keep their
			// earlier values.
			if (currentDraw != null) {
				this.currentDraw = currentDraw;
				this.userPoints = userPoints;
				this.userMail = userMail;

				fragment.prepareView(currentDraw, futuredraws, previousDraws);
			}
			else {
				fragment.showEmpty(futuredraws, previousDraws);
				parser = null;
				return;
			}
		}
		parser = null;
	}

	@Override
	public void loadDrawError(String error) {
		if (fragment.isAdded()) {
			fragment.hideLoading();
			fragment.showError(error);
		}
		parser = null;
	}

	@Override
	public void participateComplete(ArrayList<Medal> medals, Points points) {
		fragment.participateComplete(medals, points);

		participating = false;
		// Points are updated locally: with 50 points and 3 participations, getUserPoints returns
		// 47 without a reload.
		userPoints -= pendingParticipations;
		pendingParticipations = 0;
		parser = null;
	}

	@Override
	public void participateError(String error) {
		fragment.showError(error);

		participating = false;
		// On error the points stay unchanged and the pending amount is discarded.
		pendingParticipations = 0;
		parser = null;
	}

	public Draw getCurrentDraw() {
		return currentDraw;
	}

	public String getUserMail() {
		return userMail;
	}

	public int getUserPoints() {
		return userPoints;
	}
}
