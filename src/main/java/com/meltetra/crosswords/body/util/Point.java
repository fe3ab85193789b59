/*
 * Mutable float pair used for node positions, with a helper that turns a grid coordinate into the
 * centre of its cell.
 */
package com.meltetra.crosswords.body.util;

import com.meltetra.crosswords.game.util.GridCoord;

public class Point {

    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
    public boolean isEqual(Point p) {
        return (p.x == x && p.y == y);
    }

    public static Point make(float x, float y) {
        return new Point(x, y);
    }
    /**
     * Column c gives x and row l gives y, each at the middle of the cell; with 40 by 30 cells, row
     * 1 column 2 maps to (100, 45).
     */
    public static Point fromGridCoord(Size s, GridCoord c) {
        return make(
                c.c * s.getWidth() + s.getWidth() / 2.0f,
                c.l * s.getHeight() + s.getHeight() / 2.0f
        );
    }

    @Override
    public String toString() {
        return String.format ("%f,%f", x, y);
    }

    /**
     * Compares both components exactly, as isEqual does.
     */
    public static boolean equalTo(Point p1, Point p2) {
        return (p1.x == p2.x && p1.y == p2.y);
    }
}
