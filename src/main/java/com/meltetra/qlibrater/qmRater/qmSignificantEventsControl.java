/*
 * Keeps per-identifier rating-prompt statistics for the installed app version in a private
 * SharedPreferences file named "qmRaterSto_" plus the identifier: first-use time, use count,
 * significant-event count, and decline, reminder and stop flags. appEntered counts one use per
 * enter/leave cycle, then calls the abstract qmOnSignificantEvent hook if conditionsHaveBeenMet.
 * Both counters reset whenever the stored version name differs from the current one. In debug
 * mode, remindLater and declineToRemember write nothing and conditionsHaveBeenMet always returns
 * true.
 */
package com.meltetra.qlibrater.qmRater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Date;

public abstract class qmSignificantEventsControl {

    /**
     * Subclass hook, called only from appEntered once the thresholds are met.
     */
    public abstract void qmOnSignificantEvent();

    private Context _ctx;
    /**
     * Blocks a second use count until appLeft clears it.
     */
    private boolean _appEntered;
    private boolean _debug;

    /**
     * Day counts: conditionsHaveBeenMet multiplies this and _timeBeforeReminding by the
     * milliseconds in a day.
     */
    private long _daysUntilPrompt;
    private int _usesUntilPrompt;
    private int _significantEventsUntilPrompt;
    private long _timeBeforeReminding;

    /**
     * Names the preferences file and suffixes every key, so instances with different identifiers
     * keep separate statistics.
     */
    private String _identifier;

    /**
     * Defaults make the prompt eligible after one use, with no day, event or reminder delay.
     */
    public qmSignificantEventsControl(Context ctx, String identifier) {
        _ctx = ctx;
        _appEntered = false;
        _debug = false;

        _daysUntilPrompt = 0;
        _usesUntilPrompt = 1;
        _significantEventsUntilPrompt = 0;
        _timeBeforeReminding = 0;

        _identifier = identifier;

        // Must run after _identifier is assigned, since every key is built from it.
        processInstanceConstants();
    }

    public void setDebug(boolean debug) {
        _debug = debug;
    }

    public void setDaysUntilPrompt(long daysUntilPrompt) {
        _daysUntilPrompt = daysUntilPrompt;
    }

    public void setUsesUntilPrompt(int usesUntilPrompt) {
        _usesUntilPrompt = usesUntilPrompt;
    }

    public void setSignificantEventsUntilPrompt(int significantEventsUntilPrompt) {
        _significantEventsUntilPrompt = significantEventsUntilPrompt;
    }

    public void setTimeBeforeReminding(long timeBeforeReminding) {
        _timeBeforeReminding = timeBeforeReminding;
    }

    /**
     * Stores the current epoch milliseconds; conditionsHaveBeenMet then holds the prompt back for
     * _timeBeforeReminding days from this moment.
     */
    public void remindLater() {

        if (_debug) return;

        SharedPreferences preferences = _ctx.getSharedPreferences("qmRaterSto_" + _identifier, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(_kReminderRequestDate, (new Date()).getTime());
        editor.commit();

    }

    public void declineToRemember() {
        if (_debug) return;

        SharedPreferences preferences = _ctx.getSharedPreferences("qmRaterSto_" + _identifier, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(_kDeclinedToRate, true);
        editor.commit();
    }


    /**
     * Fails at the first threshold not reached. Checks in order: days since first use, use count,
     * event count, declined flag, stop flag, reminder delay.
     */
    public boolean conditionsHaveBeenMet() {
        if (_debug) return true;

        SharedPreferences preferences = _ctx.getSharedPreferences("qmRaterSto_" + _identifier, Context.MODE_PRIVATE);

        // A missing first-use date reads as 0, the epoch, so the elapsed time is huge and the day
        // check passes.
        Date dateOfFirstLaunch = new Date(preferences.getLong(_kFirstUseDate, 0));
        long timeSinceFirstLaunch = (new Date()).getTime() - dateOfFirstLaunch.getTime();
        // 86400 is an int, but multiplying by the long day count makes the rest long arithmetic;
        // for example, 3 days gives 259,200,000 ms.
        long timeUntilRate = 60 * 60 * 24 * _daysUntilPrompt * 1000;
        if (timeSinceFirstLaunch < timeUntilRate)
            return false;

        // check if the app has been used enough
        int useCount = preferences.getInt(_kUseCount, 0);
        if (useCount < _usesUntilPrompt)
            return false;

        // check if the user has done enough significant events
        int sigEventCount = preferences.getInt(_kSignificantEventCount, 0);
        if (sigEventCount < _significantEventsUntilPrompt)
            return false;

        // has the user previously declined to rate this version of the app?
        if (preferences.getBoolean(_kDeclinedToRate, false))
            return false;

        // has the user asked not to be reminded in this version?
        if (userHasUsedCurrentVersion())
            return false;

        // if the user wanted to be reminded later, has enough time passed?
        Date reminderRequestDate = new Date(preferences.getLong(_kReminderRequestDate, 0));
        // With no reminder requested the stored date is 0, so this passes for any non-negative
        // delay.
        long timeSinceReminderRequest = (new Date()).getTime() - reminderRequestDate.getTime();
        long timeUntilReminder = 60 * 60 * 24 * _timeBeforeReminding * 1000;
        return (timeSinceReminderRequest >= timeUntilReminder);

    }

    public void userDidSignificantEvent() {
        incrementSignificantEventCount();
    }

    /**
     * Unlike remindLater, this writes even in debug mode; a version change clears the flag.
     */
    public void stopRemindMeInThisVersion() {
        SharedPreferences preferences = _ctx.getSharedPreferences("qmRaterSto_" + _identifier, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(_KUsedCurrentVersion, true);
        editor.commit();
    }

    private String _kFirstUseDate;
    private String _kUseCount;
    private String _kSignificantEventCount;
    private String _kCurrentVersion;
    private String _KUsedCurrentVersion;
    private String _kDeclinedToRate;
    private String _kReminderRequestDate;

    private void processInstanceConstants() {
        _kFirstUseDate = "kFirstUseDate" + _identifier;
        _kUseCount = "kUseCount" + _identifier;
        _kSignificantEventCount = "kSignificantEventCount" + _identifier;
        _kCurrentVersion = "kCurrentVersion" + _identifier;
        _KUsedCurrentVersion = "KUsedCurrentVersion" + _identifier;
        _kDeclinedToRate = "kDeclinedToRate" + _identifier;
        _kReminderRequestDate = "kReminderRequestDate" + _identifier;
    }

    private boolean userHasUsedCurrentVersion(){
        SharedPreferences preferences = _ctx.getSharedPreferences("qmRaterSto_" + _identifier, Context.MODE_PRIVATE);
        return preferences.getBoolean(_KUsedCurrentVersion, false);
    }

    /**
     * Reads the stored version, records it if absent, and then either bumps the use count or
     * resets all statistics for a new version.
     */
    private void incrementUseCount() {

        String version = auGetBundleAppVersion(_ctx);

        SharedPreferences preferences = _ctx.getSharedPreferences("qmRaterSto_" + _identifier, Context.MODE_PRIVATE);

        String trackingVersion = preferences.getString(_kCurrentVersion, null);

        SharedPreferences.Editor editor = null;
        // On first run the current version becomes the tracked one, so the same-version branch
        // below is taken.
        if (trackingVersion == null) {
            editor = preferences.edit();

            trackingVersion = version;
            editor.putString(_kCurrentVersion, trackingVersion);
        }

        if (_debug)
            Log.d("qmSignificantEventsCtrl", "id:" + _identifier + " Tracking version:" + trackingVersion);

        if (trackingVersion.compareTo(version) == 0) {

            if (editor == null) {
                editor = preferences.edit();
            }

            // Sets the first-use time only once per version; a 0 left by
            // incrementSignificantEventCount's reset is filled here.
            long timeInterval = preferences.getLong(_kFirstUseDate, 0);
            if (timeInterval == 0) {
                long now = (new Date()).getTime();
                editor.putLong(_kFirstUseDate, now);

            }

            int useCount = preferences.getInt(_kUseCount, 0);
            useCount++;
            editor.putInt(_kUseCount, useCount);
            if (_debug)
                Log.d("qmSignificantEventsCtrl", "id:" + _identifier + " Use count:" + useCount);

        } else {
            // A new version name restarts tracking, counting this entry as use 1 from now and
            // clearing events and flags.
            if (editor == null) {
                editor = preferences.edit();
            }

            editor.putString(_kCurrentVersion, version);
            editor.putLong(_kFirstUseDate, (new Date()).getTime());
            editor.putInt(_kUseCount, 1);
            editor.putInt(_kSignificantEventCount, 0);
            editor.putBoolean(_KUsedCurrentVersion, false);
            editor.putBoolean(_kDeclinedToRate, false);
            editor.putLong(_kReminderRequestDate, 0);

        }

        if (editor != null) {
            editor.commit();
        }
    }

    /**
     * Same version handling as incrementUseCount, but it raises the event count and leaves the use
     * count alone.
     */
    private void incrementSignificantEventCount() {
        String version = auGetBundleAppVersion(_ctx);

        SharedPreferences preferences = _ctx.getSharedPreferences("qmRaterSto_" + _identifier, Context.MODE_PRIVATE);

        String trackingVersion = preferences.getString(_kCurrentVersion, null);

        SharedPreferences.Editor editor = null;
        if (trackingVersion == null) {
            editor = preferences.edit();

            trackingVersion = version;
            editor.putString(_kCurrentVersion, trackingVersion);
        }

        if (_debug)
            Log.d("qmSignificantEventsCtrl", "id:" + _identifier + " Tracking version:" + trackingVersion);

        if (trackingVersion.compareTo(version) == 0) {

            if (editor == null) {
                editor = preferences.edit();
            }

            long timeInterval = preferences.getLong(_kFirstUseDate, 0);
            if (timeInterval == 0) {
                long now = (new Date()).getTime();
                editor.putLong(_kFirstUseDate, now);

            }

            int significantEventCount = preferences.getInt(_kSignificantEventCount, 0);
            significantEventCount++;
            editor.putInt(_kSignificantEventCount, significantEventCount);

            if (_debug)
                Log.d("qmSignificantEventsCtrl", "id:" + _identifier + " Significant event count:" + significantEventCount);

        } else {
            if (editor == null) {
                editor = preferences.edit();
            }

            editor.putString(_kCurrentVersion, version);
            // This reset leaves first-use time and use count at 0; the next incrementUseCount sets
            // the date and counts from 1.
            editor.putLong(_kFirstUseDate, 0);
            editor.putInt(_kUseCount, 0);
            editor.putInt(_kSignificantEventCount, 1);
            editor.putBoolean(_KUsedCurrentVersion, false);
            editor.putBoolean(_kDeclinedToRate, false);
            editor.putLong(_kReminderRequestDate, 0);
        }

        if (editor != null) {
            editor.commit();
        }

    }

    /**
     * Counts at most one use until appLeft is called, even if entered repeatedly.
     */
    public void appEntered() {

        if (_appEntered) {
            return;
        }

        _appEntered = true;

        // Must precede the check so this entry counts toward _usesUntilPrompt and a version change
        // resets stale flags first.
        incrementUseCount();//change the use count when the app is entered

        if (conditionsHaveBeenMet()) {

            qmOnSignificantEvent();

        }
    }

    public void appLeft() {
        _appEntered = false;
    }

    /**
     * Returns the package's versionName, or "-1" if the package lookup throws
     * NameNotFoundException; the result is compared as a string to detect version changes.
     */
    static public String auGetBundleAppVersion(Context ctx) {
        String version = "-1";

        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null)
            version = info.versionName;

        return version;
    }
}
