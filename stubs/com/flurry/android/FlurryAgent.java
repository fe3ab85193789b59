// Stand-in for Flurry Analytics (not served by the registry): the members qlibanalytics calls,
// writing sessions and events to the log instead of sending them to Flurry.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static boolean logEnabled;
    private static boolean logEvents = true;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    /**
     * The level is ignored here; in Flurry it filters the SDK's log output. This stub logs only at
     * debug level, and only after setLogEnabled(true).
     */
    public static void setLogLevel(int level) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setVersionName(String versionName) {
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session start");
    }

    public static void onEndSession(Context context) {
        log("session end");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (logEvents)
            log((timed ? "timed event " : "event ") + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId) {
        if (logEvents)
            log("end timed event " + eventId);
    }

    private static void log(String message) {
        if (logEnabled)
            Log.d("FlurryAgent", message);
    }
}
