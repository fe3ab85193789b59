/*
 * Coordinates a set of ad-network objects of one ad type, choosing which one loads and shows by
 * walking a priority list read from a plist and moving to the next entry when one fails. create()
 * registers the activity, and the constructor resets the counters, registers lifecycle and network
 * observers and calls mSetup, which builds the wrapper view and the map of ads. mLoadAdsWithPlist
 * reads the plist on a worker thread, orders the ads, and then shows a banner or preloads an
 * interstitial, native or reward ad on the UI thread. Callbacks from each ad (mOnReceiveAd,
 * mOnCloseAd, mOnEventAd) move the shared index varCurrentAd and notify the app delegate. Static
 * lifecycle methods post events through one handler thread to a shared event manager that every
 * instance observes. Interstitial and native display is gated by an in-memory show counter and a
 * start time kept in SharedPreferences, both driven by the plist's periodicity and waitingTime
 * arrays.
 */
package com.meltetra.qlibads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.meltetra.qlibads.adImplements.QmAd.qlaQmAdNative;
import com.meltetra.qlibads.util.ActivityContext;
import com.meltetra.qlibads.util.CGPoint;
import com.meltetra.qlibads.util.CGRect;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.ConnectionStateMonitor;
import com.meltetra.qlibads.util.NetworkChangeReceiver;
import com.meltetra.qlibads.util.adLayout;
import com.meltetra.qlibads.util.qlaAdEvents;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

/**
 * Acts as delegate for two sources: each qlaAd reports load, error, close and user events through
 * qAdDelegate, and the shared plist manager reports plist updates through mOnUpdatePlist once
 * mSetup has pushed this object as its delegate.
 */
public class qlaAdInterface implements qAdDelegate, qlaAdPlistManager.qlaAdPlistManagerDelegate {

    // Initial State
    public qlaAdDelegate delegate = null;
    // The View where the i-ad must be embedded into
    ViewGroup varMainView;
    // i-ad types
    public qlaAdType adType;
    // Wrapper for all i-ad views
    adLayout varAdsMainView;
    // Dictionary of instantiated ad objects
    // Key: ad String Id
    private Map<String, qlaAd> varAds;
    // List of id sort by priority
    private List<qlaAd> varAdsPriorities;
    // Current i-ad
    int varCurrentAd;
    // Timer to avoid long loading
    private Timer varTimeoutChecking;
    // Show or hide a i-ad
    private boolean varShow = false;
    // Monitor network
    private ConnectionStateMonitor connectionMonitor;
    // Network change seen while an interstitial or reward ad was showing
    boolean varNetworkStatusChanged;

    // For native types
    private boolean isAppDidBecomeActive = false; // avoid duplicate i-ads
    boolean varIsObserving;
    /**
     * Default native ad, created lazily by mGetQmAd and kept for the life of the instance; it
     * stays null for every type but native.
     */
    qlaQmAdNative varQmAd;

    // INTERSTITIAL
    int varPeriodicityInterstitialCounter;
    /**
     * True at construction and after each return from the background;
     * mInterstitialAdsConditionsHaveBeenMet consumes it so the first interstitial request after
     * either event skips the counter and waiting-time checks.
     */
    boolean varBypassInterstitialConditionsToShowAd;

    // NATIVE
    int varPeriodicityNativeCounter;



    /**
     * Sentinel index. Callers store it in varCurrentAd and then call mOnReceiveAd, which adds one
     * (999999 becomes 1000000). Any index at or past the priority list size wraps to 0, so the
     * next load starts again from the highest-priority ad. mGetElapsedCounterForTag also returns
     * it for an unknown tag.
     */
    private static final int INT_MAX_VALUE = 999999;


    // Default Inints

    private static final int DEFAULT_INTERSTITIAL_WAITING_TIME = 0; // sec
    /**
     * Used when the plist has no usable periodicity entry. The show counter must exceed it, so
     * with 3 and a counter reset to 0 the fourth mShowAd(true) is the first one that passes the
     * counter test.
     */
    private static final int DEFAULT_INTERSTITIAL_PERIODICITY = 3;  // calls

    /**
     * Used when the plist gives no waiting time. mGetElapsedTimeForTag returns Long.MAX_VALUE in
     * that case as well, so the time test always passes.
     */
    private static final int DEFAULT_NATIVE_WAITING_TIME = 0; // sec
    private static final int DEFAULT_NATIVE_PERIODICITY = 2;  // calls

    // PlistExt
    private static final String INTERSTITIAL_TAG = "interstitial";
    /**
     * The two tags are the lookup keys in the plist periodicity and waitingTime arrays and also
     * the SharedPreferences keys for the stored start times.
     */
    private static final String NATIVE_TAG = "native";

    /**
     * Static, so one manager serves every instance: the static lifecycle methods broadcast through
     * it and each constructor registers observers on it.
     */
    private static final qlaAdEvents varEventsManager = new qlaAdEvents();

    /**
     * Set by mOnReceiveAd when a load is reported and read by smIsLoaded; it is never cleared.
     */
    private boolean varHasLoadedAd = false;

    /**
     * Reached through create(). varMainView is null for interstitial and reward ads, which have no
     * embedded view. The order matters: counters are zeroed and observers registered before
     * mSetup, and mSetup needs adType and varMainView already assigned.
     */
    protected qlaAdInterface(ViewGroup varMainView,qlaAdType adType)
    {
        // The context may be null here, in which case the version line is not logged and
        // construction still continues.
        Context varContext = qlaUtils.smGetContext();

        if(varContext != null) {
            qlaUtils.Log("qAd info v:%s", qlaUtils.smGetContext().getString(R.string.QLA_VERSION));
        }

        // Initial State
        delegate = null;
        this.varMainView = varMainView;
        this.varAdsMainView = null;
        this.adType = adType;

        varIsObserving = false;
        varAdsPriorities = null;
        varCurrentAd = 0;
        varNetworkStatusChanged = false;
        connectionMonitor = null;
        varTimeoutChecking = null;
        varQmAd = null;

        // INTERSTITIAL
        varBypassInterstitialConditionsToShowAd = true;

        // START TAGS
        mElapsedCounterStartForTag(INTERSTITIAL_TAG);
        // Both show counters start at zero, so the periodicity gate counts calls from construction
        // onward.
        mElapsedCounterStartForTag(NATIVE_TAG);

        // START OBSERVES
        mStartObserverOnDestroy();
        // The OnStart observer is registered only inside the OnStop handler, so the first start of
        // the app never calls mAppDidBecomeActive; only a return from the background does.
        mStartObserverOnStop();
        // Registers for connectivity changes; a regained connection makes the current ad list
        // start again from the top priority through mHandleNetworkChange.
        mStartObserveNetworkChange(varContext);

        // Must run last, because it reads adType and varMainView and registers this object with
        // the plist manager.
        mSetup();
    }

    /**
     * One handler and thread shared by every instance and by all static lifecycle calls, so the
     * lifecycle events are broadcast in the order they were posted.
     */
    private static Handler varHandleAppCicle = null;
    private static HandlerThread varHandleAppCicleThread = null;
    /**
     * Creates the HandlerThread on first use and starts it only while no handler exists yet, so
     * the thread is started exactly once; synchronized so that two callers cannot both pass the
     * null check and start the same thread twice.
     */
    public static synchronized Handler mGetHandler() {
        if(varHandleAppCicleThread == null){
            varHandleAppCicleThread = new HandlerThread("qlaHandleAppCicleThread");
        }
        if(varHandleAppCicle == null && varHandleAppCicleThread != null) {
            varHandleAppCicleThread.start();
            varHandleAppCicle = new Handler(varHandleAppCicleThread.getLooper());
        }
        return varHandleAppCicle;
    }

    // Life Cycle
    private static Runnable varStartExec = new Runnable() {
        @Override
        public void run() {
            varEventsManager.mBroadcastLocalEvent(qlaAdEvents.OnStart);
        }
    };
    /**
     * Called from the app's lifecycle; posting to the background handler returns at once, and the
     * observers then switch to the UI thread themselves through runOnUiThread. If no handler can
     * be had, the event is logged and dropped.
     */
    public static void Start()
    {
        Handler varHandleAppCicle = qlaAdInterface.mGetHandler();
        if(varHandleAppCicle == null) {
            qlaUtils.ELog("Invalid handler!");
            return;
        }

        varHandleAppCicle.post(varStartExec);
    }


    /**
     * Created once and reused on each Restart call; each post queues one broadcast.
     */
    private static Runnable varRestartExec = new Runnable() {
        @Override
        public void run() {
            varEventsManager.mBroadcastLocalEvent(qlaAdEvents.OnRestart);
        }
    };
    /**
     * Same posting pattern as Start, broadcasting OnRestart.
     */
    public static void Restart()
    {
        Handler varHandleAppCicle = qlaAdInterface.mGetHandler();
        if(varHandleAppCicle == null) {
            qlaUtils.ELog("Invalid handler!");
            return;
        }

        varHandleAppCicle.post(varRestartExec);
    }

    /**
     * Created once and reused on each Resume call.
     */
    private static Runnable varResumeExec = new Runnable() {
        @Override
        public void run() {
            varEventsManager.mBroadcastLocalEvent(qlaAdEvents.OnResume);
        }
    };
    /**
     * Same posting pattern as Start, broadcasting OnResume.
     */
    public static void Resume()
    {
        Handler varHandleAppCicle = qlaAdInterface.mGetHandler();
        if(varHandleAppCicle == null) {
            qlaUtils.ELog("Invalid handler!");
            return;
        }


        varHandleAppCicle.post(varResumeExec);
    }

    /**
     * Created once and reused on each Pause call.
     */
    private static Runnable varPauseExec = new Runnable() {
        @Override
        public void run() {
            varEventsManager.mBroadcastLocalEvent(qlaAdEvents.OnPause);
        }
    };
    /**
     * Same posting pattern as Start, broadcasting OnPause.
     */
    public static void Pause()
    {
        Handler varHandleAppCicle = qlaAdInterface.mGetHandler();
        if(varHandleAppCicle == null) {
            qlaUtils.ELog("Invalid handler!");
            return;
        }

        varHandleAppCicle.post(varPauseExec);
    }

    /**
     * Created once and reused on each Stop call.
     */
    private static Runnable varStopExec = new Runnable() {
        @Override
        public void run() {
            varEventsManager.mBroadcastLocalEvent(qlaAdEvents.OnStop);
        }
    };
    /**
     * Broadcasts OnStop; each instance's OnStop observer then registers its OnStart observer, if
     * it has not done so already.
     */
    public static void Stop()
    {
        Handler varHandleAppCicle = qlaAdInterface.mGetHandler();
        if(varHandleAppCicle == null) {
            qlaUtils.ELog("Invalid handler!");
            return;
        }

        varHandleAppCicle.post(varStopExec);
    }

    /**
     * Created once and reused on each Destroy call.
     */
    private static Runnable varDestroyExec = new Runnable() {
        @Override
        public void run() {
            varEventsManager.mBroadcastLocalEvent(qlaAdEvents.OnDestroy);
        }
    };
    /**
     * Broadcasts OnDestroy; each instance's observer then runs dealloc on the UI thread.
     */
    public static void Destroy()
    {
        Handler varHandleAppCicle = qlaAdInterface.mGetHandler();
        if(varHandleAppCicle == null) {
            qlaUtils.ELog("Invalid handler!");
            return;
        }

        varHandleAppCicle.post(varDestroyExec);
    }

    /**
     * Created once and reused on each EndLoadPlist call.
     */
    private static Runnable varEndLoadPlistExec = new Runnable() {
        @Override
        public void run() {
            varEventsManager.mBroadcastLocalEvent("qLibAdOnEndLoadPlist");
        }
    };
    /**
     * Called by the plist loader thread once it has scheduled the show or preload step, so
     * observers learn that the plist is in place.
     */
    public static void EndLoadPlist()
    {
        Handler varHandleAppCicle = qlaAdInterface.mGetHandler();
        if(varHandleAppCicle == null) {
            qlaUtils.ELog("Invalid handler!");
            return;
        }

        varHandleAppCicle.post(varEndLoadPlistExec);
    }


    /**
     * Returns null for a null activity or when a view-based type cannot reach the decor view's
     * root. Interstitial and reward ads take no root view, so their instance gets a null
     * varMainView.
     */
    public static qlaAdInterface create(Activity activity, qlaAdType qlaAdType) {

        ViewGroup rootView = null;

        if(activity == null) {
            qlaUtils.DLog("Invalid Activity");
            return null;
        }

        if(qlaAdType != com.meltetra.qlibads.qlaAdType.qlaAdTypeInterstitial && qlaAdType != com.meltetra.qlibads.qlaAdType.qlaAdTypeReward) {
            rootView = ((ViewGroup) activity.getWindow().getDecorView().getRootView());
            if (rootView == null) {
                qlaUtils.ELog("I couldn't get the main view");
                return null;
            }
        }

        // The registered activity is what ActivityContext.last() returns later when callbacks need
        // to hop onto the UI thread.
        ActivityContext.register(activity);

        return new qlaAdInterface(rootView, qlaAdType);
    }

    /**
     * Removes every observer held by the static network receiver list, which affects all
     * instances, and then stops the OnStart, OnStop and OnDestroy observers on the shared event
     * manager. When no context is available, it returns before stopping those observers.
     */
    private void dealloc()
    {
        NetworkChangeReceiver.smRemoveAllObserves();

        Context varContext = qlaUtils.smGetContext();
        if(varContext == null)
        {
            qlaUtils.ELog("Invalid return of smGetContext();");

            return;
        }

        varEventsManager.mStopObserver(qlaAdEvents.OnStart);
        varEventsManager.mStopObserver(qlaAdEvents.OnStop);
        varEventsManager.mStopObserver(qlaAdEvents.OnDestroy);

    }

    /**
     * Builds the embedded state in a fixed order: register with the plist manager, create the
     * wrapper layout and add it to varMainView for view-based types, create and init the ads
     * (mSetupAds needs the wrapper), then size and place banners. Native ads get no size here
     * because mSetAdSize rejects SizeZero for them, so the app must set one.
     */
    private void mSetup()
    {
        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeReward && varMainView == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        // Default Plist
        if(qlaAdPlistManager.mSharedPlist() == null)
        {
            qlaUtils.DLog("Invalid allocation");

            return;
        }
        // Registering here is what routes plist updates to mOnUpdatePlist.
        qlaAdPlistManager.mSharedPlist().mPushDelegate(this);

        Context varContext = qlaUtils.smGetContext();
        if(varContext == null)
        {
            qlaUtils.DLog("Invalid return of smGetContext();");

            return;
        }

        // Interstitial and reward ads draw full screen, so they get no wrapper, and varAdsMainView
        // stays null for them.
        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeReward) {
            this.varAdsMainView = new adLayout(varContext);
            if(this.varAdsMainView  == null)
            {
                qlaUtils.DLog("Invalid allocation");

                return;
            }
            // Debug
            this.varAdsMainView.setDebug(qlaUtils.smGetQlaIsDebug());

            // Add main view to superview
            this.varMainView.addView(this.varAdsMainView);
        }
        // Inicialization State
        if(this.mSetupAds()!=0)
        {
            qlaUtils.ELog("Invalid inicialization.");

            return;
        }

        // Positioning
        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeReward) {
            // For both banner types mSetAdSize ignores its argument and computes the size itself,
            // so passing SizeZero is enough.
            if (adType == qlaAdType.qlaAdTypeBanner || adType == qlaAdType.qlaAdTypeSmallBanner) {
                // width:height
                this.mSetAdSize(CGSize.SizeZero);
                // topLeft
                this.mSetAdPosition(CGPoint.PointZero);
            }
        }

    }

    /**
     * Returns 0 on success, -6 when a list could not be had and -7 when the wrapper is missing or
     * no ads are available. For each ad it reads the optional <id>.plist in the bundle path and
     * adds that file's required tags to the shared plist manager before init. Ads with the same id
     * overwrite each other in the map, but init still runs on each of them.
     */
    private int mSetupAds()
    {
        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeReward) {
            // General
            if (this.varAdsMainView == null) {
                qlaUtils.DLog("Invalid internal paramater");

                return -7;
            }

            // A native wrapper starts hidden until mShowAd(true) makes it visible.
            if(adType == qlaAdType.qlaAdTypeNative) {
                this.varAdsMainView.setVisibility(View.GONE);
            }
        }

        // Map Init
        this.varAds = new HashMap<>();
        if(this.varAds == null)
        {
            qlaUtils.DLog("Invalid allocation");

            return -6;
        }

        // load ads
        List<qlaAd> varAdsAvailable = qlaAd.smAvailableAds(mTypeConvert(adType));
        if(varAdsAvailable == null)
        {
            qlaUtils.DLog("Invalid allocation");

            return -6;
        }
        if(varAdsAvailable.size() == 0)
        {
            qlaUtils.DLog("Invalid length");

            return -7;
        }


        // Null entries are skipped, so they are neither registered nor initialised.
        for (qlaAd obj: varAdsAvailable)
        {
            if(obj == null)
            {
                continue;
            }

            // A null result means the ad has no readable bundle plist with required tags, and only
            // a log line follows.
            NSDictionary varDict = mGetRequiredPlistTags(obj.mGetId());
            if(varDict != null)
            {
                qlaUtils.DLog("There is required plist tags to %s", obj.mGetId());
                qlaAdPlistManager.mSharedPlist().mAddRequiredPlistTags(varDict);
            }
            else
            {
                qlaUtils.DLog("There is no required plist tags to %s", obj.mGetId());
            }

            this.varAds.put(obj.mGetId(),obj);

            // Each ad gets this object as its delegate and the wrapper to draw into; for
            // interstitial and reward ads that wrapper is null.
            obj.init(this, this.varAdsMainView);
        }

        // Check Size
        if(this.varAds.size() == 0)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }

        return 0;
    }

    /**
     * Computes the wrapper's rectangle in pixels and pushes it through mOnUpdateRect. A banner is
     * as wide as the shorter screen side and 50 dp high, so a 1080x1920 screen gives width 1080; a
     * small banner is 320x50 dp; a native size is taken in dp from the argument, and SizeZero is
     * rejected. Interstitial and reward types ignore the call.
     */
    public void mSetAdSize(CGSize size)
    {
        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeReward) {
            // MainView
            if (this.varAdsMainView == null) {
                qlaUtils.DLog("Invalid internal parameter");

                return;
            }

            // The screen size is in pixels; with min of width and height the banner width stays
            // the same whichever way the device is held.
            CGSize varMainSize = qlaUtils.smGetScreenSize();
            // Only the size of this rectangle changes, so the origin set by mSetAdPosition is
            // kept.
            CGRect varRect = this.varAdsMainView.getRect();

            if (adType == qlaAdType.qlaAdTypeBanner) {
                varRect.setSize(CGSize.CGSizeMake(
                        Math.min(varMainSize.width, varMainSize.height),
                        qlaUtils.smDpToPx(50)
                ));
            } else if (adType == qlaAdType.qlaAdTypeSmallBanner) {
                varRect.setSize(CGSize.CGSizeMake(
                        qlaUtils.smDpToPx(320),
                        qlaUtils.smDpToPx(50)
                ));
            } else if (adType == qlaAdType.qlaAdTypeNative) {
                if (size.equals(CGSize.SizeZero)) {
                    qlaUtils.DLog("Invalid input");

                    return;
                }

                varRect.setSize(CGSize.CGSizeMake(
                        qlaUtils.smDpToPx(size.width),
                        qlaUtils.smDpToPx(size.height)
                ));
            }

            this.mOnUpdateRect(varRect);
        }
    }

    /**
     * Returns SizeZero when there is no wrapper, which is always the case for interstitial and
     * reward ads.
     */
    public CGSize mGetAdSize() {
        if (this.varAdsMainView == null) {
            return CGSize.SizeZero;
        }
        CGRect varRect = this.varAdsMainView.getRect();

        qlaUtils.DLog("AdSize:%s", varRect.size().toString());

        return varRect.size();
    }

    /**
     * Converts the dp point to pixels and moves only the origin of the wrapper's rectangle,
     * keeping its size; interstitial and reward types ignore the call.
     */
    public void mSetAdPosition(CGPoint point)
    {
        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeReward) {
            // General
            if (this.varAdsMainView == null) {
                qlaUtils.DLog("Invalid internal parameter");

                return;
            }

            CGRect varRect = this.varAdsMainView.getRect();
            varRect.setOrigin(CGPoint.CGPointMake(qlaUtils.smDpToPx(point.x), qlaUtils.smDpToPx(point.y)));

            this.mOnUpdateRect(varRect);
        }
    }

    /**
     * Returns PointZero when there is no wrapper.
     */
    public CGPoint mGetAdPosition()
    {
        if (this.varAdsMainView == null) {
            return CGPoint.PointZero;
        }

        CGRect varRect = this.varAdsMainView.getRect();

        return varRect.origin();
    }

    /**
     * Accepts a bare file name and prefixes the bundle files path. Any slash after the first
     * character is rejected: "ads.plist" loads from the bundle path, while "dir/ads.plist" has a
     * slash at index 3 and is refused.
     */
    public void mLoadAdsWithPlist(String file)
    {
        if(file == null)
        {
            qlaUtils.DLog("Invalid input");

            return;
        }

        // A slash at index 0 gives 0, which passes this test, and the name is then joined to the
        // bundle path as is.
        int varResult = file.lastIndexOf('/');
        if(varResult > 0)
        {
            qlaUtils.DLog("Does the input file have a path?");

            return;
        }

        // From here the loading itself runs on a worker thread.
        file = qlaUtils.smGetBundleFilesPath()+file;

        this.mLoadAdsWithPlistWithPath(file);
    }


    /**
     * Runs on a new thread each call. It loads the file into the shared plist manager, checks that
     * at least one registered ad id appears as a tag in it, orders the ads by priority, and hands
     * the show or preload step to the UI thread. Each failed check returns before EndLoadPlist is
     * broadcast.
     */
    private void mLoadAdsWithPlistWithPath(final String fileWithPath)
    {

        new Thread(new Runnable() {
            public void run() {
        // Check
        if(fileWithPath == null)
        {
            qlaUtils.DLog("Invalid input");

            return;
        }
        if(!qlaUtils.smCheckIfFileExistsAtPath(fileWithPath))
        {
            qlaUtils.DLog("Invalid input file. Is it in assests folder?");

            return;
        }

        if(varAds == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return;
        }

        if(qlaAdPlistManager.mSharedPlist() == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return;
        }
        if(qlaAdPlistManager.mSharedPlist().mSetPlist(fileWithPath)!=0)
        {
            qlaUtils.DLog("Invalid allocation");

            return;
        }

        // Counts the ads whose id has a tag in the plist: with three ads of which only one is
        // listed, the count ends at 1 and loading goes on, while at 0 it logs and stops.
        int varCounter = varAds.size();

        for(Map.Entry<String, qlaAd> entry : varAds.entrySet()) {
            String key = entry.getKey();
            boolean status = qlaAdPlistManager.mSharedPlist().mCheckIfAdTagExists(key);
            if(status == true)
            {
                continue;
            }

            varCounter--;
        }

        // is there any ad equal to the content tag
        if(varCounter<=0)
        {
            qlaUtils.ELog("There is none %s especification in %s",adType.toString(),FilenameUtils.getName(fileWithPath));

            return;
        }

        // Logs the merged plist before the priorities are computed from it.
        qlaAdPlistManager.mSharedPlist().mLog();

        // set ad priority
        varAdsPriorities = qlaAd.smSetAdsOrder(varAds, qlaAdPlistManager.mSharedPlist());

        // Show Ads
        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeNative && adType != qlaAdType.qlaAdTypeReward) {
            // A banner is shown right after loading only if mShowAd(true) was called earlier;
            // mShowAd stores that wish in varShow even when it cannot act yet.
            if (varShow == true) {
                ActivityContext.last().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            mShowAd(qlaAdInterface.this.varShow);
                        }
                    });
                }
        }
        else {
            // Interstitial, native and reward ads start preloading at once, with the 10 s timeout
            // armed first so that a load that never answers still reaches the delegate.
            ActivityContext.last().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startTimeoutChecking();
                    mPreLoadAds();
                }
            });

        }

                // Broadcast whichever branch ran, but only after the UI-thread work has been
                // queued, so it can arrive before that work has run.
                EndLoadPlist();
            }
        }).start();



    }

    /**
     * Loads the ad at varCurrentAd for interstitial, native and reward types so it is ready before
     * it is shown; banner types only get the index wrap. A negative load status goes to
     * mOnReceiveAd with an error, which moves the index on and calls back here, so failures walk
     * down the priority list in order.
     */
    private void mPreLoadAds()
    {
        if(varAdsPriorities == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return;
        }

        if(varAds == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return;
        }

        // Check
        // current obj
        if(varCurrentAd >= varAdsPriorities.size())
        {
            // Brings out-of-range indexes back to the top priority; the sentinel 999999, or
            // 1000000 after the error path adds one, lands here as 0.
            varCurrentAd = 0;
        }

        // Set elapsedTime Now
        if(adType == qlaAdType.qlaAdTypeInterstitial  || adType == qlaAdType.qlaAdTypeNative || adType == qlaAdType.qlaAdTypeReward)
        {
            if(adType == qlaAdType.qlaAdTypeInterstitial || adType == qlaAdType.qlaAdTypeNative ) {
                // Records the start of the waiting period; mElapsedTimeStartForTag stores the time
                // only when the plist gives a positive waiting time.
                mElapsedTimeStartForTag((adType == qlaAdType.qlaAdTypeNative ? NATIVE_TAG : INTERSTITIAL_TAG));
            }

            // If there is nothing to show
            if(varAdsPriorities.size() == 0)
            {
                // With no priorities, the first ad in the map's iteration order is loaded, and
                // that order is not fixed by the map.
                List<qlaAd> varArray = new ArrayList<qlaAd>(this.varAds.values());
                if(varArray.size() == 0)
                {
                    qlaUtils.DLog("Invalid array length");

                    return;
                }
                qlaAd varObj = varArray.get(0);
                varObj.mLoadAd();
                return;
            }

            if (varCurrentAd >= varAdsPriorities.size()) {
                varCurrentAd = 0;
            }

            // Priorities and the map share ids, so the id found in the list is the key for the
            // map.
            String adClassId = varAdsPriorities.get(varCurrentAd).mGetId();
            qlaAd varObj = varAds.get(adClassId);

            int status;
            if(adType != qlaAdType.qlaAdTypeNative)
            {
                status = varObj.mLoadAd();
            }
            // Native ads are loaded with the current ad size
            else
            {
                // Native ads load at the wrapper's current pixel size, so mSetAdSize must have run
                // first for the layout to fit.
                status = varObj.mLoadAd(varObj.adId, this.mGetAdSize());
            }


            qlaUtils.DLog("I'm loading:%s status:%d",varObj.mGetId(),status);

            // Resolve Status
            if(status<0) {
                // Negative status means the network refused to start the load, so the next ad in
                // the list is tried at once.
                this.mOnReceiveAd(varObj, "Ad network can't load ad");
            }
            else
            {
                // A native ad that loads while the wrapper is visible is shown right away instead
                // of waiting for the next mShowAd call.
                if(adType == qlaAdType.qlaAdTypeNative)
                {
                    // handle busy
                    if(this.mIsShowing())
                    {
                        varObj.mShowAd(true);
                    }
                }
            }

        }
    }

    /**
     * Stores the wish in varShow first, so a plist load that finishes later can apply it to
     * banners. Showing bumps the show counter for interstitial and native ads, then loads and
     * shows the ad at varCurrentAd through mLoadAd. Hiding changes only the wrapper for banners;
     * for native ads it also hides the current or default ad and starts the list again from the
     * top.
     */
    public void mShowAd(boolean show)
    {
        this.varShow = show;

        if(varAdsPriorities == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return;
        }

        if(varAds == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return;
        }

        // If there is nothing to show
        if(varAdsPriorities.size() == 0)
        {
            // Same fallback as in mPreLoadAds: with no priorities, the first ad in map order is
            // told to load.
            List<qlaAd> varArray = new ArrayList<qlaAd>(this.varAds.values());
            if(varArray.size() == 0)
            {
                qlaUtils.DLog("Invalid array length");

                return;
            }
            qlaAd varObj = varArray.get(0);
            varObj.mLoadAd();
        }

        // The wrapper's visibility is set before any ad is loaded, so mIsShowing already reflects
        // the request while the load runs.
        this.mShowAdsMainView(show);

        if(show == true)
        {
            // Set Counter
            if(adType == qlaAdType.qlaAdTypeInterstitial || adType == qlaAdType.qlaAdTypeNative) {
                // Counts this request against the periodicity: a counter of 2 becomes 3 before
                // mLoadAd checks it against the configured value.
                String varTagStored = adType == qlaAdType.qlaAdTypeNative ? NATIVE_TAG: INTERSTITIAL_TAG;
                int varValue = mGetElapsedCounterForTag(varTagStored);
                mSetElapsedCounterForTag(varTagStored, ++varValue);
            }

            // The map is scanned for the key that matches the current priority id; only that one
            // entry is loaded.
            for(Map.Entry<String, qlaAd> entry : varAds.entrySet()) {
                String key = entry.getKey();
                qlaAd varObj = entry.getValue();

                // current obj
                if(varCurrentAd >= varAdsPriorities.size())
                {
                    varCurrentAd = 0;
                }

                // load ad on current obj, if it exist
                if(key != null && !varAdsPriorities.isEmpty() && key.compareTo(varAdsPriorities.get(varCurrentAd).mGetId()) == 0)
                {
                    // Lets load the obj
                    int status = this.mLoadAd(varObj);

                    // Resolve Status
                    if(status<0) {
                        // A negative status hands the ad to the error path, which unloads it and
                        // tries the next priority.
                        this.mOnReceiveAd(varObj, String.format("Ad network can't load ad %s", key));
                    }

                    // Only the first matching ad is handled
                    break;
                }
            }
        }
        else
        {
            // Hiding a native ad takes one of two paths: if the current ad is not on screen, only
            // the default ad can be visible, so that one is hidden.
            if(adType == qlaAdType.qlaAdTypeNative)
            {
                qlaAd varObj = this.mGetCurrentAd();
                if(varObj == null)
                {
                    qlaUtils.DLog("I can't hide ad because it doesn't exist");

                    this.mShowAdsMainView(show);
                    return;
                }

                // Hide the default i-ad if the current one isn't showing
                if(varObj.mIsShowing() == false)
                {
                    // mGetQmAd may create and load the default ad here if it did not exist yet.
                    qlaAd varAdObj = this.mGetQmAd();
                    if(varAdObj == null)
                    {
                        qlaUtils.DLog("I can't hide default ad because it doesn't exist");

                        this.mShowAdsMainView(show);
                        return;
                    }
                    if(varAdObj.mIsShowing() == false)
                    {
                        qlaUtils.DLog("I can't hide default ad because it isn't showing");

                        this.mShowAdsMainView(show);
                        return;
                    }

                    varAdObj.mShowAd(false);
                    this.mShowAdsMainView(show);

                    qlaUtils.DLog("I can't hide ad because it isn't showing");

                    return;
                }

                // Hide and trigger load if necessary
                varCurrentAd = INT_MAX_VALUE;
                // The sentinel makes mOnReceiveAd wrap the index to 0, so the next preload starts
                // from the top priority.
                this.mOnReceiveAd(varObj,"close native ad");
            }
        }
    }

    /**
     * GONE also gives up the wrapper's layout space, unlike INVISIBLE.
     */
    private void mShowAdsMainView(boolean status)
    {
        if(this.varAdsMainView != null) {
            this.varAdsMainView.setVisibility(status == true  ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always false for interstitial and reward ads, since they have no wrapper.
     */
    public boolean mIsShowing()
    {
        return this.varAdsMainView != null && this.varAdsMainView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or loads one ad and returns a status: -7 for a null ad or missing wrapper, 2 when the
     * periodicity or waiting-time gate holds the ad back, -2 when the ad's own conditions fail or
     * a full-screen ad is not ready, 0 when it is shown, and otherwise the banner's own load
     * status. Callers treat only negative values as failure.
     */
    private int mLoadAd(qlaAd varObj)
    {

        if(varObj == null)
        {
            qlaUtils.DLog("Invalid input");

            return -7;
        }


        if(adType == qlaAdType.qlaAdTypeInterstitial || adType == qlaAdType.qlaAdTypeNative )
        {
            String varStatusTag = null;
            // Fallback threshold used only in the countdown log when the plist gives no waiting
            // time.
            int varNotAddMeetResult = -1;

            if(adType == qlaAdType.qlaAdTypeInterstitial)
            {
                if(this.mInterstitialAdsConditionsHaveBeenMet() == false)
                {

                    varStatusTag = INTERSTITIAL_TAG;
                    varNotAddMeetResult = 0;

                }

            }
            else if(adType == qlaAdType.qlaAdTypeNative) {

                // For native ads the default ad fills the wrapper while the real ad is held back:
                // it is hidden once the gate opens and shown, matching the wrapper's visibility,
                // while the gate is closed.
                qlaAd nativeObj = this.mGetQmAd();
                if(this.mNativeAdsConditionsHaveBeenMet())
                {
                    if(nativeObj != null) {
                        nativeObj.mShowAd(false);
                    }
                }
                else
                {
                    // If there is no ad i'll show
                    if(!varObj.mIsQmAdNetwork()) {


                        if (nativeObj != null && varAdsMainView != null) {
                            nativeObj.mShowAd(this.mIsShowing());
                        }
                        varStatusTag = NATIVE_TAG;
                        varNotAddMeetResult = 0;

                    }
                }


            }

            if(varStatusTag!=null)
            {

                // These values only feed the countdown log: periodicity 3 with counter 1 logs
                // countToShow 2, and waitingTime 60 with 20 s elapsed logs timeToShow 40.
                long varElapsedTime = mGetElapsedTimeForTag(varStatusTag);
                long varThreshold = mGetWaitingTimeWithTag(varStatusTag);
                if(varThreshold <0)
                {
                    varThreshold = varNotAddMeetResult;
                }

                int varElapsedCounter = mGetPeriodicityWithTag(varStatusTag);
                if(varElapsedCounter<0)
                {
                    varElapsedCounter = DEFAULT_INTERSTITIAL_PERIODICITY;
                }
                varElapsedCounter-=mGetElapsedCounterForTag(varStatusTag);

                qlaUtils.Log("%s countToShow:%d timeToShow(s):%d",varObj.mGetId(),varElapsedCounter,varThreshold-varElapsedTime);
                // Positive, so mShowAd and mPreLoadAds do not take the held-back ad as a failure
                // and do not move on to the next priority.
                return 2;
            }
        }

        // The ad object's own conditions are checked only after the shared gate has let it
        // through.
        if(varObj.mConditionsHaveBeenMet() == false)
        {
            return -2;
        }

        int status;

        if(adType == qlaAdType.qlaAdTypeInterstitial || adType == qlaAdType.qlaAdTypeNative || adType == qlaAdType.qlaAdTypeReward)
        {
            // Full-screen and native ads are expected to be preloaded by mPreLoadAds, so here they
            // are shown only when already available and never loaded on demand.
            boolean bResult = varObj.mIsAdAvailable();
            if(bResult == true)
            {
                varObj.mShowAd(true);
                status = 0;
            }
            else
            {
                status = -2;
            }
        }
        else
        {
            if(varAdsMainView == null)
            {
                qlaUtils.DLog("Invalid internal parameter");

                return -7;
            }

            // Banners load on demand; status 1 is accepted like 0 and both report 0 once the ad is
            // shown.
            status = varObj.mLoadAd();
            if(status == 0 || status == 1)
            {
                // Places the banner at the wrapper's centre, given in pixels: a 1080x150 wrapper
                // gives (540, 75).
                varObj.mSetPosition(CGPoint.CGPointMake(0.5f*varAdsMainView.getWidth(),0.5f*varAdsMainView.getHeight()));
                varObj.mShowAd(true);
                status = 0;
            }
        }

        return status;
    }

    /**
     * Returns the ad at varCurrentAd, or null if anything is missing or the index is out of range.
     * It does not wrap the index, so callers that set the sentinel must fetch the current ad
     * before setting it, as mAppDidBecomeActive and mHandleNetworkChange do.
     */
    private qlaAd mGetCurrentAd()
    {
        // General
        if(varAds == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return null;
        }
        if(varAds.size() == 0)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return null;
        }

        // Ads Priorities
        if(varAdsPriorities == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return null;
        }
        if(varAdsPriorities.size() == 0)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return null;
        }

        // current obj
        if(varCurrentAd >= varAdsPriorities.size())
        {
            qlaUtils.ELog("Invalid current ad index=%d. Correct range [0,%d]",varCurrentAd,varAdsPriorities.size()-1);

            return null;
        }


        String key = varAdsPriorities.get(varCurrentAd).mGetId();
        if(key == null)
        {
            qlaUtils.ELog("Invalid Ad id.");

            return null;
        }

        return varAds.get(key);
    }

    /**
     * Only native instances with a wrapper get a default ad. The first call creates it and loads
     * it under the id "defaultNativeAd" at the current wrapper size; each later call returns the
     * same object without loading again.
     */
    private qlaAd mGetQmAd()
    {
        if(adType != qlaAdType.qlaAdTypeNative)
        {
            return null;
        }

        if(this.varAdsMainView == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return null;
        }
        // Init the QmAd Object, if necessary
        if(this.varQmAd == null)
        {
            this.varQmAd = new qlaQmAdNative(this,this.varAdsMainView);
            if(this.varQmAd == null)
            {
                qlaUtils.DLog("Invalid internal allocation");

                return null;
            }

            this.varQmAd.mLoadAd("defaultNativeAd",this.mGetAdSize());
        }

        return this.varQmAd;
    }

    /**
     * Looks up the plist's "periodicity" array of {tag, value} dictionaries and returns the value
     * of the first entry whose tag matches. Returns -10000 when no entry matches, -1 for a null
     * tag, -7 when the plist or array is missing or an item is null, and -5 for an item of the
     * wrong type. Callers replace any negative result with a default, so a negative value in the
     * plist also means default.
     */
    private int mGetPeriodicityWithTag(String characterSetTagName)
    {
        if(characterSetTagName == null)
        {
            qlaUtils.DLog("Invalid input");

            return -1;
        }

        if(qlaAdPlistManager.mSharedPlist() == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }
        NSDictionary varData = qlaAdPlistManager.mSharedPlist().mGetPlist();
        if(varData == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }
        NSObject varObj = varData.get("periodicity");
        if(varObj == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }
        if(varObj.getClass().equals(NSArray.class) == false)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }

        NSArray varObjArray = (NSArray)varObj;
        NSObject[] varObjEnum = varObjArray.getArray();

        // Marker for "no matching tag"; it is negative so callers fall back to their default.
        int counter = -10000;
        int i = 0;
        for (NSObject item : varObjEnum)
        {
            if(item == null) {

                return -7;
            }

            Class varClass = item.getClass();
            if(varClass.equals(NSDictionary.class) == false)
            {
                qlaUtils.ELog("Invalid children of periodicity item idx:%d. Is it a Dictionary?",i);

                return -5;
            }

            NSDictionary data = (NSDictionary)item;


            NSObject key = data.get("tag");
            NSObject value = data.get("value");

            if(key.getClass().equals(NSString.class) == false)
            {

                qlaUtils.ELog("Invalid children of periodicity/tag item idx:%d. Is it a String?", i);

                return -5;
            }
            if(value.getClass().equals(NSNumber.class) == false)
            {
                qlaUtils.ELog("Invalid children of periodicity/value item idx:%d. Is it a Number?", i);

                return -5;
            }



            // The first matching entry wins, so a duplicate tag later in the array is ignored.
            if((key) != null && ((NSString)key).getContent().equals(characterSetTagName))
            {
                counter = ((NSNumber)value).intValue();

                break;
            }
        }

        return counter;
    }

    /**
     * Same lookup over the plist's "waitingTime" array, with values in seconds. Unlike the
     * periodicity lookup, an entry whose tag is not a string or whose value is not a number is
     * passed over and the scan goes on.
     */
    private int mGetWaitingTimeWithTag(String characterSetTagName)
    {
        if(characterSetTagName == null)
        {
            qlaUtils.DLog("Invalid input");

            return -1;
        }

        if(qlaAdPlistManager.mSharedPlist() == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }
        NSDictionary varData = qlaAdPlistManager.mSharedPlist().mGetPlist();
        if(varData == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }
        NSObject varObj = varData.get("waitingTime");
        if(varObj == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }
        if(varObj.getClass().equals(NSArray.class) == false)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return -7;
        }

        NSArray varObjArray = (NSArray)varObj;
        NSObject[] varObjEnum = varObjArray.getArray();

        int counter = -10000;
        int i = 0;
        for (NSObject item : varObjEnum)
        {
            if(item == null)
            {
                return -7;
            }


            Class varClass = item.getClass();
            if(varClass.equals(NSDictionary.class) == false)
            {
                qlaUtils.ELog("Invalid children of periodicity item idx:%d. Is it a Dictionary?",i);

                return -5;
            }

            NSDictionary data = (NSDictionary)item;


            NSObject key = data.get("tag");
            NSObject value = data.get("value");

            // Items with a wrong tag or value type are skipped
            if(key.getClass().equals(NSString.class) && value.getClass().equals(NSNumber.class))
            {
                if((key) != null)
                {
                    if(((NSString)key).getContent().equals(characterSetTagName))
                    {
                        counter = ((NSNumber)value).intValue();

                        break;
                    }
                }
                else
                {
                    i++;
                }
            }
        }

        return counter;
    }

    /**
     * Decides whether an interstitial may be shown now. It returns true without checks when there
     * is no plist manager or when the bypass flag is set (clearing the flag). Otherwise both tests
     * must hold: the counter exceeds the periodicity, or the periodicity is 0, and the waiting
     * time has passed. With periodicity 3 and waiting time 60, counter 4 and 75 s elapsed give
     * true, while counter 3 gives false.
     */
    private boolean mInterstitialAdsConditionsHaveBeenMet()
    {
        boolean ret = true;

        qlaAdPlistManager DefaultPlistObj = qlaAdPlistManager.mSharedPlist();
        if(DefaultPlistObj == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return ret;
        }

        // The ad is freshly loaded
        if(varBypassInterstitialConditionsToShowAd == true)
        {
            varBypassInterstitialConditionsToShowAd = false;

            return ret;
        }

        int varWaitingTime = this.mGetWaitingTimeWithTag(INTERSTITIAL_TAG);
        if(varWaitingTime<0)
        {
            varWaitingTime = DEFAULT_INTERSTITIAL_WAITING_TIME;
        }

        int varPeriodicity  = this.mGetPeriodicityWithTag(INTERSTITIAL_TAG);
        if(varPeriodicity<0)
        {
            varPeriodicity = DEFAULT_INTERSTITIAL_PERIODICITY;
        }

        int varIsZero = 0;
        int varCounter = this.mGetElapsedCounterForTag(INTERSTITIAL_TAG);
        int varIsCounteExhausted;
        // A periodicity of 0 passes this test on every call, whatever the counter is.
        if((varCounter>0 && varCounter> varPeriodicity) || varPeriodicity == varIsZero)
        {
            varIsCounteExhausted = 1;
        }
        else
        {
            varIsCounteExhausted = 0;
        }

        // When no waiting time is set, the elapsed value is Long.MAX_VALUE, so the difference is
        // negative and the time test passes.
        long diff = varWaitingTime - this.mGetElapsedTimeForTag(INTERSTITIAL_TAG);
        int varWaitingTimeElapsed = diff<=0 ? 1 : 0;

        if(varIsCounteExhausted == 0 || varWaitingTimeElapsed == 0)
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Same counter and time test for native ads, without the bypass flag, so the first native
     * request after a reset is gated like any other.
     */
    private boolean mNativeAdsConditionsHaveBeenMet()
    {
        boolean ret = true;

        qlaAdPlistManager DefaultPlistObj = qlaAdPlistManager.mSharedPlist();
        if(DefaultPlistObj == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return ret;
        }

        int varWaitingTime = this.mGetWaitingTimeWithTag(NATIVE_TAG);
        if(varWaitingTime<0)
        {
            varWaitingTime = DEFAULT_NATIVE_WAITING_TIME;
        }

        int varPeriodicity  = this.mGetPeriodicityWithTag(NATIVE_TAG);
        if(varPeriodicity<0)
        {
            varPeriodicity = DEFAULT_INTERSTITIAL_PERIODICITY;
        }

        int varIsZero = 0;
        int varCounter = this.mGetElapsedCounterForTag(NATIVE_TAG);
        int varIsCounteExhausted;
        if((varCounter>0 && varCounter> varPeriodicity) || varPeriodicity == varIsZero)
        {
            varIsCounteExhausted = 1;
        }
        else
        {
            varIsCounteExhausted = 0;
        }

        long diff = varWaitingTime - this.mGetElapsedTimeForTag(NATIVE_TAG);
        int varWaitingTimeElapsed = diff<=0 ? 1 : 0;
        if(varIsCounteExhausted == 0 || varWaitingTimeElapsed == 0)
        {
            ret = false;
        }

        return ret;
    }

    /**
     * OnDestroy runs dealloc on the UI thread of the last registered activity.
     */
    private void mStartObserverOnDestroy() {

        varEventsManager.mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {
            @Override
            public void onReceiveEvent(Object[] data) {

                ActivityContext.last().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                dealloc();
                    }
                });
            }
        });
    }

    /**
     * Registers the OnStart observer once per instance; the flag keeps repeated OnStop events from
     * stacking duplicate observers, which would each call mAppDidBecomeActive.
     */
    private void mStartObserverOnStart() {
        // Do observe setup just one time
        if (varIsObservingOnStart == true) {
            return;
        }

        varIsObservingOnStart = true;
        // General State Notifications
        varEventsManager.mStartObserver(qlaAdEvents.OnStart, new qlaAdEvents.callbackInterface() {
            @Override
            public void onReceiveEvent(Object[] data) {
                ActivityContext.last().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mAppDidBecomeActive();
                    }
                });
            }
        });
    }

    /**
     * Set once the OnStart observer is registered and never cleared.
     */
    private boolean varIsObservingOnStart = false;
    /**
     * Registered from the constructor, so each instance hears every Stop broadcast.
     */
    private void mStartObserverOnStop()
    {
        // General State Notifications
        varEventsManager.mStartObserver(qlaAdEvents.OnStop, new qlaAdEvents.callbackInterface() {
            @Override
            public void onReceiveEvent(Object[] data) {
                ActivityContext.last().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mStartObserverOnStart();
                    }
                });
            }
        });
    }


    /**
     * On API 21 and above a ConnectionStateMonitor callback is used; below that the delegate joins
     * the static NetworkChangeReceiver list, which dealloc clears. Either way only a change to an
     * available network reaches mHandleNetworkChange.
     */
    private void mStartObserveNetworkChange(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            qlaUtils.DLog("mStartObserveNetworkChange start observe LOLLIPOP");

            connectionMonitor = new ConnectionStateMonitor(new ConnectionStateMonitor.NetworkChangeDelegate() {
                @Override
                public void onNetworkStatusChange() {
                    qlaUtils.DLog("mStartObserveNetworkChange");
                    if(qlaUtils.smIsNetworkAvailable() == true)
                    {
                        qlaUtils.DLog("mStartObserveNetworkChange qlaUtils.smIsNetworkAvailable() !");
                        mHandleNetworkChange();
                    }
                }
            });
            connectionMonitor.enable(context);

        } else {
            qlaUtils.DLog("mStartObserveNetworkChange start observe ");

            NetworkChangeReceiver.smAddObserve(new NetworkChangeReceiver.NetworkChangeReceiverDelegate() {
                @Override
                public void mOnNetworkStatusChange() {
                    qlaUtils.DLog("mStartObserveNetworkChange");
                    if(qlaUtils.smIsNetworkAvailable() == true)
                    {
                        mHandleNetworkChange();
                    }
                }
            });

        }

    }

    /**
     * Name of the SharedPreferences file that holds the waiting-period start times, keyed by tag.
     */
    private final static String QLA_ELAPSEDTIME_STO_PREFIX = "QLA_ELAPSEDTIME_STO_PREFIX";

    /**
     * Counters live only in fields, unlike the start times kept in SharedPreferences, so a new
     * instance starts them again at 0. Tags other than the two known ones are logged and ignored.
     */
    private void mSetElapsedCounterForTag(String characterSetTagName,int counter)
    {
        if(characterSetTagName == null)
        {
            qlaUtils.DLog("Invalid input");

            return;
        }

        if(characterSetTagName.compareTo(INTERSTITIAL_TAG)==0)
        {
            this.varPeriodicityInterstitialCounter = counter;
        }
        else if(characterSetTagName.compareTo(NATIVE_TAG)==0)
        {
            this.varPeriodicityNativeCounter = counter;
        }
        else
        {
            qlaUtils.DLog("Invalid input");
        }
    }

    /**
     * A null or unknown tag gives 999999, which is larger than any small periodicity, so the
     * counter test passes for it.
     */
    private int mGetElapsedCounterForTag(String characterSetTagName)
    {
        if(characterSetTagName == null)
        {
            qlaUtils.DLog("Invalid input");

            return INT_MAX_VALUE;
        }

        if(characterSetTagName.compareTo(INTERSTITIAL_TAG)==0)
        {
            return varPeriodicityInterstitialCounter;
        }
        else if(characterSetTagName.compareTo(NATIVE_TAG)==0)
        {
            return varPeriodicityNativeCounter;
        }
        return INT_MAX_VALUE;
    }

    /**
     * Resets the show counter for the tag to 0.
     */
    private void mElapsedCounterStartForTag(String characterSetTagName)
    {
        if(characterSetTagName == null)
        {
            qlaUtils.DLog("Invalid input");

            return;
        }

        this.mSetElapsedCounterForTag(characterSetTagName,0);
    }

    /**
     * Stores the current time in milliseconds under the tag, but only when the plist gives a
     * positive waiting time; commit writes synchronously, so the value is on disk before the call
     * returns.
     */
    private void mElapsedTimeStartForTag(String characterSetTagName)
    {
        if(characterSetTagName == null)
        {
            qlaUtils.DLog("Invalid input");

            return;
        }

        int varWaitingTime = this.mGetWaitingTimeWithTag(characterSetTagName);
        if(varWaitingTime <= 0)
        {
            return;
        }

        Context varContext = qlaUtils.smGetContext();
        if(varContext == null)
        {
            qlaUtils.ELog("Invalid return of smGetContext();");

            return;
        }

        SharedPreferences sharedPref = varContext.getSharedPreferences(
                QLA_ELAPSEDTIME_STO_PREFIX, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        if(editor == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }


        editor.putLong(characterSetTagName, new Date().getTime());
        editor.commit();
    }

    /**
     * Returns whole seconds since the stored start time, or Long.MAX_VALUE when no waiting time is
     * set or no context is available. If no start time was ever stored, the start is 0 and the
     * result is seconds since the epoch, which exceeds any waiting time. A start of 1,000,000 ms
     * with now 1,061,500 ms gives 61 after integer division.
     */
    private long mGetElapsedTimeForTag(String characterSetTagName)
    {

        if(characterSetTagName == null)
        {
            qlaUtils.DLog("Invalid input");

            return Long.MAX_VALUE;
        }

        int varWaitingTime = this.mGetWaitingTimeWithTag(characterSetTagName);
        if(varWaitingTime <= 0)
        {
            return Long.MAX_VALUE;
        }

        Context varContext = qlaUtils.smGetContext();
        if(varContext == null)
        {
            qlaUtils.ELog("Invalid return of smGetContext();");

            return Long.MAX_VALUE;
        }

        SharedPreferences sharedPref = varContext.getSharedPreferences(
                QLA_ELAPSEDTIME_STO_PREFIX, Context.MODE_PRIVATE);
        if(sharedPref == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return Long.MAX_VALUE;
        }

        long varT0 = sharedPref.getLong(characterSetTagName, 0);
        Date varT0Date = new Date(varT0);
        Date varT1 = new Date();

        return (varT1.getTime() - varT0Date.getTime())/1000;
    }

    /**
     * Reads the bundle file <id>.plist, requires a string "tag" and an array "required plist
     * tags", and returns a new dictionary whose "tag" key holds those names as an array. Any read
     * or parse failure, or a missing or wrongly typed key, gives null.
     */
    private static NSDictionary mGetRequiredPlistTags(String varId)
    {
        if(varId == null)
        {
            qlaUtils.DLog("Invalid input");

            return null;
        }

        String varFile = String.format("%s%s.plist",qlaUtils.smGetBundleFilesPath(),varId);
        if(varFile == null)
        {
            qlaUtils.DLog("Invalid internal parameter");

            return null;
        }

        if(qlaUtils.smCheckIfFileExistsAtPath(varFile) == false)
        {
            qlaUtils.DLog("Invalid plist file");

            return null;
        }

        byte[] data = qlaUtils.smReadBytesFromFile(varFile);
        if(data == null)
        {
            qlaUtils.DLog("I can't read plist");

            return null;
        }

        if(data.length == 0)
        {
            qlaUtils.DLog("Invalid size of plist");

            return null;
        }

        NSDictionary dict;
        try {
            dict = qlaUtils.smGetDictionaryFromData(data);
        } catch (IOException e) {
            qlaUtils.DLog("Loading plist exception:%s",e.getLocalizedMessage());

            return null;
        } catch (PropertyListFormatException e) {
            qlaUtils.DLog("Loading plist exception:%s",e.getLocalizedMessage());

            return null;
        } catch (ParseException e) {
            qlaUtils.DLog("Loading plist exception:%s",e.getLocalizedMessage());

            return null;
        } catch (ParserConfigurationException e) {
            qlaUtils.DLog("Loading plist exception:%s",e.getLocalizedMessage());

            return null;
        } catch (SAXException e) {
            qlaUtils.DLog("Loading plist exception:%s",e.getLocalizedMessage());

            return null;
        }

        if(dict == null)
        {
            qlaUtils.DLog("Bad allocation");

            return null;
        }

        NSObject varObjTag = dict.get("tag");

        if(varObjTag == null)
        {
            qlaUtils.DLog("Invalid plsit");

            return null;
        }

        if(varObjTag.getClass().equals(NSString.class) == false)
        {
            qlaUtils.DLog("Invalid type of key tag in %s.bundle. Is it a String?",varId);

            return null;
        }

        NSObject varObj = dict.get("required plist tags");

        if(varObj == null)
        {
            qlaUtils.DLog("Invalid type of key required plist tags in %s.bundle. Does it a exist?", varId);

            return null;
        }

        if(varObj.getClass().equals(NSArray.class) == false)
        {
            qlaUtils.DLog("Invalid type of key required plist tags in %s.bundle. Is it a NSArray?", varId);

            return null;
        }

        // TAGS Setup
        NSObject[] varArray = ((NSArray)varObj).getArray();

        // The copy has the same length as the source, and each name keeps its index; null or
        // non-string entries leave their slot unset.
        NSArray varArrayTags = new NSArray(varArray.length);

        for (int i = 0; i<varArray.length;i++)
        {
            NSObject o = varArray[i];
            if(o != null)
            {
                if(o.getClass().equals(NSString.class) == false)
                {
                    qlaUtils.DLog("Invalid type of key required plist/item idx:%d. Is it a NSString?",i);
                }
                else
                {
                    String tag = ((NSString)o).toString();
                    varArrayTags.setValue(i,tag);
                }
            }
        }

        NSDictionary varReturnTagsObj = new NSDictionary();
        varReturnTagsObj.put("tag",varArrayTags);

        return varReturnTagsObj;
    }

    /**
     * True once any load has been reported through mOnReceiveAd(qlaAd); it stays true after the ad
     * is closed.
     */
    public boolean smIsLoaded()
    {
        return this.varHasLoadedAd;
    }

    /**
     * Only one timer exists at a time. After 10000 ms with no received ad, the delegate gets
     * qlaEventLoadAdTimeout on the UI thread. mOnReceiveAd cancels it on success.
     */
    private void startTimeoutChecking()
    {
        // The task runs on the Timer's own thread, so the delegate call is moved to the UI thread;
        // a delegate set after arming is still reached, because it is read when the timer fires.
        if(varTimeoutChecking == null)
        {
            varTimeoutChecking = new Timer();
            varTimeoutChecking.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(delegate != null)
                    {
                        ActivityContext.last().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                delegate.mOnEventAd(qlaAdInterface.this, qlaEvent.qlaEventLoadAdTimeout);
                            }
                        });

                    }
                }
            }, 10000);
        }
    }
    /**
     * Cancels the pending task and drops the timer, so the next startTimeoutChecking creates a new
     * one; a cancelled Timer cannot schedule again.
     */
    private void stopTimeoutChecking()
    {
        if(varTimeoutChecking != null) {
            varTimeoutChecking.cancel();
            varTimeoutChecking.purge();
            varTimeoutChecking = null;
        }
    }


    /**
     * Rejects a zero rectangle, applies the rectangle to the wrapper and to every ad in the map,
     * then makes sure the default native ad exists, now that the wrapper has a size; mGetQmAd does
     * nothing for other types.
     */
    private void mOnUpdateRect(CGRect rect)
    {
        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeReward) {
            // General
            if (CGRect.EqualToRect(rect, CGRect.RectZero)) {
                qlaUtils.DLog("Invalid input");

                return;
            }

            if (varAds == null) {
                qlaUtils.DLog("Invalid internal paramater");

                return;
            }

            if (this.varAdsMainView == null) {
                qlaUtils.DLog("Invalid internal paramater");

                return;
            }

            qlaUtils.DLog("varAdsMainView rect:%s",rect.toString());

            this.varAdsMainView.setRect(rect);

            // Is there any i-ad class
            for (Map.Entry<String, qlaAd> entry : varAds.entrySet()) {
                String key = entry.getKey();
                qlaAd varObj = entry.getValue();

                varObj.mSetRect(rect);
            }

            // Make sure the default native ad exists
            this.mGetQmAd();
        }
    }

    /**
     * Success callback from an ad: cancels the load timeout and then handles the default native
     * ad. If the app has just come back to the foreground, it applies the current visibility again
     * through mShowAd. It marks the instance loaded and tells the delegate FinishLoadAd on every
     * load for non-reward types, but only on the first load for reward ads.
     */
    @Override
    public void mOnReceiveAd(qlaAd objAd)
    {
        // clear all timeouts
        this.stopTimeoutChecking();


        if(objAd == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        if (!(objAd instanceof qlaAd)) {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }



        boolean shouldToLoadNativeAd = false;
        if( adType == qlaAdType.qlaAdTypeNative)
        {

            if(objAd.mIsQmAdNetwork())
            {
                qlaAd varQmAd = this.mGetQmAd();

                // This is done to make me sure the default i-ad is really running
                if(varQmAd != null)
                {
                    // The default ad itself has loaded; the flag only matters to the reward
                    // condition below, which it cannot reach because this branch runs for native
                    // ads only.
                    if(objAd == varQmAd)
                    {
                        shouldToLoadNativeAd = true;
                    }
                    else
                    {
                        // Another ad from the default network loaded, so the default ad is
                        // unloaded and reloaded at the current wrapper size.
                        varQmAd.mUnloadAd();
                        varQmAd.mLoadAd(varQmAd.adId, this.mGetAdSize());
                    }
                }

            }
        }

        // The flag set in mAppDidBecomeActive is consumed by the first successful load after the
        // return.
        if( adType == qlaAdType.qlaAdTypeNative && isAppDidBecomeActive == true) {

            // Native unhide the default i-ad
            isAppDidBecomeActive = false;

            boolean isShowing = this.mIsShowing();
            this.mShowAd(isShowing);
        }

        if(this.adType != qlaAdType.qlaAdTypeReward || (this.varHasLoadedAd == false && shouldToLoadNativeAd == false))
        {
            this.varHasLoadedAd = true;

            stopTimeoutChecking();

            if(delegate != null)
            {
                delegate.mOnEventAd(this, qlaEvent.qlaEventFinishLoadAd);
            }
        }
    }




    /**
     * Error callback and general "rotate" path: unloads the ad, moves varCurrentAd one step on,
     * then banners call mShowAd again with the earlier visibility, while other types preload
     * again. With priorities [A, B, C], a failure at index 0 moves to 1 and B is tried. Callers
     * that want the top priority set the index to 999999 first, which wraps to 0.
     */
    @Override
    public void mOnReceiveAd(qlaAd objAd,String error)
    {
        if(objAd == null || error == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        if(qlaUtils.smGetQlaIsDebug()) {
            qlaUtils.Log("%s %s", objAd.mGetId(), error);
        }

        if (!(objAd instanceof qlaAd)) {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        if (!(error instanceof String)) {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        qlaUtils.DLog("mOnReceiveAd:%s error:%s",objAd.mGetId(),error);

        // Visibility must be read before unloading, so the replacement banner is shown only if the
        // failed one was visible.
        boolean wasUnloadingAdsMainView = (this.mIsShowing());

        objAd.mUnloadAd();

        // next try
        varCurrentAd ++;

        if(adType != qlaAdType.qlaAdTypeInterstitial && adType != qlaAdType.qlaAdTypeNative && adType != qlaAdType.qlaAdTypeReward) {
            this.mShowAd(wasUnloadingAdsMainView);
        }
        else
        {
            // let's load a new i-ad
            this.mPreLoadAds();
        }


    }
    /**
     * Close callback from an ad. The default native ad cannot be closed. Other ads are unloaded;
     * full-screen ones are reloaded at once so the next show has one ready. Interstitial and
     * non-default native ads then restart their counter and waiting period; for interstitial and
     * reward ads the delegate is told, and a network change held back while the ad was on screen
     * is handled now.
     */
    @Override
    public void mOnCloseAd(qlaAd objAd)
    {
        if(objAd == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        if (!(objAd instanceof qlaAd)) {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        if( adType == qlaAdType.qlaAdTypeNative)
        {
            qlaAd varQmAd = this.mGetQmAd();
            if(varQmAd != null)
            {
                if(varQmAd == objAd)
                {
                    // The default native ad stays loaded
                    qlaUtils.DLog("Default QmAdNative can't be closed");

                    return;
                }
            }
        }

        objAd.mUnloadAd();
        if(adType == qlaAdType.qlaAdTypeInterstitial || adType == qlaAdType.qlaAdTypeReward) {
            // Reloading right after close keeps mIsAdAvailable true for the next mLoadAd call,
            // which shows full-screen ads without loading them.
            objAd.mLoadAd();
        }

        String varTagStored;
        if(adType == qlaAdType.qlaAdTypeNative)
        {
            if(objAd.mIsQmAdNetwork())
            {
                // Native ads from the default network do not restart the counter or the waiting
                // period.
                return;
            }
            varTagStored = NATIVE_TAG;
        }
        else
        {
            varTagStored = INTERSTITIAL_TAG;
        }

        if( adType == qlaAdType.qlaAdTypeInterstitial || adType == qlaAdType.qlaAdTypeNative) {
            // Counter 0 and a fresh start time mean the next show needs periodicity + 1 more
            // mShowAd(true) calls and the full waiting time again.
            mElapsedCounterStartForTag(varTagStored);
            mElapsedTimeStartForTag(varTagStored);
        }

        // delegate
        if(adType == qlaAdType.qlaAdTypeInterstitial || adType == qlaAdType.qlaAdTypeReward)
        {

            if(this.delegate != null)
            {
                this.delegate.mOnCloseAd(this);
            }
            // If network status has changed, handle this event if there is no error detected
            if(this.varNetworkStatusChanged == true)
            {
                // Cleared before handling, so a single network change is replayed only once.
                this.varNetworkStatusChanged = false;

                this.mHandleNetworkChange();
            }

        }

    }
    /**
     * Forwards every ad event, not only clicks: it broadcasts "qlaUserDidClickAd" with the event
     * name under QLA_EVENT_ID, waits for the broadcast to be handled, and then passes the event to
     * the app delegate.
     */
    @Override
    public void mOnEventAd(qlaAd objAd,qlaEvent event,String info)
    {

        if(objAd == null)
        {
            qlaUtils.DLog("Invalid input");

            return;
        }

        if (!(objAd instanceof qlaAd)) {
            qlaUtils.DLog("Invalid input");

            return;
        }

        Context varContext = qlaUtils.smGetContext();
        if(varContext == null)
        {
            qlaUtils.ELog("Invalid return of smGetContext();");

            return;
        }

        qlaAdGlobalEvent manager = qlaAdGlobalEvent.getInstance();
        if(manager == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        final String postedName = "qlaUserDidClickAd";
        Bundle bundle = new Bundle();
        bundle.putString("QLA_EVENT_ID", event.toString());

        // The blocking send means receivers have run before the delegate is called.
        manager.sendBlockingBroadcast(varContext, postedName,bundle);

        if(this.delegate != null)
        {
            this.delegate.mOnEventAd(this, event);
        }

    }

    /**
     * Plist update callback: starts an asynchronous reload from the given path, then sends the
     * current ad through the error path with the sentinel so the list starts again from the top.
     * The reload runs on its own thread, so the rotation works on whatever priority list is
     * present when it runs.
     */
    @Override
    public void mOnUpdatePlist(String file)
    {
        if(file == null)
        {
            return;
        }

        // Load the plist
        this.mLoadAdsWithPlistWithPath(file);

        // Force the ad network to update the current i-ad
        if(adType != qlaAdType.qlaAdTypeInterstitial || adType != qlaAdType.qlaAdTypeReward) {
            // The current ad must be read while varCurrentAd is still a valid index, since
            // mGetCurrentAd does not wrap it.
            qlaAd varObj = this.mGetCurrentAd();
            if (varObj == null) {
                qlaUtils.DLog("Invalid internal paramater");

                return;
            }

            varCurrentAd = INT_MAX_VALUE;

            this.mOnReceiveAd(varObj, "Plist update");
        }
    }

    /**
     * Runs on the UI thread when the app returns from the background. Native ads restart their
     * counter and waiting period, while interstitials re-arm the bypass. Unless a plist update is
     * due, the list starts again from the top; banners already at index 0 keep their ad, and
     * native ads do nothing more here.
     */
    private void mAppDidBecomeActive()
    {
        // Reset Counter
        if(adType == qlaAdType.qlaAdTypeNative)
        {
            // Reset Times
            this.mElapsedCounterStartForTag(NATIVE_TAG);
            this.mElapsedTimeStartForTag(NATIVE_TAG);
        }
        else if(adType == qlaAdType.qlaAdTypeInterstitial)
        {
            varBypassInterstitialConditionsToShowAd = true;
        }


        // Check if it's time to update the plist
        qlaAdPlistManager DefaultPlistObj = qlaAdPlistManager.mSharedPlist();
        if(DefaultPlistObj == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        // Read and cleared by the next mOnReceiveAd(qlaAd), which then applies the native
        // wrapper's visibility again.
        isAppDidBecomeActive = true;
        if(qlaAdPlistManager.mSharedPlist().mCheckForPlistUpdate() == false)
        {
            qlaAd varObj = this.mGetCurrentAd();
            if(varObj == null)
            {
                qlaUtils.DLog("Invalid internal paramater");


                return;
            }

            if((adType == qlaAdType.qlaAdTypeBanner || adType == qlaAdType.qlaAdTypeSmallBanner))
            {
                // nothing to do 
                if(varCurrentAd == 0)
                {
                    // A banner already at the top priority keeps showing its current ad.
                    return;
                }
            }

            // Native ads are not rotated here; they are left for the next mShowAd call and the
            // mOnReceiveAd flag above.
            if(adType != qlaAdType.qlaAdTypeNative) {
                varCurrentAd = INT_MAX_VALUE;
                this.mOnReceiveAd(varObj, "App Did Become Active");
            }


        }
        else
        {
            if(qlaUtils.smGetQlaIsDebug()) {
                qlaUtils.DLog("is time to update plist");
            }
        }
    }

    /**
     * Called when the network comes back. Unless a plist update is due, the list starts again from
     * the top; if an interstitial or reward ad is on screen, the change is only recorded and
     * replayed by mOnCloseAd after that ad closes.
     */
    private void mHandleNetworkChange()
    {
        // Check if it's time to update the plist
        qlaAdPlistManager DefaultPlistObj = qlaAdPlistManager.mSharedPlist();
        if(DefaultPlistObj == null)
        {
            qlaUtils.DLog("Invalid internal paramater");

            return;
        }

        if(qlaAdPlistManager.mSharedPlist().mCheckForPlistUpdate() == false)
        {
            qlaAd varObj = this.mGetCurrentAd();
            if(varObj == null)
            {
                qlaUtils.DLog("Invalid internal paramater");


                return;
            }

            // Rotating a full-screen ad while it is on screen would unload it in front of the
            // user.
            if((this.adType == qlaAdType.qlaAdTypeInterstitial || this.adType == qlaAdType.qlaAdTypeReward) && varObj.mIsShowing() == true)
            {
                varNetworkStatusChanged = true;

                return;
            }

            // Force the ad to reappear
            varCurrentAd = INT_MAX_VALUE;
            // The sentinel makes the error path wrap the index to 0, so the top-priority ad is
            // tried first.
            this.mOnReceiveAd(varObj,"Network Status Change");
        }
        else
        {
            qlaUtils.DLog("is time to update plist");
        }
    }

    /**
     * Sets the shared debug flag that turns on the wrapper's debug mode, for wrappers created
     * after the call, and the extra error logging.
     */
    public static void smSetDebug(boolean debug)
    {
        qlaUtils.smSetQlaIsDebug(debug);
    }

    /**
     * Callbacks to the app. mOnEventAd receives FinishLoadAd, LoadAdTimeout and each event
     * forwarded from an ad; mOnCloseAd is called only for interstitial and reward ads.
     */
    public interface qlaAdDelegate
    {
        // i-ad event
        void mOnEventAd(qlaAdInterface obj,qlaEvent event);
        // i-ad close event
        void mOnCloseAd(qlaAdInterface obj);
    }

    /**
     * Returns the type unchanged, so smAvailableAds receives adType as it is.
     */
    private qlaAdType mTypeConvert(qlaAdType adType)
    {

        return adType;
    }
}
