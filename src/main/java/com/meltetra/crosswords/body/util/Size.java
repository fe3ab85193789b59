/*
 * Holds a float width and height set once by the constructor, with no setters; make is a static
 * shortcut for that constructor.
 */
package com.meltetra.crosswords.body.util;

public class Size {

    private float width;
    private float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static Size make(float width, float height) {
        return new Size(width, height);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
