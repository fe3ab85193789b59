/*
 * Draws a dimming overlay over the content beneath it, leaving one rectangle clear, and steps
 * through a list of help items, each with its own text and highlighted rectangle.
 * initWithTransparentRects shows the first item and makes the view visible. Each tap shows the
 * next item, and a tap after the last plays a fade-out that hides the view. The delegate is told
 * false when the help appears and true once the fade-out ends. Init sets up the paint, label,
 * handler, animation and touch handling lazily on first use.
 */
package com.meltetra.crosswords.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltetra.crosswords.R;

import java.util.LinkedList;

public class Help extends FrameLayout {

    public interface Listener {
        void didHelpVisualizationChange(boolean done);
    }

    public Listener delegate = null;

    private TextView helpLabel = null;
    private int currentHelp = 0;

    public static class HelpItem {
        public String text;
        public RectF rect;

        public HelpItem(String _txt, RectF _rect) {
            text = _txt;
            rect = _rect;
        }
    };

    private LinkedList<HelpItem> rectsArray = null;


    private Handler handler = null;
    private Animation mFadeOutAnim = null;

    private RectF rect = new RectF(100, 0, 200, 100);
    private Paint paint = null;

    public Help(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public Help(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Help(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Skips setup only when both paint and helpLabel are set. helpLabel needs a child with id
     * gameHelp_text, so if that lookup returns null the setup runs again on the next call.
     */
    private void Init()
    {
        if (paint != null && helpLabel != null)
            return;

        helpLabel = (TextView) findViewById(R.id.gameHelp_text);

        //Init paint
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // This ARGB colour has alpha below full, so the content under the overlay stays faintly
        // visible.
        paint.setColor(Color.parseColor("#D8000000"));

        if (handler == null)
            this.handler = new Handler(Looper.getMainLooper());

        mFadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        mFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Help.this.setVisibility(GONE);
                if (delegate != null) {
                    delegate.didHelpVisualizationChange(true);
                    // The delegate is cleared after the final notice, so each one hears true at
                    // most once and must be set again for the next help run.
                    delegate = null;
                }
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once hidden, touches are not consumed and reach the views below. While visible,
                // every touch is consumed, but only ACTION_DOWN advances the help.
                if (Help.this.getVisibility() == GONE)
                    return false;

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    onTap();

                return true;
            }
        });
    }

    public void initWithTransparentRects(LinkedList<HelpItem> _rectsArray) {
        if (_rectsArray == null)
            return;

        if (_rectsArray.size() == 0)
            return;

        currentHelp = 0;
        rectsArray = _rectsArray;

        // Just show first help
        HelpItem item = rectsArray.get(currentHelp);

        // A null first item leaves the overlay hidden and the delegate unnotified.
        if (item == null)
            return;

        Init();

        // The last item's text ends with a prompt to play instead of a prompt to continue, so a
        // one-item list shows the play prompt at once.
        if (currentHelp < rectsArray.size() - 1)
            helpLabel.setText(String.format("%s\n\n\nClique para continuar...", item.text));
        else
            helpLabel.setText(String.format("%s\n\n\nClique para jogar...", item.text));

        // Posted to the main looper so that the visibility change runs on the UI thread, whichever
        // thread calls this method.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Help.this.setVisibility(VISIBLE);
            }
        });

        if (delegate != null)
            delegate.didHelpVisualizationChange(false);
    }

    /**
     * Expects rectsArray to have been set by initWithTransparentRects. When currentHelp reaches
     * the list size, every item has been shown and the fade-out starts.
     */
    private void onTap() {
        currentHelp++;

        if (currentHelp < rectsArray.size()) {
            HelpItem item = rectsArray.get(currentHelp);

            if (item == null)
                return;

            if (currentHelp < rectsArray.size() - 1)
                helpLabel.setText(String.format("%s\n\n\nClique para continuar...", item.text));
            else
                helpLabel.setText(String.format("%s\n\n\nClique para jogar...", item.text));

            this.invalidate();
        } else {
            if (mFadeOutAnim != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Help.this.startAnimation(mFadeOutAnim);
                    }
                });
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Init();

        // Darken everything except the rectangle of the current help item
        Path path = new Path();
        if (rectsArray != null && currentHelp < rectsArray.size()) {
            HelpItem item = rectsArray.get(currentHelp);

            if (item.rect != null) {
                path.addRect(item.rect, Path.Direction.CCW);
            }
        }

        // DIFFERENCE clips out the item's rectangle, so the fill below leaves it undimmed. With no
        // item or no rect, the path is empty and the whole view is dimmed.
        canvas.clipPath(path, Region.Op.DIFFERENCE);

        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }
}
