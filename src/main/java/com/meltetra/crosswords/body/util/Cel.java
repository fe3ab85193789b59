/*
 * A single crossword square built on Node: it stores up to two letters, one per direction, plus
 * prev/next neighbours in each direction, so a placed word is a chain of Cels that can be walked
 * from any member. Visual state is held in three userData flags and applied as colours, z-order
 * and label text by select, unselect, focus, correct and wrong. A Cel starts hidden and becomes
 * visible only when setLetter gives it a letter; clear returns it to that state and to the
 * position it first received. Direction indexes 0 and 1 choose the slot in the prev, next and
 * letter arrays, and values above 1 are ignored.
 */
package com.meltetra.crosswords.body.util;

import com.meltetra.crosswords.R;
import com.meltetra.crosswords.game.GameAudio;
import com.meltetra.crosswords.game.Storage;
import com.meltetra.crosswords.game.Util;
import com.meltetra.crosswords.game.util.DIR;
import com.meltetra.crosswords.game.util.GridCoord;

import java.util.HashMap;

public class Cel extends Node {

    /**
     * Marker meaning no origin has been recorded yet; setPosition replaces it with the first real
     * position.
     */
    private static final Point ZERO_POSITION = Point.make(-12899, 108888);

    /**
     * Cells are drawn at 95% of their slot in each dimension, leaving a gap; a 40-wide slot gives
     * a 38-wide cell.
     */
    private static final Point MARGIN = Point.make(0.95f, 0.95f);

    /**
     * Index 0 and index 1 each hold one direction's neighbour, so a crossing cell belongs to two
     * chains at once.
     */
    private Cel[] prev = new Cel[]{null, null};
    private Cel[] next = new Cel[]{null, null};
    private String[] letter = new String[]{null, null};
    private Point origin = null;
    /**
     * Limits the correct sound to one play per clear.
     */
    private boolean didPlayCorrectSound = false;

    /**
     * Direction of the last word placed through this cell; first(), last(), unselect and
     * correct(boolean) read it, so it must be set before they are called.
     */
    public DIR dir;

    public Cel(Size size) {
        setup (size);
    }
    private void initUserData() {
        userData.put("select", false);
        userData.put("correct", false);
        userData.put("shadow", false);
    }
    private void setup(Size size) {

        origin = ZERO_POSITION;
        setBackgroundColor(getColor(R.color.body_cel_bg_normal));
        setSize(Size.make(size.getWidth() * MARGIN.x, size.getHeight() * MARGIN.y));
        letter[1] = letter[0] = "";
        // Hidden until setLetter runs, so empty squares are not drawn.
        hidden = true;
        zPosition = -1;
        // clear sets position to origin, which is still the marker here until GameScene calls
        // setPosition.
        clear();

    }

    @Override
    public void setPosition(Point position) {
        super.setPosition (position);
        // Only the first call records the origin; later moves leave it alone, so clear can return
        // the cell there.
        if (Point.equalTo(origin, ZERO_POSITION)) {
            origin = position;
        }
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public Point getOrigin() {
        return origin;
    }

    /**
     * Undoes everything a placed word set (links, letters, label, flags, colours and shadow) and
     * hides the cell again.
     */
    public void clear() {
        position = origin;
        prev[1] = prev[0] = null;
        next[1] = next[0] = null;
        super.setLabel("");
        letter[1] = letter[0] = "";
        hidden = true;
        didPlayCorrectSound = false;
        setBackgroundColor(getColor(R.color.body_cel_bg_normal));
        setTextColor(getColor(R.color.body_cel_text_normal));
        initUserData ();
        removeShadow ();
    }
    public boolean isCrossed() {
        // Returns true when both links of any one of these five pairs are set.
        return (prev[0] != null && prev[1] != null) ||
                (next[0] != null && next[1] != null) ||
                (prev[0] != null && next[0] != null) ||
                (prev[0] != null && next[1] != null) ||
                (prev[1] != null && next[0] != null);
    }
    public boolean isActive() {
        return !hidden;
    }
    public boolean isCorrect() {
        return userData.get("correct");
    }
    public boolean isSelected() {
        return userData.get("select");
    }

    public void focus() {
        // Correct cells keep their done colours; otherwise only a selected cell takes the focus
        // colours and is raised to zPosition 3, above selected (1) and normal (-1) cells.
        if (userData.get("correct")) {
            return;
        }
        else if (userData.get("select")) {
            // -> SELECIONADO COM FOCUS NO CEL.
            setBackgroundColor(getColor(R.color.body_cel_bg_focus));
            setTextColor(getColor(R.color.body_cel_text_focus));
            zPosition = 3;
        }
    }
    public void select(int dir) {
        setBackgroundColor(getColor(R.color.body_cel_bg_select));
        setTextColor(getColor(R.color.body_cel_text_select));
        userData.put("select", true);
        zPosition = 1;
        createShadow ();
        // A solved cell shows the letter stored for the given direction.
        if (userData.get("correct")) {
            setLabel(letter[dir]);
        }
    }
    public void unselect() {
        setBackgroundColor(getColor(R.color.body_cel_bg_normal));
        setTextColor(getColor(R.color.body_cel_text_normal));
        // Uses the cell's own dir, not a passed direction, and shows the unaccented letter only if
        // the cell is solved; unsolved cells go blank.
        if (userData.get("correct")) {
            setLabel(Util.unaccent(letter[dir.get()]));
        }
        else {
            setLabel("");
        }
        zPosition = -1;
        removeShadow ();
        userData.put("select", false);
    }
    public void correct(boolean sound) {
        userData.put("correct", true);
        setBackgroundColor(getColor(R.color.body_cel_bg_done));
        setTextColor(getColor(R.color.body_cel_text_done));
        // Sets the flag and the done look; the sound goes through correctAnimation, so subclasses
        // can silence it.
        setLabel(Util.unaccent(letter[dir.get()]));
        if (sound) {
            correctAnimation();
        }
    }
    public void correct() {
        correct(true);
    }

    protected void correctAnimation() {
        // This guard makes repeated correct or allowance calls play at most once, until clear
        // resets it.
        if (didPlayCorrectSound) {
            return;
        }
        didPlayCorrectSound = true;
        String efx = Storage.Instance().loadDataWithId("GameEfx");
        // Plays only when the stored GameEfx value is the text "true".
        if (new Boolean(true).toString().compareTo(efx) == 0) {
            GameAudio.Instance().playCellCorrect();
        }
    }

    /**
     * Shares the once-only guard with correct, so it is silent on a cell that has already played.
     */
    public void allowance() {
        correctAnimation();
    }
    /**
     * Recolours and plays the sound without touching the correct flag.
     */
    public void wrong() {
        setBackgroundColor(getColor(R.color.body_cel_bg_wrong));
        setTextColor(getColor(R.color.body_cel_text_wrong));
        wrongAnimation ();
    }
    protected void wrongAnimation() {
        String efx = Storage.Instance().loadDataWithId("GameEfx");
        if (new Boolean(true).toString().compareTo(efx) == 0) {
            GameAudio.Instance().playCellWrong();
        }
    }

    public void setLetter(String letter, int dir) {
        // Rejects null, multi-character letters and direction slots above 1; an empty string is
        // stored and still reveals the cell.
        if (letter == null || letter.length() > 1 || dir > 1) {
            return;
        }
        this.letter[dir] = letter;
        hidden = false;
    }
    @Override
    public void setLabel(String letter) {
        // Labels are always stored upper-case; null or longer text leaves the label unchanged.
        if (letter == null || letter.length() > 1) {
            return;
        }
        super.setLabel(letter.toUpperCase());
    }
    public void setAsSelected(boolean selected, int dir) {
        // Hidden cells cannot start a selection.
        if (hidden || dir > 1) {
            return;
        }

        // Walks forward along next links and then back along prev links, so the whole word through
        // this cell in dir changes whichever letter the walk started from; this cell is visited
        // twice, but the isSelected checks make the second visit do nothing.
        Cel alvo = this;
        do {

            if (selected) {
                if (alvo.isActive() && !alvo.isSelected()) {
                    alvo.select(dir);
                }
            }
            else {
                if (alvo.isActive() && alvo.isSelected()) {
                    alvo.unselect();
                }
            }
            alvo = alvo.getNext(dir);

        } while (alvo != null);

        alvo = this;
        do {

            if (selected) {
                if (alvo.isActive() && !alvo.isSelected()) {
                    alvo.select(dir);
                }
            }
            else {
                if (alvo.isActive() && alvo.isSelected()) {
                    alvo.unselect();
                }
            }
            alvo = alvo.getPrev(dir);

        } while (alvo != null);

    }

    public void setPrev(Cel prev, int dir) {
        if (dir > 1) {
            return;
        }
        this.prev[dir] = prev;
    }
    public Cel getPrev(int dir) {
        if (dir > 1) {
            return null;
        }
        return prev[dir];
    }
    public void setNext(Cel next, int dir) {
        if (dir > 1) {
            return;
        }
        this.next[dir] = next;
    }
    public Cel getNext(int dir) {
        if (dir > 1) {
            return null;
        }
        return next[dir];
    }
    public Cel firstWithDIR(int dir) {
        // Follows prev links to the word's start; for a non-null start it always returns a cell,
        // which is this one when it has no predecessor.
        Cel alvo = this;
        while (alvo != null) {
            Cel tmp = alvo.getPrev(dir);
            if (tmp == null) {
                return alvo;
            }
            alvo = tmp;
        }
        return null;
    }
    public Cel first() {
        // Uses the cell's own dir field.
        if (prev[dir.get()] != null) {
            return firstWithDIR(dir.get());
        }
        return this;
    }
    public Cel lastWithDIR(int dir) {
        Cel alvo = this;
        while (alvo != null) {
            Cel tmp = alvo.getNext(dir);
            if (tmp == null) {
                return alvo;
            }
            alvo = tmp;
        }
        return null;
    }
    public Cel last() {
        if (next[dir.get()] != null) {
            return lastWithDIR(dir.get());
        }
        return this;
    }

    public GridCoord getCoord() {
        // The name is the coordinate string given by GameScene, so it parses back into the grid
        // position.
        return GridCoord.fromString(name);
    }

    public boolean equalTo(Cel cel) {
        // Two cells are equal when their names, and so their grid positions, match.
        return (name.compareTo(cel.name) == 0);
    }

}
