/*
 * Builds the password login form once and keeps the inflated view in rootView, so a re-created
 * fragment hands back the same view with its typed text. The sign-in button hides the keyboard and
 * passes the email and password fields' text to loginPresenter. The register button asks
 * loginPresenter to create an account. Errors reported for the "nick" field are also shown on the
 * email input.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import net.norderio.androidapps.R;

/**
 * Login form of the login screen: password login, plus the social buttons of AbstractLoginFragment.
 */
public class LoginFragment extends AbstractLoginFragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        if (savedInstanceState != null && rootView != null) // Return the layout that already exists, for example when a configuration change rotated the device
        {
            // Android will not add a view that still has a parent, so the kept view is detached
            // from its old container before it is returned.
            if (rootView.getParent() != null)
            {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        }
        else
        {
            rootView = inflater.inflate(R.layout.fragment_login, container, false);

            initView();

            rootView.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    submit();
                }
            });

            rootView.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    loginPresenter.createAccount();
                }
            });
        }
        return rootView;
    }

    protected void submit()
    {
        // The keyboard is hidden only when some view of the activity has focus; it uses rootView's
        // window token, so rootView must be attached at this point.
        if (getActivity().getCurrentFocus() != null) // Hide the keyboard if needed
        {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        loginPresenter.attemptLoginPassword(mEmailView.getText(), mPasswordView.getText());
    }

    @Override
    public void setError(String whichField, String errorText)
    {
        // The base class handles the field first; only "nick" is also mapped here, and any other
        // field name reaches only super.
        super.setError(whichField, errorText);
        // LoginPresenter reports the login id field as "nick"; here it is the email field
        if (whichField.equals("nick"))
        {
            mEmailView.setError(errorText);
        }
    }
}
