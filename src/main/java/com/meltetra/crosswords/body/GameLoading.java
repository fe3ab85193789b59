/*
 * Shows a 10 by 10 loading grid that types out one word letter by letter on a timer. Init, run
 * once, sets the grid size, prepares fade animations, fills the view with LoadingCel children
 * keyed by coordinate string, and leaves the view hidden. show parses the built-in JSON layout
 * into those cels, marks the words that fit the requested LevelType as correct, and starts a Timer
 * whose ticks post step to the UI thread; hide stops that timer. step walks the first word of the
 * layout, marking one more cel correct on each tick and clearing the word once the walk reaches
 * the grid edge.
 */
package com.meltetra.crosswords.body;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.gson.Gson;
import com.meltetra.crosswords.R;
import com.meltetra.crosswords.body.util.Cel;
import com.meltetra.crosswords.body.util.LoadingCel;
import com.meltetra.crosswords.body.util.Point;
import com.meltetra.crosswords.body.util.Size;
import com.meltetra.crosswords.game.GameDescriptor;
import com.meltetra.crosswords.game.util.DIR;
import com.meltetra.crosswords.game.util.GridCoord;
import com.meltetra.crosswords.game.util.LevelType;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GameLoading  extends Body {

    /**
     * Interval in milliseconds between step calls while the grid is showing.
     */
    private static final long TICK_TIME = 500;
    /**
     * Layout read by setGrid, which uses only the words: each has a start column and line, a
     * direction and its text. The grid itself stays at the size Init sets.
     */
    private static final String JSON =
            "{" +
                "\"cols\":9," +
                "\"lines\":9," +
                "\"words\":[" +
                    "{" +
                        "\"col\":0," +
                        "\"line\":3," +
                        "\"direction\":\"Horiz\"," +
                        "\"word\":\"CARREGANDO\"" +
                    "}," +
                    "{" +
                        "\"col\":1," +
                        "\"line\":2," +
                        "\"direction\":\"Verti\"," +
                        "\"word\":\"Fácil\"" +
                    "}," +
                    "{" +
                        "\"col\":4," +
                        "\"line\":2," +
                        "\"direction\":\"Verti\"," +
                        "\"word\":\"Médio\"" +
                    "}," +
                    "{" +
                        "\"col\":8," +
                        "\"line\":3," +
                        "\"direction\":\"Verti\"," +
                        "\"word\":\"Difícil\"" +
                    "}," +
                    "{" +
                        "\"col\":9," +
                        "\"line\":0," +
                        "\"direction\":\"Verti\"," +
                        "\"word\":\"Todos\"" +
                    "}" +
                "]" +
            "}";
    /**
     * Empty: taps on the loading grid trigger nothing.
     */
    @Override
    protected void didCelClick(Cel cel) {

    }

    @Override
    protected void didEndAnimation() {
    }

    public GameLoading(Context context) {
        super(context);
    }

    public GameLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Pixel margin kept on each side of the grid inside the view.
     */
    private static final int GRID_PADDING = 4;

    private Animation mFadeinAnim;
    private Animation mFadeOutAnim;

    /**
     * Cels keyed by GridCoord.makeString of their line and column, filled once by setup.
     */
    private HashMap<String, Cel> gridItens = null;
    /**
     * First word parsed from JSON; step animates it and firstCel uses its start.
     */
    private GameDescriptor.Word firstWord = null;
    private boolean hasInit = false;
    /**
     * Fade state that the shared animation listener flips; it starts true to match the GONE
     * visibility set by Init.
     */
    private boolean hidden = true;

    /**
     * Later calls return immediately. The grid size is set before setup because setup builds
     * numRows times numColumns cels.
     */
    public void Init()
    {
        if(hasInit)
        {
            return;
        }

        hasInit = true;
        super.setNumberOfColumns(10);
        super.setNumberOfRows(10);

        InitAnim();
        setup();
        setVisibility(View.GONE);
    }

    private void InitAnim()
    {
        // One listener serves both fade-in and fade-out. Any start makes the view visible and each
        // end flips hidden, so the two must alternate for the final visibility to match the
        // animation that ran.
        Animation.AnimationListener al = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                GameLoading.this.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                hidden = !hidden;
                GameLoading.this.setVisibility(hidden ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        };

        mFadeinAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mFadeinAnim.setAnimationListener(al);

        mFadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        mFadeOutAnim.setAnimationListener(al);
    }


    private void setup() {
        gridItens = new HashMap<>();
        // Cells divide the padded area evenly: a 408 by 408 view gives a 400 by 400 grid and 40 by
        // 40 cells. The size is read from getWidth and getHeight at the moment Init runs.
        Size gridSize = new Size(getWidth() - (GRID_PADDING * 2), getHeight() - (GRID_PADDING * 2));
        Size cellSize = new Size(gridSize.getWidth() * 1f / numColumns, gridSize.getHeight() * 1f / numRows);

        for (int line = 0; line < numRows; ++line)
        {
            for (int col = 0; col < numColumns; ++col) {

                Point origin = Point.fromGridCoord(cellSize, GridCoord.make(line, col));
                Cel cel = new LoadingCel(cellSize);
                // Each origin is shifted by the padding so the grid sits inside the 4 pixel
                // margin.
                cel.setPosition(Point.make(origin.x + GRID_PADDING, origin.y+ GRID_PADDING));
                super.addChild(cel);
                cel.setName(GridCoord.makeString(GridCoord.make(line, col)));
                gridItens.put(cel.getName(), cel);
            }
        }
    }

    private void clearWords()
    {
        for (Cel cel: children)
        {
            cel.clear();
        }
    }

    /**
     * Walks rows from the bottom up and unselects every active, selected cel, skipping coordinates
     * with no entry.
     */
    private void unselectAll()
    {
        for(int l = numRows-1; l >= 0; --l)
        {
            for(int c = 0; c < numColumns; ++c)
            {
                Cel e = gridItens.get(GridCoord.makeString(l, c));
                if(e != null && e.isActive() && e.isSelected())
                {
                    e.unselect();
                }
            }
        }
    }

    private LoadingCel getCelWithName(String name)
    {
        return (LoadingCel) gridItens.get(name);
    }

    /**
     * Returns the cel at the first word's start, or null before setGrid has found a word.
     */
    private Cel firstCel()
    {
        if(firstWord == null)
        {
            return null;
        }

        else
        {
            return getCelWithName(GridCoord.make(firstWord.line, firstWord.col).toString());
        }
    }

    /**
     * Follows next links in the given direction past every correct cel and returns the first cel
     * that is not correct, or null at the end of the chain. For example, if columns 0 to 2 are
     * correct and column 3 is not, a walk starting at column 0 returns column 3.
     */
    private Cel getNextTo(Cel cel, DIR dir)
    {
        if(cel == null || !cel.isCorrect())
        {
            return cel;
        }

        else
        {
            return getNextTo(cel.getNext(dir.get()), dir);
        }
    }

    /**
     * Clears every cel and rebuilds the letters from JSON on each call. It then links each letter
     * cel to its neighbours in the word's direction, so getNextTo can walk them.
     */
    private void setGrid(LevelType levelType)
    {
        if(levelType == null)
        {
            return;
        }

        clearWords();

        Gson gson = new Gson();
        GameDescriptor gd = gson.fromJson(JSON, GameDescriptor.class);

        if(gd == null || gd.words == null || gd.words.length == 0)
        {
            return;
        }

        firstWord = null;
        for (GameDescriptor.Word word : gd.words)
        {
            String wordT = word.word;
            DIR dir = DIR.fromString(word.direction);
            int row = word.line;
            int col = word.col;
            // The LevelType comes from the word text; a word whose lookup yields null is always
            // marked correct below.
            LevelType lt = LevelType.fromString(wordT);
            if(wordT != null)
            {
                int len = wordT.length();

                for(int i = 0 ; i < len; ++i)
                {
                    String a = wordT.substring(i, i+1);
                    // direction 1 is vertical, 0 is horizontal
                    int r = row + (dir.get() == 1 ? i : 0);
                    int c = col + (dir.get() == 0 ? i : 0);

                    LoadingCel cel = getCelWithName(GridCoord.makeString(GridCoord.make(r, c)));

                    cel.setLetter(a, dir.get());
                    cel.dir = dir;

                    // The first letter gets no previous cel and the last gets no next, so each
                    // word chain ends in null links.
                    if(i > 0)
                    {
                        LoadingCel prev = getCelWithName(GridCoord.makeString(GridCoord.make(r - (dir.get() == 1 ? 1 : 0), c  - (dir.get() == 0 ? 1 : 0))));
                        cel.setPrev(prev, dir.get());
                    }
                    else
                    {
                        cel.setPrev(null, dir.get());
                    }

                    if( i < len - 1)
                    {
                        LoadingCel next = getCelWithName(GridCoord.makeString(GridCoord.make(r + (dir.get() == 1 ? 1 : 0), c + (dir.get() == 0 ? 1 : 0))));
                        cel.setNext(next, dir.get());
                    }

                    else
                    {
                        cel.setNext(null, dir.get());
                    }

                    // firstWord is still null while the first word is placed, so its cels are not
                    // marked correct here; step marks them instead. Cels of later words are marked
                    // correct when their LevelType is null or equals the requested one.
                    if(firstWord != null)
                    {
                        if(lt == null || lt.isEqual(levelType))
                        {
                            cel.correct();
                        }
                    }
                }

                if(firstWord == null)
                {
                    firstWord = word;
                }
            }
        }

        // Selects the first word's starting cel in that word's direction.
        Cel fcel = firstCel();
        if(fcel != null)
        {
            fcel.setAsSelected(true, fcel.dir.get());
            fcel.select(fcel.dir.get());
        }

        redraw();
    }

    /**
     * A null levelType leaves the view unchanged. count is reset so the typing restarts at the
     * first letter.
     */
    public void show(LevelType levelType)
    {
        if(levelType == null)
        {
            return;
        }

        setVisibility(View.VISIBLE);
        setGrid(levelType);
        count = 0;

        if(tick == null)
        {
            tick = new Timer();
        }

        // Every 500 ms from now on the Timer thread posts step to the UI thread, which also draws
        // and shows the cels.
        tick.schedule((new TimerTask()  {
            @Override public void run() {
                post(new Runnable() {
                    @Override public void run() { step(); }
                });
            }
        }), 0, TICK_TIME);
    }

    /**
     * A cancelled Timer cannot accept new tasks, so the field is dropped and the next show creates
     * a fresh one.
     */
    public void hide()
    {
        setVisibility(View.GONE);
        if(tick != null)
        {
            tick.cancel();
            tick.purge();
        }

        tick = null;
    }

    private int count = 0;
    private Timer tick = null;
    /**
     * One tick of the typing loop, run on the UI thread. count is the offset along the first word.
     * While that offset stays inside the grid, the cel there is marked correct and selected, and
     * the next cel in the chain that is not yet correct gets focus.
     */
    private void step()
    {
        if(firstWord == null)
        {
            return;
        }

        String word = firstWord.word;
        DIR dir = DIR.fromString(firstWord.direction);
        int row = firstWord.line;
        int col = firstWord.col;

        int r = row + (dir.get() == 1 ? count : 0);
        int c = col + (dir.get() == 0 ? count : 0);

        if(r < numRows && c < numColumns)
        {
            LoadingCel cel = getCelWithName(GridCoord.make(r, c).toString());
            cel.correct();
            cel.select(dir.get());

            Cel e = getNextTo(cel, dir);

            if(e != null)
            {
                e.focus();
            }

            ++count;
        }

        else
        {
            // Clears the text along the word's full length and resets count, so the next tick
            // starts the word over.
            int len = word.length();

            for(int i = 0 ; i < len; ++i)
            {
                int rr = row + (dir.get() == 1 ? i : 0);
                int cc = col + (dir.get() == 0 ? i : 0);

                LoadingCel cel = getCelWithName(GridCoord.make(rr, cc).toString());

                if(cel != null)
                {
                    cel.clearText();
                }
            }

            count = 0;
        }

        redraw();
    }

    /**
     * @return true if this view is visible otherwise false.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }
}
