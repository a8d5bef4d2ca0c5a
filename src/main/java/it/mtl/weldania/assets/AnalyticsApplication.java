package it.mtl.weldania.assets;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: it holds the one Analytics tracker, made on first use.
 */
public class AnalyticsApplication extends Application {

    private Tracker tracker;

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
