// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), a push from Google's
// servers, which this machine cannot reach. Not the real library: a plain holder of sender and data.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
