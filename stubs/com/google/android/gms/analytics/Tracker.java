// Stand-in for Google Analytics' Tracker (play-services-analytics), a Google service this machine
// cannot reach. Not the real library: hits are written to the log only.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", "tracker " + trackingId + " screen " + screenName + " hit " + params);
    }
}
