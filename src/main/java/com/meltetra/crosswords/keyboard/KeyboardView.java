/*
 * Draws and handles the two game buttons that Keyboard hides from the base view, while letter keys
 * keep the platform's drawing and touch handling. onTouchEvent checks each touch with
 * Keyboard.isGameButtonClick; a press that starts on a game button is handled here, and that key's
 * index is held in lastKeyId until the finger lifts or the gesture is cancelled. Highlight goes
 * through invalidateGameMenu, which sets the key's pressed flag, and onDraw paints both buttons
 * over the base drawing, tinted while pressed.
 */
package com.meltetra.crosswords.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.meltetra.crosswords.R;

public class KeyboardView extends android.inputmethodservice.KeyboardView {

    private Rect padding = new Rect(0, 0, 0, 0);
    /**
     * Full-list index of the game button being held, or -1 when none.
     */
    private int lastKeyId = -1;
    Context context;


    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Kept so game-button presses can be sent straight to the listener, bypassing the base view's
     * touch handling.
     */
    private OnKeyboardActionListener mKeyboardActionListener = null;

    @Override
    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        super.setOnKeyboardActionListener(listener);
        mKeyboardActionListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        int action = me.getAction();
        int pl = 0;
        int pt = 0;
        int x = (int) me.getX() - pl;
        int y = (int) me.getY() - pt;
        if (y >= 0) { y += pt; }

        Keyboard keyboard = (Keyboard)getKeyboard();
        int gamePadIdx = keyboard.isGameButtonClick(x, y);
        // A down on a game button, or any event while one is held, is consumed here and never
        // reaches the base view.
        if (((gamePadIdx > 0) && (action == MotionEvent.ACTION_DOWN)) || (lastKeyId > 0)) {
            // A press in progress keeps its key, even when the finger slides onto the other one.
            if (gamePadIdx <= 0 || action != MotionEvent.ACTION_DOWN) {
                gamePadIdx = lastKeyId;
            }
            // Highlighted on down and move, cleared on up and cancel.
            boolean force = (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE);
            invalidateGameMenu(gamePadIdx, force);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastKeyId = gamePadIdx;
                    // The key fires on the down event, not on release.
                    Keyboard.Key key = keyboard.getKey(gamePadIdx);
                    if (key != null) {
                        mKeyboardActionListener.onKey(key.codes[0], key.codes);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    lastKeyId = -1;
                    break;
                case MotionEvent.ACTION_UP:
                    lastKeyId = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
            }
            return true;
        }
        // A down elsewhere clears any stale held key before the base view takes over.
        if (action == MotionEvent.ACTION_DOWN) {
            lastKeyId = -1;
        }
        return super.onTouchEvent(me);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Keyboard keyboard = (Keyboard)getKeyboard();
        // Drawn after the base pass because the base view never sees these keys.
        drawGameButton(canvas, keyboard.getMenuKey());
        drawGameButton(canvas, keyboard.getSolveKey());
    }

    private void drawGameButton(Canvas canvas, Keyboard.Key k) {

        int l = 0;
        int t = 0;
        canvas.translate(k.x + l, k.y + t);

        int pl = padding.left;
        int pr = padding.right;
        int pt = padding.top;
        int pb = padding.bottom;

        /* center the icon inside the key */
        int dx = pl + (k.width - pl - pr - k.icon.getIntrinsicWidth()) / 2;
        int dy = pt + (k.height - pt - pb - k.icon.getIntrinsicHeight()) / 2;

        canvas.translate(dx, dy);

        if (context != null) {
            if (k.pressed) {
                int color = context.getResources().getColor(R.color.keyboard_act_btn_highlight);
                k.icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else {
                k.icon.clearColorFilter();
            }
        }

        k.icon.setBounds(0, 0, k.icon.getIntrinsicWidth(), k.icon.getIntrinsicHeight());
        k.icon.draw(canvas);
        // Undoes both translations so later drawing on the canvas is not shifted.
        canvas.translate(-dx, -dy);
        canvas.translate(-(k.x + l), -(k.y + t));
    }

    public void invalidateGameMenu(int keyId, boolean highLight) {
        Keyboard keyboard = (Keyboard)getKeyboard();
        Keyboard.Key k = keyboard.getKey(keyId);
        if (k == null) {
            return;
        }
        k.pressed = highLight;
        int l = 0;
        int t = 0;
        // Redraws only the key's area; onDraw then repaints it with or without the tint.
        invalidate(k.x + l + padding.left, k.y + t + padding.top, k.x + l + k.width + padding.left, k.y + t + k.height + padding.top );
    }

    public Rect getKeyGlobalRect(int code) {
        Keyboard keyboard = (Keyboard)getKeyboard();
        if (keyboard == null) {
            return null;
        }
        // getKeyRect returns a new Rect, so the adjustments below leave the key itself alone; null
        // comes back when no key has this code.
        Rect r = keyboard.getKeyRect(code);
        Rect viewLoc = new Rect();
        this.getGlobalVisibleRect(viewLoc);
        if (r != null) {
            r.top = viewLoc.top + r.top + padding.top;
            r.right = viewLoc.left + r.left + r.width() + padding.left;
            r.left = viewLoc.left + r.left + padding.left;
            r.bottom = viewLoc.top + r.top + r.height() + padding.top;
        }

        return r;
    }

    public void setKeyIco(int code, final Drawable ico) {
        Keyboard keyboard = (Keyboard)getKeyboard();
        if (keyboard == null) {
            return;
        }
        keyboard.setKeyIco(code, ico);
        // The whole view is redrawn so the new icon shows.
        invalidate();
    }
}
