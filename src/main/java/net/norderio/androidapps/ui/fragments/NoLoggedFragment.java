/*
 * Shown to a logged-out user. It inflates two buttons, each of which starts its own activity:
 * login_button opens LoginActivity and register_button opens RegisterActivity. It keeps no state
 * and calls no presenter.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.activities.LoginActivity;
import net.norderio.androidapps.ui.activities.RegisterActivity;

/**
 * The tab a logged-out user has in place of the notifications: it invites to log in or to sign up.
 */
public class NoLoggedFragment extends LTMFragment {

    public NoLoggedFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated anew on each call, with listeners set on the new buttons.
        rootView = inflater.inflate(R.layout.fragment_no_logged, container, false);

        rootView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity is not finished, so Back from either screen returns here.
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });

        rootView.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RegisterActivity.class));
            }
        });

        return rootView;
    }
}
