/*
 * Static helpers for the game: accent stripping, bounded random integers, screen aspect ratio and
 * pixel size, dp and pixel conversion, soft keyboard control and a network check. The screen
 * helpers take the context from bdUtil and read the default display's real metrics; they return 0
 * or null when the context or window manager is missing. The dp helpers return the input unchanged
 * when no usable system density exists.
 */
package com.meltetra.crosswords.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.meltetra.crosswords.body.util.Size;
import com.meltetra.crosswords.game.bdmanager.util.bdUtil;

import java.text.Normalizer;
import java.util.Random;


/**
 * Util class is responsible for the utility methods
 */

public final class Util {

    /**
     * Height-to-width ratios in the form apectRate returns them; for example, 16/9 is 1.7777778.
     */
    public static final float ASPECT_16x9   = 1.7777778f;
    public static final float ASPECT_17x9   = 1.8888888f;
    public static final float ASPECT_18_5x9 = 2.0555556f;
    public static final float ASPECT_19_5x9 = 2.1666667f;
    public static final float ASPECT_20x9   = 2.2222223f;
    public static final float ASPECT_21x9   = 2.3333333f;

    public static final float ASPECT_4x3   = 1.3333334f;

    static public String unaccent(String s) {
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // then drops every non-ASCII character. So "é" becomes "e", while characters with no ASCII
        // base are removed entirely.
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFD);
        return normalized.replaceAll("[^\\p{ASCII}]", "");
    }

    static public float arc4random_uniform(float num) {
        // Truncates num to an int and returns a value from 0 to that int inclusive; for example,
        // 5.7 gives nextInt(6), so 0 to 5. When num is -1 or lower the bound is not positive and
        // nextInt throws IllegalArgumentException.
        return Math.abs( (new Random()).nextInt( (int)num - 0 + 1) + 0);
    }

    /**
     * getRealMetrics covers the whole display, including the system bar areas. For example,
     * 1080x2400 gives 2400/1080 = 2.2222223, which equals ASPECT_20x9.
     */
    static public float apectRate() {
        Context context = bdUtil.Instance().getContext();
        if(context == null) { return 0; }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null) { return 0; }

        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(metrics);

        return (float)metrics.heightPixels / (float)metrics.widthPixels;
    }

    /**
     * Pixel size of the full display, as width then height, in the current orientation.
     */
    static public Size getScreenSize() {
        Context context = bdUtil.Instance().getContext();
        if(context == null) { return null; }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null) { return null; }

        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(metrics);

        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Convert Dp in Pixels.
     * @param dp unit Dp to transform
     * @return Pixel Result
     */
    static public float dpToPx(float dp) {

        // Uses the system resources' density rather than the app's; with density 3.0, 10dp becomes
        // 30px.
        Resources resources = Resources.getSystem();
        if(resources == null) { return dp; }

        DisplayMetrics metrics = resources.getDisplayMetrics();
        if(metrics == null) { return dp; }

        if(metrics.density <= 0) { return dp; }

        return dp * metrics.density;
    }

    /**
     * Convert Pixels in Dp.
     * @param px unit Pixels to transform
     * @return Dp Result
     */
    static public float pxToDp(float px) {
        Resources resources = Resources.getSystem();
        if(resources == null) { return px; }

        DisplayMetrics metrics = resources.getDisplayMetrics();
        if(metrics == null) { return px; }

        if(metrics.density <= 0) { return px; }

        return px / metrics.density;
    }

    /**
     * Hide All virtual keyboard.
     * @param activity Activity that contains text field concerned.
     */
    static public void hideKeyboard(Activity activity) {

        if(activity == null) { return ; }

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        if(view == null) {
            // When nothing has focus, a new unattached View supplies a window token to pass to the
            // input manager.
            view = new View(activity);
        }

        if(inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Show virtual keyboard.
     * @param activity Activity that contains text field concerned.
     */
    static public void showKeyboard(Activity activity) {

        if(activity == null) { return ; }

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        if(view == null) {
            view = new View(activity);
        }

        if(inputManager != null) {
            // toggleSoftInput flips the keyboard state, so calling it while the keyboard is
            // already visible can hide it.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

    }

    /**
     * Hide keyboard from context and concerned view.
     * @param context Context that contains <b>View</b> concerned
     * @param view View concerned
     */
    static public void hideKeyboardFrom(Context context, View view) {

        if(context == null || view == null) { return ; }

        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if((inputManager != null)) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Unlike the other helpers, this needs a non-null context; it returns true only when an active
     * network exists and reports that it is connected.
     */
    static public boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectManager.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

}
