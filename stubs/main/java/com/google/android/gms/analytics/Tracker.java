// Stand-in for com.google.android.gms.analytics.Tracker from play-services-analytics-impl, which
// is not served; written for this project. It holds its settings and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final int configResId;
    private boolean advertisingIdCollection;
    private boolean exceptionReporting;
    private boolean autoActivityTracking;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableExceptionReporting(boolean enable) {
        // The library installs an uncaught-exception handler here; this stub only stores the flag.
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** The hit goes nowhere. */
    public void send(Map<String, String> params) {
    }
}
