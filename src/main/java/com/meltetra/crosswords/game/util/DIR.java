/*
 * Wraps a word direction, horizontal or vertical, as an int with conversions to and from a string.
 */
package com.meltetra.crosswords.game.util;

public class DIR {

    public static final int Horiz = 0;
    public static final int Verti = 1;

    private int d;

    public DIR(int _d) {
        d = _d;
    }

    @Override
    public String toString() {
        return d == Horiz ? "Horiz" : "Verti";
    }

    public int get() {
        return d;
    }

    public boolean equalTo(DIR dir) {
        return d == dir.d;
    }

    /**
     * Any string other than exactly "Horiz" gives Verti; likewise toString names every non-Horiz
     * value Verti.
     */
    public static DIR fromString(String s) {
        return new DIR(s.compareTo("Horiz") == 0 ? Horiz : Verti);
    }
}
