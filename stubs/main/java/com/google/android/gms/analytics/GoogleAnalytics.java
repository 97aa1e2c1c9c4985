// Stand-in for com.google.android.gms.analytics.GoogleAnalytics from play-services-analytics-impl,
// which is not served; written for this project. It only hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId is the resource id of the tracker's configuration; it is only held. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
