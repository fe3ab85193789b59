/*
 * Tests how the game feeds qlyAnalytics. Recorder turns each call into one string in calls, and
 * record adds it to the library's private varAnalytics list, so a test sees, in order, what the
 * library hands to its back ends. Other tests check qAyInterface's parsing of parameter strings,
 * its debug flag in shared preferences, enabling a back end from an NSDictionary config, back ends
 * whose mLoad failed, and the code of the permission request.
 */
package com.meltetra.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.dd.plist.NSDictionary;
import com.meltetra.crosswords.keyboard.KeyboardHandler;
import com.meltetra.qlibanalytics.AnalyticsImplements.Face.qLibFaceAnalyticsInterface;
import com.meltetra.qlibanalytics.AnalyticsImplements.Firebase.qLibFirebaseAnalyticsInterface;
import com.meltetra.qlibanalytics.AnalyticsImplements.Google.qLibGoogleAnalyticsInterface;
import com.meltetra.qlibanalytics.ayInterface.qAyInterface;
import com.meltetra.qlibanalytics.qlyAnalyticInterface;
import com.meltetra.qlibanalytics.qlyAnalytics;
import com.meltetra.qlibanalytics.qlyUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * qlibanalytics as the game joins it. No back end loads without a readable config, so a recording
 * one is put where a loaded back end would stand, to see what the library hands on.
 */
public class AnalyticsTest extends GameTestCase {

    /**
     * Each entry is a label followed by the params map's toString, e.g. cw3_NewGame{…}, timed
     * rodada{a=1} or end rodada.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private class Recorder extends qlyAnalyticInterface {
        @Override public void mStart() { calls.add("start"); }
        @Override public void mStop() { calls.add("stop"); }
        @Override public void mLog(String label, Map<String, String> params) { calls.add(label + params); }
        @Override public void mStartLogTimed(String label, Map<String, String> params) { calls.add("timed " + label + params); }
        @Override public void mStopLogTimed(String label) { calls.add("end " + label); }
    }

    /**
     * Casts the private varAnalytics field without a check. Calling record before startGame lets
     * the Recorder see the session start, while calling it after startGame records only later
     * calls, as the second test expects.
     */
    @SuppressWarnings("unchecked")
    private void record() throws Exception {
        ((List<qlyAnalyticInterface>) field(qlyAnalytics.mGetInstance(), "varAnalytics")).add(new Recorder());
    }

    @Test
    public void sessionAndTheGamesEventsReachTheLoadedBackEnds() throws Exception {
        record();
        startGame();
        closeHelp();
        key(KeyboardHandler.SOLVE_KEY);
        controller.pause().stop();
        String log = calls.toString();
        // start must come first with cw3_NewGame right after it, and stop must come last, after
        // the activity is paused and stopped.
        assertTrue(log, log.startsWith("[start, cw3_NewGame{"));
        assertTrue(log, log.contains("Level=Todos") && log.contains("Sound=On"));
        // The solve key logs cw3_SolveLetter with no map, so Recorder's label + params prints
        // cw3_SolveLetternull.
        assertTrue(log, log.contains("cw3_SolveLetternull"));
        assertTrue(log, log.endsWith("stop]"));
    }

    @Test
    public void interfaceCallsTimedEventsAndDebugRunThroughTheLibrary() throws Exception {
        startGame();
        record();
        // The parameter string is read as comma-separated key and value pairs; the unpaired
        // trailing modo is dropped, giving {nivel=3}.
        qAyInterface.mLog("partida", "nivel,3,modo");
        qAyInterface.mStartLogTimed("rodada", "a,1");
        qAyInterface.mStopLogTimed("rodada");
        assertEquals("[partida{nivel=3}, timed rodada{a=1}, end rodada]", calls.toString());

        qAyInterface.mSetDebug(true);
        // mSetDebug(true) must store true under AnalyticsInterfacesDebugModeSto in the preferences
        // file of that same name.
        assertTrue(activity.getSharedPreferences("AnalyticsInterfacesDebugModeSto", Context.MODE_PRIVATE)
                .getBoolean("AnalyticsInterfacesDebugModeSto", false));
    }

    @Test
    public void aBackEndIsEnabledOnlyWhenItsConfigNamesAndEnablesIt() throws Exception {
        startGame();
        NSDictionary config = new NSDictionary();
        config.put("enabled", true);
        qlyAnalyticInterface unnamed = new qlyAnalyticInterface();
        // enabled set to true alone leaves the back end disabled; once an id is added,
        // mLoadWithAnalyticsConfig must return 0, set enabled and expose the id through mGetId.
        unnamed.mLoadWithAnalyticsConfig(config);
        assertFalse(unnamed.enabled);

        config.put("id", "UA-1");
        qlyAnalyticInterface named = new qlyAnalyticInterface();
        assertEquals(0, named.mLoadWithAnalyticsConfig(config));
        assertTrue(named.enabled);
        assertEquals("UA-1", named.mGetId());
    }

    @Test
    public void backEndsThatDidNotLoadLogNothingAndLoadedOnesSendTheirTimes() throws Exception {
        startGame();
        for (qlyAnalyticInterface backEnd : new qlyAnalyticInterface[]{new qLibGoogleAnalyticsInterface(), new qLibFaceAnalyticsInterface()}) {
            // With Id null, mLoad must return a negative code, and the log and timed calls that
            // follow must return without throwing.
            backEnd.Id = null;
            assertTrue(backEnd.mLoad() < 0);
            backEnd.mLog("partida", null);
            backEnd.mStartLogTimed("rodada", null);
            backEnd.mStopLogTimed("rodada");
        }

        qLibFirebaseAnalyticsInterface firebase = new qLibFirebaseAnalyticsInterface();
        assertEquals(0, firebase.mLoad());
        firebase.mStartLogTimed("rodada", null);
        firebase.mStopLogTimed("rodada");
        // The Firebase back end loads with 0, and the last log line under the FirebaseAnalytics
        // tag after the timed event must contain value=.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1).msg.contains("value="));
    }

    @Test
    public void storageIsAskedForFromTheGame() throws Exception {
        startGame();
        // the app may not change system settings
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With WRITE_SETTINGS errored, smRequestReadWritePermissions must still end in a runtime
        // permission request, and the test expects request code 2909.
        qlyUtils.smRequestReadWritePermissions();
        assertEquals(2909, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
