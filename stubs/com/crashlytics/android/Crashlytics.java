// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), a crash-report service this
// machine cannot reach and no registry here serves. Not the real library: calls are logged only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user identifier " + identifier);
    }
}
