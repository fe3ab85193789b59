/*
 * Absolute-position container placed by a stored rectangle: whenever its layout params are read or
 * set and they are FrameLayout params, width, height and left and top margins are overwritten from
 * varRect. setRect stores a new rectangle and reapplies the current params on the UI thread so the
 * view moves. In debug mode it draws a red frame along its edges after its normal drawing.
 */
package com.meltetra.qlibads.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.meltetra.qlibads.qlaUtils;

public class adLayout extends AbsoluteLayout {

    private boolean debug;

    private Paint paint;
    private static final int strokeWith = 5;
    private CGRect varRect;

    public adLayout(Context context) {
        super(context);
        this.debug = false;
        this.paint = new Paint();
        this.varRect = CGRect.CGRectMake(0,0,-1,-1);
    }

    public void setDebug(boolean value){
        this.debug = value;
        // Setting any background, even a transparent one, clears the view group's will-not-draw
        // flag, so onDraw runs and can paint the debug frame.
        if (this.debug){
            setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }

    public void setRect(CGRect r){
        // An all-zero rect is rejected and the previous placement stays in effect.
        if (CGRect.EqualToRect(r, CGRect.RectZero)){
            qlaUtils.DLog("Invalid rect");
            return;
        }
        this.varRect = r;

        // The params update must run on the UI thread, so at least one activity must be registered
        // in ActivityContext before this call.
        ActivityContext.last().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams d = adLayout.this.getLayoutParams();
                // Without params yet, the rect is applied when the view is added.
                if (d == null) return;
                qlaUtils.DLog("d:%s", d.toString());

                if (d instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams dd = (FrameLayout.LayoutParams) d;
                    dd.gravity = Gravity.NO_GRAVITY;
                }
                // Passing the same params back through setLayoutParams rewrites them from varRect
                // and requests a new layout, which is what moves the view.
                adLayout.this.setLayoutParams(d);
            }
        });
    }

    public CGRect getRect(){
        return this.varRect;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams(){
        // Rewriting on every read means the parent's layout pass sees varRect even if other code
        // changed the params object.
        ViewGroup.LayoutParams p = super.getLayoutParams();
        if (p instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) p;
            params.width = this.varRect.width;
            params.height = this.varRect.height;
            params.leftMargin = this.varRect.x;
            params.topMargin = this.varRect.y;
            p = params;
        }
        return p;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Params of any other type pass through unchanged, so the rect only takes effect inside a
        // FrameLayout parent.
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams dd = (FrameLayout.LayoutParams) params;
            dd.width = this.varRect.width;
            dd.height = this.varRect.height;
            dd.leftMargin = this.varRect.x;
            dd.topMargin = this.varRect.y;
            params = dd;
        }
        super.setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.debug) {
            paint.setColor(0xFFFF0000);
            paint.setStrokeWidth(strokeWith);

            Rect clip = canvas.getClipBounds();
            // The negative inset grows the clip by 5 pixels on each side, so 0,0 to 100,100
            // becomes -5,-5 to 105,105.
            clip.inset(-strokeWith, -strokeWith);
            // Android 9 and later refuse REPLACE; there the frame stays inside the current clip.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                canvas.clipRect(clip, Region.Op.REPLACE);

            // top
            canvas.drawRect(0, 0, canvas.getWidth(), strokeWith, paint);
            // right
            canvas.drawRect(canvas.getWidth() - strokeWith, 0, canvas.getWidth(), canvas.getHeight(), paint);
            // left
            canvas.drawRect(0, 0, strokeWith, canvas.getHeight(), paint);
            // bottom
            canvas.drawRect(0, canvas.getHeight() - strokeWith, canvas.getWidth(), canvas.getHeight(), paint);
        }
    }
}
