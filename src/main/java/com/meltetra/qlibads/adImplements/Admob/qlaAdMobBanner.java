/*
 * Wraps a Google Mobile Ads AdView as a qlaAd banner. mLoadAd validates input through the base
 * class and its own checks, builds a hidden AdView sized by mGetAdSize, adds it to parentView,
 * requests an ad and registers app lifecycle observers. The AdListener sends load success, load
 * failure and leave-application events to private handlers that report to the delegate. mShowAd
 * only toggles visibility, and mUnloadAd undoes loading step by step. A non-null varAdMob is the
 * loaded state that the other methods check.
 */
package com.meltetra.qlibads.adImplements.Admob;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

public class qlaAdMobBanner extends qlaAd {

    /**
     * Error code handed to adView when a load succeeds but adId is null; it is not one of the
     * switch cases in mGetErrorMessage, so the delegate receives "UNKNOWN ERROR".
     */
    private static final int        ADID_NOT_FOUND_ERROR     = 19083555;

    /**
     * The AdView while an ad is loaded; null means nothing is loaded, and while it is set mLoadAd
     * returns 1 instead of building another view.
     */
    private AdView varAdMob                 = null;


    /**
     * Calling getInstance makes sure the config singleton exists, so its plist-loaded observer is
     * registered before MobileAds needs initialising.
     */
    public qlaAdMobBanner() {

        // This is for notification
        qlaAdMobConfig.getInstance();
    }


    protected qlaAdMobBanner(qAdDelegate delegate, ViewGroup parentView) {
        super(delegate, parentView);

        // This is for notification
        qlaAdMobConfig.getInstance();
    }


    public qlaAdType mGetType() {
        return qlaAdType.qlaAdTypeBanner;
    }

    /**
     * Clears the view reference after the base initialisation; it does not detach or destroy a
     * view that is already attached.
     */
    protected void mInit() {
        super.mInit();
        varAdMob = null;
    }

    /**
     * Returns 0 when a request was started, 1 if an AdView already exists, -7 when parentView is
     * null, and -2 for any other failed check, including a nonzero base result; the outcome of the
     * request reaches the delegate later through the listener.
     */
    public int mLoadAd(String adId, CGSize size) {


        qlaUtils.ILog("loadAdmob");

        // 0. Validation
        // 0.1 Validation in base
        if (super.mLoadAd(adId, size) != 0)
            return -2;

        // 0.2 Validation for adId
        if (adId == null) {
            qlaUtils.DLog("Invalid input");
            return -2;
        }

        if (adId.length()==0) {
            qlaUtils.DLog("Invalid input length");
            return -2;
        }

        // Checked after the adId checks, so a null or empty adId is still rejected with -2 even
        // while an ad is loaded.
        if (varAdMob != null)
            return 1; // already ad is load

        //  1. init
        //  1.1 Validation for parentView
        if (parentView == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return -7;
        }

        //  1.2 Get context
        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.DLog("Invalid return of smGetContext()");
            return -2;
        }

        // 2 AdMob core

        // 2.1 Set Ad intorduction * optional
        varAdMob = new AdView(context);
        // The banner starts hidden and only becomes visible through mShowAd(true), so a finished
        // load never shows it on its own.
        varAdMob.setVisibility(View.GONE);
        varAdMob.setAdSize(mGetAdSize());
        varAdMob.setAdUnitId(adId);
        varAdMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adViewDidReceiveAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                adView(i);
            }

            @Override
            public void onAdLeftApplication() {
                adViewWillLeaveApplication();
            }

            @Override
            public void onAdClosed() {
                // Notty
            }

            @Override
            public void onAdOpened() {
                // Notty
            }
        });



        // 2.2 add to parentViewGroup
        parentView.addView(varAdMob);

        // 2.3 Set RequestSetting
        AdRequest adRequest = null;
        // In debug mode the device identifier hashed with MD5 is registered as a test device, so
        // the request is marked as coming from a test device.
        if (qlaUtils.smGetQlaIsDebug()){
            String android_id = qlaUtils.smDeviceUniqueIdentifier(qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeMd5);
            adRequest = new AdRequest.Builder().addTestDevice(android_id).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        varAdMob.loadAd(adRequest);

        // 3. Observe the app lifecycle
        mStartObserverAppLifecycle();

        return 0;
    }

    /**
     * Returns -2 when nothing is loaded; the listener is cleared before the view is removed and
     * destroyed, so late callbacks from this view are not forwarded to the delegate.
     */
    public int mUnloadAd() {
        qlaUtils.ILog("unloadAdmob");

        // 0.0 unloaded status verification
        if (varAdMob == null)
            return -2;

        // 1. Set AdListner to null
        varAdMob.setAdListener(null);

        // 2. Remove from the parent view
        parentView.removeView(varAdMob);

        // 3. Cancel adMob
        varAdMob.destroy();
        // Clearing the field lets a later mLoadAd build a new AdView instead of returning 1.
        varAdMob = null;


        // 4. Stop observing the app lifecycle
        mStopObserverAppLifecycle();


        return 0;
    }


    /**
     * Does nothing while adId or the view is null; GONE rather than INVISIBLE means a hidden
     * banner takes no space in parentView.
     */
    public void mShowAd(boolean isShow) {

        qlaUtils.DLog("mShowAd:%b",isShow);

        if (adId == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }
        if (varAdMob == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        varAdMob.setVisibility(isShow?View.VISIBLE:View.GONE);

    }

    public boolean mIsShowing() {

        if (varAdMob == null)
            return false;

        if (adId == null)
            return false;

        return varAdMob.getVisibility() == View.VISIBLE;
    }

    /**
     * Reports the ad as available as soon as the view exists and adId is set, whether or not the
     * network load has finished.
     */
    public boolean mIsAdAvailable() {
        if (varAdMob == null)
            return false;
        return (adId == null) ? false : true;
    }


    @Override
    public CGSize mGetSize() {

        // Get base;
        CGSize cgSize = qlaUtils.smGetScreenSize();

        // Width is the shorter screen side and height is fixed at 50; for example, a 1080x1920
        // screen gives 1080x50 in either orientation.
        return CGSize.CGSizeMake(Math.min(cgSize.width,cgSize.height),50);
    }

    /**
     * Protected so a subclass can supply another size; it is read when mLoadAd creates the view.
     */
    protected AdSize mGetAdSize() {
        return AdSize.SMART_BANNER;
    }


    /**
     * Forwards the app's resume, destroy and pause events to the AdView; each callback checks
     * varAdMob for null because the field may be cleared while the observers are still registered.
     * Without a context, no observer is registered.
     */
    private void mStartObserverAppLifecycle() {

        Context context = qlaUtils.smGetContext();
        if (context == null){
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnResume, new qlaAdEvents.callbackInterface() {
            @Override
            public void onReceiveEvent(Object[] args) {

                if (varAdMob != null) varAdMob.resume();

            }
        });

        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {
            @Override
            public void onReceiveEvent(Object[] args) {

                if (varAdMob != null) varAdMob.destroy();

            }
        });

        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnPause, new qlaAdEvents.callbackInterface() {
            @Override
            public void onReceiveEvent(Object[] args) {

                if (varAdMob != null) varAdMob.pause();

            }
        });

    }
    /**
     * Removes the observers for the three events that mStartObserverAppLifecycle registered, and
     * likewise does nothing when no context is available.
     */
    private void mStopObserverAppLifecycle() {

        Context context = qlaUtils.smGetContext();
        if (context == null){
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnResume);
        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnDestroy);
        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnPause);

    }

    /**
     * A successful load with a null adId is reported to the delegate as a failure through adView
     * rather than as a received ad.
     */
    private void adViewDidReceiveAd() {

        if (adId == null){
            qlaUtils.ELog("Invalid adId");
            adView(ADID_NOT_FOUND_ERROR);
            return;
        }

        // 2 call back complete
        if (delegate != null)  delegate.mOnReceiveAd(this);
    }
    /**
     * Failure path: turns the platform error code into text and passes it to the two-argument
     * mOnReceiveAd.
     */
    private void adView(int i) {
        String error = mGetErrorMessage(i);
        if (delegate != null)  delegate.mOnReceiveAd(this,error);
    }

    /**
     * Leaving the app, for example after a tap on the banner, is reported to the delegate as a
     * click event tagged "AdMobBanner".
     */
    private void adViewWillLeaveApplication() {
        // 2 Callback
        if (delegate != null)  delegate.mOnEventAd(this, qlaEvent.qlaEventClick,"AdMobBanner");
    }

    private String mGetErrorMessage(int i){
        switch (i) {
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

    public String mGetId() { return "admobBanner";}

}
