// Stand-in for Google Play services' Auth (play-services-auth): the real one signs in through the
// Play services app and Google's servers, which this machine lacks. Not the real library: the
// sign-in intent is handed to whatever answers it, and the account is read back from the result
// intent's extras "email", "id", "name" and "photo".
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    /** Stands for GoogleSignInApi. */
    public static class SignInApi {

        public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        /** Fails (no account) when the intent is null or carries neither "email" nor "id". */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || (!data.hasExtra("email") && !data.hasExtra("id")))
                return new GoogleSignInResult(null);
            String photo = data.getStringExtra("photo");
            return new GoogleSignInResult(new GoogleSignInAccount(
                    data.getStringExtra("email"), data.getStringExtra("id"),
                    data.getStringExtra("name"),
                    photo == null || photo.isEmpty() ? null : Uri.parse(photo)));
        }
    }
}
