/*
 * Wraps a Google Mobile Ads NativeExpressAdView as a native-type qlaAd that is placed inside the
 * caller's parentView. mLoadAd checks the unit id, the parent view and the pixel size, then builds
 * the view hidden and attaches a listener that forwards load, failure and leave-application
 * callbacks to the delegate. It then adds the view to parentView, sends the request and registers
 * pause, resume and destroy observers with the shared event manager. mShowAd only toggles
 * visibility, and mUnloadAd undoes the load in order: it detaches the listener, removes and
 * destroys the view, drops the observers and reports a close. A non-null varAdMob serves as the
 * loaded state that the show, availability and unload paths check.
 */
package com.meltetra.qlibads.adImplements.Admob;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

public class qlaAdMobNativeExpress extends qlaAd {


    /**
     * Passed to adView when an ad arrives while adId is unset; it matches none of the AdRequest
     * codes, so mGetErrorMessage turns it into "UNKNOWN ERROR".
     */
    private static final int ADID_NOT_FOUND_ERROR = 19083555;

    public qlaAdMobNativeExpress () {

        super();
        qlaAdMobConfig config = qlaAdMobConfig.getInstance();

    }

    /**
     * Binds the delegate that receives every callback and the parentView the ad view is added to;
     * mLoadAd fails with -7 when parentView is null.
     */
    protected qlaAdMobNativeExpress (qAdDelegate delegate, ViewGroup parentView) {

        super(delegate, parentView);

        qlaAdMobConfig config = qlaAdMobConfig.getInstance();

    }

    /*
     * @brief Returns the ad type
     */
    public qlaAdType mGetType () {
        return qlaAdType.qlaAdTypeNative;
    }

    /*
     * @categoryProperties
     */

    private CGSize varSize;
    /**
     * Null until mLoadAd succeeds and again after mUnloadAd; while it is non-null, a second
     * mLoadAd returns 1 without sending a new request.
     */
    private NativeExpressAdView varAdMob = null;

    /*
     * @categoryInit
     */

    @Override protected void mInit () {

        super.mInit();

        // Resets to an empty size and no view, so mGetSize and the null checks start from the
        // unloaded state.
        this.varSize  = CGSize.SizeZero;
        this.varAdMob = null;

    }

    /*
     * @categoryLoadUnload
     */
    @Override public int mLoadAd (String adUnitId, CGSize size) {

        // Returns -2 if the base class rejects the call, if the id is null or empty, or if there
        // is no context. Returns 1 if a view already exists and -7 for a missing parentView or an
        // out-of-range size. Returns 0 once the request is sent; the outcome arrives later through
        // the listener.
        qlaUtils.ILog("loadAdmob");

        if (super.mLoadAd(adUnitId, size) != 0) {
            return -2;
        }

        if (adUnitId == null) {
            qlaUtils.DLog("Invalid input");
            return -2;
        }

        if (adUnitId.length() == 0) {
            qlaUtils.DLog("Invalid input length");
            return -2;
        }

        if (this.varAdMob != null) {
            return 1;
        }

        if (parentView == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return -7;
        }

        // size is given in pixels, and mCheckSize compares it with dp limits converted to pixels.
        if (!mCheckSize(size)) {
            qlaUtils.ELog("Invalid size! Please check section: Choose Size on https://firebase.google.com/docs/admob/ios/native-express");
            return -7;
        }

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.DLog("Invalid return of smGetContext()");
            return -2;
        }

        // Stored only after every check has passed, so a rejected call keeps the previous size.
        this.varSize = size;

        this.varAdMob = new NativeExpressAdView(context);

        // AdSize is given in dp, so each pixel dimension goes through smPxToDp and is truncated to
        // int.
        this.varAdMob.setAdSize( new AdSize( (int)qlaUtils.smPxToDp(this.varSize.width) , (int)qlaUtils.smPxToDp(this.varSize.height) ) );
        this.varAdMob.setAdUnitId(adUnitId);

        // Starts hidden and becomes visible only through mShowAd(true), so a loaded ad does not
        // appear by itself.
        this.varAdMob.setVisibility (View.GONE) ;
        this.varAdMob.setAdListener( new AdListener () {

            @Override
            public void onAdFailedToLoad( int errorCode )  {

                // The failure code is turned into text by mGetErrorMessage and sent through the
                // delegate's error form of mOnReceiveAd.
                qlaAdMobNativeExpress.this.adView(errorCode);

            };

            @Override
            public void onAdClosed()
            {

            };

            @Override
            public void onAdLeftApplication() {

                // Leaving the app through the ad is reported to the delegate as a click event.
                qlaAdMobNativeExpress.this.adViewWillLeaveApplication();

            };

            @Override
            public void onAdOpened()
            {

            };

            @Override
            public void onAdLoaded()
            {

                qlaAdMobNativeExpress.this.adViewDidReceiveAd();

            };

        });

        // The view stays attached to parentView, hidden until shown, until mUnloadAd removes it.
        parentView.addView(varAdMob);

        AdRequest request;

        // In debug mode the MD5-hashed identifier of this device is added as a test device on the
        // request.
        if (qlaUtils.smGetQlaIsDebug()) {

            String device = qlaUtils.smDeviceUniqueIdentifier( qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeMd5 );

            request = new AdRequest
                    .Builder()
                    .addTestDevice(device)
                    .build();

        }
        else {

            request = new AdRequest
                    .Builder()
                    .build();


        }

        this.varAdMob.loadAd(request);

        // Observers are registered only after a successful load and removed in mUnloadAd, so their
        // life matches that of varAdMob.
        this.mStartObserverAppLifecycle();


        return 0;

    }

    @Override public int mUnloadAd () {

        qlaUtils.ILog("unloadAdmob");

        // Unloading twice, or before any load, returns -2 and sends no close callback.
        if (this.varAdMob == null) {
            return -2;
        }

        // The listener is detached first, so the callbacks above no longer reach the delegate
        // during or after teardown.
        this.varAdMob.setAdListener(null);

        parentView.removeView(this.varAdMob);

        this.varAdMob.destroy();
        this.varAdMob = null;

        this.mStopObserverAppLifecycle();

        // The delegate gets mOnCloseAd on every successful unload, even if the ad was never shown.
        this.mClose();

        return 0;

    }

    /*
     * @categoryShowHide
     */
    @Override public void mShowAd (boolean isShowing) {

        if (this.adId == null) {

            qlaUtils.DLog("Invalid internal parameter");
            return;

        }

        if (this.varAdMob == null) {

            qlaUtils.DLog("Invalid internal parameter");
            return;

        }

        // Read before the visibility changes, so a close is reported only on a visible-to-hidden
        // change; showing the ad, or hiding an already hidden one, sends nothing.
        boolean previousShowing = this.mIsShowing();

        this.varAdMob.setVisibility (isShowing == true ? View.VISIBLE : View.GONE) ;

        if (previousShowing == true && isShowing == false) {
            this.mClose();
        }

    }

    @Override public boolean mIsShowing () {

        if (this.varAdMob == null) {
            return false;
        }

        if (this.adId == null) {
            return false;
        }

        // Only VISIBLE counts as showing, so a loaded but hidden ad returns false.
        return this.varAdMob.getVisibility() == View.VISIBLE;

    }

    private void mClose ()  {

        if (this.delegate != null) {
            this.delegate.mOnCloseAd(this);
        }

    }

    /*
     * @categoryAdAvailable
     */
    @Override public String mGetId () {
        return "admobNative_";
    }

    /**
     * True as soon as the view exists and adId is set; it does not wait for onAdLoaded.
     */
    @Override public boolean mIsAdAvailable () {

        if (this.varAdMob == null) {
            return false;
        }

        if (this.adId == null) {
            return false;
        }

        return true;

    }

    @Override public CGSize mGetSize () {
        return this.varSize;
    }

    private boolean mCheckSize (CGSize size) {

        // Width must lie between 280 and 1200 dp and height between 80 and 1200 dp, each compared
        // in pixels. For example, 320×50 dp fails on height, while 320×100 dp passes.
        if (size.width < qlaUtils.smDpToPx(280.0F) || size.width > qlaUtils.smDpToPx(1200.0F)) {
            return false;
        }

        if (size.height < qlaUtils.smDpToPx(80.0F) || size.height > qlaUtils.smDpToPx(1200.0F)) {
            return false;
        }

        return true;

    }

    /*
     * observer del lifecycle
     */

    private void mStartObserverAppLifecycle () {

        Context ctx = qlaUtils.smGetContext();
        if (ctx == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        // Each callback reads varAdMob when the event fires and does nothing if the field is null
        // at that moment.
        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnResume, new qlaAdEvents.callbackInterface() {

            @Override
            public void onReceiveEvent(Object[] params) {

                if (qlaAdMobNativeExpress.this.varAdMob != null) {
                    qlaAdMobNativeExpress.this.varAdMob.resume();
                }

            }

        });

        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {

            @Override
            public void onReceiveEvent(Object[] params) {

                if (qlaAdMobNativeExpress.this.varAdMob != null) {
                    qlaAdMobNativeExpress.this.varAdMob.destroy();
                }

            }

        });

        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnPause, new qlaAdEvents.callbackInterface() {

            @Override
            public void onReceiveEvent(Object[] params) {

                if (qlaAdMobNativeExpress.this.varAdMob != null) {
                    qlaAdMobNativeExpress.this.varAdMob.pause();
                }

            }

        });

    }

    private void mStopObserverAppLifecycle () {

        Context ctx = qlaUtils.smGetContext();
        if (ctx == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        // Removes the observers by event key, matching the three registered in
        // mStartObserverAppLifecycle.
        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnResume);
        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnDestroy);
        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnPause);

    }

    /*
     * @categoryEvent
     */

    private void adViewDidReceiveAd () {

        // An ad that loads while adId is unset is reported as a failure rather than a success.
        if (this.adId == null) {
            qlaUtils.ELog("Invalid adId");
            adView(ADID_NOT_FOUND_ERROR);
            return;
        }

        if (this.delegate != null) {
            this.delegate.mOnReceiveAd(this);
        }

    }

    private void adView (int errorCode) {

        if (this.delegate != null) {
            this.delegate.mOnReceiveAd(this , this.mGetErrorMessage(errorCode));
        }

    }

    private void adViewWillLeaveApplication ()  {

        if (this.delegate != null) {
            this.delegate.mOnEventAd(this, qlaEvent.qlaEventClick , "AdMobNativeExpress");
        }

    }

    private String mGetErrorMessage (int errorCode) {

        // Maps the four AdRequest error codes to text; any other value, including
        // ADID_NOT_FOUND_ERROR, gives "UNKNOWN ERROR".
        switch (errorCode) {

            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "INTERNAL ERROR";

            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "INVALID REQUEST";

            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "NETWORK ERROR";

            case AdRequest.ERROR_CODE_NO_FILL:
                return "NO FILL";

            default:
                return "UNKNOWN ERROR";

        }

    }

}
