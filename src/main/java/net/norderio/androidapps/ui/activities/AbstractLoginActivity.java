/*
 * Subclasses share a lazily created Facebook callback manager and a single rule for leaving login.
 * onActivityResult feeds every result to that manager before the normal dispatch runs.
 * setMustCreateProfile stores the server's answer both here and in AppApplication. Once the medals
 * finish, onShownAllMedals opens either profile creation or the main screen and closes this one.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;

import com.facebook.CallbackManager;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;

/**
 * Base for the login and register screens. It owns the Facebook callback manager that the login
 * fragment registers on, and decides where the app goes once the login medals have been shown.
 */
public abstract class AbstractLoginActivity extends LTMActivity {

    /**
     * Null until getfacebookCallbackManager first runs, so it is always read through that method.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * Set by the login fragment once the server has answered; true sends the user to create the
     * profile instead of the main screen.
     */
    private boolean mustCreateProfile = false;

    /**
     * Created on first use, since the fragment may ask for it before this activity's onCreate
     * returns.
     */
    public CallbackManager getfacebookCallbackManager() {
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }
        return facebookCallbackManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login result comes back here; the Google sign-in result goes on to the
        // fragment that started it through super.
        getfacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        // Passed on after Facebook has seen it, so results meant for fragments still reach them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setMustCreateProfile(boolean mustCreateProfile) {
        this.mustCreateProfile = mustCreateProfile;
        // Mirrored app-wide so ChangeProfileActivity still knows a profile must be created even
        // when it is reached without the extra.
        AppApplication.setMustCreateProfile(mustCreateProfile);
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {
        Intent intent;
        if (mustCreateProfile) {
            intent = new Intent(this, ChangeProfileActivity.class);
            // The extra makes ChangeProfileActivity go on to the suggested friends after saving,
            // instead of returning to a profile.
            intent.putExtra("mustCreateProfile", true);
        } else {
            // MainActivity rebuilds its pages for the logged user and shows the points earned.
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("refreshFragments", true);
            // Null points are left out, so the main screen then gets no pendingPoints extra.
            if (pointsToSend != null) {
                intent.putExtra("pendingPoints", pointsToSend);
            }
        }
        startActivity(intent);
        // Finishing keeps the login screen out of the back stack.
        finish();
    }
}
