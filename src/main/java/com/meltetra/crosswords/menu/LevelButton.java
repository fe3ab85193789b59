/*
 * Wraps a level tile whose child views are tagged "button", "score" and "days". The first setter
 * call looks these children up by tag and caches them. Click listeners and selection go to the
 * inner button, and score and days text go to the matching text views. getRectInView reports where
 * the tile sits on screen.
 */
package com.meltetra.crosswords.menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LevelButton  extends FrameLayout {

    private Button   btn   = null;
    private TextView score = null;
    private TextView days  = null;

    private Handler handler = null;

    public LevelButton(Context context) {
        super(context);
    }

    public LevelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LevelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up by tag only the children still missing, so it is cheap to repeat. It must run after
     * the children are attached. A child that is not found stays null, and the lookup is tried
     * again on the next call.
     */
    private void Init() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());

        if (btn == null)
            btn = (Button) findViewWithTag("button");
        if (score == null)
            score = (TextView) findViewWithTag("score");
        if (days == null)
            days = (TextView) findViewWithTag("days");
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener goes to the inner button, not the frame, so a tap on the tile is handled
        // only through that button.
        Init();

        if (btn != null)
            btn.setOnClickListener(l);
    }

    public void setScore(final String text) {
        Init();

        if (score != null) {
            score.setText(text);
        }
    }

    public void setDays(final String text) {
        Init();

        if (days != null) {
            days.setText(text);
        }
    }

    public RectF getRectInView() {
        // getGlobalVisibleRect fills rt with the visible part of the view in global coordinates.
        // The integer rectangle is then copied into a RectF.
        Rect rt = new Rect();
        getGlobalVisibleRect(rt);
        return new RectF(rt);
    }

    /**
     * This does not call Init or super, so it has no effect until a setter or setOnClickListener
     * has already found the button. For example, setSelected(true) shows the button as pressed and
     * disables it, so the chosen level cannot be tapped again.
     */
    @Override
    public void setSelected(boolean selected) {
        if (btn != null) {
            btn.setPressed(selected);
            btn.setEnabled(!selected);
        }
    }
}
