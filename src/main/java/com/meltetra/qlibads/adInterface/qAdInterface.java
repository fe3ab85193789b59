/*
 * Bridges a native caller to the Java ad library: native code names each ad by an integer index,
 * and the static q* methods turn those calls into operations on qlaAdInterface objects kept in a
 * map under that index. A single instance, made by create and kept in self, registers the Activity
 * and is the delegate for every ad qAdCreate builds, turning close and event callbacks back into
 * native calls keyed by index. Creation is asynchronous: qAdCreate marks the index not ready,
 * builds the ad on the UI thread, then stores it and flips the flag, and the queries return
 * defaults until then. A ReentrantLock guards the ad map and the ready-flag map; most readers use
 * tryLock and fall back to empty results when it is busy. Positions cross the boundary with a
 * bottom-up y axis and are flipped against the screen height to Android's top-down axis.
 */
package com.meltetra.qlibads.adInterface;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

import com.meltetra.qlibads.qlaAdInterface;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.ActivityContext;
import com.meltetra.qlibads.util.CGPoint;
import com.meltetra.qlibads.util.CGSize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

//--------------------------------------------------------------------------------------------------------------------------------------------------------

public class qAdInterface implements qlaAdInterface.qlaAdDelegate {
    
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
public static qAdInterface create(Activity context) {
        
        // A null Activity yields null and no instance is built.
        if(context == null) {

            qlaUtils.DLog("Invalid input");
            return null;
        }
        
        if(context instanceof Activity == false) {
            
            qlaUtils.DLog("Invalid Activity");
            return null;
        }
        
        // The first successful call builds the singleton; every later call returns that same
        // instance and ignores the Activity passed in.
        if(self == null)
            self = new qAdInterface(context);

        return self;
    }
    
/**
 * Only logs a hint when create has not run; the caller still receives null in that case.
 */
public static qAdInterface sharedInstance() {
        
        if(self == null)
            qlaUtils.DLog("Did you call qAdInterface.create(Activity)?");

        return self;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // lifecycle
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
private qAdInterface(Activity context) {
        
        // A null Activity is only logged here; construction continues and stores it in varCtx.
        if(context == null)
            qlaUtils.DLog("Invalid parameter");
        
        ActivityContext.register(context);
        
        varCtx = context;
        // self is assigned inside the constructor as well, so static paths can reach the instance
        // as soon as it exists.
        self = this;
        
        // tryLock does not wait: if another thread holds the lock at this moment the maps are left
        // null and stay null, since nothing else in the class creates them.
        if(varLock.tryLock() == true) {
            
            if(varAds == null)
                varAds = new HashMap<Integer, qlaAdInterface>();
            
            if(varAdCreatingStatus == null)
                varAdCreatingStatus = new HashMap<Integer, Boolean>();
            
            varLock.unlock();
        }
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
public void Start() {
        
        // Each lifecycle method forwards to the same-named static method on qlaAdInterface; this
        // instance keeps no state of its own for them.
        qlaAdInterface.Start();
    }
    
public void Restart() {
        
        qlaAdInterface.Restart();        
    }
    
public void Resume() {
    
        qlaAdInterface.Resume();
    }
    
public void Pause() {
        
        qlaAdInterface.Pause();
    }
    
public void Stop() {
        
        qlaAdInterface.Stop();
    }
    
public void Destroy() {
        
        qlaAdInterface.Destroy();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // JNI methods
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    
private static boolean isLoaded(int adIndex) {
    
        boolean isLoad = false;
        
        // A missing index and a busy lock both read as not loaded, because tryLock returns at once
        // and isLoad stays false.
        if(varLock.tryLock() == true) {
            
            if(varAdCreatingStatus.containsKey(adIndex) == true)
                if(varAdCreatingStatus.get(adIndex) == true)
                    isLoad = true;
            
            varLock.unlock();
        }
        
        return isLoad;
    }
    
private static void waitLibraryLoad(int adIndex) {
    
        // Polls isLoaded once a second, blocking the calling thread until the UI-thread step of
        // qAdCreate sets the flag; called on the UI thread it would keep that step from running.
        // If creation fails and is not retried, the flag never turns true and the loop does not
        // end.
        boolean isReady = isLoaded(adIndex);
        
        while(isReady == false) {
            
            SystemClock.sleep(1000);
            isReady = isLoaded(adIndex);
        }
    }
    
protected static void qAdCreate(final int adIndex,final int adType,final String cfgName,final float width,final float height) {
     
        qlaUtils.DLog("qAdCreate %d %s %s (%fx%f)", adIndex,qlaAdType.fromInteger(adType).toString(),cfgName,width,height);

        if(varCtx == null) {

            qlaUtils.DLog("Invalid Activity. Does you call \"new adInterface(Activity);\"?");
            return;
        }
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return;
        }

        if(self == null) {
            
            qlaUtils.DLog("Invalid class reference.");
            return;
        }
        
        if(qlaAdType.isItValid(adType) == false) {
            
            qlaUtils.DLog("Invalid ad type.");
            return;
        }
     
        if(adIndex < 0) {

            qlaUtils.DLog("Invalid ad index.");
            return;
        }
        
        if(cfgName == null) {
            
            qlaUtils.DLog("Invalid cfg.");
            return;
        }
        
        // Only requires the name to contain ".cfg" somewhere, so "a.cfg.bak" also passes.
        if(cfgName.contains(".cfg") == false) {
            
            qlaUtils.DLog("Invalid cfg. Is it a cfg?");
            return;
        }
        
        // Zero width or height passes; only negative values are rejected.
        if(width < 0.0f || height < 0.0f) {
            
            qlaUtils.DLog("Invalid ad size.");
            return;
        }
        
        // The false flag is written before any async work, so isLoaded reports this index as not
        // ready until the UI-thread block stores the ad; re-creating an existing index also resets
        // it to not ready. This path waits on lock() instead of using tryLock.
        varLock.lock();
        varAdCreatingStatus.put(adIndex,false);
        varLock.unlock();
     
        // Without a handler the index stays marked not ready and no ad is built.
        Handler handler = qlaAdInterface.mGetHandler();
        
        if(handler == null) {
            
            qlaUtils.DLog("Invalid Handler.");
            return;
        }
        
        // The work is posted to the library's handler and from there handed to the UI thread, so
        // qAdCreate returns before the ad exists.
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                
                varCtx.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // A null result leaves the flag false, so every query on this index keeps
                        // returning its default.
                        final qlaAdInterface ad = qlaAdInterface.create(varCtx, qlaAdType.fromInteger(adType));
                        
                        if(ad == null) {
                            
                            qlaUtils.DLog("I can't create ad");
                            return;
                        }
                        
                        // The delegate routes this ad's close and event callbacks to mOnCloseAd
                        // and mOnEventAd in this class.
                        ad.delegate = self;
                        
                        // set ad size
                        // Note: in the .cfg all the size are already had been properly set.
                        //       anyway in the case is wrong (for who use this lib via JNI)
                        //       the size, position will be checked to override these wrong values.
                        CGSize adSize = CGSize.CGSizeMake(qlaUtils.smPxToDp(width),qlaUtils.smPxToDp(height));
                        // The caller's width and height pass through smPxToDp before being
                        // applied, so the size is held in the converted units.
                        ad.mSetAdSize(adSize);
                        
                        ad.mLoadAdsWithPlist(cfgName);
                        
                        // Storing the ad and flipping the flag happen in one locked step, so no
                        // reader sees the flag true without the map entry; an earlier ad under the
                        // same index is replaced.
                        varLock.lock();
                        varAds.put(adIndex, ad);
                        varAdCreatingStatus.put(adIndex,true);
                        varLock.unlock();
                        
                        // Fire a ready event
                        sharedInstance().mOnEventAd(ad, qlaEvent.qAdEventQAdReady);
                    }
                });
            }
        });
    }
    
protected static boolean qAdDelete(int adIndex) {
        
        
        qlaUtils.DLog("qAdDelete %d", adIndex);
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return false;
        }
        
        if(self == null) {
            
            qlaUtils.DLog("Invalid class reference.");
            return false;
        }
        
        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index.");
            return false;
        }
        
        // getAd returns null both for an unknown index and when the lock is busy, and both end as
        // false.
        qlaAdInterface ad = getAd(adIndex);
        
        if(ad == null) {
            
            qlaUtils.DLog("I can't get ad (id:%d)", adIndex);
            return false;
        }
        
        boolean isDeleted = false;
        
        // Only the varAds entry is removed; the ready flag stays true, so later calls pass
        // isLoaded and then stop at getAd. The get after remove confirms the entry is gone, and a
        // busy lock returns false with nothing removed.
        if(varLock.tryLock() == true) {
            
            varAds.remove(adIndex);
            qlaAdInterface tmp = varAds.get(adIndex);
            
            if(tmp == null)
                isDeleted = true;
            
            varLock.unlock();
        }
        
        return isDeleted;
    }
    
protected static void qAdSetPosition(final int adIndex,final float x,final float y) {
        
        qlaUtils.DLog("qAdSetPosition %d %f %f", adIndex, x, y);
        
        // The readiness check runs first, so an index never created or still loading is only
        // logged.
        if(isLoaded(adIndex) == false) {
         
            qlaUtils.DLog("qAd is not load yet");
            return;
        }

        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return;
        }
        
        if(self == null) {
            
            qlaUtils.DLog("Invalid class reference.");
            return;
        }
        
        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index.");
            return;
        }
        
        final qlaAdInterface ad = getAd(adIndex);
        
        if(ad == null) {
            
            qlaUtils.DLog("I can't get ad (id:%d)", adIndex);
            return;
        }
        
        
        // Screen and ad heights are read inside the UI-thread runnable, so the flip uses the
        // values current when it runs.
        varCtx.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                
                float screenHeight = qlaUtils.smGetScreenSize().height;
                float adHeight = ad.mGetAdSize().height;
                
                // Example: screen height 1920, ad height 100 and caller y 0 give 1920 - (0 + 100)
                // = 1820, the top edge of an ad resting on the bottom; x and the flipped y then
                // pass through smPxToDp.
                final CGPoint adPos = CGPoint.CGPointMake(qlaUtils.smPxToDp(x), qlaUtils.smPxToDp(screenHeight - (y + adHeight))); // Build point with Android y axes (top-down)
                ad.mSetAdPosition(adPos);
            }
        });
    }
    
protected static float[] qAdGetSize(int adIndex) {
        
        qlaUtils.DLog("qAdGetSize %d", adIndex);
        
        // {0, 0} is what callers get for any failure, including an index still loading.
        float res[] = new float[2];
        res[0] = 0.0f;
        res[1] = 0.0f;
     
        if(isLoaded(adIndex) == false) {
            
            qlaUtils.DLog("qAd is loading");
            return res;
        }
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return res;
        }

        if(self == null) {
            
            qlaUtils.DLog("Invalid class reference.");
            return res;
        }
        
        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index.");
            return res;
        }
        
        qlaAdInterface ad = getAd(adIndex);
        
        if(ad == null) {
            
            qlaUtils.DLog("I can't get ad (id:%d)", adIndex);
            return res;
        }
        
        // The size is returned as mGetAdSize holds it, with no conversion back from smPxToDp.
        CGSize sz = ad.mGetAdSize();
        
        res[0] = sz.width;
        res[1] = sz.height;
        
        return res;
    }
    
protected static float[] qAdGetPosition(int adIndex) {
        
        qlaUtils.DLog("qAdGetPosition %d", adIndex);
        
        // {-1, -1} marks failure here, since 0 is a valid coordinate.
        float res[] = new float[2];
        res[0] = -1.0f;
        res[1] = -1.0f;
        
        if(isLoaded(adIndex) == false) {
         
            qlaUtils.DLog("qAd is loading");
            return res;
        }
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return res;
        }

        if(self == null) {
            
            qlaUtils.DLog("Invalid class reference.");
            return res;
        }
        
        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index.");
            return res;
        }
        
        qlaAdInterface ad = getAd(adIndex);
        
        if(ad == null) {
            
            qlaUtils.DLog("I can't get ad (id:%d)", adIndex);
            return res;
        }

        CGPoint pt = ad.mGetAdPosition();
        float screenHeight = qlaUtils.smGetScreenSize().height;
        float adHeight = ad.mGetAdSize().height;
        // Inverse of the flip in qAdSetPosition: stored y 1820 with screen 1920 and ad 100 gives
        // 1920 - 1820 - 100 = 0. No dp-to-px conversion is applied, and the y of the point from
        // mGetAdPosition is overwritten.
        pt.y = screenHeight - pt.y - adHeight;  // Build point with bottom-up y axes
        
        res[0] = pt.x;
        res[1] = pt.y;
        
        return res;
    }
    
protected static void qAdShowAd(final int adIndex, final boolean visible) {
        
        qlaUtils.DLog("qAdShowAd %d %s", adIndex, visible ? "true" : "false");
     
        if(isLoaded(adIndex) == false) {
            
            qlaUtils.DLog("qAd is not load yet");
            return;
        }
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return;
        }
        
        if(self == null) {
            
            qlaUtils.DLog("Invalid class reference.");
            return;
        }
        
        if(adIndex < 0) {
             
            qlaUtils.DLog("Invalid ad index.");
            return;
        }
        
        final qlaAdInterface ad = getAd(adIndex);
        
        if(ad == null) {
            
            qlaUtils.DLog("I can't get ad (id:%d)", adIndex);
            return;
        }
        
        // Visibility changes on the UI thread, so qAdShowAd can return before it takes effect and
        // an immediate qAdIsShowing may still report the old state.
        varCtx.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                
                ad.mShowAd(visible);
            }
        });
    }
    
protected static boolean qAdIsShowing(int adIndex) {
        
        qlaUtils.DLog("qAdIsShowing %d", adIndex);
     
        if(isLoaded(adIndex) == false) {
            
            qlaUtils.DLog("qAd is loading");
            return false;
        }
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return false;
        }
         
        if(self == null) {
            
            qlaUtils.DLog("Invalid class reference.");
            return false;
        }
         
        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index.");
            return false;
        }
            
        qlaAdInterface ad = getAd(adIndex);
         
        if(ad == null) {
            
            qlaUtils.DLog("I can't get ad (id:%d)", adIndex);
            return false;
        }
         
        // Read on the calling thread, not posted to the UI thread as qAdShowAd is.
        return ad.mIsShowing();
    }
    
protected static boolean qAdIsLoaded(int adIndex) {
        
        qlaUtils.DLog("qAdIsLoaded %d", adIndex);
        
        if(isLoaded(adIndex) == false) {
         
            qlaUtils.DLog("qAd is loading");
            return false;
        }
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return false;
        }
         
        if(self == null) {
            
            qlaUtils.DLog("Invalid class reference.");
            return false;
        }
         
        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index.");
            return false;
        }
            
        qlaAdInterface ad = getAd(adIndex);
         
        if(ad == null) {
            
            qlaUtils.DLog("I can't get ad (id:%d)", adIndex);
            return false;
        }
         
        // Two levels: isLoaded only says the ad object was built and stored; smIsLoaded then
        // answers from the ad itself.
        return ad.smIsLoaded();
    }
    
public static void qAdSetDebug(boolean up) {
        
        // Forwards the flag unchanged to the ad library's static debug setting.
        qlaAdInterface.smSetDebug(up);
    }
    
protected static int getAdIndex(qlaAdInterface ad) {
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return -1;
        }
     
        if(ad == null) {
            
            qlaUtils.DLog("Invalid input paramater.");
            return -1;
        }

        Set<Map.Entry<Integer, qlaAdInterface>> adSet = null;

        // A busy lock leaves adSet null and yields -1, the same as an unknown ad.
        if(varLock.tryLock() == true) {
       
            // A copy, read after the lock is released.
            adSet = new HashSet<Map.Entry<Integer, qlaAdInterface>>(varAds.entrySet());
            varLock.unlock();
        }
     
        if(adSet == null) {
            
            qlaUtils.DLog("I can't get the ad list");
            return -1;
        }
        
        int index = -1;
        
        // Matches by reference, not equals; if one ad is stored under two indices, which index is
        // returned depends on HashSet iteration order.
        for(Iterator<Map.Entry<Integer, qlaAdInterface>> it = adSet.iterator(); it.hasNext();) {
            
            Map.Entry<Integer, qlaAdInterface> entry = it.next();
            
            if(ad == entry.getValue()) {
                
                index = entry.getKey();
                break;
            }
        }
        
        return index;
    }
    
protected static qlaAdInterface getAd(int adIndex) {
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return null;
        }

        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index.");
            return null;
        }
        
        qlaAdInterface ad = null;
        
        // A busy lock yields null, which callers cannot tell apart from an unknown index.
        if(varLock.tryLock() == true) {
            
            ad = varAds.get(adIndex);
            varLock.unlock();
        }

        return ad;
    }
    
protected static int getApiLevel() {
        
        // Always returns the constant 0.
        return 0;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // JNI callbacks
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
private static native void qlaOnCloseAd(int adIndex); 
    
/**
 * Native counterpart of mOnEventAd, implemented in the native library; eventType is a qlaEvent
 * ordinal.
 */
private static native void qAdOnEventAd(int adIndex,int eventType);
    
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // JAVA callbacks
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
@Override
public void mOnCloseAd(qlaAdInterface ad) {
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return;
        }

        if(ad == null) {
            
            qlaUtils.DLog("Invalid input parameter");
            return;
        }
        
        // Maps the ad object back to its native index; ads removed by qAdDelete are no longer in
        // varAds, so their close callbacks stop here.
        int adIndex = getAdIndex(ad);
        
        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index");
            return;
        }

        qlaOnCloseAd(adIndex);
    }
    
@Override
public void mOnEventAd(final qlaAdInterface ad,final qlaEvent event) {
        
        if(varAds == null) {
            
            qlaUtils.DLog("Invalid internal parameter. Does you call \"new adInterface(Activity);\"?");
            return;
        }

        if(ad == null) {
            
            qlaUtils.DLog("Invalid input parameter");
            return;
        }
        
        // The ready event fired by qAdCreate finds its index because the ad is stored before that
        // event is sent.
        int adIndex = getAdIndex(ad);
        
        if(adIndex < 0) {
            
            qlaUtils.DLog("Invalid ad index");
            return;
        }
        
        // Update size and position
        // check if the ad cfg are wrong!!!!!
        if((ad.adType == qlaAdType.qlaAdTypeReward) || (ad.adType == qlaAdType.qlaAdTypeInterstitial)) {
            
        }
        else {
            
            // Reward and interstitial ads skip this block. For other types, a finished load or a
            // load timeout re-applies the ad's current position: it is flipped to bottom-up here,
            // and qAdSetPosition flips it back, passes it through smPxToDp and posts it to the UI
            // thread.
            if((event == qlaEvent.qlaEventFinishLoadAd) || (event == qlaEvent.qlaEventLoadAdTimeout)) {
                
                CGPoint adPos = ad.mGetAdPosition();
                float screenHeight = qlaUtils.smGetScreenSize().height;
                float adHeight = ad.mGetAdSize().height;
                adPos.y = screenHeight - adPos.y - adHeight;  // Build point with bottom-up y axes
                qAdSetPosition(adIndex, adPos.x, adPos.y);
            }
        }
        
        // Reordering or inserting qlaEvent constants changes these ordinals and so the numbers
        // native code receives.
        qAdOnEventAd(adIndex, event.ordinal());
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // Class members
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    
private static ReentrantLock varLock = new ReentrantLock();

/**
 * Native index to ad object; written in qAdCreate and qAdDelete, and stays null unless the
 * constructor creates it.
 */
private static Map<Integer,qlaAdInterface> varAds = null;
/**
 * Activity from the first create, used for runOnUiThread and for building each ad.
 */
private static Activity varCtx = null;
/**
 * Per-index ready flag: false from the start of qAdCreate, true once the ad is in varAds;
 * qAdDelete does not clear it.
 */
private static Map<Integer,Boolean> varAdCreatingStatus = null;
/**
 * Test timer created once by mAllTest; nothing in this class cancels it.
 */
private static Timer varTimerInstance = null;


/**
 * Also serves as the delegate set on each ad built by qAdCreate.
 */
private static qAdInterface self = null;   // static object instance
    
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // Test
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
public static void mAllTest() {

        qlaUtils.Log("!!!!!!! qAdInterface Test Mode !!!!!!!");

        // Only the first call starts the timer; later calls just log the banner again. allLog then
        // runs at once and every 5000 ms on the Timer's background thread.
        if(varTimerInstance == null) {

            varTimerInstance = new Timer();

            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    allLog();
                }
            };

            varTimerInstance.scheduleAtFixedRate(task, 0, 5 * 1000);
        }
    }

private static void allLog() {

        if(varAds == null) {

            return;
        }

        Set<Map.Entry<Integer, qlaAdInterface>> adSet = null;

        // If the lock is busy the whole pass is skipped and the next tick tries again.
        if(varLock.tryLock() == true) {

            adSet = new HashSet<Map.Entry<Integer, qlaAdInterface>>(varAds.entrySet());
            varLock.unlock();
        }

        if(adSet == null)
            return;

        for(Iterator<Map.Entry<Integer, qlaAdInterface>> it = adSet.iterator(); it.hasNext();) {

            logAdInfo(it.next().getValue());
        }
    }

private static void logAdInfo(qlaAdInterface ad) {

        if(ad == null)
            return;

        // getAdIndex takes the lock again for each ad, so -1 can be printed as the index while
        // another thread holds it.
        qlaUtils.Log("Ad cpp index:%d\nAd type:%s\nAd position:%s\nAd size:%s", getAdIndex(ad), ad.adType.toString(), ad.mGetAdPosition().toString(), ad.mGetAdSize().toString());
    }
}

//--------------------------------------------------------------------------------------------------------------------------------------------------------
