package com.meltetra.qlibads.adHouse.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.meltetra.qlibads.qlaUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drawable holding a value that counts down once per second.
 */
public class ProgressDrawable extends ColorDrawable {

    private final Rect mBounds             = getBounds();
    private final Paint mProgressPaint     = new Paint();

    public int progress;
    public long _val                       = 20;

    private int _textColor                 = Color.WHITE;
    private int _bgColor                   = Color.BLACK;
    private Timer _timer                   = null;
    private int _fontSize                  = 25;


    /**
     * Private so that instances only come from create(), which rejects a negative font size.
     */
    private ProgressDrawable(int color, int bgColor,int fontSize) {
        this._textColor = color;
        this._bgColor = bgColor;
        this._fontSize = fontSize;

        Init();
    }

    /**
     *
     * set up a progress drawable
     *
     * @param color the text color
     * @param bgColor the background color
     * @param fontSize the text size
     * @return null if fontSize is negative
     *
     */
    public static ProgressDrawable create(int color, int bgColor, int fontSize){

        // Zero is accepted, and only a negative size yields null.
        if(fontSize<0) {
            qlaUtils.ELog("Invalid input font size");
            return null;
        }

        return new ProgressDrawable(color,bgColor,fontSize);
    }

    private void Init(){

        if (mProgressPaint == null) return;
        if (_fontSize < 0) return;

        mProgressPaint.setAntiAlias(true);

        Typeface tf = Typeface.create(mProgressPaint.getTypeface(), Typeface.BOLD);
        mProgressPaint.setTypeface(tf);

        mProgressPaint.setTextSize(_fontSize);
        mProgressPaint.setColor(_textColor);
        mProgressPaint.setTextAlign(Paint.Align.CENTER);
        setColor(_bgColor);

    }

    /**
     * The background colour, then the value centred in the bounds.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawText(String.valueOf(getVal()), mBounds.exactCenterX(),
                mBounds.exactCenterY() - (mProgressPaint.ascent() + mProgressPaint.descent()) / 2, mProgressPaint);
    }

    /**
     * A negative value ends the countdown: the timer is stopped and nothing is posted, so the last
     * value shown stays at 0. Other values are written at once, and invalidateSelf() redraws on the
     * main thread.
     */
    private synchronized void setVal(long val){

        if(val<0){
            // countdown finished

            if(_timer != null) {
                _timer.cancel();
                _timer.purge();
                _timer = null;
            }

            return;
        }

        // update value, then redraw in UI thread
        _val = val;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                invalidateSelf();
            }
        });

    }

    private synchronized long getVal(){
        return _val;
    }

    /**
     * Any running timer is cancelled first, so only one countdown ever decrements _val.
     */
    public void startCount(long val){
        if(_timer != null){
            _timer.cancel();
            _timer.purge();
            _timer=null;
        }

        // update val
        setVal(val);

        // timer init
        _timer = new Timer();
        // The first tick comes 1000 ms after the start, then one every 1000 ms. Example:
        // startCount(3) shows 3, 2, 1, 0, and the fourth tick computes -1 and stops the timer.
        _timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                long val = getVal();
                setVal(--val);

            }
        }, 1000, 1000);

    }
}
