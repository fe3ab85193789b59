package com.meltetra.crosswords;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltetra.crosswords.body.GameScene;
import com.meltetra.crosswords.body.util.Cel;
import com.meltetra.crosswords.game.Game;
import com.meltetra.crosswords.game.GameAudio;
import com.meltetra.crosswords.game.GameDescriptor;
import com.meltetra.crosswords.game.Storage;
import com.meltetra.crosswords.game.bdmanager.util.bdUtil;
import com.meltetra.crosswords.game.gamemaker.GameMaker;
import com.meltetra.crosswords.game.util.GameState;
import com.meltetra.crosswords.keyboard.Keyboard;
import com.meltetra.crosswords.keyboard.KeyboardHandler;
import com.meltetra.crosswords.keyboard.KeyboardView;
import com.meltetra.crosswords.sharedgame.SharedGame;
import com.meltetra.qlibanalytics.qlyAnalytics;
import com.meltetra.qlibrater.qmRater.qmRater;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Starts the game as the launcher does and drives it the way a player does: taps on the in-app
 * keyboard, the grid, the help and the menu. The game's singletons outlive one test's application,
 * so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestCase {

    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void freshSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{bdUtil.class, Storage.class, Game.class, GameMaker.class,
                GameAudio.class, SharedGame.class})
            setStatic(type, "INSTANCE", null);
        setStatic(qmRater.class, "qmRaterSharedInstance", null);
        setStatic(qlyAnalytics.class, "varInstance", null);
        setStatic(qlyAnalytics.class, "varCreateWasCall", false);
        setStatic(MainActivity.class, "_adInterstitial", null);
    }

    /** Starts GameActivity from the launcher intent and runs until its first game is shown. */
    protected GameActivity startGame() throws Exception {
        return startGame(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected GameActivity startGame(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        for (int waited = 0; waited < 20000 && (clue().length() == 0 || Game.Instance().state == null); waited += 50)
            run(50);
        run(1500);
        return activity;
    }

    /**
     * Real time for the game's timers and threads, looper time for its animations, and a frame
     * drawn each step as a screen would (the drawer slides as it draws).
     */
    protected void run(int millis) throws InterruptedException {
        for (int step = 0; step < millis; step += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            View screen = activity.getWindow().getDecorView();
            if (frame == null)
                frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(frame));
        }
    }

    private Bitmap frame;

    protected String clue() {
        return ((TextView) activity.findViewById(R.id.Clue)).getText().toString();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the first-run help until it closes. */
    protected void closeHelp() throws Exception {
        View help = activity.findViewById(R.id.GameHelp);
        for (int taps = 0; taps < 10 && help.getVisibility() == View.VISIBLE; taps++) {
            tap(help, 10, 10);
            run(800);
        }
    }

    protected void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the key with this code on the in-app keyboard. */
    protected void key(int code) throws Exception {
        key(code, 400);
    }

    private void key(int code, int wait) throws Exception {
        KeyboardView view = activity.findViewById(R.id.keyboardview);
        Rect r = ((Keyboard) view.getKeyboard()).getKeyRect(code);
        tap(view, r.centerX(), r.centerY());
        run(wait);
    }

    protected void type(char letter) throws Exception {
        key(letter);
    }

    protected void menuKey() throws Exception {
        key(KeyboardHandler.MENU_KEY);
        run(500);
    }

    /** Types every missing letter, then runs until the end panel is up. */
    protected void finishGame() throws Exception {
        while (!Game.Instance().isGameEnd()) {
            key(expectedLetter(), 60);
        }
        run(2000);
    }

    /** Runs until the game's first word is another one than this. */
    protected void waitForNewGame(String firstWord) throws Exception {
        for (int waited = 0; waited < 10000 && firstWord.equals(descriptor().words[0].word); waited += 100)
            run(100);
        run(1500);
    }

    /** The saved game descriptor, as the game writes it. */
    protected static GameDescriptor descriptor() {
        return new Gson().fromJson(Game.Instance().json(), GameDescriptor.class);
    }

    /** The letter the cursor waits for, upper case and unaccented, as the keyboard sends it. */
    protected static char expectedLetter() {
        GameState state = Game.Instance().state;
        String word = com.meltetra.crosswords.game.Util.unaccent(descriptor().words[state.word].word);
        return word.charAt(state.letter);
    }

    protected static char wrongLetter() {
        return expectedLetter() == 'Q' ? 'W' : 'Q';
    }

    @SuppressWarnings("unchecked")
    protected List<Cel> cells() throws Exception {
        return (List<Cel>) field(activity.findViewById(R.id.GameScene), "children");
    }

    protected Cel cellAt(int col, int line) throws Exception {
        for (Cel cel : cells())
            if (cel.isActive() && cel.getCoord().c == col && cel.getCoord().l == line)
                return cel;
        return null;
    }

    protected static int background(Cel cel) throws Exception {
        return ((Paint) field(cel, "celPaint")).getColor();
    }

    protected int color(int id) {
        return activity.getResources().getColor(id);
    }

    protected GameScene scene() {
        return activity.findViewById(R.id.GameScene);
    }

    /** A mail app on the device, as the report and the rater look for one. */
    protected static void installMailApp() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        packages.addActivityIfNotPresent(mail);
        IntentFilter compose = new IntentFilter(Intent.ACTION_SENDTO);
        compose.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mail, compose);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("message/rfc822");
        packages.addIntentFilterForActivity(mail, send);
    }

    /** The level (facil, medio, dificil) of a word of the database. */
    protected String levelOf(int itemId) {
        return wordColumn(itemId, "nivel");
    }

    /** How often a word of the database was used (its contador). */
    protected int usesOf(int itemId) {
        return Integer.parseInt(wordColumn(itemId, "contador"));
    }

    /** How many words of the database were used at least once. */
    protected int usedWords() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("db.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM item WHERE contador > 0", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private String wordColumn(int itemId, String column) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("db.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT " + column + " FROM niveis JOIN item ON item.id_nivel = niveis.id WHERE item.id = ?",
                     new String[]{String.valueOf(itemId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Menu, New game, Sim. */
    protected void newGameFromMenu() throws Exception {
        String first = descriptor().words[0].word;
        menuKey();
        closeHelp();
        activity.findViewById(R.id.newGameBtn).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNewGame(first);
    }

    protected static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
