/*
 * Singleton that initialises MobileAds once the ad plist has been loaded. Its private constructor
 * registers an observer for the "qLibAdOnEndLoadPlist" event, and each AdMob ad constructor calls
 * getInstance so that this observer exists. mAppDidEndLoadPlist then reads the "admobAppId" entry
 * and passes it to MobileAds.initialize.
 */
package com.meltetra.qlibads.adImplements.Admob;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.google.android.gms.ads.MobileAds;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdPlistManager;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.qlaAdEvents;

public class qlaAdMobConfig {

    /**
     * volatile so that the double-checked locking in getInstance gives other threads a fully
     * constructed instance.
     */
    private static volatile qlaAdMobConfig sSoleInstance;

    /**
     * Set before the entry's type and content are checked, so later calls return early even if the
     * first entry could not be used.
     */
    private boolean isSetAdmob = false;

    //private constructor.
    private qlaAdMobConfig(){
        // Set notification for plist load api
        qlaAd.smGetEventManager().mStartObserver("qLibAdOnEndLoadPlist", new qlaAdEvents.callbackInterface() {
            @Override
            public void onReceiveEvent(Object[] args) {

                // Setup
                mAppDidEndLoadPlist();

            }
        });
    }

    public static qlaAdMobConfig getInstance() {
        // The lock is taken only while the instance is unset, and the second check inside it keeps
        // two threads from each building an instance and registering the observer twice.
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (qlaAdMobConfig.class) {
                if (sSoleInstance == null) sSoleInstance = new qlaAdMobConfig();
            }
        }

        return sSoleInstance;
    }

    public void mAppDidEndLoadPlist(){

        Context context = qlaUtils.smGetContext();
        if (context == null){ qlaUtils.DLog("Invalid return of smGetContext();"); return ; }

        // 0.0 Validation for plist
        NSDictionary nsDictionary = qlaAdPlistManager.mSharedPlist().mGetPlist();
        if (nsDictionary == null)
            return ;

        // 0.1 Check plist hava "admobAppId"
        if (nsDictionary.containsKey("admobAppId") == false)
            return ;

        // 0.2 Check isSetAdmob is false
        if (isSetAdmob == true)
            return ;

        // 0.3 Set isSetAdmob is true
        isSetAdmob = true;

        // 1 setup admob
        NSObject nsObject = nsDictionary.objectForKey("admobAppId");
        // Only an NSString with non-empty content is used; any other type or an empty string
        // leaves MobileAds uninitialised while isSetAdmob stays true.
        if (nsObject != null){
            if(nsObject.getClass().equals(NSString.class)) {
                NSString setupString = (NSString)nsObject;
                if (setupString.getContent().length() > 0) {
                    MobileAds.initialize(context, setupString.getContent());
                }
            }
        }
    }
}
