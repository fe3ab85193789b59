/*
 * Wraps a Google Mobile Ads InterstitialAd as a qlaAd. mLoadAd runs the same input checks as the
 * banner, creates the ad, wires its listener and starts a request; it neither adds a view to
 * parentView nor registers lifecycle observers. The listener sends load success, failure,
 * leave-application and close events to private handlers that call the delegate. varShow tracks
 * whether show() has been called since the last close. mUnloadAd keeps the ad object and only
 * requests a fresh ad.
 */
package com.meltetra.qlibads.adImplements.Admob;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;

public class qlaAdMobInterstitial extends qlaAd {

    /**
     * Error code handed to adView when a load succeeds but adId is null; mGetErrorMessage has no
     * case for it, so the delegate receives "UNKNOWN ERROR".
     */
    private static final int    ADID_NOT_FOUND_ERROR    = 19083555;

    private InterstitialAd varAdMob;
    /**
     * Set by mShowAd and cleared by adClose; mIsShowing returns it while the ad object and adId
     * exist.
     */
    private boolean varShow;


    public qlaAdMobInterstitial() {

        // This is for notification
        qlaAdMobConfig.getInstance();

    }

    protected qlaAdMobInterstitial(qAdDelegate delegate, ViewGroup parentView) {
        super(delegate, parentView);

        // This is for notification
        qlaAdMobConfig.getInstance();

    }


    public qlaAdType mGetType() {
        return qlaAdType.qlaAdTypeInterstitial;
    }

    protected void mInit() {
        super.mInit();


        this.varAdMob = null;
        this.varShow  = false;
    }

    /**
     * Returns 0 when a request was started, 1 if the ad object already exists, and -2 for a failed
     * base check, a null or empty adId, or a missing context; parentView is not checked because
     * nothing is added to it.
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

        // Checked after the adId checks, so invalid input is still rejected with -2 while an ad
        // object exists.
        if (varAdMob != null)
            return 1; // already ad is load


        //  1.0 Get context
        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.DLog("Invalid return of smGetContext()");
            return -2;
        }

        // 2 AdMob core

        // 2.1 Set Ad intorduction * optional
        varAdMob = new InterstitialAd(context);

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
            public void onAdOpened() {
                // Notty
            }

            // Routing the close through adClose clears varShow before the delegate's mOnCloseAd
            // runs.
            @Override
            public void onAdClosed() {
                // Callback to auto close
                adClose();

            }
        });


        // 2.3 Set RequestSetting
        AdRequest adRequest = null;
        if (qlaUtils.smGetQlaIsDebug()){
            String android_id = qlaUtils.smDeviceUniqueIdentifier(qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeMd5);
            adRequest = new AdRequest.Builder().addTestDevice(android_id).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        varAdMob.loadAd(adRequest);

        return 0;
    }

    /**
     * Returns -2 only if no ad object exists. Otherwise it keeps varAdMob and starts a new request
     * with the same debug rule as mLoadAd, so a later mLoadAd still returns 1 and mIsAdAvailable
     * becomes true again once the new ad arrives.
     */
    public int mUnloadAd() {
        qlaUtils.ILog("unloadAdmob");

        // 0.0 unloaded status verification
        if (varAdMob == null)
            return -2;

        // 1. ReLoad Ad

        AdRequest adRequest = null;
        if (qlaUtils.smGetQlaIsDebug()){
            String android_id = qlaUtils.smDeviceUniqueIdentifier(qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeMd5);
            adRequest = new AdRequest.Builder().addTestDevice(android_id).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        varAdMob.loadAd(adRequest);

        return 0;
    }


    /**
     * Does nothing while adId or the ad object is null; otherwise it calls show() and sets
     * varShow, which stays true until onAdClosed runs adClose.
     */
    public void mShowAd(boolean isShow) {

        if (adId == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        if (varAdMob == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        // show ad //
        varAdMob.show();

        // settting show
        varShow = true;

    }

    public boolean mIsShowing() {

        if (varAdMob == null)
            return false;

        if (adId == null)
            return false;

        return varShow;

    }

    /**
     * Unlike the banner, availability comes from the SDK's isLoaded, so it stays false until a
     * requested ad has arrived.
     */
    public boolean mIsAdAvailable() {
        if (varAdMob == null)
            return false;

        return varAdMob.isLoaded();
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
        // 2 Call back for loaded
        if (delegate != null)  delegate.mOnReceiveAd(this );
    }
    private void adView(int i) {
        // 2 Call back for fail
        String error = mGetErrorMessage(i);
        if (delegate != null)  delegate.mOnReceiveAd(this, error);
    }
    /**
     * Leaving the app is reported to the delegate as a click event tagged "AdMobInterstitial".
     */
    private void adViewWillLeaveApplication() {
        // 2 call back willLeave
        if (delegate != null)  delegate.mOnEventAd(this, qlaEvent.qlaEventClick,"AdMobInterstitial");
    }
    private void adClose() {
        varShow = false;
        // 2 Call back for close
        if (delegate != null)  delegate.mOnCloseAd(this);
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

    /**
     * Identifier string for this implementation, distinct from the banner's "admobBanner".
     */
    public String mGetId() { return "admobInterstitial";}

}
