/*
 * Gives screen fragments a shared rootView, a login guard and a set of dialog calls that are
 * forwarded to the host activity, which is cast to LTMActivity. Each forwarding method checks
 * getHost first, so calls made after the fragment is detached are dropped instead of failing.
 */
package net.norderio.androidapps.ui.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.ui.activities.LTMActivity;

/**
 * Base for the app's screen fragments. The load dialog and the error dialogs belong to the host
 * LTMActivity, so a dialog opened by the activity can be closed by its fragment and the other way
 * round.
 */
public class LTMFragment extends Fragment {

    /**
     * Kept across view recreation, so retained fragments can reuse their view.
     */
    protected View rootView;

    /**
     * Set in the constructor, so checkIfNeedsLogin in onCreateView already sees it.
     */
    protected boolean needsLogin = false;

    /**
     * Returns true and closes the screen when it requires login and no user is logged in, so
     * callers can skip building their view.
     */
    protected boolean checkIfNeedsLogin() {
        if (needsLogin && !UserDataSource.isLogged()) {
            // finish closes the whole host activity, not just this fragment.
            if (getActivity() != null)
                getActivity().finish();
            return true;
        }
        return false;
    }

    public void showLoadDialog(int stringId) {
        // getHost is null once the fragment is detached, and then host() would return null too.
        if (getHost() != null)
            host().showLoadDialog(stringId);
    }

    public void hideLoadDialog() {
        if (getHost() != null)
            host().hideLoadDialog();
    }

    public void showError(int errorTextId) {
        // The int form resolves the string first, which needs an attached fragment; getString
        // throws when it is not.
        showError(getString(errorTextId), false);
    }

    public void showError(String error) {
        showError(error, false);
    }

    public void showError(String error, boolean finish) {
        if (getHost() != null)
            host().showError(error, finish);
    }

    /**
     * The cast fails with a ClassCastException if the host activity does not extend LTMActivity.
     */
    private LTMActivity host() {
        return (LTMActivity) getActivity();
    }
}
