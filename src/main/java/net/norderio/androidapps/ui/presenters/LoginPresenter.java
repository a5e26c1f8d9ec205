/*
 * Runs sign-in by nick and password, by Google or by Facebook, and every path ends in a
 * LoginParser whose callbacks return here. On success or on a ban, the user is stored along with
 * the chosen method, which goes under "loginMethod" in the "login" preferences. On an error,
 * logOut wipes the local session and signs out of both providers. loginMethod is set at the start
 * of each attempt and read only when saving, so it reflects the latest attempt. Only the password
 * path keeps its parser in loginParser, which blocks a second password attempt while one is
 * running.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.login.LoginParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.activities.RegisterActivity;
import net.norderio.androidapps.ui.fragments.AbstractLoginFragment;
import net.norderio.androidapps.utils.RC;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login presenter
 */
public class LoginPresenter implements LoginParser.LoginParserListener {

    /**
     * These values are saved as the login method; the social ones are also passed to LoginParser
     * as the provider.
     */
    public static final int PASSWORD_LOGIN = 0;
    public static final int GOOGLE_LOGIN = 1;
    public static final int FACEBOOK_LOGIN = 2;


    /**
     * Non-null only while a password login is running.
     */
    private LoginParser loginParser;
    private final AbstractLoginFragment fragment;
    private final LTMActivity activity;

    private int loginMethod;

    /**
     * Constructor
     *
     * @param fragment Login fragment
     * @param activity Activity for authentication
     */
    public LoginPresenter(AbstractLoginFragment fragment, LTMActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Create account (go to register activity)
     */
    public void createAccount() {
        // The login activity is finished, so going back from registration does not return to it.
        Intent createIntent = new Intent(activity, RegisterActivity.class);
        activity.startActivity(createIntent);
        activity.finish();
    }

    /**
     * Attempts to login the account specified by the login form.
     * If there are form errors (short password, missing nick), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLoginPassword(String nick, String password) {
        // A second call while the request is pending is ignored.
        if (loginParser == null) {
            this.loginMethod = PASSWORD_LOGIN;

            // Both fields are checked before deciding, so both errors can show at once, and a null
            // error clears a field's message. For example, the password "abc" has 3 characters and
            // is rejected.
            boolean cancel = false;

            // Check for a valid password, if the user entered one.
            if (TextUtils.isEmpty(password) || password.length() < 4) {
                fragment.setError("password", activity.getString(R.string.error_invalid_password));
                cancel = true;
            } else {
                fragment.setError("password", null);
            }

            // Check for a valid nick
            if (TextUtils.isEmpty(nick)) {
                fragment.setError("nick", activity.getString(R.string.error_field_required));
                cancel = true;
            } else {
                fragment.setError("nick", null);
            }

            if (!cancel) {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                activity.showLoadDialog(R.string.generic_loading);
                loginParser = new LoginParser(this, nick, password);
                loginParser.execute();
            }
        }
    }

    /**
     * Login with google account
     *
     * @param acct signed google account
     */
    public void attemptLoginGoogle(final GoogleSignInAccount acct) {
        this.loginMethod = GOOGLE_LOGIN;
        // The photo URL may be null, in which case an empty string is sent instead.
        loginSocial(acct.getId(), acct.getEmail(), acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "", GOOGLE_LOGIN);
    }

    /**
     * Login with facebook account
     *
     * @param token Facebook token
     */
    public void attemptLoginFacebook(final AccessToken token) {
        this.loginMethod = FACEBOOK_LOGIN;

        // Asks the Graph API for the current user's email and user_friends fields; the login
        // continues inside the callback once the asynchronous request completes.
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The id comes from the request's access token rather than from the JSON,
                        // so it is there even when the response object is null. The email stays
                        // empty when it is missing, null or unreadable, and the login goes ahead
                        // with it anyway.
                        String id = response.getRequest().getAccessToken().getUserId();
                        String email = "";
                        if (object != null) {
                            try {
                                if (object.has("email") && !object.isNull("email")) {
                                    email = object.getString("email");
                                }
                            } catch (JSONException e) {
                                RC.log(Log.ERROR, "Error attemptLoginFacebook parsing email");
                            }
                        }
                        loginSocial(id, email, "", FACEBOOK_LOGIN);
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email, user_friends");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Login with social account (google and facebook)
     *
     * @param id        User id
     * @param email     User email
     * @param avatarUrl User avatar if its provide
     * @param provider  1 for google, 2 for facebook
     */
    private void loginSocial(String id, String email, String avatarUrl, int provider) {
        // This parser is not kept in loginParser, so the password guard does not see it.
        new LoginParser(this, id, email, avatarUrl, provider).execute();
    }

    /**
     * Save login method used
     */
    private void saveLoginMethod() {
        // apply writes asynchronously; the value stored is the method of the attempt that just
        // finished.
        AppApplication.getContext().getSharedPreferences("login", Context.MODE_PRIVATE)
                .edit()
                .putInt("loginMethod", this.loginMethod)
                .apply();
    }


    //#############################################
    // LoginListener
    //#############################################

    @Override
    public void onLoginComplete(LTMUser user, boolean mustCreateProfile, ArrayList<Medal> awardedMedals, Points points) {
        // Clearing loginParser first re-enables password attempts. The user is saved before the
        // method, and both are saved before the fragment learns whether a profile must be created.
        loginParser = null;
        activity.hideLoadDialog();

        UserDataSource.saveUser(user);
        saveLoginMethod();
        fragment.setMustCreateProfile(mustCreateProfile);
        activity.getMedalsManager().showMedals(awardedMedals, points);
    }

    @Override
    public void onLoginError(String message) {
        loginParser = null;
        // The error is shown first; logOut then clears any stored session and also signs out of
        // Facebook or Google.
        activity.showError(message);
        logOut();
        RC.log(Log.ERROR, "LoginPresenter: Error onLoginError: " + message);
    }

    @Override
    public void onLoginBanned(LTMUser user, String message) {
        // A banned user is still saved together with the login method before the fragment shows
        // the ban message.
        loginParser = null;
        activity.hideLoadDialog();

        RC.log(Log.ERROR, "LoginPresenter: Banned: " + message);
        UserDataSource.saveUser(user);
        saveLoginMethod();
        fragment.showBanned(message);
    }

    @Override
    public void onLoginCancel() {
        // Only the parser and the loading dialog are reset; no session data is touched.
        loginParser = null;
        activity.hideLoadDialog();
    }

    /**
     * Log out method (session stuff). Clean all session data and deauthorize actual session.
     */
    public static void logOut() {
        // Static so that other screens can call it. It clears the user, login, notifications and
        // draft preferences with asynchronous apply.
        Context ctx = AppApplication.getContext();
        ctx.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
        ctx.getSharedPreferences("login", Context.MODE_PRIVATE).edit().clear().apply();
        ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().clear().apply();
        ctx.getSharedPreferences("draft", Context.MODE_PRIVATE).edit().clear().apply();
        // Sign out of Facebook account
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        // Sign out of Google account
        if (AppApplication.getGoogleApiClient() != null && AppApplication.getGoogleApiClient().isConnected()) {
            Auth.GoogleSignInApi.signOut(AppApplication.getGoogleApiClient());
        }

        // Remove all Firebase App Indexing API data
        Task<Void> task = FirebaseAppIndex.getInstance().removeAll();
        // Removing every App Indexing entry also drops the user's posts indexed by ListPresenter;
        // the outcome is only logged.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                RC.log(Log.INFO, "App Indexing API: Successfully removed all");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                RC.log(Log.ERROR, "App Indexing API: Failed to remove all, " + e.getMessage());
            }
        });
    }
}
