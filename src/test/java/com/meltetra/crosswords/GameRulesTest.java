/*
 * Checks the pieces under the game screen without starting the activity: the Crossword grid
 * maker's placements, how Cel links mark a crossing, BDManager word lookups, MoveAction stepping,
 * and the Keyboard's nearest-key search. Tests that use cells or the database build the bdUtil
 * singleton for the test's application first.
 */
package com.meltetra.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.inputmethodservice.Keyboard.Key;

import com.meltetra.crosswords.body.util.Cel;
import com.meltetra.crosswords.body.util.Point;
import com.meltetra.crosswords.body.util.Size;
import com.meltetra.crosswords.game.bdmanager.BDManager;
import com.meltetra.crosswords.game.bdmanager.util.PerguntaResposta;
import com.meltetra.crosswords.game.bdmanager.util.bdUtil;
import com.meltetra.crosswords.game.gamemaker.Crossword;
import com.meltetra.crosswords.game.gamemaker.CwEntry;
import com.meltetra.crosswords.game.gamemaker.Entry;
import com.meltetra.crosswords.game.util.MoveAction;
import com.meltetra.crosswords.keyboard.Keyboard;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

/** The rules the game rests on: the grid maker, the cells, the word database and the keys. */
public class GameRulesTest extends GameTestCase {

    /**
     * The application comes from Robolectric, so each test gets its own.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void madeBoardsKeepTheirWordsInsideTheGridAndApart() {
        LinkedList<Entry> list = new LinkedList<>();
        String[] words = {"CASA", "SAPO", "PATO", "OSSO", "ASA", "PAO", "COPO", "SOPA", "TACO", "CAPA"};
        for (int i = 0; i < words.length; i++)
            list.add(new Entry(i, words[i], "pista"));
        // One square and two oblong sizes are used, so a swap of width and height in the maker
        // would push words off the board.
        for (int[] size : new int[][]{{10, 10}, {6, 10}, {10, 6}}) {
            for (int run = 0; run < 200; run++) {
                Crossword cw = new Crossword(size[0], size[1], Crossword.DEFAULT_TITLE);
                cw.compute(new Crossword.WordList(list));
                // The board is indexed [x][y], its first dimension being the width size[0]; a char
                // of 0 marks an empty cell.
                char[][] board = new char[size[0]][size[1]];
                for (int n = 0; n < cw.nb_words; n++) {
                    CwEntry e = cw.words.get(n);
                    boolean horiz = e.orient == CwEntry.Direction.HORIZ;
                    assertTrue(e.posx >= 0 && e.posy >= 0);
                    // A horizontal word must end within the width: CASA at posx 6 on a width of 10
                    // ends at 6 + 4 = 10, which fits.
                    assertTrue(horiz ? e.posx + e.w.length() <= size[0] && e.posy < size[1]
                            : e.posy + e.w.length() <= size[1] && e.posx < size[0]);
                    for (int k = 0; k < e.w.length(); k++)
                        board[e.posx + (horiz ? k : 0)][e.posy + (horiz ? 0 : k)] = e.w.charAt(k);
                }
                // every run of two or more letters is one of the placed words
                LinkedList<String> placed = new LinkedList<>();
                for (int n = 0; n < cw.nb_words; n++)
                    placed.add(cw.words.get(n).w);
                // A run of two or more letters that is not a placed word means two words touch
                // side by side or end to end.
                for (String run2 : runs(board))
                    assertTrue(run2 + " in " + size[0] + "x" + size[1], placed.contains(run2));
            }
        }
    }

    /**
     * Collects every horizontal and vertical run of two or more letters. Pass 0 walks each row
     * along x and pass 1 walks each column along y. The extra step at i == inner reads a 0 that
     * flushes a run touching the edge. Single letters are dropped, since a crossing leaves one in
     * the other direction; a row of C, A, 0, S, A, P, O yields "CA" and "SAPO".
     */
    private static LinkedList<String> runs(char[][] board) {
        LinkedList<String> runs = new LinkedList<>();
        for (int pass = 0; pass < 2; pass++) {
            int outer = pass == 0 ? board[0].length : board.length;
            int inner = pass == 0 ? board.length : board[0].length;
            for (int o = 0; o < outer; o++) {
                StringBuilder run = new StringBuilder();
                for (int i = 0; i <= inner; i++) {
                    char c = i == inner ? 0 : (pass == 0 ? board[i][o] : board[o][i]);
                    if (c != 0) {
                        run.append(c);
                    } else {
                        if (run.length() > 1)
                            runs.add(run.toString());
                        run.setLength(0);
                    }
                }
            }
        }
        return runs;
    }

    @Test
    public void aCellLinkedInBothDirectionsIsACrossing() {
        bdUtil.Instance(app);
        Cel cel = new Cel(Size.make(40, 40));
        Cel other = new Cel(Size.make(40, 40));
        assertFalse(cel.isCrossed());
        // A cell counts as crossed when its previous and next links are held under different
        // directions, 0 and 1.
        cel.setPrev(other, 0);
        cel.setNext(other, 1);
        assertTrue(cel.isCrossed());
        cel.clear();
        // After clear, the second case swaps which direction holds the previous and which the next
        // link, and it must still be a crossing.
        cel.setPrev(other, 1);
        cel.setNext(other, 0);
        assertTrue(cel.isCrossed());
    }

    @Test
    public void wordsByIdGiveTheirClueAsQuestionAndTheirWordAsAnswer() {
        bdUtil.Instance(app);
        BDManager db = new BDManager(app);
        // The first of up to ten words picked for level 1 is fetched again by its id, and its
        // question and answer must match.
        PerguntaResposta picked = db.words(null, 1, 10).get(0);
        PerguntaResposta byId = db.words(new int[]{picked.mId}).get(0);
        assertEquals(picked.mPergunta, byId.mPergunta);
        assertEquals(picked.mResposta, byId.mResposta);
    }

    @Test
    public void aMoveEndsAtItsTargetAndAShortOneNoFartherThanItStarted() {
        bdUtil.Instance(app);
        // Both targets are checked: x must stay between the start and the target on every step.
        // Only the longer move of 100 must end within 1 of its target; the 10 move is held only to
        // that range.
        for (float target : new float[]{100, 10}) {
            Cel cel = new Cel(Size.make(40, 40));
            cel.setPosition(Point.make(0, 0));
            MoveAction move = new MoveAction(cel);
            move.moveTo(Point.make(target, 0), 1f);
            while (move.step()) {
                assertTrue(cel.getPosition().x >= 0 && cel.getPosition().x <= target);
            }
            assertTrue(target == 10 || Math.abs(cel.getPosition().x - target) < 1);
        }
    }

    @Test
    public void nearestKeysAreLetterKeysNearTheTouch() {
        Keyboard keyboard = new Keyboard(app, R.xml.keyboard_aspect_16_x_9);
        // In this layout the key at index 25 carries 'M'; the touch goes to its centre.
        Key m = keyboard.getKeys().get(25);
        assertEquals('M', m.codes[0]);
        int[] near = keyboard.getNearestKeys(m.x + m.width / 2, m.y + m.height / 2);
        boolean sawM = false;
        for (int index : near) {
            Key key = keyboard.getKeys().get(index);
            // Every nearby key has a positive code, and none is Q, which sits far from M on the
            // board.
            assertTrue(key.codes[0] > 0);
            assertTrue("Q is far from M", key.codes[0] != 'Q');
            sawM |= key == m;
        }
        assertTrue(sawM);
    }
}
