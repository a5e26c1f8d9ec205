// Stand-in for Play services' Auth entry point (Google Sign-In). The sign-in intent names no
// account; the result is read from the extras a caller puts in the result intent (see
// GoogleSignInAccount.EXTRA_*): it succeeds when an account id is there.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {

        public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

        private SignInApi() {
        }

        /**
         * The client and its sign-in options are not used, whereas the library builds the intent
         * from the options added to the client.
         */
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        /**
         * Null when there is no result intent, as when the sign-in screen was left without one.
         */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return null;
            }
            String id = data.getStringExtra(GoogleSignInAccount.EXTRA_ID);
            if (id == null) {
                return new GoogleSignInResult(null);
            }
            String photoUrl = data.getStringExtra(GoogleSignInAccount.EXTRA_PHOTO_URL);
            return new GoogleSignInResult(new GoogleSignInAccount(id,
                    data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME),
                    photoUrl != null ? Uri.parse(photoUrl) : null));
        }

        /**
         * The stand-in keeps no signed-in account, so there is nothing to forget.
         */
        public void signOut(GoogleApiClient client) {
        }
    }
}
