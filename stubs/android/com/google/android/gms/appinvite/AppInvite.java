// Stand-in for App Invites: no invitation service is here, so the invitation lookup finds one only
// when the activity was started with an intent that carries an invitation deep link (see
// AppInviteReferral); otherwise the lookup is unsuccessful.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {

    public static final Api<Void> API = new Api<>();

    public static final InvitationApi AppInviteApi = new InvitationApi();

    private AppInvite() {
    }

    public static final class InvitationApi {

        private InvitationApi() {
        }

        /**
         * The deep link is never launched here, whatever autoLaunchDeepLink says; the caller
         * reads it from the result.
         */
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client,
                Activity activity, boolean autoLaunchDeepLink) {
            final Intent intent = activity.getIntent();
            final Status status = new Status(AppInviteReferral.getDeepLink(intent) != null);
            return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public Intent getInvitationIntent() {
                    return status.isSuccess() ? intent : null;
                }
            });
        }
    }
}
