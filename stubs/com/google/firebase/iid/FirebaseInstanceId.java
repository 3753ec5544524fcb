// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), whose tokens come from
// Google's servers, which this machine cannot reach. Not the real library: the token is a random
// UUID made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
