/*
 * Holds the player's position in a crossword: the current cell, word, letter index, direction,
 * bonus and count of correct letters. Static helpers step the cell along the direction and convert
 * to and from GameDescriptor.State, whose fields match except that the direction is not carried.
 */
package com.meltetra.crosswords.game.util;

import com.meltetra.crosswords.game.GameDescriptor;

public class GameState {
    public static final GameState zero = new GameState();
    /**
     * Starts as the shared GridCoord.zero sentinel, so replace it with a new GridCoord rather than
     * changing its fields.
     */
    public GridCoord coord = GridCoord.zero;
    public int word = 0;
    public int letter = 0;
    public DIR dir = new DIR(DIR.Horiz);
    public int bonus = 0;
    public int lettersCorrect = 0;

    public void print() {
        System.out.println(String.format("(%s,%s) word:%d, letter:%d, bonus:%d, lettersCorrect:%d",
                coord.toString(),
                dir.toString(),
                word,
                letter,
                bonus,
                lettersCorrect));
    }

    /**
     * Moves one cell along dir: Verti adds 1 to the line and Horiz adds 1 to the column, so (2,3)
     * Horiz gives (2,4).
     */
    public static GridCoord toNextGridCoord(GameState gs) {
        return GridCoord.make(
                gs.coord.l + (gs.dir.get() == DIR.Verti ? 1 : 0),
                gs.coord.c + (gs.dir.get() == DIR.Horiz ? 1 : 0)
        );
    }

    public static GridCoord toPrevGridCoord(GameState gs) {
        return GridCoord.make(
                gs.coord.l - (gs.dir.get() == DIR.Verti ? 1 : 0),
                gs.coord.c - (gs.dir.get() == DIR.Horiz ? 1 : 0)
        );
    }

    //State<->GameState
    public static GameDescriptor.State toState(GameState gs) {
        return new GameDescriptor(gs.coord.toString(), gs.word, gs.letter, gs.bonus, gs.lettersCorrect).state;
    }

    /**
     * State has no direction, so dir keeps its Horiz default here.
     */
    public static GameState toGameState(GameDescriptor.State state) {
        GameState gs = new GameState();
        gs.coord = GridCoord.fromString(state.coord);
        gs.word = state.word;
        gs.letter = state.letter;
        gs.bonus = state.bonus;
        gs.lettersCorrect = state.lettersCorrect;

        return gs;
    }

    public static boolean cmp(GameState a, GameState b) {
        return GridCoord.cmp(a.coord, b.coord)
                && a.word == b.word
                && a.letter == b.letter
                && (a.dir == b.dir || (a.dir != null && b.dir != null && a.dir.equalTo(b.dir)))
                && a.bonus == b.bonus
                && a.lettersCorrect == b.lettersCorrect;
    }
}
