/*
 * Sends app events to the Facebook SDK through AppEventsLogger. mInit creates the timed-event map.
 * mLoad configures the SDK with Id and only then sets varEnabled, and mLog and both timed methods
 * return after an error log until that flag is set. mStart and mStop call activateApp and
 * deactivateApp when an activity has been recorded. Timing is kept locally: mStartLogTimed stores
 * a start time and parameters under the event name, and mStopLogTimed removes that record and logs
 * the event with the elapsed time as its value.
 */
package com.meltetra.qlibanalytics.AnalyticsImplements.Face;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.meltetra.qlibanalytics.qlyAnalyticInterface;
import com.meltetra.qlibanalytics.qlyUtils;
import com.meltetra.qlibanalytics.util.ActivityContext;

import java.util.HashMap;
import java.util.Map;

public class qLibFaceAnalyticsInterface  extends qlyAnalyticInterface
{
    private boolean varEnabled;
    /**
     * Pending timed events keyed by event name. It holds at most one entry per name, because a
     * repeated start removes the existing entry instead of adding one.
     */
    private Map<String, qlyLogTimedData> varTimed;


    public void mInit()
    {
        varEnabled = false;
        varTimed = new HashMap<String, qlyLogTimedData>();
    }

    public int mLoad() {
        // Enabled is set only after the SDK is initialized, so a load that returns -2 or -7 keeps
        // mLog and the timed calls out.
        if( Id == null )
        {
            qlyUtils.ELog("Invalid input");
            return(-2);
        }
        else
        {
            Context ctx = qlyUtils.smGetContext();
            if( ctx == null )
            {
                qlyUtils.ELog("Invalid context");
                return(-7);
            }

            // Debug mode is switched on before sdkInitialize, so it is already set when
            // initialization runs.
            if( qlyUtils.smGetQlaIsDebug() == true )
                FacebookSdk.setIsDebugEnabled(true);

            FacebookSdk.setApplicationId(Id);
            FacebookSdk.sdkInitialize(ctx);

            // activateApp needs an Application, so it is called only when an activity has been
            // recorded. A load with no activity still returns 0.
            Activity act = ActivityContext.last();
            if( act != null )
            {
                AppEventsLogger.activateApp(act.getApplication());
            }
            varEnabled = true;

            return(0);
        }
    }

    public void mStart() {
        Context ctx = qlyUtils.smGetContext();
        if( ctx == null )
        {
            qlyUtils.ELog("Invalid context");
        }
        else
        {
            Activity act = ActivityContext.last();
            if( act != null ) AppEventsLogger.activateApp(act.getApplication());
        }
    }

    public void mStop() {
        Context ctx = qlyUtils.smGetContext();
        if( ctx == null )
        {
            qlyUtils.ELog("Invalid context");
        }
        else
        {
            Activity act = ActivityContext.last();
            // The activity only decides whether to make the call. deactivateApp itself is given
            // the context from qlyUtils.
            if( act != null ) AppEventsLogger.deactivateApp(ctx);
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

        // param stays null when no map is given, which selects the logEvent overload without
        // parameters. An empty map gives an empty Bundle instead.
        Bundle param = null;
        if (parm != null) {
            param = new Bundle();
            for (Map.Entry<String, String> entry : parm.entrySet()) {
                String Key = entry.getKey();
                String Value = entry.getValue();
                param.putString(Key, Value);
            }
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
        if( param != null ) logger.logEvent(name, param);
        else logger.logEvent(name );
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

        // If the name is already pending, its entry is removed and nothing is logged or restarted,
        // so a second start with the same name cancels the first. The return right after the
        // removal keeps the iterator from advancing over the changed map.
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
                // stored 1000 and a current 4500 give 3500, which is passed as the event's value
                // to sum together with its string parameters.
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

                AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
                logger.logEvent(name, dt, param);
                // Keys are unique, so at most one entry matches, and break ends the loop after the
                // removal. A name with no pending start logs nothing.
                break;
            }
        }
    }


    public String mGetId()
    {
        return("facebook");
    }
}
