/*
 * Watches the decor view's layouts and reports the screen insets around a display cutout to
 * subclasses. Once the activity is created it makes a main-thread handler and, on API 28 and
 * later, adds a layout listener. On each layout the listener works out four inset sizes and
 * compares them with the last values it reported. Only when a side has changed does it store the
 * new values and post onChangeCutout 100 ms later. Below API 28 no listener is added, so
 * subclasses never get the callback.
 */
package com.meltetra.crosswords;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

abstract public class CutoutActivity extends AppCompatActivity{

    /**
     * Main-looper handler that delivers onChangeCutout on the UI thread. Init creates it before
     * the listener is added, so it exists when the first layout fires.
     */
    private
    Handler handler;

    /**
     * Last reported inset sizes in pixels, each starting at 0. A layout that works out four zeros
     * therefore sends no callback.
     */
    private
    int notchTop = 0;

    private
    int notchBottom = 0;

    private
    int notchLeft = 0;

    private
    int notchRight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Init();
    }

    private void Init(){

        this.handler = new Handler(Looper.getMainLooper());

        setCutoutListener();
    }

    /**
     * The Rect's left, top, right and bottom fields hold the four inset widths, not screen
     * coordinates.
     */
    abstract protected  void onChangeCutout(Rect coordinateRect);

    private void setCutoutListener(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){

            this.getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    int _notchTop = 0;
                    int _notchBottom = 0;
                    int _notchLeft = 0;
                    int _notchRight = 0;

                    WindowInsets rootWindowInsets = getWindow().getDecorView().getRootWindowInsets();

                    // Stable insets come from the copy with the cutout consumed. Each side then
                    // takes the larger of the cutout's safe inset and that stable inset.
                    WindowInsets windowInsets = rootWindowInsets.consumeDisplayCutout();
                    DisplayCutout cutout = rootWindowInsets.getDisplayCutout();

                    if (cutout != null) {
                        _notchTop = Math.max(cutout.getSafeInsetTop(), windowInsets.getStableInsetTop());
                        _notchBottom = Math.max(cutout.getSafeInsetBottom(), windowInsets.getStableInsetBottom());
                        _notchLeft = Math.max(cutout.getSafeInsetLeft(), windowInsets.getStableInsetLeft());
                        _notchRight = Math.max(cutout.getSafeInsetRight(), windowInsets.getStableInsetRight());
                    }else {
                        // With no cutout, a margin of 5% of the real screen size is used: on both
                        // sides in landscape, at the bottom in portrait. For example, 1080x2340
                        // portrait gives a bottom of 117, and 2340x1080 gives left and right of
                        // 117.
                        Display display = getWindowManager().getDefaultDisplay();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        display.getRealMetrics(displayMetrics);

                        float screenWidth = displayMetrics.widthPixels;
                        float screenHeight = displayMetrics.heightPixels;

                        if(screenWidth > screenHeight){
                            _notchLeft = (int)(screenWidth * 0.05);
                            _notchRight = _notchLeft;
                        }else{
                            _notchBottom = (int)(screenHeight * 0.05);
                        }
                    }

                    if(_notchTop != notchTop || _notchBottom != notchBottom || _notchLeft != notchLeft || notchRight != _notchRight){

                        notchTop = _notchTop;
                        notchBottom = _notchBottom;
                        notchLeft = _notchLeft;
                        notchRight = _notchRight;

                        // The runnable reads the fields when it runs, so two changes within 100 ms
                        // both report the newer values.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onChangeCutout(new Rect(notchLeft, notchTop, notchRight, notchBottom));
                            }
                        }, 100);
                    }
                }
            });
        }


    }
}
