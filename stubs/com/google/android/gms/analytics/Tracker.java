// Stand-in for Google Analytics' Tracker (play-services-analytics, not served by the registry):
// it keeps the values set and writes each hit to the log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> values = new HashMap<String, String>();

    Tracker(String trackingId) {
        set("&tid", trackingId);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setAppId(String appId) {
        set("&aid", appId);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenResolution(int width, int height) {
        set("&sr", width + "x" + height);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(values);
        hit.putAll(params);
        Log.d("GoogleAnalytics", "hit " + hit);
    }
}
