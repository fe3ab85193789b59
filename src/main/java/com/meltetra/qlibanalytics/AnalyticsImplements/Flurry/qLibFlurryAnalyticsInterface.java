/*
 * Routes events to FlurryAgent, which keeps its own session and timed-event state, so this class
 * holds only an enabled flag. mLoad initializes the agent with Id and sets agent logging,
 * uncaught-exception capture and the version name. mStart and mStop open and close a session with
 * the context from qlyUtils. Timed events start with logEvent's timed flag and end with
 * endTimedEvent, which leaves the measuring to Flurry.
 */
package com.meltetra.qlibanalytics.AnalyticsImplements.Flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.meltetra.qlibanalytics.qlyAnalyticInterface;
import com.meltetra.qlibanalytics.qlyUtils;

import java.util.Map;

public class qLibFlurryAnalyticsInterface  extends qlyAnalyticInterface
{
    private boolean varEnabled;

    public void mInit()
    {
        varEnabled = false;
    }

    public int mLoad() {
        // The flag is set before the Id and context checks, so it is true even when this method
        // returns -2 or -7.
        varEnabled = true;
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

            FlurryAgent.init(ctx, Id);

            // In debug mode the agent gets verbose logging and event logging. Otherwise both are
            // switched off explicitly.
            if( qlyUtils.smGetQlaIsDebug() == true )
            {
                FlurryAgent.setLogLevel(Log.VERBOSE);
                FlurryAgent.setLogEnabled(true);
                FlurryAgent.setLogEvents(true);
            }
            else
            {
                FlurryAgent.setLogEnabled(false);
                FlurryAgent.setLogEvents(false);
            }

            FlurryAgent.setCaptureUncaughtExceptions(true);
            // The version name comes from the bundle version that qlyUtils reports.
            FlurryAgent.setVersionName(qlyUtils.smGetBundleAppVersion());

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
            FlurryAgent.onStartSession(ctx, Id);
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
            FlurryAgent.onEndSession(ctx);
        }
    }

    public void mLog(String name, Map<String, String>param)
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

        // The parameter map is passed straight through, including when it is null.
        FlurryAgent.logEvent(name, param);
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

        // The true argument marks the event as timed. Flurry measures it until endTimedEvent is
        // called with the same name in mStopLogTimed.
        FlurryAgent.logEvent(name, param,true);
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

        // No local lookup is done here, so matching the name to a started event is left to the
        // agent.
        FlurryAgent.endTimedEvent(name);
    }


    public String mGetId()
    {
        return("flurry");
    }
}
