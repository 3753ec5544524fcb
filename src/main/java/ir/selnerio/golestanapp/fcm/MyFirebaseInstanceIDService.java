package ir.selnerio.golestanapp.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;

/**
 * Sends a refreshed token to the server only when user_id and user_rand are both set; before login
 * the token is just logged here.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    final String TAG = "FIREBASE";

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated too.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token: " + refreshedToken);

        // Send the token to the server only once a user is logged in
        if (Configs.user_id != null && Configs.user_rand != null)
            Utils.updateFirebaseToken(this, refreshedToken);
    }
}
