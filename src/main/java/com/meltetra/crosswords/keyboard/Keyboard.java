/*
 * Extends the platform keyboard model so that the two game buttons, keys whose primary code is the
 * menu or solve code from KeyboardHandler, stay in the layout but are left out of the regular key
 * list and nearest-key lookups. KeyboardView finds them under a touch with isGameButtonClick,
 * resolves the index with getKey and draws them through getMenuKey and getSolveKey. Every lookup
 * scans the parent's full key list, so the indexes used here refer to that list.
 */
package com.meltetra.crosswords.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Keyboard extends android.inputmethodservice.Keyboard {

    public Keyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Returns a filtered copy, so the base view, which takes its keys from here, neither draws nor
     * hit-tests the game buttons.
     */
    @Override
    public List<Key> getKeys() {
        List<Key> keysFromParent = super.getKeys();
        ArrayList<Key> retKeys = new ArrayList<>(keysFromParent);
        Iterator<Key> iterator = retKeys.listIterator();
        while (iterator.hasNext()) {
            Key k = iterator.next();
            if (isGameButton(k)) {
                iterator.remove();
            }
        }
        return retKeys;
    }

    public Key getMenuKey() {
        List<Key> keysFromParent = super.getKeys();
        ArrayList<Key> retKeys = new ArrayList<>(keysFromParent);
        Iterator<Key> iterator = retKeys.listIterator();
        while (iterator.hasNext()) {
            Key k = iterator.next();
            if (k.codes[0] == KeyboardHandler.MENU_KEY) {
                return k;
            }
        }
        return null;
    }

    public Key getSolveKey() {
        List<Key> keysFromParent = super.getKeys();
        ArrayList<Key> retKeys = new ArrayList<>(keysFromParent);
        Iterator<Key> iterator = retKeys.listIterator();
        while (iterator.hasNext()) {
            Key k = iterator.next();
            if (k.codes[0] == KeyboardHandler.SOLVE_KEY) {
                return k;
            }
        }
        return null;
    }

    /**
     * Result indexes point into the parent's full key list; game buttons are dropped and the array
     * trimmed, e.g. five candidates with one game button give four.
     */
    @Override
    public int[] getNearestKeys(int x, int y) {
        List<Key> keys = super.getKeys();
        Key[] originKeys = keys.toArray(new Key[keys.size()]);
        int[] originResult = super.getNearestKeys(x, y);
        // The parent's result without the game buttons.
        int[] result = new int[originResult.length];
        int count = 0;

        for (int i = 0; i < originResult.length; i++) {
            Key k = originKeys[originResult[i]];
            if (isGameButton(k)) {
                continue;
            }
            result[count++] = originResult[i];
        }

        return Arrays.copyOf(result, count);
    }

    /**
     * Picks the candidate whose centre is nearest the point and returns its full-list index only
     * if it is a game button, else -1, so a closer letter key keeps the touch.
     */
    public int isGameButtonClick(int x, int y) {
        List<Key> keys = super.getKeys();
        Key[] originKeys = keys.toArray(new Key[keys.size()]);
        int[] originResult = super.getNearestKeys(x, y);
        int index = 0;
        double distance = Double.MAX_VALUE;
        Key db = null;

        for (int keyId: originResult) {
            Key k = originKeys[keyId];
            double dist = keyDistanceToPoint(k, x, y);
            if (distance > dist) {
                distance = dist;
                index = keyId;
                db = k;
            }
        }
        if (db != null) {
            if (isGameButton(db)) {
                return index;
            }
        }
        return -1;
    }

    public Key getKey(int code) {
        List<Key> keys = super.getKeys();
        Key[] originKeys = keys.toArray(new Key[keys.size()]);

        // Code is a full-list index here; 0 and out-of-range values give null.
        if ((code > 0) && (code < originKeys.length)) {
            return originKeys[code];
        }
        return null;
    }

    /**
     * Returns a fresh Rect in keyboard coordinates, or null when no key has this primary code.
     */
    public Rect getKeyRect(int code) {

        List<Key> keysFromParent = super.getKeys();
        ArrayList<Key> retKeys = new ArrayList<>(keysFromParent);
        Iterator<Key> iterator = retKeys.listIterator();
        while (iterator.hasNext()) {
            Key k = iterator.next();
            if (k.codes[0] == code) {
                return new Rect(k.x, k.y, k.x + k.width, k.y + k.height);
            }
        }
        return null;
    }

    private boolean isGameButton(Key k) {
        return ((k.codes[0] == KeyboardHandler.SOLVE_KEY) || (k.codes[0] == KeyboardHandler.MENU_KEY));
    }

    private double keyDistanceToPoint(Key key, int x, int y) {
        if (key == null) {
            return Integer.MAX_VALUE;
        }
        // Example: a key at x 0, width 100, y 0, height 50 and a touch at (10, 10) give offsets 40
        // and 15, a distance of about 42.7.
        float kx = key.x + key.width * 0.5f - x;
        float ky = key.y + key.height * 0.5f - y;
        return Math.sqrt(kx * kx + ky * ky);
    }

    public void setKeyIco(int code, final Drawable ico) {
        List<Key> keysFromParent = super.getKeys();
        ArrayList<Key> retKeys = new ArrayList<>(keysFromParent);
        Iterator<Key> iterator = retKeys.listIterator();
        while (iterator.hasNext()) {
            Key k = iterator.next();
            // Edits the shared Key, so the new icon appears on the next draw; an unknown code
            // changes nothing.
            if (k.codes[0] == code) {
                k.icon = ico;
                break;
            }
        }
    }
}
