// Stand-in for a signed-in Google account: the id, email, display name and photo URL read from a
// sign-in result intent (extras under the EXTRA_* keys below).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    public static final String EXTRA_ID = "googleSignInId";
    public static final String EXTRA_EMAIL = "googleSignInEmail";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInDisplayName";
    public static final String EXTRA_PHOTO_URL = "googleSignInPhotoUrl";

    private final String id;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    /**
     * Public only here: the library offers no public constructor and makes its accounts from a
     * completed sign-in.
     */
    public GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
