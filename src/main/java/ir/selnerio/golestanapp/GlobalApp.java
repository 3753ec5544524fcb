/*
 * Initializes AnalyticsTrackers with the application context at startup, printing any exception so
 * startup continues.
 */
package ir.selnerio.golestanapp;

import android.app.Application;

public class GlobalApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AnalyticsTrackers.initialize(getApplicationContext());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
