/*
 * Base activity for the crossword screen. It ties the activity lifecycle to the analytics, rater
 * and interstitial ad helpers, and fetches the game's views into fields the first time they are
 * needed. It runs a left drawer menu with level, sound, problem-report and shared-game buttons,
 * and passes incoming shared-game links to SharedGame. Subclasses supply the level change, the new
 * game and the storage id. Init runs on every onStart and must run before the menu helpers, which
 * read _level and the bound views. One timer field holds the pending task that re-hides the system
 * bars, and each new request cancels the one before it.
 */
package com.meltetra.crosswords;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.meltetra.crosswords.body.GameLoading;
import com.meltetra.crosswords.body.GameScene;
import com.meltetra.crosswords.clue.Clue;
import com.meltetra.crosswords.display.Display;
import com.meltetra.crosswords.endgame.EndGame;
import com.meltetra.crosswords.game.Game;
import com.meltetra.crosswords.game.GameAudio;
import com.meltetra.crosswords.game.Storage;
import com.meltetra.crosswords.game.Util;
import com.meltetra.crosswords.game.bdmanager.util.bdUtil;
import com.meltetra.crosswords.game.util.BestScore;
import com.meltetra.crosswords.game.util.LevelType;
import com.meltetra.crosswords.help.Help;
import com.meltetra.crosswords.keyboard.KeyboardHandler;
import com.meltetra.crosswords.menu.LevelButton;
import com.meltetra.crosswords.menu.MenuButton;
import com.meltetra.crosswords.sharedgame.ModalWebview;
import com.meltetra.crosswords.sharedgame.SharedGame;
import com.meltetra.qlibads.qlaAdInterface;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibanalytics.qlyAnalytics;
import com.meltetra.qlibrater.qmRater.qmRater;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the ad delegate so that closing an interstitial schedules the system bars to be
 * hidden again.
 */
abstract public class MainActivity extends CutoutActivity implements qlaAdInterface.qlaAdDelegate {

    /**
     * Difficulty currently in play. It is null until Init sets it to LevelType.all(), and InitMenu
     * and setScoreInfoWithBtn call isEqual on it, so they rely on Init having run first.
     */
    protected LevelType _level = null;

    /**
     * Static, so one interstitial is shared by all instances of the activity; each onCreate
     * replaces it with a new one.
     */
    protected static qlaAdInterface _adInterstitial;
    protected GameView gameMainView = null;
    protected KeyboardHandler keyboard = null;
    protected Clue clue = null;
    protected Display display = null;
    protected GameScene gameScene = null;
    protected EndGame endGame = null;
    protected Help help = null;
    protected GameLoading loading = null;
    protected ModalWebview sharedGameMakerView = null;
    private DrawerLayout mDrawerLayout = null;
    /**
     * Set to true and false by the drawer listener's open and close callbacks; isShowingMenu asks
     * the drawer itself instead.
     */
    private boolean mIsShowingMenu = false;
    /**
     * Last rect passed to onChangeCutout. It is kept so that Init can pad the game view when the
     * cutout arrives before the view has been looked up.
     */
    private Rect cutout = null;

    /**
     * Holds at most one pending re-hide task. didLostFocus replaces it and onFocus clears it when
     * the task fires.
     */
    private Timer lostFocusTimer = null;
    /**
     * Created on first use in setScoreInfoWithBtn to parse the stored BestScore JSON.
     */
    private Gson gson = null;

    private View.OnClickListener btnClickListener = null;
    private LevelButton btnEasy = null;
    private LevelButton btnMedium = null;
    private LevelButton btnHard = null;
    private LevelButton btnAll = null;
    /**
     * Level button currently shown as selected. The level click listener, InitMenu and
     * setScoreInfoWithBtn all update it.
     */
    private LevelButton currentSelectedBtn = null;
    private Button btnNewGame = null;
    private Button btnSound = null;
    private Button btnReportProblem = null;
    private Button btnSharedGameMaker = null;
    private ImageView soundIco = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that the layout is inflated with the rescaled font
        // configuration.
        adjustFontScale();
        setContentView(R.layout.activity_main);

        // Translucent status bar, keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //---- Analytics
        qlyAnalytics.mCreate(this).mLoadWithPlist("QAy.cfg");
        //---- Rate
        qmRater.setAppId(this, "com.meltetra.crosswords", false);
        // These prompt thresholds are set in onCreate, so they are already in place when onStart
        // calls qmRater.appEntered.
        qmRater.setDaysUntilPrompt(5);
        qmRater.setUsesUntilPrompt(3);
        qmRater.setSignificantEventsUntilPrompt(5);
        qmRater.setTimeBeforeReminding(5);
        qmRater.setMaterialDesignEnabled(true);
        qmRater.setDebug(false);
        //---- Ad
        _adInterstitial = qlaAdInterface.create(this, qlaAdType.qlaAdTypeInterstitial);
        _adInterstitial.mLoadAdsWithPlist("QAd_and.cfg");
        // With this delegate set, the ad helper can call mOnCloseAd and mOnEventAd on this
        // activity.
        _adInterstitial.delegate = this;


        // Link handling waits one second, then moves to the UI thread because TimerTask runs on
        // the timer's own background thread. By then onStart has normally run Init.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sharedGameProcess();
                    }
                });
            }
        }, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent would still return the launching intent, so the new intent is passed in
        // explicitly.
        if (intent != null)
            sharedGameProcess(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gets focus back, immersive mode is applied again.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    protected void onStart() {
        // The onStart override calls Init on every start. Its null checks make a repeat call bind
        // only what is still missing.
        super.onStart();

        //---- QLib
        qlyAnalytics.mGetInstance().mStart();

        //---- Ad
        qlaAdInterface.Start();
        //---- Rate
        qmRater.appEntered();

        //---- Init
        Init();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //---- Ad
        qlaAdInterface.Stop();
        //---- Rate
        qmRater.appLeft();
        //---- QLib
        qlyAnalytics.mGetInstance().mStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //---- Ad
        qlaAdInterface.Resume();

        //---- Focus
        Util.hideKeyboard(this);
        // After a resume, the bars are hidden and the game scene takes focus one second later.
        didLostFocus(1000);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        //---- Ad
        qlaAdInterface.Restart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //---- Ad
        qlaAdInterface.Destroy();

    }

    @Override
    protected void onPause() {
        super.onPause();

        //---- Ad
        qlaAdInterface.Pause();
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
    }

    private void hideSystemUI() {
        // Uses plain immersive, not sticky: a swipe brings the bars back and leaves them shown.
        // The visibility listener set in Init then schedules them to be hidden again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Sets the app to immersive mode
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Called from a level button's click with the LevelType parsed from that button's tag.
     */
    abstract protected void onChangeLevel(LevelType levelType);

    /**
     * Called only after the user taps the positive button of the new-game dialog.
     */
    abstract protected void onNewGame();

    /**
     * Storage key of the saved game; mailAttachment reads it to build the report attachment.
     */
    abstract protected String storageId();

    /**
     * The bdUtil and GameAudio singletons are set up first, then the default level, then each
     * view, and each view only while its field is null. Repeated calls from onStart therefore
     * leave the existing views and listeners as they are.
     */
    private void Init() {
        bdUtil.Instance(this);
        GameAudio.Instance(this);

        if (_level == null)
            _level = LevelType.all();

        if (gameMainView == null) {
            gameMainView = (GameView) findViewById(R.id.GameView);
            gameMainView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A visibility of 0 means no hiding flags are set, so the bars are shown; a
                    // re-hide is scheduled three seconds later.
                    if (visibility == 0) { // the system bars are visible
                        didLostFocus();
                    }
                }
            });

            // A cutout reported before this view was bound is applied here. Only the left, top and
            // right insets are used, and the bottom padding stays 0.
            if (cutout != null) {
                gameMainView.setPadding(cutout.left, cutout.top, cutout.right, 0);
            }
        }

        if (loading == null) {
            loading = (GameLoading) findViewById(R.id.GameLoading);
        }

        if (help == null) {
            help = (Help) findViewById(R.id.GameHelp);
        }

        if (keyboard == null) {
            keyboard = new KeyboardHandler(this);
            // Runs right after the keyboard handler is created because the menu badge is drawn
            // through the keyboard.
            makeNews();
        }

        if (clue == null)
            clue = (Clue) findViewById(R.id.Clue);

        if (display == null)
            display = (Display) findViewById(R.id.Display);

        if (gameScene == null)
            gameScene = (GameScene) findViewById(R.id.GameScene);

        if (endGame == null) {
            endGame = (EndGame) findViewById(R.id.EndGame);
            // Gives the end-game view a reference to the same help overlay this activity uses.
            endGame.help = help;
        }

        if (mDrawerLayout == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Locked closed so that a swipe cannot open the drawer; it opens only through
            // showMenu.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View v, float a) {

                }

                @Override
                public void onDrawerOpened(View v) {
                    // On each open the menu is refreshed, the first-run help is shown if it is
                    // still due, and the news badge is removed.
                    mIsShowingMenu = true;
                    InitMenu();
                    makeHelp();
                    removeNews();
                }

                @Override
                public void onDrawerClosed(View v) {
                    mIsShowingMenu = false;
                    // Resumes the bonus tick that showMenu paused when it opened the drawer.
                    Game.Instance().resumeBonusTick();
                }

                @Override
                public void onDrawerStateChanged(int s) {

                }
            });
        }

        if (sharedGameMakerView == null) {
            sharedGameMakerView = (ModalWebview) findViewById(R.id.modalwebview);
            // Init(this) is called only once, when the view is first found.
            sharedGameMakerView.Init(this);
        }
    }

    /**
     * After an ad closes, the bars are hidden again two seconds later.
     */
    public void mOnCloseAd(qlaAdInterface qlaAdInter) {
        didLostFocus(2000);
    }

    public void mOnEventAd(qlaAdInterface qlaAdInter, qlaEvent event) {

    }

    /**
     * The padding applies at once if the game view exists. The rect is stored either way so that
     * Init can apply it later.
     */
    protected void onChangeCutout(Rect rect) {
        if (gameMainView != null) {
            gameMainView.setPadding(rect.left, rect.top, rect.right, 0);
        }

        cutout = rect;
    }

    private void didLostFocus() {
        didLostFocus(3000);
    }

    /**
     * Cancels any pending task before scheduling a new one, so rapid calls collapse into one. For
     * example, a 3000 ms call at t=0 followed by a 1000 ms call at t=500 fires once, at t=1500.
     */
    private void didLostFocus(int delay) {
        if (lostFocusTimer != null) {
            lostFocusTimer.cancel();
            lostFocusTimer.purge();
            lostFocusTimer = null;
        }
        lostFocusTimer = new Timer();
        lostFocusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onFocus();
            }
        }, delay);
    }

    /**
     * Runs on the timer thread. It cancels and drops the timer, then posts the view work to the UI
     * thread, where the bars are hidden and the game scene takes focus.
     */
    private void onFocus() {
        if (lostFocusTimer != null) {
            lostFocusTimer.cancel();
            lostFocusTimer.purge();
            lostFocusTimer = null;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSystemUI();
                gameScene.requestFocus();
            }
        });
    }

    /**
     * Flips the stored GameEfx flag: a stored "true" makes mute false and saves "false", and any
     * other stored value saves "true". The button's selection and the icon are then set from the
     * new mute value.
     */
    private void onSoundButtonClick(MenuButton sender) {
        if (sender == null)
            return;

        boolean mute = true;
        String value = Storage.Instance().loadDataWithId("GameEfx");
        if (new Boolean(true).toString().compareTo(value) == 0) { //tocando musica
            mute = false;
        }
        Storage.Instance().saveDataWithId("GameEfx", new Boolean(mute).toString());
        if (btnSound != null)
            btnSound.setSelected(!mute);

        if (soundIco != null)
            soundIco.setImageResource(mute ? R.mipmap.icn_sound_on : R.mipmap.icn_sound_off);
    }

    protected void onProblemClick() {
        sendMail();
    }

    /**
     * Shows the shared-game form when the modal web view has been bound.
     */
    protected void onShareClick() {
        if (sharedGameMakerView != null)
            sharedGameMakerView.show(true);
    }

    /**
     * Runs on every drawer open. The first call binds the buttons and their listeners. Later calls
     * take the else branches and mark the button whose tag level equals _level.
     */
    protected void InitMenu() {
        if (btnClickListener == null) {
            btnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null)
                        return;

                    // Treats the clicked view's parent as the LevelButton, so a level change
                    // happens only when the view passed in sits directly inside a LevelButton.
                    ViewParent parent = v.getParent();
                    if (parent instanceof LevelButton) {
                        LevelButton sender = (LevelButton) parent;
                        // Each level button's tag must be a String that LevelType.fromString
                        // accepts.
                        LevelType level = LevelType.fromString((String) sender.getTag());
                        onChangeLevel(level);
                        // Selects the new button, clears the one selected before, and remembers
                        // the new one for the next click.
                        sender.setSelected(true);

                        if (currentSelectedBtn != null)
                            currentSelectedBtn.setSelected(false);

                        currentSelectedBtn = sender;
                    }
                }
            };
        }

        if (btnEasy == null) {
            btnEasy = (LevelButton) findViewById(R.id.easy_LevelButton);
            if (btnClickListener != null) {
                btnEasy.setOnClickListener(btnClickListener);
            }
        } else {
            if (_level.isEqual(LevelType.fromString((String) btnEasy.getTag())))
                currentSelectedBtn = btnEasy;
        }

        if (btnMedium == null) {
            btnMedium = (LevelButton) findViewById(R.id.medium_LevelButton);
            if (btnClickListener != null) {
                btnMedium.setOnClickListener(btnClickListener);
            }
        } else {
            if (_level.isEqual(LevelType.fromString((String) btnMedium.getTag())))
                currentSelectedBtn = btnMedium;
        }

        if (btnHard == null) {
            btnHard = (LevelButton) findViewById(R.id.hard_LevelButton);
            if (btnClickListener != null) {
                btnHard.setOnClickListener(btnClickListener);
            }
        } else {
            if (_level.isEqual(LevelType.fromString((String) btnHard.getTag())))
                currentSelectedBtn = btnHard;
        }

        if (btnAll == null) {
            btnAll = (LevelButton) findViewById(R.id.all_LevelButton);
            if (btnClickListener != null) {
                btnAll.setOnClickListener(btnClickListener);
            }
        } else {
            if (_level.isEqual(LevelType.fromString((String) btnAll.getTag())))
                currentSelectedBtn = btnAll;
        }

        // Score labels are reloaded on every open, so a record saved since the last open appears.
        setScoreInfoWithBtn(btnEasy, LevelType.fromString((String) btnEasy.getTag()));
        setScoreInfoWithBtn(btnMedium, LevelType.fromString((String) btnMedium.getTag()));
        setScoreInfoWithBtn(btnHard, LevelType.fromString((String) btnHard.getTag()));
        setScoreInfoWithBtn(btnAll, LevelType.fromString((String) btnAll.getTag()));

        if (currentSelectedBtn != null) {
            currentSelectedBtn.setSelected(true);
        }

        if (btnNewGame == null) {
            btnNewGame = (Button) findViewById(R.id.newGameBtn);
            btnNewGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog cannot be cancelled: "Sim" starts a new game through onNewGame
                    // and "Não" only closes it.
                    AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Deseja realmente iniciar um novo jogo?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onNewGame();
                                }
                            })
                            .setNegativeButton("Não", null)
                            .setCancelable(false)
                            .create();

                    alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    alert.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            // Hide the nav bar and status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Sets the app to immersive
                            // "sticky", which allows the nav bar to be displayed if a swipe is
                            // performed.
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    alert.show();
                    alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            });
        }

        if (btnSound == null) {
            btnSound = (Button) findViewById(R.id.soundBtn);
            btnSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSoundButtonClick((MenuButton) v);
                }
            });
        }

        if (soundIco == null)
            soundIco = (ImageView) findViewById(R.id.menu_soundIco);

        // The sound button and icon are set from the stored GameEfx value on every menu open.
        String value = Storage.Instance().loadDataWithId("GameEfx");
        btnSound.setSelected(new Boolean(true).toString().compareTo(value) == 0);
        soundIco.setImageResource(new Boolean(true).toString().compareTo(value) == 0 ? R.mipmap.icn_sound_on : R.mipmap.icn_sound_off);

        if (btnReportProblem == null) {
            btnReportProblem = (Button) findViewById(R.id.reportProblemBtn);
            btnReportProblem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProblemClick();
                }
            });
        }

        if (btnSharedGameMaker == null) {
            btnSharedGameMaker = (Button) findViewById(R.id.sharedGameMakeBtn);
            btnSharedGameMaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClick();
                }
            });
        }
    }

    /**
     * The work is posted to the UI thread, so callers may be on any thread. Opening pauses the
     * bonus tick, and closing leaves the resume to the drawer listener.
     */
    protected void showMenu(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    Game.Instance().pauseBonusTick();
                } else
                    mDrawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Reads the drawer's real state rather than mIsShowingMenu.
     */
    protected boolean isShowingMenu() {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * The badge shows until hasSharedGameHelpDisplayed is saved, which makeHelp does on the first
     * drawer open; removeNews takes it off on each open.
     */
    private void makeNews() {
        if (keyboard == null)
            return;

        if (!Storage.Instance().hashDataWithId("hasSharedGameHelpDisplayed")) {
            keyboard.makeMenuBadge(this);
        }
    }

    private void removeNews() {
        if (keyboard == null)
            return;
        keyboard.removeMenuBadge(this);
    }

    /**
     * Handles two first-run cases. On the very first open, both flags are saved and both tips are
     * shown, so the second branch never fires later. A user who has already seen the menu help but
     * not the shared-game help gets only the shared-game tip. The leading line breaks push that
     * tip's text lower in the overlay.
     */
    private void makeHelp() {
        if (!Storage.Instance().hashDataWithId("hasMenuHelpDisplayed")) {//-- primeira vez rodando o menu
            Storage.Instance().saveDataWithId("hasMenuHelpDisplayed", new Boolean(true).toString());
            Storage.Instance().saveDataWithId("hasSharedGameHelpDisplayed", new Boolean(true).toString());

            LinkedList<Help.HelpItem> list = new LinkedList<Help.HelpItem>();
            list.add(new Help.HelpItem("Botão seletor de nível e informação do recorde de pontos.", btnAll.getRectInView()));
            list.add(new Help.HelpItem("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\nAqui você pode criar uma partida personalizada para desafiar alguém. Basta preencher o formulário e depois compartilhar o seu jogo!", getRectInView(btnSharedGameMaker)));
            help.initWithTransparentRects(list);
        } else if (!Storage.Instance().hashDataWithId("hasSharedGameHelpDisplayed")) {//-- primeira vez rodando o sharedGame
            Storage.Instance().saveDataWithId("hasSharedGameHelpDisplayed", new Boolean(true).toString());

            LinkedList<Help.HelpItem> list = new LinkedList<Help.HelpItem>();
            list.add(new Help.HelpItem("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\nAqui você pode criar uma partida personalizada para desafiar alguém. Basta preencher o formulário e depois compartilhar o seu jogo!", getRectInView(btnSharedGameMaker)));
            help.initWithTransparentRects(list);
        }
    }

    /**
     * Returns the visible part of the button in global coordinates. If the button is not visible
     * at all, the rect stays empty (0,0,0,0).
     */
    public RectF getRectInView(Button btn) {
        if (btn == null)
            return null;

        Rect r = new Rect();
        btn.getGlobalVisibleRect(r);
        return new RectF(r);
    }

    /**
     * Reads the BestScore saved under "Score" followed by level.toString(). For example, a score
     * last set 3 days and 5 hours ago gives 3 whole days, and any value above 99 shows the "+99"
     * text. A button with no saved score keeps its old labels. The method also marks the button
     * for _level as selected.
     */
    private void setScoreInfoWithBtn(LevelButton sender, LevelType level) {
        if (sender == null)
            return;

        if (gson == null)
            gson = new Gson();

        String levelStr = String.format("Score%s", level.toString());
        String data = Storage.Instance().loadDataWithId(levelStr);
        BestScore score = null;
        if (data != null)
            score = gson.fromJson(data, BestScore.class);

        if (score != null) {
            long millis = score.untilNow();
            long days = millis / (1000l * 60l * 60l * 24l);
            sender.setDays((days <= 99l) ? String.format("%d dias atrás", days) : "+99 dias atrás");

            sender.setScore(String.format("%d", score.score));
        }

        if (_level.isEqual(level))
            currentSelectedBtn = sender;
    }

    private void sharedGameProcess() {
        sharedGameProcess(null);
    }

    private void sharedGameProcess(Intent intent) {
        if (intent == null)
            intent = getIntent();

        Uri data = intent.getData();
        if (data != null && SharedGame.Instance().isValidShareGameLink(data.toString())) {
            String linkHost = data.getHost();
            String path = data.getPath();
            if (path != null && linkHost != null) {

                final String url = String.format(
                        "https://%s%s" + "%s",
                        linkHost,
                        (path.contains("/API") ? "" : "/API"), path
                );

                // The link is handled off the UI thread. didReceiveDynamicLink gets the activity to
                // report back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SharedGame.Instance().didReceiveDynamicLink(Uri.parse(url), MainActivity.this);
                    }
                }).start();
            }
            // A valid shared-game link always returns here, even when its host or path is null, so
            // it never reaches Firebase.
            return;
        }
        // Passing this activity ties both listeners to its lifecycle. A resolved link goes to
        // SharedGame on the main thread, and a failure is only logged.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData data) {
                Uri deepLink = null;
                if (data != null) {
                    deepLink = data.getLink();
                }
                if (deepLink != null) {
                    SharedGame.Instance().didReceiveDynamicLink(deepLink, MainActivity.this);
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w("SharedGame", "getDynamicLink:onFailure", e);
            }
        });
    }

    /**
     * The font scale becomes the screen width in dp divided by 411. For example, 1080 px at
     * density 2.625 is about 411.4 dp, giving a scale of about 1.0, and 720 px at density 2.0 is
     * 360 dp, giving about 0.876. scaledDensity is recomputed so sp sizes follow the new scale,
     * and this replaces the font scale from the system settings.
     */
    public void adjustFontScale() {
        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int type = 411;
        float scale = metrics.widthPixels / metrics.density / type;
        configuration.fontScale = scale;  //0.85 small size, 1 normal size, 1,15 larger, 1.3 largest
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Writes a pretty-printed copy of the saved game JSON to game.json in the given directory,
     * creating the directory if needed and overwriting any earlier file. It returns null when the
     * directory is null or nothing is stored. On an exception it prints the stack trace and
     * returns whatever jsonFile holds at that point.
     */
    private File mailAttachment(String directory) {
        if (directory == null)
            return null;

        File jsonFile = null;
        try {
            File dir = new File(directory);

            // if the directory does not exist create it
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String json = Storage.Instance().loadDataWithId(storageId());
            if (json != null) {
                Gson gson2 = new GsonBuilder().setPrettyPrinting().create();
                if (gson2 == null)
                    return null;

                JsonParser jp = new JsonParser();
                JsonElement je = jp.parse(json);
                if (je == null)
                    return null;

                String prettyJsonString = gson2.toJson(je);
                if (prettyJsonString == null)
                    return null;

                jsonFile = new File(directory + "/game.json");
                FileWriter jsonFileWriter = new FileWriter(jsonFile);
                jsonFileWriter.write(prettyJsonString);
                jsonFileWriter.flush();
                jsonFileWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonFile;
    }

    /**
     * Closes the menu, tries to attach the saved game, and builds a body with the app version,
     * level, device model and API level. It then offers only the ACTION_SEND activities whose
     * package also appears in listEmailApps.
     */
    private void sendMail() {
        if (isShowingMenu()) {
            showMenu(false);
        }

        boolean hasAttach = false;
        // The attachment goes in a "directory" subfolder of the app's files dir, and the
        // FileProvider authority below has to cover this path.
        String pathSave = getFilesDir() + File.separator + "directory";
        File file = mailAttachment(pathSave);
        if (file != null)
            hasAttach = true;

        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String model = Build.MODEL;
        int apiLevel = Build.VERSION.SDK_INT;

        String str = "";
        str += "\n\n##################";
        str += "\nAPP: iCruzadinha " + version;
        str += "\nLEVEL: " + _level;
        str += "\nDEVICE: " + model;
        str += "\nAPILEVEL: " + apiLevel;

        List<ResolveInfo> emailApps = listEmailApps();
        Intent mailIntent = new Intent(
                Intent.ACTION_SEND);
        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String[] recipients = new String[]{
                "contact@mail.example",
        };

        mailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "problema iCruzadinha");
        mailIntent.putExtra(Intent.EXTRA_TEXT, str);
        mailIntent.setType("message/rfc822"); // message/rfc822 text/plain

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(mailIntent, 0);

        // If either query gives no list, the user sees a toast and nothing is launched.
        if (emailApps == null || resInfo == null) {
            Toast.makeText(this, "Não foi possível gerar a lista de applicativos de email!", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent[] targetedShareIntentsSt = new Intent[emailApps.size()];

        // Intersects the send handlers with the email apps by package name. The break after a
        // match builds at most one intent per send activity.
        for (ResolveInfo resolveInfo2 : resInfo) {
            String packageName = resolveInfo2.activityInfo.packageName;
            String className = resolveInfo2.activityInfo.name;

            for (ResolveInfo emailApp : emailApps) {
                if (!packageName.equals(emailApp.activityInfo.packageName))
                    continue;
                Log.d("EMAIL!", "Package Name : " +
                        packageName);
                Log.d("EMAIL!", "Name : " + className);

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName,
                        className));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                intent.putExtra(Intent.EXTRA_SUBJECT, "problema iCruzadinha");
                intent.putExtra(Intent.EXTRA_TEXT, str);
                intent.setType("message/rfc822"); // message/rfc822 text/plain

                if (hasAttach) {
                    // Shares the file as a content URI from the FileProvider. On API 19 and lower,
                    // the read permission is granted to the target package directly.
                    Uri contentUri = FileProvider.getUriForFile(this, "com.meltetra.crosswords.fileprovider", file);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    if (Build.VERSION.SDK_INT <= 19) {
                        grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                targetedShareIntents.add(intent);
                break;
            }
        }

        // No package was found in both lists, so a toast is shown and nothing is launched.
        if (targetedShareIntents.size() <= 0) {
            Toast.makeText(this, "Não foi possível gerar a lista de applicativos de email!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The first intent becomes the chooser's base and is removed from the list so that it
            // does not appear again among the initial intents.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share via");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[]{}));
            startActivity(chooserIntent);
        } catch (ActivityNotFoundException e2) {
            Toast.makeText(this, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First asks which apps handle a mailto ACTION_SENDTO. If none do, it falls back to
     * ACTION_SEND_MULTIPLE with the rfc822 type. Any exception shows a toast and returns null.
     */
    private List<ResolveInfo> listEmailApps() {
        try {
            PackageManager pm = getPackageManager();
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("mailto:some@emaildomain.com"));
            List<ResolveInfo> emailApps = pm.queryIntentActivities(sendIntent, 0);
            if (emailApps == null || emailApps.size() == 0) {
                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("message/rfc822");
                emailApps = pm.queryIntentActivities(sendIntent, 0);
            }
            return emailApps;
        } catch (Exception e) {
            Toast.makeText(this, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
        return null;
    }
}
