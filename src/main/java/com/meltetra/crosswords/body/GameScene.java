/*
 * Lays out a grid of Cel nodes inside the view and drives crossword play on it: placing words,
 * highlighting a word, marking letters solved or wrong, and reporting taps to a listener.
 * initWithCols builds every cell once and keys it by its coordinate string in gridItens.
 * clearWords then resets all cells and starts an empty availableItens map, which setWord fills
 * with the cells a word occupies while linking them prev/next per direction. Selection state lives
 * in currCel and currDir, which selectWordWithCol and setAsSolved read to decide what to
 * highlight. Taps arrive through didCelClick and are turned into the first cell of the tapped word
 * before reaching the delegate.
 */
package com.meltetra.crosswords.body;

import android.content.Context;
import android.util.AttributeSet;

import com.meltetra.crosswords.body.util.Cel;
import com.meltetra.crosswords.body.util.Point;
import com.meltetra.crosswords.body.util.Size;
import com.meltetra.crosswords.game.GameAudio;
import com.meltetra.crosswords.game.Storage;
import com.meltetra.crosswords.game.util.DIR;
import com.meltetra.crosswords.game.util.GridCoord;

import java.util.HashMap;

public class GameScene extends Body {

    /**
     * Inset kept on every side of the view before the rest is divided into cells; setup subtracts
     * it twice from each dimension and adds it back to each cell centre.
     */
    private static final int GRID_PADDING = 4;

    /**
     * Callbacks to the owner: onCelClick gets the coordinate of the first cell of the tapped word
     * and that word's direction, and onEndAnimation fires after an animation ends and the scene
     * has redrawn.
     */
    public interface Listener {
        void onCelClick(GridCoord coord, DIR dir);
        void onEndAnimation();
    }
    public Listener delegate = null;

    /**
     * Cell the current selection was made from, and its direction; both are set together in
     * selectWordWithCol, but clearWords resets only currCel.
     */
    private Cel currCel = null;
    private DIR currDir = null;

    /**
     * Only the cells holding a letter of some placed word, keyed by coordinate string; it stays
     * null until clearWords first runs, so clearWords must come before setWord, selectWordWithCol
     * or setAsSolved.
     */
    private HashMap<String, Cel> availableItens = null;
    /**
     * Every cell of the grid, keyed by the same coordinate string that becomes its name; built
     * once by setup.
     */
    private HashMap<String, Cel> gridItens = null;

    /**
     * Coordinate of the crossing cell that last triggered an allowance, so the same cell does not
     * trigger it twice in a row; it starts at a coordinate outside any grid.
     */
    private GridCoord lastAllowanceCoord = null;

    public GameScene(Context context)
    {
        super(context);
        Init();
    }
    public GameScene(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Init();
    }
    public GameScene(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        Init();
    }
    private void Init()
    {
        lastAllowanceCoord = GridCoord.make(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    // INI
    public void initWithCols(int cols, int rows) {
        // Column and row counts must be set before setup, because setup divides the view size by
        // them.
        super.setNumberOfColumns(cols);
        super.setNumberOfRows(rows);
        setup ();
    }
    private void setup() {

        gridItens = new HashMap<String, Cel>();

        Size fs = new Size(getWidth() - GRID_PADDING * 2, getHeight() - GRID_PADDING * 2);
        // Each cell gets an equal share of the padded area; for example, a 408-wide view with 10
        // columns leaves 400, giving a cell width of 40.
        Size c = new Size(fs.getWidth() * 1.0f / numColumns, fs.getHeight() * 1.0f / numRows);
        for(int l=0; l < numRows; l++) {
            for(int r=0; r < numColumns; r++) {
                // Row l and column r give the cell centre: column 2 of 40-wide cells is centred at
                // 2*40+20 = 100, then shifted by the padding to 104.
                Point p = Point.fromGridCoord(c, GridCoord.make(l,r));
                Cel cel = new Cel(c);
                // The first position a Cel receives becomes its origin, and clear moves the cell
                // back there later.
                cel.setPosition(Point.make(p.x + GRID_PADDING, p.y + GRID_PADDING));
                super.addChild(cel);
                // The name is the coordinate string, which serves as the map key and is what
                // Cel.getCoord and equalTo rely on.
                cel.setName(GridCoord.makeString(GridCoord.make(l,r)));
                gridItens.put(cel.getName(), cel);
            }
        }

    }
    private Cel getCelWithName(String name) {
        return gridItens.get(name);
    }
    // END INI

    public void clearWords() {
        // Existing cells are reused: clear hides each one and drops its letters and links, and the
        // new availableItens forgets the previous puzzle.
        currCel = null;
        availableItens = new HashMap<String, Cel>();
        for (Cel child : children) {
            child.clear();
        }
        redraw();
    }
    public void setWord (String word, DIR startDir, int startCol, int startRow) {
        if (word == null || word.length() < 1) {
            return;
        }
        // Starts past the grid are dropped. Direction 1 advances rows and direction 0 advances
        // columns, and the word's last letter must stay inside the grid: on 10 rows, a 4-letter
        // vertical word starting at row 7 gives 4+7-1 = 10 and is rejected.
        if (startCol >= numColumns || startRow >= numRows) {
            return;
        }
        else if ((startDir.get()==1 && word.length()+startRow-1 >= numRows) || (startDir.get()==0 && word.length()+startCol-1 >= numColumns)) {
            // -> PALAVRA PASSOU DA GRADE!
            System.out.println(String.format("A palava:%s passou do grid!",word));
            return;
        }

        int len = word.length();
        for(int i=0; i<len; i++) {

            // One character per cell, since Cel.setLetter rejects anything longer.
            String letter = word.substring(i, i + 1);

            // -> CALC. A CEL. ALVO
            int l = startRow + ((startDir.get()==1) ? i : 0);
            int r = startCol + ((startDir.get()==0) ? i : 0);
            // Target cell for letter i: the row advances for direction 1 and the column for
            // direction 0.
            Cel cel = getCelWithName(GridCoord.makeString(GridCoord.make(l, r)));

            // -> CFG LETRA
            cel.setLetter(letter, startDir.get());
            // A crossing cell keeps each direction's letter in its own slot, but dir is
            // overwritten, so the cell ends up with the direction of the last word placed through
            // it; first(), unselect and correct then use that direction.
            cel.dir = startDir;

            // Links back to the preceding cell and forward to the following one in this direction
            // only; the first and last letters get null, which marks the word's ends for
            // firstWithDIR and lastWithDIR.
            if (i>0) {
                int ll = l - ((startDir.get()==1) ? 1 : 0);
                int rr = r - ((startDir.get()==0) ? 1 : 0);
                Cel last = getCelWithName(GridCoord.makeString(GridCoord.make(ll, rr)));
                cel.setPrev(last, startDir.get());
            }
            else {
                cel.setPrev(null, startDir.get());
            }

            if (i<len-1) {
                int ll = l + ((startDir.get()==1) ? 1 : 0);
                int rr = r + ((startDir.get()==0) ? 1 : 0);
                Cel next = getCelWithName(GridCoord.makeString(GridCoord.make(ll, rr)));
                cel.setNext(next, startDir.get());
            }
            else {
                cel.setNext(null, startDir.get());
            }

            // Registers the cell as playable; a cell where two words cross is put twice under the
            // same key.
            availableItens.put(cel.getName(), cel);

        }
        redraw ();
    }

    /**
     * Highlights the whole word through the cell at (col, row) in direction dir; GridCoord takes
     * the row first, so the arguments are swapped here.
     */
    public void selectWordWithCol(int col, int row, DIR dir) {

        GridCoord coord = GridCoord.make(row, col);
        Cel cel = availableItens.get(coord.toString());
        // A tap outside any word only redraws.
        if (cel == null) {
            redraw ();
            return;
        }

        // -> VERIFICA SE O CEL. FOI ALTERADO ESSE OU SE A DIREÇÃO FOI ALTERADA!
        if ((currCel!=null && currCel.equalTo(cel)) && currDir.get()==dir.get()) {
            return; // -> NADA PARA FAZER!
        }

        // *** CASO CONTRARIO -> ALTEROU A CELULA E COM ISSO A DIREÇÃO!!

        // -> DESSELECT CELS Q NAO FAZ PARTE DESSA.
        if (currCel != null) {
            // Unselects the whole previous word in its own direction; with no recorded selection,
            // every selected grid cell is cleared instead.
            currCel.setAsSelected(false, currDir.get());
        }
        else {
            unselectAll();
        }

        // -> SELECT NOVA DIRECAO!
        cel.setAsSelected(true, dir.get());
        // focus recolours only this cell, marking where the letter goes within the selected word;
        // it does nothing on a correct cell.
        cel.focus ();

        currCel = cel; // -> CFG A AULA CELULA
        currDir = dir; // -> CFG. A AULA DIREÇÃO

        redraw ();
    }

    public void unselectAll() {
        // Visits every grid cell and unselects each visible one that is selected; hidden cells are
        // skipped.
        for(int row= numRows - 1; row >= 0; row--) {
            for (int col=0; col < numColumns; col++) {
                Cel cel = gridItens.get(GridCoord.makeString(row, col));
                if (cel != null && cel.isActive()) {
                    if (cel.isSelected()) {
                        cel.unselect();
                    }
                }
            }
        }
    }
    /**
     * Applies the result of a guess at coord: when done is true the cell is marked correct,
     * otherwise the guess may be excused as an allowance or marked wrong; fixedWord names a second
     * cell checked for the allowance.
     */
    public void setAsSolved(String letter, GridCoord coord, DIR dir, boolean done, GridCoord fixedWord) {

        // -> GET THE CEL
        Cel cel = availableItens.get(GridCoord.makeString(coord));
        if (cel != null) {

            if (done) {

                // correct() plays the correct sound at most once per clear.
                cel.correct();

                if (currCel != null) {
                    // If the solved cell belongs to the selected word (both words' first cells in
                    // dir match), it is reselected, so it keeps the selected colours instead of
                    // the done colours that correct just applied.
                    Cel currCelAtFirst = currCel.firstWithDIR(dir.get());
                    Cel celAtfirst = cel.firstWithDIR(dir.get());
                    if (currCelAtFirst.equalTo(celAtfirst)) {
                        cel.select(dir.get());
                    }
                }

            }
            else {
                // -> CHECK IF AN ALLOWANCE NEEDS TO TAKE PLACE

                Cel alvoPrev = cel.getPrev(dir.get());
                Cel fixedCel = availableItens.get(GridCoord.makeString(fixedWord));

                // Allowance: when the previous cell in this direction is a crossing cell whose
                // label already equals the guessed letter, the guess is not marked wrong; instead
                // this cell is focused and the crossing cell is shaken. Labels are stored
                // upper-cased, so only an upper-case letter matches.
                if (alvoPrev != null && alvoPrev.isCrossed() && alvoPrev.getLabel().compareTo(letter) == 0 && !GridCoord.cmp(lastAllowanceCoord, alvoPrev.getCoord())) {
                    lastAllowanceCoord = alvoPrev.getCoord();
                    cel.focus ();
                    allowance(alvoPrev);
                }
                else if (fixedCel != null  && fixedCel.isCrossed() && fixedCel.getLabel().compareTo(letter) == 0 && !GridCoord.cmp(lastAllowanceCoord, fixedCel.getCoord())) {
                    // Same allowance test against the fixedWord cell, used when the previous cell
                    // does not qualify.
                    lastAllowanceCoord = fixedCel.getCoord();
                    cel.focus ();
                    allowance(fixedCel);
                }
                else {
                    // No allowance applies, so the cell gets the wrong colours and the wrong
                    // sound.
                    cel.wrong();
                }

            }

        }
        // Redraws even when coord names no playable cell.
        redraw();
    }
    public void solveCelWithGridCoordAsString (String gridCoordAsString) {

        // Shows a cell as correct without sound; hidden cells and unknown coordinates are ignored.
        Cel cel = availableItens.get(gridCoordAsString);
        if (cel != null && cel.isActive()) {
            cel.correct(false); // NO SOUND!
            redraw();
        }

    }
    public void setLetterInCurrentCell(String letter) {

        if (currCel != null) {
            // Cel.setLabel upper-cases the letter and ignores null or multi-character input; with
            // no selection, nothing changes.
            currCel.setLabel(letter);
            redraw();
        }

    }
    public void endGameAnimation() {

        // The end sound plays only when the stored GameEfx value is exactly the text "true"; the
        // shuffle animation runs either way.
        String efx = Storage.Instance().loadDataWithId("GameEfx");
        if (new Boolean(true).toString().compareTo(efx) == 0) {
            GameAudio.Instance().playGameEnd();
        }

        shuffleAnimation();
    }

    private void allowance(Cel allowanceCel) {
        shakeAnimation(allowanceCel);
    }

    @Override
    protected void didCelClick(Cel cel) {
        // Hidden cells, which hold no letter, are ignored.
        if (cel == null || !cel.isActive()) return;

        // The cell's dir is that of the last word placed through it, so a tap on a crossing cell
        // reports that word.
        DIR dir = cel.dir;

        // -> BUSCA A PRIMEIRA CELULA DA PALAVRA!
        Cel tmpCel = cel.first();

        // -> PEGA A COORDENADA DA 1ª CELULA!
        if (delegate != null) {
            // The listener receives the first cell of the word, found by following prev links in
            // that direction, rather than the tapped cell.
            delegate.onCelClick(tmpCel.getCoord(), dir);
        }

    }
    @Override
    protected void didEndAnimation() {
        redraw();
        if (delegate != null) {
            delegate.onEndAnimation();
        }
    }
}
