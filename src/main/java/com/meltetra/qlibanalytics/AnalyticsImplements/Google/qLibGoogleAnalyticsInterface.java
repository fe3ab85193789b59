/*
 * Sends screen views, events and timings to Google Analytics through one Tracker shared by all
 * instances. mInit resets the flag and creates the timed map. mLoad obtains the GoogleAnalytics
 * instance and enables the logging methods, and the tracker is built lazily from that instance on
 * first use. mStart sends one screen view per process, guarded by a static flag. Each parameter
 * entry becomes a separate hit: mLog sends one event and mStopLogTimed sends one timing per entry,
 * both with the event name as category.
 */
package com.meltetra.qlibanalytics.AnalyticsImplements.Google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meltetra.qlibanalytics.qlyAnalyticInterface;
import com.meltetra.qlibanalytics.qlyUtils;
import com.meltetra.qlibanalytics.util.ActivityContext;

import java.util.HashMap;
import java.util.Map;

public class qLibGoogleAnalyticsInterface  extends qlyAnalyticInterface
{
    private boolean varEnabled;
    private Map<String, qlyLogTimedData> varTimed;
    private GoogleAnalytics varGoogle = null;
    /**
     * This field is static, so every instance reuses the tracker built by the first instance that
     * needs one, with that instance's Id.
     */
    private static Tracker sharedTracker;
    /**
     * Also static, so mStart sends its screen view once for all instances, not once per instance.
     */
    private static boolean isStarted;


    public void mInit() {
        varEnabled = false;
        varTimed = new HashMap<String, qlyLogTimedData>();
    }

    public int mLoad() {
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

            varGoogle = GoogleAnalytics.getInstance(ctx);

            // In debug mode dry run is enabled, so hits are built but not sent to the service.
            if( qlyUtils.smGetQlaIsDebug() == true ) varGoogle.setDryRun(true);
            varEnabled = true;

            return(0);
        }
    }


    /**
     * Builds and configures the tracker on the first call, using Id as both tracking id and app
     * id. The method is synchronized so two threads cannot both see null and build two trackers.
     * It reads varGoogle, so it must only be reached after mLoad has returned 0.
     */
    private synchronized Tracker mSharedTracker()
    {
        if( sharedTracker == null )
        {
            sharedTracker = varGoogle.newTracker(Id);
            sharedTracker.setAppId(Id);
            sharedTracker.setAppName(qlyUtils.smGetBundleAppName());
            sharedTracker.setAppVersion(qlyUtils.smGetBundleAppVersion());
            sharedTracker.enableAdvertisingIdCollection(true);
            sharedTracker.setScreenResolution(qlyUtils.smGetScreenSize().width, qlyUtils.smGetScreenSize().height);
        }

        return(sharedTracker);
    }


    public void mStart()
    {
        // The flag is set before the activity check, so a first call with no recorded activity
        // still keeps later calls from sending the screen view.
        if( this.isStarted == true ) return;
        this.isStarted = true;

        Activity act = ActivityContext.last();
        if( act != null )
        {
            mSharedTracker().setScreenName(qlyUtils.smGetBundleAppName());
            mSharedTracker().send(new HitBuilders.ScreenViewBuilder()
                            .setCustomMetric(qlyUtils.smGetScreenSize().width, qlyUtils.smGetScreenSize().height)
                            .build()
            );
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

        // Each entry becomes a separate event with the key as action and the value as label. For
        // example, {level=3, mode=hard} sends two events under category name. A null map sends one
        // event whose action repeats the name, while an empty map sends none.
        if( parm != null )
        {
            for (Map.Entry<String, String> entry : parm.entrySet()) {
                String Key = entry.getKey();
                String Value = entry.getValue();
                mSharedTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(name)
                        .setAction(Key)
                        .setLabel(Value)
                        .build());
            }
        }
        else mSharedTracker().send(new HitBuilders.EventBuilder()
                .setCategory(name)
                .setAction(name)
                .build());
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
        // timing is cancelled without starting a new one.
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

                // dt is the current time in milliseconds minus the stored start, and every hit
                // below sends it as the timing value.
                long dt = System.currentTimeMillis() - entry.getValue().mGetStartTime();

                Map<String, String>parm = entry.getValue().mGetMapParameters();
                // Sends one timing hit per parameter, with the key as variable and the value as
                // label. With a null map, a single hit uses the event name as variable. An empty
                // map sends no hit.
                if (parm != null) {
                    for (Map.Entry<String, String> el : parm.entrySet()) {
                        String Key = el.getKey();
                        String Value = el.getValue();
                        mSharedTracker().send(new HitBuilders.TimingBuilder()
                                .setCategory(name)
                                .setValue(dt)
                                .setVariable(Key)
                                .setLabel(Value)
                                .build());
                    }
                }
                else mSharedTracker().send(new HitBuilders.TimingBuilder()
                        .setCategory(name)
                        .setValue(dt)
                        .setVariable(entry.getKey())
                        .build());
                // Keys are unique, so the loop ends after the first match. A name that was never
                // started sends nothing.
                break;
            }
        }
    }

    public String mGetId()
    {
        return("google");
    }

}
