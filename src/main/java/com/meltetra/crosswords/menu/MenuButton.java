/*
 * A Button subclass whose three constructors each pass their arguments straight to Button, so it
 * inflates from layouts like a plain button.
 */
package com.meltetra.crosswords.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MenuButton extends Button {

    private boolean selected = false;

    public MenuButton(Context context) {
        super(context);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
