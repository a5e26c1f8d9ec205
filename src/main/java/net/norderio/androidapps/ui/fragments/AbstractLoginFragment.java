/*
 * Base for login screens that offers Facebook and Google sign-in and passes each result to a
 * LoginPresenter. initView finds the email and password fields and creates a LoginButton that is
 * never added to the layout. Clicks on the layout's own Facebook button show a loading dialog and
 * click that hidden button, and the result arrives through the activity's callback manager. Google
 * sign-in starts an intent whose result is handled in onActivityResult. The presenter reports back
 * through setError, showBanned and setMustCreateProfile.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.activities.AbstractLoginActivity;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.presenters.LoginPresenter;
import net.norderio.androidapps.utils.RC;

public class AbstractLoginFragment extends LTMFragment {

	/**
	 * Request code used to recognise the Google sign-in result in onActivityResult.
	 */
	protected static final int RC_SIGN_IN = 0;

	protected CustomEditText mEmailView;
	protected CustomEditText mPasswordView;
	protected LoginButton facebookLoginButton;
	protected LoginPresenter loginPresenter;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The hosting activity must be an LTMActivity here and an AbstractLoginActivity below, or
		// the casts throw ClassCastException.
		loginPresenter = new LoginPresenter(this, (LTMActivity)getActivity());

		// facebookLoginButton must already exist (initView creates it) before this runs. The
		// Facebook SDK delivers results through the activity's CallbackManager.
		facebookLoginButton.registerCallback(((AbstractLoginActivity)getActivity()).getfacebookCallbackManager(),
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult result) {
						attemptFacebookLogin(result);
					}

					@Override
					public void onCancel() {
						// Cancelling only removes the loading dialog shown when the Facebook
						// button was clicked.
						hideLoadDialog();
					}

					@Override
					public void onError(FacebookException error) {
						showError(R.string.error_facebook_login);
					}

					void attemptFacebookLogin(LoginResult result) {
						loginPresenter.attemptLoginFacebook(result.getAccessToken());

					}
				});
	}

	protected void initView() {

		// Keeps the keyboard hidden when the screen opens, even though it has text fields.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mEmailView = (CustomEditText) rootView.findViewById(R.id.email);
		mPasswordView = (CustomEditText) rootView.findViewById(R.id.password);

		// This button is created in code and never attached to the view tree; it only requests the
		// read permissions and starts the Facebook flow through performClick.
		facebookLoginButton = new LoginButton(getActivity());

		facebookLoginButton.setReadPermissions("user_friends", "email", "public_profile");

		rootView.findViewById(R.id.facebook_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading dialog is shown before the Facebook flow starts, and onCancel above
				// hides it again.
				showLoadDialog(R.string.generic_loading);
				facebookLoginButton.performClick();
			}
		});

		rootView.findViewById(R.id.google_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadDialog(R.string.generic_loading);
				// Uses the GoogleApiClient shared through AppApplication. The result returns to
				// this fragment's onActivityResult under RC_SIGN_IN.
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(AppApplication.getGoogleApiClient());
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		});


	}

	public void setMustCreateProfile (boolean mustCreateAccount) {
		// Ignored when the fragment has no activity, for example after detaching.
		if (getActivity()!=null) ((AbstractLoginActivity)getActivity()).setMustCreateProfile(mustCreateAccount);
	}
	public void showBanned(String message) {


		// The alert cannot be cancelled, and its only button closes the app, so the user cannot go
		// back into the login screen.
		new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AppApplication.closeApp(getActivity());
					}
				})
				.show();
	}

	public void setError(String errorTag, String errorMessage) {

		// Only the tags "email" and "password" set a field error; any other tag is ignored.
		// errorTag must not be null.
		if (errorTag.equals("email")) {
			mEmailView.setError(errorMessage);
		}

		if (errorTag.equals("password")) {
			mPasswordView.setError(errorMessage);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes are only handled by super.
		if (requestCode == RC_SIGN_IN) {
			// A null result and a failed result both show the same error_500 message.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result != null) {
				if (result.isSuccess()) {
					RC.log(Log.DEBUG, "GoogleSignIn Sucess, DisplayName: " + result.getSignInAccount().getDisplayName());
					loginPresenter.attemptLoginGoogle(result.getSignInAccount());
				} else {

					showError(R.string.error_500);

				}
			} else {
				showError(R.string.error_500);

			}
		}
	}
}
