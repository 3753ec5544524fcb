// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), a Google service
// this machine cannot reach and no registry here serves. Not the real library: its trackers only
// log what they are given.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
