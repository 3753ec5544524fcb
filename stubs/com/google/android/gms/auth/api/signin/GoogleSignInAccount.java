// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth), a Google sign-in
// service this machine lacks. Not the real library: a plain holder of the account's fields.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String email, id, displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String email, String id, String displayName, Uri photoUrl) {
        this.email = email;
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
