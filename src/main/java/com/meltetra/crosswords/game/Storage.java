/*
 * Keeps string values under string ids in a private SharedPreferences file through one lazily
 * created shared instance. The first call to Instance() also runs a one-time migration. If the
 * older prefs file holds a saved level, StoImport copies the level, the effects flag and the
 * per-level best scores into the new file through saveDataWithId, then clears the old file. After
 * that, callers only use the save, load, has and delete methods, and the writing ones commit
 * synchronously.
 */
package com.meltetra.crosswords.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.meltetra.crosswords.game.bdmanager.util.bdUtil;
import com.meltetra.crosswords.game.util.BestScore;
import com.meltetra.crosswords.game.util.LevelType;

import java.util.Date;

public class Storage {

    private static Storage INSTANCE = null;

    public static Storage Instance() {

        if(INSTANCE == null) {
            INSTANCE = new Storage();
            // INSTANCE is assigned before the import runs because StoImport calls
            // Storage.Instance() to write each migrated value; those nested calls must get this
            // same object rather than create another one and start the import again.
            INSTANCE.importOldestSto();
        }

        return INSTANCE;
    }

    /**
     * Name of the prefs file that holds the current data; StoImport reads a separate file under
     * its own STORAGE_ID.
     */
    private static final String STORAGE_ID = "STORAGE_CROSSWORDS_3.0";

//*********************************************************************************************************
//private API
//*********************************************************************************************************

    private SharedPreferences prefs = null;
    /**
     * The new data goes to a different prefs file from the one StoImport reads, so clearing the
     * old file after import leaves the migrated data in place.
     */
    private Storage() {

        Context cxt = bdUtil.Instance().getContext();
        prefs = cxt.getSharedPreferences(STORAGE_ID, Context.MODE_PRIVATE);
        // The importer is only built here; it runs from Instance() once the instance is reachable
        // through INSTANCE.
        stoImport = new StoImport(cxt);
    }

    //*****************************************************************************************************
    //old sto API
    //*****************************************************************************************************

    private class StoImport  {

        /**
         * The saved level key marks the old file as not yet migrated; the file is cleared at the
         * end, so later runs return here at once.
         */
        private void run() {
            if(this._prefs.contains(STORAGE_LEVEL_ID) == false) { return ; }

            oldLevelToNewOne();
            oldEfxToNewOne();

            // Each of the four level types is migrated on its own, and a type with no stored
            // timestamp is skipped by loadSto.
            oldScoreToNewOne(LevelType.easy());
            oldScoreToNewOne(LevelType.medium());
            oldScoreToNewOne(LevelType.hard());
            oldScoreToNewOne(LevelType.all());

            SharedPreferences.Editor editor = this._prefs.edit();
            // Clearing with a synchronous commit removes STORAGE_LEVEL_ID, which stops the import
            // from running twice.
            editor.clear();
            editor.commit();
        }

        /**
         * Returns null for a null type and for any level whose old entry has no WHEN timestamp,
         * even if counters were stored. For example, a stored BEST_SCORE of 40 without WHEN is not
         * migrated.
         */
        private oldSto loadSto(LevelType type) {

            if(type == null) { return null; }

            oldSto oSto = new oldSto();

            oSto.deserialize(this._prefs, type.toOldStoString());
            if(oSto.isThereBestScoreDate() == false) { return null; }

            return oSto;
        }

//*********************************************************************************************************
//private API
//*********************************************************************************************************
        private static final String STORAGE_ID 		= "STORAGE_CROSSWORDS";
        private static final String STORAGE_EFX		= "STORAGE_CROSSWORDS_EFX";
        private static final String STORAGE_LEVEL_ID = "STORAGE_CROSSWORDS_LEVEL";

        private SharedPreferences _prefs;

        private Gson gson = null;

        public StoImport(Context context) {

            this._prefs = context.getSharedPreferences(STORAGE_ID, Context.MODE_PRIVATE);
            gson = new Gson();
        }

        /**
         * Writes a BestScore built from the old timestamp and best score as Gson JSON under the id
         * "Score" followed by level.toString(). The when field cannot be null here because loadSto
         * filters those entries out.
         */
        private void oldScoreToNewOne(LevelType level) {

            if(level == null) { return ; }

            oldSto oSto = loadSto(level);
            if(oSto == null) { return ; };

            BestScore score = new BestScore(oSto.when, oSto.bestScore);

            Storage.Instance().saveDataWithId(String.format("Score%s", level.toString()), gson.toJson(score));
        }

        private void oldEfxToNewOne() {

            // Defaults to enabled when the old file never stored the flag; the new file keeps it
            // as the string "true" or "false" under "GameEfx".
            boolean efxEnabled = this._prefs.getBoolean(STORAGE_EFX, true);
            Storage.Instance().saveDataWithId("GameEfx", new Boolean(efxEnabled).toString());
        }

        private void oldLevelToNewOne() {

            // The old file stores levels in their old string form; the value is parsed and saved
            // again in the current toString form under "GameLevel".
            String levelAsString = this._prefs.getString(STORAGE_LEVEL_ID, LevelType.all().toOldStoString());
            LevelType level = LevelType.fromString(levelAsString);
            Storage.Instance().saveDataWithId("GameLevel", level.toString());
        }

//*********************************************************************************************************
//public API
//*********************************************************************************************************

        private class oldSto {

            public oldSto() {

            }

            /**
             * Falls back to the current time when no timestamp was loaded.
             */
            public Date when() {
                return this.when == null ? new Date() : this.when;
            }

            public void addMatches() {
                this.matches++;
            }

            public void addWins() { this.wins++; }

            public void setWhen() {
                this.when = new Date();
            }

            public void addwinsNoHelp() { winsNoHelp++; }

            /**
             * Keeps the maximum score seen so far.
             */
            public void canSetBestScore(int score) {
                if(bestScore < score) { bestScore = score; }
            }

            /**
             * A stored 0 means no time yet, so the first time always wins and later ones only if
             * smaller. For example, 0 then 90 gives 90, then 120 keeps 90, then 60 gives 60.
             */
            public void canSetBestTime(int time) {
                if(bestTime > time || bestTime == 0) { bestTime = time; }
            }

            public void canSetBestTimeNoHelp(int time) {
                if(bestTimeNoHelp > time || bestTimeNoHelp == 0) { bestTimeNoHelp = time; }
            }

            public boolean isThereBestScoreDate() { return when != null; }

            /**
             * Keys are the KEY_ constant with the level string appended. Statistics are written
             * only when bestScore is positive, and each one only if positive; the method returns
             * false when bestScore is 0, after writing at most the type.
             */
            public boolean serialize(SharedPreferences.Editor editor, String level) {

                boolean ret = true;

                if(this.type.compareTo("") != 0) editor.putString(KEY_TYPE + level, this.type);

                if(bestScore > 0) {

                    if(matches > 0) 		editor.putInt(KEY_MATCHES + level, matches);
                    if(wins > 0) 		    editor.putInt(KEY_WINS + level, wins);
                    if(winsNoHelp > 0) 		editor.putInt(KEY_WINS_NO_HELP + level, winsNoHelp);
                    if(bestScore > 0)		editor.putInt(KEY_BEST_SCORE + level, bestScore);
                    if(bestTime > 0)		editor.putInt(KEY_BEST_TIME + level, bestTime);
                    if(bestTimeNoHelp > 0) 	editor.putInt(KEY_BEST_TIME_NO_HELP + level, bestTimeNoHelp);
                    if(when != null) 	    editor.putLong(KEY_WHEN + level, when.getTime());

                }
                else {
                    ret = false;
                }

                return ret;
            }

            /**
             * Missing integer keys load as 0 and a missing type loads as the level string itself.
             */
            public void deserialize(SharedPreferences prefs, String level) {

                matches 		= prefs.getInt(KEY_MATCHES + level, 0);
                wins 	        = prefs.getInt(KEY_WINS + level, 0);
                winsNoHelp 	    = prefs.getInt(KEY_WINS_NO_HELP + level, 0);
                bestScore 	    = prefs.getInt(KEY_BEST_SCORE + level, 0);
                bestTime 		= prefs.getInt(KEY_BEST_TIME + level, 0);
                bestTimeNoHelp 	= prefs.getInt(KEY_BEST_TIME_NO_HELP + level, 0);
                type 			= prefs.getString(KEY_TYPE + level, level);

                // -1 is the absent marker and becomes a null date, which makes
                // isThereBestScoreDate false and loadSto return null.
                long t = prefs.getLong(KEY_WHEN + level, -1);
                when 			= t == -1 ? null : new Date(t);
            }


            public int matches = 0;
            public int wins = 0;
            public int winsNoHelp = 0;

            public int bestScore = 0;
            public int bestTime = 0;
            public int bestTimeNoHelp = 0;

            public String type = "";
            private Date when = null;

            private static final String KEY_MATCHES			= "MATCHES";
            private static final String KEY_WINS			= "WINS";
            private static final String KEY_WINS_NO_HELP	= "WINS_NO_HELP";
            private static final String KEY_BEST_SCORE		= "BEST_SCORE";
            private static final String KEY_BEST_TIME		= "BEST_TIME";
            private static final String KEY_BEST_TIME_NO_HELP = "BEST_TIME_NO_HELP";
            private static final String KEY_TYPE			= "TYPE";
            private static final String KEY_WHEN			= "WHEN";
        }
    }

    private StoImport stoImport = null;


//*********************************************************************************************************
//private API
//*********************************************************************************************************

    private void importOldestSto() {
        if(this.stoImport == null) { return ; }

        this.stoImport.run();
    }

//*********************************************************************************************************
//public API
//*********************************************************************************************************

    public void saveDataWithId(String id, String data) {

        // A null id is ignored, and nothing is written if prefs was never set. In Android's
        // editor, putString with a null value removes the key.
        if(id == null) { return ; }

        if(this.prefs != null) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString(id, data);
            editor.commit();
        }
    }

    /**
     * Returns null both for an absent id and when storage is unavailable.
     */
    public String loadDataWithId(String id) {
        if(this.prefs == null || id == null) { return null; }

        return this.prefs.getString(id, null);
    }

    /**
     * True only when a string value is stored under the id.
     */
    public boolean hashDataWithId(String id) {

        if(id == null) { return false; }

        return this.loadDataWithId(id) != null;
    }

    /**
     * Returns true even when the id was not stored; false only for a null id or missing prefs.
     */
    public boolean deleteDataWithId(String id) {
        if(id == null) { return false; }

        if(this.prefs != null) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.remove(id);
            editor.commit();
        }
        else {
            return false;
        }
        return true;
    }
}
