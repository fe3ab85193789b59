// Stand-in for Firebase Analytics (not served by the registry): the members qlibanalytics calls,
// writing each call to the log instead of sending it to Firebase.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    /** The event parameter names that qlibanalytics sends. */
    public static final class Param {
        public static final String VALUE = "value";
    }

    private static FirebaseAnalytics instance;
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d("FirebaseAnalytics", "screen " + screenName);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (enabled)
            Log.d("FirebaseAnalytics", "event " + name + " " + params);
    }
}
