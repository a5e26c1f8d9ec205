/*
 * Builds an invite screen with one button for each channel, and every click calls the matching
 * method on InviteFriendsPresenter. The Messenger, Twitter and WhatsApp buttons get a listener
 * only when their app package is installed. Otherwise they are dimmed and get no listener here.
 * The Facebook, email and "others" buttons always get a listener. The title text depends on
 * whether the "points" feature is active.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.presenters.InviteFriendsPresenter;
import net.norderio.androidapps.utils.PackageUtils;

public class InviteFriendsFragment extends LTMFragment {

    private InviteFriendsPresenter inviteFriendsPresenter;

    public InviteFriendsFragment() {
        // The presenter is built in the constructor and gets this fragment.
        inviteFriendsPresenter = new InviteFriendsPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invite_friends, container, false);

        rootView.findViewById(R.id.invite_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriendsPresenter.inviteFacebook();
            }
        });

        // With the "points" feature off, the title switches to the text without points.
        if (AppApplication.isFeatureActive("points")) {
            ((TextView) rootView.findViewById(R.id.invite_friends_title)).setText(R.string.invite_friends_title);
        } else {
            ((TextView) rootView.findViewById(R.id.invite_friends_title)).setText(R.string.invite_friends_title_no_points);
        }

        // Each optional channel is checked by the package name of its app.
        if (PackageUtils.isPackageInstalled("com.facebook.orca")) {
            rootView.findViewById(R.id.invite_messenger).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inviteFriendsPresenter.inviteMessenger();
                }
            });
        } else {
            // A missing app leaves the button at 30% opacity and without a listener from this
            // code.
            rootView.findViewById(R.id.invite_messenger).setAlpha(0.3f);
        }

        if (PackageUtils.isPackageInstalled("com.twitter.android")) {
            rootView.findViewById(R.id.invite_twitter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inviteFriendsPresenter.inviteTwitter();
                }
            });
        } else {
            rootView.findViewById(R.id.invite_twitter).setAlpha(0.3f);
        }

        rootView.findViewById(R.id.invite_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriendsPresenter.inviteFacebook();
            }
        });

        if (PackageUtils.isPackageInstalled("com.whatsapp")) {
            rootView.findViewById(R.id.invite_whatsapp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inviteFriendsPresenter.inviteWhatsapp();
                }
            });
        } else {
            rootView.findViewById(R.id.invite_whatsapp).setAlpha(0.3f);
        }

        // Email and "others" are offered without any package check.
        rootView.findViewById(R.id.invite_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriendsPresenter.inviteMail();
            }
        });

        rootView.findViewById(R.id.invite_others).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriendsPresenter.inviteOthers();
            }
        });

        return rootView;
    }
}
