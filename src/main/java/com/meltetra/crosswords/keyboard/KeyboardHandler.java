/*
 * Builds the letter keyboard for an activity and turns key events into calls on a Listener. The
 * constructor picks a layout by screen aspect ratio, binds it to the keyboardview in the
 * activity's layout and registers itself as the view's action listener. onKey then sends the menu
 * and solve codes to their own callbacks and every other code to onKeyPress as a one-character
 * string. The badge methods swap the menu button icon through the view.
 */
package com.meltetra.crosswords.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.meltetra.crosswords.R;
import com.meltetra.crosswords.game.Util;

public class KeyboardHandler implements KeyboardView.OnKeyboardActionListener {
    /**
     * Negative, unlike any character code, so onKey and the preview logic can tell game buttons
     * from letters.
     */
    public static final int MENU_KEY        = -10000;
    public static final int SOLVE_KEY       = -10001;

    private KeyboardView kv;
    private Keyboard keyboard;
    /**
     * Left null until a caller sets it; while null, every key press is dropped.
     */
    public Listener delegate = null;
    private Handler _handler = new Handler(Looper.getMainLooper());


    /**
     * Must run after the activity's content view holds a view with id keyboardview. Layout choice:
     * ratios up to 17/9 (about 1.89) use the 16x9 layout, above 20/9 (about 2.22) the 21x9 one,
     * and anything between, say 2.0, the 19x9 one.
     */
    public KeyboardHandler(AppCompatActivity activity) {
        float apectRate = Util.apectRate();

        int kvIcoResId;
        if (apectRate <= 17f / 9f) {
            kvIcoResId = R.xml.keyboard_aspect_16_x_9;
        } else if (apectRate > 20f / 9f) {
            kvIcoResId = R.xml.keyboard_aspect_21_x_9;
        } else {
            kvIcoResId = R.xml.keyboard_aspect_19_x_9;
        }
        /* the Keyboard is the model */
        keyboard = new Keyboard(activity, kvIcoResId);
        /* the KeyboardView is the view */
        kv = activity.findViewById(R.id.keyboardview);
        kv.setKeyboard(keyboard);
        kv.setPreviewEnabled(true);
        kv.setOnKeyboardActionListener(this);
    }

    /**
     * Screen coordinates of the menu button, as reported by the view from its global visible
     * rectangle.
     */
    public RectF getMenuBtnRect() {
        Rect r = kv.getKeyGlobalRect(KeyboardHandler.MENU_KEY);
        return new RectF(r);
    }

    public RectF getSolveBtnRect() {
        Rect r = kv.getKeyGlobalRect(KeyboardHandler.SOLVE_KEY);
        return new RectF(r);
    }

    public KeyboardView getView() {
        return kv;
    }

    public void makeMenuBadge(Context context) {
        kv.setKeyIco(MENU_KEY, context.getDrawable(R.mipmap.btn_menu_badge));
    }

    public void removeMenuBadge(Context context) {
        kv.setKeyIco(MENU_KEY, context.getDrawable(R.mipmap.btn_menu));
    }

    // --------------------------------------------------------------------------------
    // Interface KeyboardView.OnKeyboardActionListener
    // --------------------------------------------------------------------------------

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (delegate == null) {
            return;
        }

        switch(primaryCode) {
            case SOLVE_KEY:
                delegate.onSolveClick();
                break;
            case MENU_KEY:
                delegate.onMenuClick();
                break;
            default:
                // Plain key codes are character values, e.g. 65 becomes "A".
                String letter = String.valueOf((char)primaryCode);
                delegate.onKeyPress(letter);
                break;
        }
    }

    @Override
    public void onPress(int primaryCode) {
        handleKeyPreviews(primaryCode);
    }

    @Override
    public void onText(CharSequence text) {
        /* key input is handled in onKey() */
    }

    @Override
    public void onRelease(int primaryCode) {
        /* key input is handled in onKey() */
    }

    @Override
    public void swipeDown() {
        /* not implement yet */
    }

    @Override
    public void swipeLeft() {
        /* not implement yet */
    }

    @Override
    public void swipeRight() {
        /* not implement yet */
    }

    @Override
    public void swipeUp() {
        /* not implement yet */
    }


    // --------------------------------------------------------------------------------
    // private methodes
    // --------------------------------------------------------------------------------

    private void handleKeyPreviews(int primaryCode) {
        // Previews only for positive, character keys; the negative game codes get no preview
        // popup.
        if (primaryCode > 0) {
            kv.setPreviewEnabled(true);
        } else {
            kv.setPreviewEnabled(false);
        }
    }

    private void playClick(int keyCode){
    }

    // --------------------------------------------------------------------------------
    // Interface
    // --------------------------------------------------------------------------------
    public interface Listener {
        void onKeyPress(String charKey);
        void onMenuClick();
        void onSolveClick();
    }
}
