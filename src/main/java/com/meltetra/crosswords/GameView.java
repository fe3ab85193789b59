/*
 * Frame layout that tells one waiting listener, once, that layout has happened. The listener sits
 * in a static field shared by all instances. The first onLayout after the field is set takes the
 * listener, clears the field and fires onEndLoadView 600 ms later. Later layouts do nothing until
 * a listener is set again.
 */
package com.meltetra.crosswords;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

public class GameView extends FrameLayout {

    private Context ctx = null;
    public static Listener delegate;

    public GameView(Context context) {
        super(context);
        ctx = context;
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
    }

    private void Init(){
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(delegate != null){
            final GameView.Listener listener = delegate;
            // Clearing the field before scheduling means the next layouts schedule no further
            // callbacks.
            delegate = null;
            final Timer timer = new Timer();
            // After 600 ms the callback runs on the Timer thread, not the UI thread. Listeners
            // must post UI work themselves. The timer then ends its thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    listener.onEndLoadView();
                    timer.cancel();
                }
            }, 600);
        }
    }

    public interface Listener {
        void onEndLoadView();
    }
}
