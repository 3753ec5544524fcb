package ir.selnerio.golestanapp;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one analytics Tracker per target, made the first time it is asked for.
 * GlobalApp initializes it when the app starts.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static final String TRACKING_ID = "UA-golestanapp";

    private static AnalyticsTrackers sInstance;

    // A second call (a new Application in the same process) starts over with the new context.
    public static synchronized void initialize(Context context) {
        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return sInstance;
    }

    private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();
    private final Context mContext;

    private AnalyticsTrackers(Context context) {
        mContext = context;
    }

    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target))
            mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(TRACKING_ID));
        return mTrackers.get(target);
    }
}
