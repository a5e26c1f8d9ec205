/*
 * Registration screen for email sign-up: the layout is inflated once and reused when the fragment
 * is rebuilt with saved state, and its terms, privacy, sign-up and login controls forward to a
 * RegisterPresenter. The presenter is created in onActivityCreated, which the fragment lifecycle
 * runs after onCreateView, so the click listeners only read the presenter field when tapped.
 * submit hides the keyboard and hands the three field texts to the presenter, and setError extends
 * the inherited error display with the repeat-password field.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.presenters.RegisterPresenter;
import net.norderio.androidapps.ui.presenters.WebViewPresenter;

public class RegisterFragment extends AbstractLoginFragment
{
    private CustomEditText repeatPasswordView;
    private RegisterPresenter presenter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Built here because it needs the host cast to LTMActivity, which getActivity can supply
        // at this point; a host of any other type fails the cast.
        presenter = new RegisterPresenter(this, (LTMActivity)getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        if (savedInstanceState != null && rootView != null) // Return the layout that already exists, for example when a configuration change rotated the device
        {
            // A view can have only one parent, so the kept rootView is detached from its old
            // container before being returned; adding it again while still attached would throw.
            if (rootView.getParent() != null)
            {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        }
        else
        {
            rootView = inflater.inflate(R.layout.fragment_register, container, false);

            // Only runs on fresh inflation; the reuse branch above relies on the setup already
            // done on the kept view.
            initView();

            // Change the text of the 2 social login buttons
            ((TextView)rootView.findViewById(R.id.google_login_button_text)).setText(R.string.session_register_google);
            ((TextView)rootView.findViewById(R.id.facebook_login_button_text)).setText(R.string.session_register_facebook);

            // Kept in a field so submit and setError can reach the extra field later.
            repeatPasswordView = (CustomEditText)rootView.findViewById(R.id.repeat_password);

            rootView.findViewById(R.id.terms_conditions_text).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    presenter.loadWebView(WebViewPresenter.SECTION_TERMS);
                }
            });

            rootView.findViewById(R.id.privacy_policy_text).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    presenter.loadWebView(WebViewPresenter.SECTION_PRIVACY);
                }
            });

            rootView.findViewById(R.id.email_sign_up_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    submit();
                }
            });

            rootView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    presenter.signIn();
                }
            });
        }
        return rootView;
    }

    protected void submit()
    {
        // No focused view means there is no keyboard to dismiss; the window token is taken from
        // rootView.
        if (getActivity().getCurrentFocus() != null) // Hide the keyboard if needed
        {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        presenter.attemptRegister(mEmailView.getText(), mPasswordView.getText(), repeatPasswordView.getText());
    }

    @Override
    public void setError(String whichField, String errorText)
    {
        // The parent handles its own fields first, and this override only adds the
        // "repeat_password" key: setError("repeat_password", text) shows text on the repeat field
        // as well.
        super.setError(whichField, errorText);
        if (whichField.equals("repeat_password"))
        {
            repeatPasswordView.setError(errorText);
        }
    }
}
