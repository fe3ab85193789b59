/*
 * Wraps the RewardedVideoAd obtained from MobileAds as a reward-type qlaAd. mLoadAd checks the
 * unit id, fetches the instance for the current context and installs a listener that forwards
 * load, failure, open, reward, leave-application and close events. It then sends the request and
 * registers pause, resume and destroy observers. mShowAd plays the video only once isLoaded is
 * true, and varIsShowing records the on-screen state between the opened callback and the closed or
 * left-application callbacks. Load failures reach the delegate after a timer delay on the UI
 * thread, while other events are forwarded directly from the listener. mUnloadAd detaches the
 * listener, destroys the instance, drops the observers and reports a close.
 */
package com.meltetra.qlibads.adImplements.Admob;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.ActivityContext;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

import java.util.Timer;
import java.util.TimerTask;

public class qlaAdMobRewardAd extends qlaAd {

    /**
     * Sent through adView when a load completes while adId is unset; mGetErrorMessage maps it to
     * "UNKNOWN ERROR".
     */
    private static final int ADID_NOT_FOUND_ERROR = 19083555;

    public qlaAdMobRewardAd () {

        super();
        qlaAdMobConfig config = qlaAdMobConfig.getInstance();

    }

    protected qlaAdMobRewardAd (qAdDelegate delegate, ViewGroup parentView) {

        super(delegate, parentView);

        qlaAdMobConfig config = qlaAdMobConfig.getInstance();

    }

    /*
     * @brief Returns the ad type
     */

    @Override
    public qlaAdType mGetType () {
        return qlaAdType.qlaAdTypeReward;
    }

    /*
     * @categoryProperties
     */

    private RewardedVideoAd varAdMob = null;

    /*
     * @categoryInit
     */

    @Override protected void mInit () {

        super.mInit();

        // Cleared so the null checks in load, show, availability and unload all see the ad as not
        // loaded.
        this.varAdMob  = null;

    }

    /*
     * @categoryLoadUnload
     */
    @Override public int mLoadAd (String adUnitId, CGSize size) {

        // Returns -2 if the base class rejects the call, if the id is null or empty, or if there
        // is no context. Returns 1 if an instance is already held and 0 once the request is sent.
        // size and parentView are not checked or used here, and the video is not added to any
        // view.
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

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.DLog("Invalid return of smGetContext()");
            return -2;
        }

        // The unit id is not set on the instance; it is passed with each loadAd call below.
        this.varAdMob = MobileAds.getRewardedVideoAdInstance(context);

        this.varAdMob.setRewardedVideoAdListener(new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode)
            {
                qlaAdMobRewardAd.this.adView(errorCode);
            }

            @Override
            public void onRewardedVideoAdLeftApplication()
            {
                qlaAdMobRewardAd.this.adViewWillLeaveApplication();
            }

            @Override
            public void onRewardedVideoAdOpened()
            {
                // Set here and cleared in adClose and adViewWillLeaveApplication; mIsShowing
                // returns this flag.
                qlaAdMobRewardAd.this.varIsShowing = true;
            }

            @Override
            public void onRewardedVideoStarted()
            {

            }

            @Override
            public void onRewarded(RewardItem item)
            {
                // Only the fact of the reward is forwarded; the RewardItem's type and amount are
                // dropped.
                qlaAdMobRewardAd.this.adViewDidRewardUser();
            }

            @Override
            public void onRewardedVideoAdLoaded()
            {
                qlaAdMobRewardAd.this.adViewDidReceiveAd();
            }

            @Override
            public void onRewardedVideoAdClosed()
            {
                qlaAdMobRewardAd.this.adClose();
            }

            @Override
            public void onRewardedVideoCompleted()
            {

            }

        });

        AdRequest request;

        // In debug mode the MD5-hashed identifier of this device is added as a test device.
        if (qlaUtils.smGetQlaIsDebug()) {

            request = new AdRequest
                    .Builder()
                    .addTestDevice(qlaUtils.smDeviceUniqueIdentifier(qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeMd5))
                    .build();

        }
        else {

            request = new AdRequest
                    .Builder()
                    .build();


        }

        // The outcome arrives through the listener. onRewardedVideoAdLoaded leads to
        // adViewDidReceiveAd, and onRewardedVideoAdFailedToLoad leads to the delayed adView.
        this.varAdMob.loadAd(adUnitId, request);

        this.mStartObserverAppLifecycle();

        return 0;

    }

    @Override public int mUnloadAd () {

        qlaUtils.ILog("unloadAdmob");

        // The context is checked first because destroy needs it; without a context the instance is
        // kept and -2 is returned.
        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.DLog("Invalid return of smGetContext()");
            return -2;
        }

        if (this.varAdMob == null) {
            return -2;
        }

        this.varAdMob.setRewardedVideoAdListener(null);

        this.varAdMob.destroy(context);
        this.varAdMob = null;

        this.mStopObserverAppLifecycle();

        // The delegate gets mOnCloseAd on every successful unload, whether or not the video was
        // shown.
        this.mClose();

        return 0;

    }

    /**
     * Load state is ignored here; only the base class's enabled flag decides.
     */
    @Override public boolean mConditionsHaveBeenMet () {

        return this.enabled;

    }

    /*
     * @categoryShowHide
     */

    private boolean varIsShowing = false;

    @Override
    public void
    mShowAd (boolean isShow) {

        if (this.adId == null) {

            qlaUtils.DLog("Invalid internal parameter");
            return;

        }

        if (this.varAdMob == null) {

            qlaUtils.DLog("Invalid internal parameter");
            return;

        }

        // show is called only for a show request while isLoaded is true. Otherwise the call does
        // nothing and reports nothing to the delegate.
        if (isShow && this.mIsAdAvailable() == true) {

            this.varAdMob.show();

        }

    }

    @Override
    public boolean
    mIsShowing () {

        if (this.varAdMob == null) {
            return false;
        }

        if (this.adId == null) {
            return false;
        }

        // Returns the flag rather than asking the SDK, so it is only as current as the last open,
        // close or leave callback.
        return varIsShowing;

    }

    private void mClose () {

        if (this.delegate != null) {
            this.delegate.mOnCloseAd(this);
        }

    }

    /*
     * @categoryAdAvailable
     */
    @Override public String mGetId () {
        return "admobReward";
    }

    /**
     * Unlike the adId-based check in mIsShowing, availability depends only on the SDK's isLoaded,
     * so it turns true only after loading finishes.
     */
    @Override public boolean mIsAdAvailable () {

        if (this.varAdMob == null) {
            return false;
        }

        return this.varAdMob.isLoaded();

    }

    /*
     * observer del lifecycle
     */

    private void mStartObserverAppLifecycle () {

        // Declared final so the callbacks below use the context captured at registration, not the
        // one current when the event fires.
        final Context ctx = qlaUtils.smGetContext();
        if (ctx == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnResume, new qlaAdEvents.callbackInterface() {

            @Override
            public void onReceiveEvent(Object[] params) {

                if (qlaAdMobRewardAd.this.varAdMob != null) {
                    qlaAdMobRewardAd.this.varAdMob.resume(ctx);
                }

            }

        });

        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {

            @Override
            public void onReceiveEvent(Object[] params) {

                if (qlaAdMobRewardAd.this.varAdMob != null) {
                    // Destroyed and nulled on the app's destroy event; afterwards show and
                    // availability see no ad, and mUnloadAd returns -2.
                    qlaAdMobRewardAd.this.varAdMob.destroy(ctx);
                    qlaAdMobRewardAd.this.varAdMob = null;
                }

            }

        });

        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnPause, new qlaAdEvents.callbackInterface() {

            @Override
            public void onReceiveEvent(Object[] params) {

                if (qlaAdMobRewardAd.this.varAdMob != null) {
                    qlaAdMobRewardAd.this.varAdMob.pause(ctx);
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

        // Removes the three observers by event key, matching the ones registered in
        // mStartObserverAppLifecycle.
        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnResume);
        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnDestroy);
        qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnPause);

    }

    /*
     * @categoryEvent
     */
    private void adViewDidRewardUser()
    {

        if (this.delegate != null) {
            this.delegate.mOnEventAd(this, qlaEvent.qlaEventHasRewardedUser , "AdMobReward");
        }

    }

    private void adViewDidReceiveAd ()
    {

        // A completed load while adId is unset goes through adView, so it reaches the delegate as
        // a delayed failure instead of a success.
        if (this.adId == null) {
            qlaUtils.ELog("Invalid adId");
            adView(ADID_NOT_FOUND_ERROR);
            return;
        }

        if (this.delegate != null) {
            this.delegate.mOnReceiveAd(this);
        }

    }

    // Reports the failure to the delegate on the UI thread after a 15 second delay
    private void adView (final int errorCode)
    {

        // Each failure creates its own Timer. The delegate is checked when the timer fires, not
        // when the failure happened, and the call is posted to the activity returned by
        // ActivityContext.last().
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {

                if (qlaAdMobRewardAd.this.delegate != null) {

                    ActivityContext.last().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qlaAdMobRewardAd.this.delegate.mOnReceiveAd(qlaAdMobRewardAd.this, qlaAdMobRewardAd.this.mGetErrorMessage(errorCode));
                        }
                    });

                }

            }

        }, 15000L);
    }

    private void adViewWillLeaveApplication ()
    {

        // Cleared before the click is reported, so mIsShowing already reads false inside the
        // delegate's handler.
        varIsShowing = false;

        if (this.delegate != null) {
            this.delegate.mOnEventAd(this, qlaEvent.qlaEventClick , "AdMobReward");
        }

    }

    private void adClose () {

        // Cleared before mOnCloseAd, so the delegate sees mIsShowing as false while it handles the
        // close.
        varIsShowing = false;

        if (this.delegate != null) {
            this.delegate.mOnCloseAd(this);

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
