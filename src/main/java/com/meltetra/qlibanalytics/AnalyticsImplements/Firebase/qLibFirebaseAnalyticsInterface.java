/*
 * Forwards events to Firebase Analytics through the FirebaseAnalytics instance obtained in mLoad.
 * mInit resets the enabled flag and creates the timed map. mLoad needs both a context and a
 * recorded activity before it sets varFirebase and the flag that mLog and the timed methods check.
 * Timed events are measured locally, and at stop they are logged as ordinary events that carry the
 * elapsed time as an extra parameter.
 */
package com.meltetra.qlibanalytics.AnalyticsImplements.Firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.meltetra.qlibanalytics.qlyAnalyticInterface;
import com.meltetra.qlibanalytics.qlyUtils;
import com.meltetra.qlibanalytics.util.ActivityContext;

import java.util.HashMap;
import java.util.Map;

public class qLibFirebaseAnalyticsInterface  extends qlyAnalyticInterface
{
    /**
     * Stays null until a load returns 0. The enabled check in each logging method keeps calls from
     * reaching it before then.
     */
    private FirebaseAnalytics varFirebase = null;
    private boolean varEnabled;
    private Map<String, qlyLogTimedData> varTimed;


    public void mInit()
    {
        varEnabled = false;
        varTimed = new HashMap<String, qlyLogTimedData>();
    }

    public int mLoad() {
        // Enabled is set only once varFirebase is, so later calls pass their load check only
        // after a load that returns 0.
        Context ctx = qlyUtils.smGetContext();
        if( ctx == null )
        {
            qlyUtils.ELog("Invalid context");
            return(-7);
        }
        else
        {
            Activity act = ActivityContext.last();
            // A missing activity is reported with the same -7 as a missing context, because
            // setCurrentScreen below needs an activity.
            if( act == null )
            {
                qlyUtils.ELog("Invalid activity. Have you called: qlyAnalytics.mCreate(Activity) ?");
                return(-7);
            }

            varFirebase = FirebaseAnalytics.getInstance(ctx);
            // Names the current screen after the app bundle name and passes no screen class
            // override.
            varFirebase.setCurrentScreen(act, qlyUtils.smGetBundleAppName(),null);
            varFirebase.setAnalyticsCollectionEnabled(true);
            varEnabled = true;

            return(0);
        }
    }

    public void mLog(String name, Map<String, String>parm)
    {
        if( varEnabled == false )
        {
            qlyUtils.ELog("I'm not load yet");
            return;
        }

        if( name == null )
        {
            qlyUtils.ELog("Invalid event name");
            return;
        }

        Context ctx = qlyUtils.smGetContext();
        if( ctx == null )
        {
            qlyUtils.ELog("Invalid context");
            return;
        }

        // A null map leaves param null, so the event is logged without parameters. An empty map
        // gives an empty Bundle.
        Bundle param = null;
        if (parm != null) {
            param = new Bundle();
            for (Map.Entry<String, String> entry : parm.entrySet()) {
                String Key = entry.getKey();
                String Value = entry.getValue();
                param.putString(Key, Value);
            }
        }

        varFirebase.logEvent(name, param);
    }


    public void mStartLogTimed(String name, Map<String, String> param)
    {
        if( varEnabled == false )
        {
            qlyUtils.ELog("I'm not load yet");
            return;
        }

        if( name == null )
        {
            qlyUtils.ELog("Invalid event name");
            return;
        }

        // A second start for a name that is already pending removes that entry and returns, so the
        // timing is cancelled rather than restarted. The immediate return keeps the iterator from
        // advancing after the removal.
        for (Map.Entry<String, qlyLogTimedData> entry : varTimed.entrySet()) {
            if( entry.getKey().compareTo(name) == 0 )
            {
                varTimed.remove(entry.getKey());
                return;
            }
        }

        qlyLogTimedData entry = new qlyLogTimedData();
        entry.mSetStartTime(this.mGetStartTime());
        entry.mSetMapParameters(param);

        Map<String, qlyLogTimedData> elem = new HashMap<String, qlyLogTimedData>();
        elem.put(name, entry);
        varTimed.putAll(elem);
    }


    public void mStopLogTimed(String name)
    {
        if( varEnabled == false )
        {
            qlyUtils.ELog("I'm not load yet");
            return;
        }

        if( name == null )
        {
            qlyUtils.ELog("Invalid event name");
            return;
        }

        Context ctx = qlyUtils.smGetContext();
        if( ctx == null )
        {
            qlyUtils.ELog("Invalid context");
            return;
        }

        for (Map.Entry<String, qlyLogTimedData> entry : varTimed.entrySet()) {
            if( name.compareTo(entry.getKey()) == 0 )
            {
                varTimed.remove(entry.getKey());

                // dt is the current time in milliseconds minus the stored start. For example, a
                // stored 2000 and a current 2750 give 750.
                long dt = System.currentTimeMillis() - entry.getValue().mGetStartTime();

                Map<String, String>parm = entry.getValue().mGetMapParameters();
                Bundle param = new Bundle();
                if (parm != null) {
                    for (Map.Entry<String, String> el : parm.entrySet()) {
                        String Key = el.getKey();
                        String Value = el.getValue();
                        param.putString(Key, Value);
                    }
                }
                // This is put after the copied strings, so a caller parameter under the same key
                // as FirebaseAnalytics.Param.VALUE is replaced by the duration.
                param.putLong(FirebaseAnalytics.Param.VALUE, dt);

                varFirebase.logEvent(name, param);
                // At most one key matches, so the loop stops here. A name that was never started
                // logs nothing.
                break;
            }
        }
    }


    public String mGetId()
    {
        return("firebase");
    }
}
