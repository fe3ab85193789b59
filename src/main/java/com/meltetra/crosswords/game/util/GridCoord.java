/*
 * Represents a grid cell by line and column, with the string form "l,c", parsing, equality and
 * steps along a DIR. zero holds Integer.MAX_VALUE in both fields and marks no cell.
 */
package com.meltetra.crosswords.game.util;

public class GridCoord {

    public static final GridCoord zero = GridCoord.make(Integer.MAX_VALUE, Integer.MAX_VALUE);

    public int l;
    public int c;

    public GridCoord(int _l, int _c) {
        c = _c; l = _l;
    }

    @Override
    public String toString() {
        return String.format("%d,%d", l, c);
    }

    public static GridCoord make(int _l, int _c) {
        return new GridCoord(_l, _c);
    }

    public static String makeString(int _l, int _c) {
        return make(_l, _c).toString();
    }

    public static String makeString(GridCoord g) {
        return g.toString();
    }

    /**
     * A string without exactly two comma-separated parts, such as "4" or "1,2,3", gives zero.
     * Non-numeric parts make parseInt throw NumberFormatException.
     */
    public static GridCoord fromString(String s) {
        String[] pos = s.split(",");

        if (pos.length != 2)
            return GridCoord.zero;

        return GridCoord.make(Integer.parseInt(pos[0]),
                Integer.parseInt(pos[1]));
    }

    public static boolean cmp(GridCoord a, GridCoord b) {
        if (a.l != b.l)
            return false;

        if (a.c != b.c)
            return false;

        return true;
    }

    public static GridCoord next(GridCoord gc, DIR dir) {
        return GridCoord.make(gc.l + (dir.get() == DIR.Verti ? 1: 0),
                gc.c + (dir.get() == DIR.Horiz ? 1: 0));
    }

    public static GridCoord prev(GridCoord gc, DIR dir) {
        return GridCoord.make(gc.l - (dir.get() == DIR.Verti ? 1: 0),
                gc.c - (dir.get() == DIR.Horiz ? 1: 0));
    }

    /**
     * Offsets by x cells along dir, so next and prev are the cases x = 1 and x = -1; for example,
     * (1,1) Verti with 3 gives (4,1).
     */
    public static GridCoord add(GridCoord gc, DIR dir, int x) {
        return GridCoord.make(gc.l + (dir.get() == DIR.Verti ? x: 0),
                gc.c + (dir.get() == DIR.Horiz ? x: 0));
    }
}
