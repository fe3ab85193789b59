/*
 * Provides an abstract grid view that keeps a list of Cel children, draws them in list order and
 * reports taps to subclasses. Redraws go through a main-looper Handler that first sorts the
 * children by zPosition and grid index, so later entries paint on top. Animations are lists of
 * Action objects stepped by a java.util.Timer whose ticks are posted to the main thread. When
 * every action reports it is finished, the timer stops and a callback runs on a new background
 * thread. Subclasses supply didCelClick for taps and didEndAnimation for the end of the shuffle
 * and shake sequences.
 */
package com.meltetra.crosswords.body;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meltetra.crosswords.body.util.Cel;
import com.meltetra.crosswords.body.util.Point;
import com.meltetra.crosswords.game.Util;
import com.meltetra.crosswords.game.util.Action;
import com.meltetra.crosswords.game.util.GridCoord;
import com.meltetra.crosswords.game.util.MoveAction;
import com.meltetra.crosswords.game.util.ShakeAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Body extends View {

    /**
     * Receives the child nearest to a touch-down point.
     */
    protected abstract void didCelClick(Cel cel);
    /**
     * Called when a shuffle-and-revert or shake sequence ends; it runs on the background thread
     * that runAction starts, not on the UI thread.
     */
    protected abstract void didEndAnimation();

    private final Paint paint = new Paint();

    private boolean showGrid = false;

    private static final int DEFAULT_PAINT_COLOR = Color.WHITE;
    private static final int DEFAULT_NUMBER_OF_ROWS = 3;
    private static final int DEFAULT_NUMBER_OF_COLUMNS = 3;

    protected int numRows = DEFAULT_NUMBER_OF_ROWS;
    protected int numColumns = DEFAULT_NUMBER_OF_COLUMNS;
    /**
     * Child cels in draw order; redraw re-sorts this list in place, and the tap and draw loops
     * walk it front to back.
     */
    protected LinkedList<Cel> children = null;
    /**
     * Bound to the main looper so that redraws and animation ticks posted from timer threads reach
     * the view on the UI thread.
     */
    private Handler handler;

    public Body(Context context) {
        super(context);
        init();
    }

    public Body(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Body(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        paint.setColor(DEFAULT_PAINT_COLOR);
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
        children = new LinkedList<>();
        handler = new Handler(Looper.getMainLooper());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float x = event.getX();
                float y = event.getY();

                switch (action)
                {
                    // Only the initial touch-down selects a cel; move and up events are still
                    // consumed because the listener always returns true.
                    case MotionEvent.ACTION_DOWN:

                        onTap(x, y);
                }

                return true;
            }
        });

    }

    protected void redraw()
    {
        if(handler == null)
        {
            return;
        }

        // Sorting and invalidation both run on the main thread, so the list is never reordered
        // while onDraw is iterating it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                childrenOrder();
                invalidate();
            }
        });
    }

    private int getCelIdx(Cel cel)
    {
        if(cel == null)
        {
            return 0;
        }

        GridCoord c = cel.getCoord();
        return c.l * numColumns + c.c;
    }

    private void childrenOrder()
    {
        if(children == null || children.size() == 0)
        {
            return;
        }

        // Orders by ascending zPosition so higher layers are drawn last and appear on top. Among
        // equal zPosition, cels with a larger grid index come first, so the cel nearer the
        // top-left is drawn over its neighbours.
        Collections.sort(children, new Comparator<Cel>()
        {
            @Override
            public int compare(Cel lhs, Cel rhs)
            {
                if(rhs.zPosition < lhs.zPosition)
                {
                    return 1;
                }
                else if(rhs.zPosition > lhs.zPosition)
                {
                    return -1;
                }
                else
                {
                    if(getCelIdx(rhs) > getCelIdx(lhs))
                    {
                        return 1;
                    }

                    if(getCelIdx(rhs) < getCelIdx(lhs))
                    {
                        return -1;
                    }

                    return 0;
                }
            }
        });
    }

    public void setLineColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(final int width){
        paint.setStrokeWidth(width);
    }

    public int getNumberOfRows() {
        return numRows;
    }

    public void setNumberOfRows(int numberOfRows) {
        // Zero is rejected as well as negative counts.
        if (numberOfRows <= 0) {
            throw new RuntimeException("Cannot have a negative number of rows");
        }
        this.numRows = numberOfRows;
    }

    public int getNumberOfColumns() {
        return numColumns;
    }
    
    public void setNumberOfColumns(int numberOfColumns) {
        if (numberOfColumns <= 0) {
            throw new RuntimeException("Cannot have a negative number of columns");
        }
        this.numColumns = numberOfColumns;
    }
    
    /**
     * Helper method that returns whether or not a grid is shown in this view.
     * @return Whether or not this view displays a grid.
     */
    public boolean isGridShown() {
        return showGrid;
    }

    /**
     * Shows or hides the optional grid from the view.
     * It's not visible by default.
     * Use this method to toggle the grid's visibility.
     */
    public void toggleGrid() {
        showGrid = !showGrid;
        invalidate();
    }

    public void addChild(Cel cel)
    {
        children.add(cel);
    }

    /**
     * Sends every cel to a random point inside the measured view and steps the moves every 100 ms.
     * After a 1.5 second pause, revertAnimation moves them back.
     */
    protected void shuffleAnimation()
    {
        if(children != null && children.size() > 0)
        {
            List<Action> acts = new ArrayList<>();
            int c = children.size();

            for (Cel e : children)
            {
                Point point = Point.make(Util.arc4random_uniform(getMeasuredWidth()), Util.arc4random_uniform(getMeasuredHeight()));
                MoveAction action = new MoveAction(e);
                action.moveTo(point, 1f);

                action.run();
                acts.add(action);
            }

            runAction(acts, new Action.CallBack() {
                @Override
                public void done() {
                    // The pause sleeps the background callback thread, so the UI keeps drawing
                    // while the cels rest at their shuffled spots.
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }
                    revertAnimation();
                }
            }, 100);
        }
    }

    /**
     * Moves every cel back to its origin at the default 50 ms tick. It then sets each position to
     * its origin so the cels end exactly in place, wherever the last step left them, before
     * notifying the subclass.
     */
    private void revertAnimation()
    {
        if(children != null && children.size() > 0)
        {
            final List<Action> acts = new ArrayList<>();
            int c = children.size();

            for (Cel e : children)
            {
                Point point = e.getOrigin();
                MoveAction action = new MoveAction(e);
                action.moveTo(point, 1f);

                action.run();
                acts.add(action);
            }

            runAction(acts, new Action.CallBack() {
                @Override
                public void done() {
                    for (Cel e : children)
                    {
                        Point origin = e.getOrigin();
                        e.setPosition(origin);
                    }

                    didEndAnimation();
                }
            });
        }
    }

    /**
     * Shakes one cel at a 100 ms tick and then puts it back at its origin; a null target does
     * nothing and fires no callback.
     */
    protected void shakeAnimation(final Cel target)
    {
        if(target == null)
        {
            return;
        }

        final List<Action> acts = new ArrayList<>();

        ShakeAction action = new ShakeAction(target);
        acts.add(action);

        runAction(acts, new Action.CallBack() {
            @Override
            public void done() {

                target.setPosition(target.getOrigin());
                didEndAnimation();
            }
        }, 100);
    }

    private void runAction(final List<Action> acts, final Action.CallBack cb)
    {
        runAction(acts, cb, 50);
    }

    /**
     * Fires at once and then every time milliseconds, posting each tick to the main thread where
     * every action is stepped; a step returning false counts as finished. While any action is
     * still running, the view is invalidated to show the new positions. Once all are finished, the
     * timer is cancelled and the callback runs on a fresh thread, so any view work it does has to
     * be posted back to the UI thread.
     */
    private void runAction(final List<Action> acts, final Action.CallBack cb, int time)
    {
        final Timer t = new Timer();
        t.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int c = 0;
                        for (Action a : acts) {
                            if (!a.step()) {
                                c++;
                            }
                        }

                        if (c == acts.size()) {
                            t.cancel();
                            t.purge();

                            if (cb != null) {

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.done();
                                    }
                                }).start();

                            }
                        } else {
                            invalidate();
                        }
                    }
                });
            }
        }, 0, time);
    }

    /**
     * Draws children in list order, so the ordering set by childrenOrder decides which cel paints
     * over another.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (children != null)
        {
            for(Cel e : children)
            {
                e.draw(canvas);
            }
        }
    }

    /**
     * Picks the cel with the smallest squaredDistanceFrom the tap. When distances are equal, the
     * earlier cel in the list wins because the comparison is strict.
     */
    private void onTap(float x, float y)
    {
        if(children != null)
        {
            float cd = Float.MAX_VALUE;
            Cel min = null;
            for (Cel e : children)
            {
                float f = Math.abs(e.squaredDistanceFrom(x, y));
                if(f < cd)
                {
                    cd = f;
                    min = e;
                }
            }

            if(min != null)
            {
                didCelClick(min);
            }
        }
    }
}
