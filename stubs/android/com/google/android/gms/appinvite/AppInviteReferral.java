// Stand-in for App Invites' referral reader: the deep link of an invitation is the string extra
// EXTRA_DEEP_LINK of the intent that carries it.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {

    public static final String EXTRA_DEEP_LINK = "appInviteDeepLink";

    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent intent) {
        return intent != null ? intent.getStringExtra(EXTRA_DEEP_LINK) : null;
    }
}
