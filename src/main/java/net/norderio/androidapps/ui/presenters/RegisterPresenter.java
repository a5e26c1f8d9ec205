/*
 * Validates the sign-up form and registers the account through RegisterParser. attemptRegister
 * checks the password, the repeated password and the email in turn, setting or clearing each
 * field's error. Only when all three pass does it show a progress dialog and send the request. On
 * success the user is saved and password login is recorded as the login method. The fragment is
 * then told a profile must be created, and the medals are shown.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.login.RegisterParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.activities.LoginActivity;
import net.norderio.androidapps.ui.activities.WebViewActivity;
import net.norderio.androidapps.ui.fragments.RegisterFragment;

public class RegisterPresenter implements RegisterParser.RegisterParserListener {

    private final RegisterFragment fragment;
    private final LTMActivity activity;


    public RegisterPresenter(RegisterFragment fragment, LTMActivity activity){
        this.fragment = fragment;
        this.activity = activity;
    }


    public void signIn(){
        Intent i = new Intent(activity, LoginActivity.class);
        activity.startActivity(i);
        // Finishing this activity keeps back navigation from returning to the form.
        activity.finish();
    }


    public void attemptRegister(String email, String password, String repeatPassword){
        // Every field is checked even after one fails, so all errors show at once; a field that
        // now passes has its old error cleared with null.
        boolean error = false;

        if(TextUtils.isEmpty(password)) {
            fragment.setError("password", fragment.getString(R.string.error_password_empty));
            error = true;

        } else if (!isValidPassword(password)) {
            fragment.setError("password", fragment.getString(R.string.error_password_too_short));
            error = true;

        } else {
            fragment.setError("password", null);
        }

        // Compared even when the password itself failed, so a mismatch is reported alongside that
        // error.
        if (!password.equals(repeatPassword)) {
            fragment.setError("repeat_password", fragment.getString(R.string.error_passwords_not_match));
            error = true;
        } else {
            fragment.setError("repeat_password", null);
        }

        if (TextUtils.isEmpty(email)) {
            fragment.setError("email", fragment.getString(R.string.error_email_empty));
            error = true;

        } else if (!isValidEmail(email)) {
            fragment.setError("email", fragment.getString(R.string.error_invalid_email));
            error = true;

        } else {
            fragment.setError("email", null);
        }


        if(!error){
            activity.showLoadDialog(R.string.register_progress);
            new RegisterParser(this, email, password).execute();
        }
    }


    private boolean isValidEmail(String value) {
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
    private boolean isValidPassword(String value) {
        // At least six characters: "abc12" fails and "abc123" passes.
        return value.length() >= 6;
    }







    @Override
    public void onRegisterComplete(LTMUser user, ArrayList<Medal> medals, Points points) {
        UserDataSource.saveUser(user);

        // Records PASSWORD_LOGIN as loginMethod in the private "login" preferences.
        AppApplication.getContext().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putInt("loginMethod", LoginPresenter.PASSWORD_LOGIN).apply();

        fragment.setMustCreateProfile(true);
        activity.getMedalsManager().showMedals(medals, points);
    }

    @Override
    public void onRegisterError(String errorMessage) {
        fragment.showError(errorMessage);
    }


    public void loadWebView(int section) {
        // Built from the application context, with the given section passed as an extra.
        Intent i = new Intent(AppApplication.getInstance(), WebViewActivity.class);
        i.putExtra("section", section);
        activity.startActivity(i);
    }
}
