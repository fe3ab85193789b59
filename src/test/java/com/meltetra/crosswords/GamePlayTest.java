/*
 * Plays the crossword through GameActivity the way a player does, with GameTestCase's helpers to
 * start it, close the help tour, type on the in-app keyboard, tap the grid and the menu, and let
 * looper and real time pass between steps. Each test reads the game back through several sources:
 * the descriptor JSON the Game singleton writes, its live state, view texts and visibilities, the
 * word database, and the SoundPool shadow. Some tests destroy the activity and call
 * freshSingletons before starting again, so only what Storage kept survives into the second start.
 * Most tests close the help before pressing keys.
 */
package com.meltetra.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.meltetra.crosswords.body.util.Cel;
import com.meltetra.crosswords.game.Game;
import com.meltetra.crosswords.game.GameAudio;
import com.meltetra.crosswords.game.GameDescriptor;
import com.meltetra.crosswords.game.Storage;
import com.meltetra.crosswords.game.util.GridCoord;
import com.meltetra.crosswords.keyboard.Keyboard;
import com.meltetra.crosswords.keyboard.KeyboardHandler;
import com.meltetra.crosswords.keyboard.KeyboardView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GamePlayTest extends GameTestCase {

    @Test
    public void startShowsACrosswordWithItsClueAndTheHelpTour() throws Exception {
        startGame();
        GameDescriptor game = descriptor();
        assertTrue(game.words.length >= 2);
        assertEquals(game.words[0].clue, clue());
        // The bonus shows its starting value of 20 while no letter has been typed yet.
        assertEquals("20", text(R.id.display_bonus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.GameHelp).getVisibility());
        closeHelp();
        assertEquals(View.GONE, activity.findViewById(R.id.GameHelp).getVisibility());
    }

    @Test
    public void rightLetterFillsTheCellAndMovesOnWrongOneIsMarked() throws Exception {
        startGame();
        closeHelp();
        // The cursor is read before typing, because a right letter moves it on.
        GridCoord first = Game.Instance().state.coord;
        char letter = expectedLetter();
        type(letter);
        Cel cel = cellAt(first.c, first.l);
        assertTrue(cel.isCorrect());
        // The label is unaccented before comparing, since the keyboard sends upper-case unaccented
        // letters while the cell may show an accented one.
        assertEquals(String.valueOf(letter), com.meltetra.crosswords.game.Util.unaccent(cel.getLabel()));
        assertEquals("1", text(R.id.display_letterCount));
        assertTrue(playedSound(R.raw.sword_fx));
        // the time bonus starts counting down with the first letter
        assertEquals("19", text(R.id.display_bonus));

        GridCoord next = Game.Instance().state.coord;
        // Coordinates are compared by their string form.
        assertNotEquals(first.toString(), next.toString());
        type(wrongLetter());
        // A wrong letter only repaints the cell with the wrong background; the next line checks
        // that the cursor did not move.
        assertEquals(color(R.color.body_cel_bg_wrong), background(cellAt(next.c, next.l)));
        assertEquals(next.toString(), Game.Instance().state.coord.toString());
        assertTrue(playedSound(R.raw.text_fx));
    }

    @Test
    public void solveKeyRevealsTheLetterForOneLetterPoint() throws Exception {
        startGame();
        closeHelp();
        type(expectedLetter());
        GridCoord cursor = Game.Instance().state.coord;
        key(KeyboardHandler.SOLVE_KEY);
        assertTrue(cellAt(cursor.c, cursor.l).isCorrect());
        // The typed letter scored 1 and the solve key took one point back, so 1 - 1 leaves 0.
        assertEquals(0, Game.Instance().state.lettersCorrect);
    }

    @Test
    public void tapOnTheGridSelectsThatWordAndShowsItsClue() throws Exception {
        startGame();
        closeHelp();
        GameDescriptor game = descriptor();
        GameDescriptor.Word other = null;
        // Word 0 is skipped because it is already selected. The loop keeps the last word whose
        // start cell points in the word's own direction, so the tap selects that word and not the
        // one crossing it.
        for (GameDescriptor.Word w : Arrays.copyOfRange(game.words, 1, game.words.length))
            if (cellAt(w.col, w.line).dir.toString().equals(w.direction))
                other = w;
        assertNotNull(other);
        Cel cel = cellAt(other.col, other.line);
        // The tap uses the cell's scene position as view coordinates; the 800 ms run lets the
        // selection and the clue update.
        tap(scene(), cel.getPosition().x, cel.getPosition().y);
        run(800);
        assertEquals(other.clue, clue());
        assertTrue(cellAt(other.col, other.line).isSelected());
    }

    @Test
    public void menuKeyOpensTheDrawerWithLevelsAndHelpAndPausesTheBonus() throws Exception {
        startGame();
        closeHelp();
        Keyboard keyboard = (Keyboard) ((KeyboardView) activity.findViewById(R.id.keyboardview)).getKeyboard();
        // Before the drawer opens, the menu key carries the badge icon.
        assertEquals(R.mipmap.btn_menu_badge, shadowOf(keyboard.getMenuKey().icon).getCreatedFromResId());
        // Typing a letter starts the bonus countdown, so the frozen value checked below is a real
        // pause and not a bonus that never started.
        type(expectedLetter());

        menuKey();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.LEFT));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.GameHelp).getVisibility());
        // Opening the menu swaps the badge for the plain menu icon.
        assertEquals(R.mipmap.btn_menu, shadowOf(keyboard.getMenuKey().icon).getCreatedFromResId());
        String bonus = text(R.id.display_bonus);
        // 3500 ms is longer than one bonus tick of about a second, so an unpaused bonus would have
        // dropped.
        run(3500);
        assertEquals(bonus, text(R.id.display_bonus));

        // The help shown with the drawer has to be closed before the second menu key can reach the
        // keyboard and shut the drawer.
        closeHelp();
        menuKey();
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.LEFT));
    }

    @Test
    public void levelButtonSwitchesToThatLevelsSavedGameOrANewOne() throws Exception {
        startGame();
        closeHelp();
        GameDescriptor all = descriptor();
        menuKey();
        closeHelp();
        // Choosing the hard level stores "Difícil" under GameLevel, and every word of the game it
        // loads has the database level "dificil".
        tapLevel(R.id.hard_LevelButton);
        assertEquals("Difícil", Storage.Instance().loadDataWithId("GameLevel"));
        for (GameDescriptor.Word w : descriptor().words)
            assertEquals("dificil", levelOf(w.id));

        menuKey();
        tapLevel(R.id.all_LevelButton);
        assertEquals("Todos", Storage.Instance().loadDataWithId("GameLevel"));
        assertEquals(all.words[0].word, descriptor().words[0].word);
    }

    @Test
    public void newGameFromTheMenuAsksFirst() throws Exception {
        startGame();
        closeHelp();
        String first = descriptor().words[0].word;
        menuKey();
        closeHelp();
        activity.findViewById(R.id.newGameBtn).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer keeps the current game; after 500 ms the first word is unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(500);
        assertEquals(first, descriptor().words[0].word);

        activity.findViewById(R.id.newGameBtn).performClick();
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive answer builds a new game, and waitForNewGame runs until its first word
        // changes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNewGame(first);
        assertNotEquals(first, descriptor().words[0].word);
    }

    @Test
    public void loadedGameCountsItsWordsUsesSoTheNextGamePicksOthers() throws Exception {
        startGame();
        closeHelp();
        GameDescriptor first = descriptor();
        List<String> used = new ArrayList<>();
        for (GameDescriptor.Word w : first.words) {
            // Each word of the loaded game already has a use count of at least 1, which is what
            // lets the next game leave them out.
            assertTrue(usesOf(w.id) >= 1);
            used.add(w.word);
        }
        newGameFromMenu();
        for (GameDescriptor.Word w : descriptor().words)
            assertFalse(w.word, used.contains(w.word));
    }

    @Test
    @Config(qualifiers = "land")
    public void gameViewIsPaddedClearOfTheScreensEdges() throws Exception {
        startGame();
        View game = activity.findViewById(R.id.GameView);
        int width = activity.getWindow().getDecorView().getWidth();
        // The padding is 5% of the decor width on each side, truncated by the int cast; a width of
        // 800 gives 40.
        assertEquals((int) (width * 0.05), game.getPaddingLeft());
        assertEquals((int) (width * 0.05), game.getPaddingRight());
    }

    @Test
    public void leavingSavesTheGameAndTheNextStartShowsIt() throws Exception {
        startGame();
        closeHelp();
        type(expectedLetter());
        type(expectedLetter());
        GameDescriptor before = descriptor();
        // Pausing, stopping and destroying the activity saves the game. freshSingletons then
        // clears the static instances, so the next start must read the game from storage.
        controller.pause().stop().destroy();

        freshSingletons();
        startGame();
        GameDescriptor after = descriptor();
        assertEquals(before.words[0].word, after.words[0].word);
        assertEquals(Arrays.asList(before.solved), Arrays.asList(after.solved));
        // Two right letters were typed before leaving, so the restored count is "2".
        assertEquals("2", text(R.id.display_letterCount));
        GridCoord solved = GridCoord.fromString(before.solved[0]);
        assertTrue(cellAt(solved.c, solved.l).isCorrect());
    }

    @Test
    public void solvingTheLastWordEndsTheGameWithScoreAndBestScore() throws Exception {
        startGame();
        closeHelp();
        finishGame();
        int letters = Game.Instance().state.lettersCorrect;
        int bonus = Game.Instance().state.bonus;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endgameMain).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardMain).getVisibility());
        // Score is letters times bonus; 30 letters with a bonus of 12 would show 360. It also
        // equals the best score, because this is the only finished game in this test's storage.
        assertEquals(String.valueOf(letters * bonus), text(R.id.score_endGame));
        assertEquals(String.valueOf(letters), text(R.id.letterCount_endGame));
        assertEquals(String.valueOf(bonus), text(R.id.bonusCount_endGame));
        assertEquals("Nível Todos", text(R.id.level_endGame));
        assertEquals(String.valueOf(letters * bonus), text(R.id.bestScore_endGame));
        assertTrue(playedSound(R.raw.win_fx));
        assertTrue(((TextView) activity.findViewById(R.id.gameHelp_text)).getText().toString()
                .startsWith("Pontuação ganha na partida."));
        closeHelp();

        String finished = descriptor().words[0].word;
        // The number of used database words is taken before the new game, so the later check can
        // prove the double tap built exactly one game.
        int used = usedWords();
        // a quick double tap makes one game
        activity.findViewById(R.id.endgame_newGameBtn).performClick();
        activity.findViewById(R.id.endgame_newGameBtn).performClick();
        waitForNewGame(finished);
        assertNotEquals(finished, descriptor().words[0].word);
        run(2000);
        // After the double tap the count grows by exactly the new game's word count; a second game
        // would have added more.
        assertEquals(used + descriptor().words.length, usedWords());
        run(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.endgameMain).getVisibility());

        menuKey();
        closeHelp();
        View allLevel = activity.findViewById(R.id.all_LevelButton);
        // The level button finds its score and days texts by tag; a game finished today shows "0
        // dias atrás".
        assertEquals(String.valueOf(letters * bonus), ((TextView) allLevel.findViewWithTag("score")).getText());
        assertEquals("0 dias atrás", ((TextView) allLevel.findViewWithTag("days")).getText());
    }

    @Test
    public void aSavedGameThatIsFinishedComesBackWithItsBoard() throws Exception {
        startGame();
        controller.pause().stop().destroy();
        GameDescriptor finished = descriptor();
        finished.state.word = Integer.MAX_VALUE;
        Storage.Instance().saveDataWithId("GameTodos", new Gson().toJson(finished));

        freshSingletons();
        startGame();
        // A finished saved game still loads its board with the loading view hidden, and opens
        // straight on the end panel.
        assertEquals(View.GONE, activity.findViewById(R.id.GameLoading).getVisibility());
        assertNotNull(cellAt(finished.words[0].col, finished.words[0].line));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endgameMain).getVisibility());
    }

    @Test
    public void aLevelWithTooFewWordsForANewGameKeepsTheGameOnScreen() throws Exception {
        startGame();
        closeHelp();
        String game = descriptor().words[0].word;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("db.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Deleting every item but the one with the lowest id leaves too few words to build any
            // new game.
            db.execSQL("DELETE FROM item WHERE id <> (SELECT MIN(id) FROM item)");
        }
        menuKey();
        closeHelp();
        activity.findViewById(R.id.newGameBtn).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After 3 s the loading view is hidden and the old game's first word is still shown.
        run(3000);
        assertEquals(View.GONE, activity.findViewById(R.id.GameLoading).getVisibility());
        assertEquals(game, descriptor().words[0].word);
    }

    @Test
    public void soundButtonTurnsEffectsOffAndKeepsIt() throws Exception {
        startGame();
        closeHelp();
        menuKey();
        closeHelp();
        ImageView icon = activity.findViewById(R.id.menu_soundIco);
        assertEquals(R.mipmap.icn_sound_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.soundBtn).performClick();
        assertEquals("false", Storage.Instance().loadDataWithId("GameEfx"));
        assertEquals(R.mipmap.icn_sound_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        menuKey();
        // The played-sound record is cleared so the check below only sees sounds from after
        // effects were turned off.
        shadowOf((SoundPool) getStatic(GameAudio.class, "_aManager")).clearPlayed();
        type(expectedLetter());
        type(wrongLetter());
        assertFalse(playedSound(R.raw.sword_fx) || playedSound(R.raw.text_fx));

        activity.findViewById(R.id.soundBtn).performClick();
        assertEquals("true", Storage.Instance().loadDataWithId("GameEfx"));
        assertEquals(R.mipmap.icn_sound_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reportAProblemMailsTheSavedGame() throws Exception {
        installMailApp();
        startGame();
        closeHelp();
        type(expectedLetter());
        menuKey();
        closeHelp();
        run(500);
        activity.findViewById(R.id.reportProblemBtn).performClick();
        run(500);
        // The report starts a chooser that wraps the ACTION_SEND intent; the attachment is served
        // by the app's file provider.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.meltetra.crosswords.fileprovider", attachment.getAuthority());
        assertTrue(attachment.getPath().endsWith("game.json"));
        try (InputStream in = activity.getContentResolver().openInputStream(attachment)) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The attached JSON holds the current game, so it contains that game's first word.
            assertTrue(json.contains(descriptor().words[0].word));
        }
    }

    /**
     * Clicks the child tagged "button" inside the level view. It waits up to 10 s for the game's
     * JSON to change, then gives 1500 ms to the transition; a switch that keeps the same JSON
     * always waits the full 10 s.
     */
    private void tapLevel(int id) throws Exception {
        String before = Game.Instance().json();
        ((View) activity.findViewById(id).findViewWithTag("button")).performClick();
        for (int waited = 0; waited < 10000 && Game.Instance().json().equals(before); waited += 100)
            run(100);
        run(1500);
    }

    /**
     * Reads the static SoundPool inside GameAudio and asks its shadow whether this raw resource
     * was ever played since it was created or last cleared.
     */
    private static boolean playedSound(int rawId) throws Exception {
        SoundPool pool = (SoundPool) getStatic(GameAudio.class, "_aManager");
        return shadowOf(pool).wasResourcePlayed(rawId);
    }
}
