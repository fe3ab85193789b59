/*
 * Shows a full-screen ad view inside a translucent, untitled dialog and closes it on a back press,
 * on an "ahJsClose" event from the view, or 20 seconds after showing. createAd builds the dialog
 * on the last recorded activity. loadAd builds and loads the view, then watches orientation so the
 * view is resized to the display after each rotation. mShow displays the dialog and starts the
 * timeout, and mClose hides it and tells the delegate. Window changes, showing and closing are
 * posted to a main-looper handler, and varShow keeps repeated show or close calls from acting
 * twice.
 */
package com.meltetra.qlibads.adHouse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.meltetra.qlibads.adHouse.util.ProgressDrawable;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.ActivityContext;
import com.meltetra.qlibads.util.CGSize;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog that is both the interstitial's public API and the delegate of the qlaAdHouse view it
 * hosts.
 */
@SuppressWarnings("unused")
public class qlaAdHouseInterstitial extends Dialog implements
        qlaAdHouse.qlaAdHouseDelelegate {
    /// =========================================================================
	///////////////////////////////////////////////////////////////////////////
    //                               costanti                                //
    ///////////////////////////////////////////////////////////////////////////
    /// =========================================================================
    private static final String ADHOUSEINTERSTITIAL_SDK_VERSION_STRING = "2.0";
    private static final float ADHOUSEINTERSTITIAL_DEFAULT_VERSION = -1;

    /// =========================================================================
	///////////////////////////////////////////////////////////////////////////
    //                          interfaccia pubblica                         //
    ///////////////////////////////////////////////////////////////////////////
    /// =========================================================================
    /*
     * nome del file zip con le pagine degli ad (default "ads.zip")
     */
    public String defaultZipName;

    /*
     * nome della directory dei banners, passato ad adHouse
     */
    public String folderName;

    /*
     * indirizzo http del sito;
     */
    public String url;
    /*
     * version of current    AdInterface
     */
    public float adVersion;

    /*
     * interfaccia
     */
    public qlaAdHouseInterstitialDelelegate delegate;

    /*
     * crea una instance di qlaAdHouseInterstitial
     */
    public static qlaAdHouseInterstitial createAd() {
        // When no activity has been recorded, this logs and returns null, so callers must check
        // the result before using it.
        Activity ctx = ActivityContext.last();
        if (ctx == null) {
            qlaUtils.ELog("You must call qlaAdInterface.createInterstitial()");
            return null;
        }
        return new qlaAdHouseInterstitial(ctx);
    }

    /*
     * create instance of qlaAdHouseInterstitial
     */
    private qlaAdHouseInterstitial(Context context) {
        // The fullscreen translucent theme without a title lets the dialog cover the whole screen,
        // and the black background set in mAddComponents then fills it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        varCtx = context;
        init();
    }

    /*
     * initialize
     */
    private void init() {
        adVersion = ADHOUSEINTERSTITIAL_DEFAULT_VERSION;
        defaultZipName = "ads.zip";
        url = null;
        folderName = getClass().getName();
        varAdHouse = null;
        varCounter = 20;
        varShow = false;
        varProgressingAnimation = null;
        varAdHouse = null;

        varCounter = 20L;
        varLoaded = false;
        // Every posted step here and in unloadAd, mShow, mClose and the timeout runs on the main
        // thread through this handler, whatever thread makes the call.
        varHandler = new Handler(Looper.getMainLooper());

        // Window flags are applied in a posted step after construction returns. FLAG_NOT_FOCUSABLE
        // keeps the dialog from taking focus until mShow clears it after show(), and the system UI
        // flags hide the status and navigation bars in sticky immersive mode.
        varHandler.post(new Runnable() {
            @Override
            public void run() {
                getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    /*
     * interface methods
     */
    public void loadAd() {
        if (varCtx == null) {
            qlaUtils.DLog("Invalid context");
            return;
        }

        // The orientation at load time becomes the baseline the listener below compares against.
        vardefaultOrientation = qlaUtils.smGetScreenOrientation();

        // This fails when a view already exists, so a second loadAd without an unloadAd in between
        // only logs and returns.
        if (!mAddComponents()) {
            qlaUtils.DLog("I can' add components");
            return;
        }

        // mIsAdAvailable reports false from here until a successful onLoadAd arrives.
        varLoaded = false;
        // The listener is created once and then reused across loadAd calls until unloadAd disables
        // it and sets it to null.
        if (varOrientationListener == null) {
            varCurrentOrientation = vardefaultOrientation;
            varOrientationListener = new OrientationEventListener(varCtx,
                    SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int arg0) {
                    // The sensor angle arg0 is ignored. Only a change in the screen orientation
                    // value from qlaUtils triggers a resize, so tilting within the same
                    // orientation does nothing.
                    int ori = qlaUtils.smGetScreenOrientation();

                    if (ori != varCurrentOrientation) {
                        varCurrentOrientation = ori;
                        mOnRotate();
                    }
                }
            };

            if (varOrientationListener != null)
                varOrientationListener.enable();
        }
    }

    /**
     * Releases the view, so the next mShow or loadAd builds a fresh one.
     */
    public void unloadAd() {
        if (varHandler == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        // Teardown is posted so that the listener and view are released on the main thread.
        varHandler.post(new Runnable() {
            @Override
            public void run() {
                if (varOrientationListener != null) {
                    varOrientationListener.disable();
                    varOrientationListener = null;
                }

                if (varAdHouse != null) {
                    varAdHouse.unloadAd();
                    varAdHouse = null;
                }
            }
        });
    }

    /**
     * The override makes any dismiss call only unload the view and stop the listener. Only mClose
     * hides the dialog window, and it does so by calling Dialog.dismiss through super.
     */
    @Override
    public void dismiss() {
        unloadAd();
    }

    /**
     * A back press closes through mClose, which notifies the delegate, instead of using Dialog's
     * default cancel.
     */
    @Override
    public void onBackPressed() {
        mClose();
    }

    /*
     * crea la view adHouse a tutto schermo e configura la finestra
     */
    @SuppressWarnings("deprecation")
	private boolean mAddComponents() {
        if (varCtx == null) {
            qlaUtils.DLog("Invalid context");
            return false;
        }

        // A non-null view means the components are already in place, and returning false keeps a
        // single view per dialog.
        if (varAdHouse != null) {
            qlaUtils.DLog("Bad call");
            return false;
        }

        WindowManager manager = (WindowManager) varCtx
                .getSystemService(Context.WINDOW_SERVICE);

        if (manager == null) {
            qlaUtils.ELog("Invalid window manager;");
            return false;
        }

        Display display = manager.getDefaultDisplay();
        if (display == null) {
            qlaUtils.ELog("Invalid display;");
            return false;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // 60 dp in pixels, used as the size of the progress drawable. At a density of 2.0 this
        // gives 120 pixels.
        int hh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60.0f, metrics);

        // The view is sized to the whole display in pixels, for example 1080 by 1920 on such a
        // screen.
        varAdHouse = qlaAdHouse.createAd(CGSize.CGSizeMake(width, height));

        if (varAdHouse == null) {
            qlaUtils.DLog("Bad allocation");
            return false;
        }

        // With the dialog as the view's delegate, load results and events come back through
        // onLoadAd and onAd below.
        varAdHouse.delegate = this;
        varAdHouse.url = url;
        varAdHouse.folderName = folderName;
        varAdHouse.setVisibility(View.VISIBLE);
        // Android requires window features to be requested before setContentView, which is called
        // below; a rebuilt view finds the feature already set.
        if (!getWindow().hasFeature(Window.FEATURE_NO_TITLE))
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setCanceledOnTouchOutside(false);

        varProgressingAnimation = ProgressDrawable.create(Color.WHITE,
                Color.BLACK, hh);

        getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(Color
                                .parseColor("#000000")));

        // setContentView comes after all window setup. The load started next reports its result
        // through onLoadAd or the error overload.
        setContentView(varAdHouse);
        varAdHouse.loadAd();

        return true;
    }

    public void mShow() {
        // A released view is rebuilt below; a loaded one must be visible.
        if (varAdHouse != null && !mIsShowing()) {
            return;
        }

        // varShow is also set before the post below, so a second call made before the posted step
        // runs returns here.
        if (varShow == true) {
            return;
        }

        if (varHandler == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        varHandler.post(new Runnable() {
            @Override
            public void run() {
                varShow = true;

                // After unloadAd has released the view, it is rebuilt here, and mAddComponents
                // also starts a load.
                if (varAdHouse == null) {
                    mAddComponents();
                }

                // Starts the 20-second automatic close. A timer that is already pending is kept.
                mSetTimeout();
                varProgressingAnimation.startCount(20L);
                if (varAdHouse != null)
                    varAdHouse.loadAd();

                show();
                // Focus is allowed only after show(), so that key input such as the back press
                // reaches the dialog while the ad is displayed.
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });

        // Setting the flag right away blocks repeat calls before the posted step has run.
        varShow = true;
    }

    public void mClose() {
        if (!varShow) {
            return;
        }

        if (varHandler == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        // The timer is cancelled so it cannot run a second mClose. Nulling it lets the next mShow
        // schedule a new one, because mSetTimeout only creates a timer when none is set.
        if (varTimeout != null) {
            varTimeout.cancel();
            varTimeout.purge();
            varTimeout = null;
        }

        varShow = false;

        varHandler.post(new Runnable() {
            @Override
            public void run() {
                // super.dismiss bypasses the override above, so the window is hidden while the
                // view and orientation listener are kept for a later mShow.
                qlaAdHouseInterstitial.super.dismiss();
            }
        });

        if (delegate != null) {
            delegate.onCloseAd(this);
        }

        varShow = false;
        // The view stays attached and is only told to hide, so a later mShow skips rebuilding it.
        if (varAdHouse != null)
            varAdHouse.mShowAd(false, "qlaAdHouseInterstitial_");
    }

    public boolean mIsAdAvailable() {
        return varLoaded;
    }

    public boolean mIsShowing() {
        // Reports the view's visibility, not whether the dialog window is on screen. It is false
        // whenever the view has been released.
        return (varAdHouse != null && varAdHouse.getVisibility() == View.VISIBLE) ? true : false;
    }

    /**
     * \return sdk version
     */
    public static String sdkVersion() {
        return ADHOUSEINTERSTITIAL_SDK_VERSION_STRING;
    }

    /**
     * chiude l'ad dopo 20 secondi
     */
    private void mSetTimeout() {
        // Returning while a timer is pending means repeated calls never extend the 20 seconds.
        if (varTimeout != null)
            return;

        // The TimerTask runs on the timer's own thread, so mClose is posted to the main handler
        // instead of being called there. The delay of 20000 ms is 20 seconds.
        varTimeout = new Timer();
        varTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                varHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mClose();
                    }
                });
            }
        }, 20000);
    }

    /**
     * adatta la dimensione dell'ad dopo una rotazione
     */
    private void mOnRotate() {
        if (varCtx == null) {
            qlaUtils.DLog("Invalid context");
            return;
        }

        WindowManager manager = (WindowManager) varCtx
                .getSystemService(Context.WINDOW_SERVICE);

        if (manager == null) {
            qlaUtils.ELog("Invalid window manager;");
            return;
        }

        Display display = manager.getDefaultDisplay();

        if (display == null) {
            qlaUtils.ELog("Invalid display;");
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The display metrics are read again after the rotation, so width and height swap, for
        // example from 1080 by 1920 to 1920 by 1080.
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        qlaUtils.DLog("mOnRotate => w:%d h:%d", width, height);

        if (varAdHouse != null) {
            // Without a view, for example after unloadAd, a rotation only logs the new size.
            varAdHouse.mSetSize(CGSize.CGSizeMake(width, height));
        }
    }

    /**
     * ad caricato: lo mostra e avvisa il delegate
     */
    @Override
    public void onLoadAd(qlaAdHouse ad) {
        // A successful load makes the view show its ad before the flag is set and the delegate is
        // told.
        if (varAdHouse != null)
            varAdHouse.mShowAd(true, null);

        // mIsAdAvailable returns this flag. It is reset to false at each loadAd and on a load
        // error.
        varLoaded = true;
        if (delegate != null)
            delegate.onLoadAd(this);
    }

    /**
     * errore di caricamento dell'ad
     */
    @Override
    public void onLoadAd(qlaAdHouse ad, String s) {
        // A failed load clears availability and passes the error text unchanged to the delegate.
        varLoaded = false;
        if (delegate != null)
            delegate.onLoadAd(this, s);
    }

    /**
     * evento dall'ad; "ahJsClose" chiude l'interstitial
     */
    @Override
    public void onAd(qlaAdHouse ad, String adUrl) {
        if (adUrl != null) {
            // Only an exact match closes the dialog, and that event is not forwarded. Every other
            // value, null included, goes to delegate.onAd.
            if (adUrl.compareTo("ahJsClose") == 0) {
                mClose();
                return;
            }
        }

        if (delegate != null)
            delegate.onAd(this, adUrl);
    }

    /*
     * AdHouseInterstitialdelelegate
     */
    public interface qlaAdHouseInterstitialDelelegate {
    	/*
         * ad caricato
         */
        public void onLoadAd(qlaAdHouseInterstitial ad);

        /*
         * errore di caricamento
         */
        public void onLoadAd(qlaAdHouseInterstitial ad, String error);

        /*
         * onAd
         */
        public void onAd(qlaAdHouseInterstitial ad, String adUrl);

        /*
         * close
         */
        public void onCloseAd(qlaAdHouseInterstitial ad);
    }

	// =========================================================================
	///////////////////////////////////////////////////////////////////////////
	//                                 variabili  					         //
	///////////////////////////////////////////////////////////////////////////
	// =========================================================================

    /*
     * context
     */
    private Context varCtx;

    /*
     * adhouse view
     */
    private qlaAdHouse varAdHouse;

    /*
     * counter
     */
    private long varCounter;

    /*
     * show
     */
    private boolean varShow;

    /*
     * progress
     */
    private ProgressDrawable varProgressingAnimation;

    /*
     * default orientation
     */
    private int vardefaultOrientation;

    /*
     * oriantation listener
     */
    private OrientationEventListener varOrientationListener = null;

    /*
     * current orientation
     */
    private int varCurrentOrientation = 0;

    /*
     * timeout
     */
    private Timer varTimeout = null;

    /*
     * handler
     */
    private Handler varHandler = null;

    /*
     * loaded        ad
     */
    private boolean varLoaded;
}
