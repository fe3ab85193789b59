/*
 * Base class for a single ad placement, plus static helpers that build the candidate ads for a
 * type and configure and rank them from a plist. Callers get fresh subclass instances from
 * smAvailableAds and call init to bind a delegate and parent view and set defaults through mInit.
 * They then pass the ads, keyed by tag, to smSetAdsOrder, which copies each matching plist entry
 * onto its ad, calls mOnPropertiesUpdate and returns the ads sorted by descending priority.
 * Loading is gated by mConditionsHaveBeenMet, and most instance methods here are no-op or
 * fixed-value defaults for subclasses to override. One static event manager is shared by every ad.
 */
package com.meltetra.qlibads;

import android.view.ViewGroup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.meltetra.qlibads.adImplements.Admob.qlaAdMobBanner;
import com.meltetra.qlibads.adImplements.Admob.qlaAdMobInterstitial;
import com.meltetra.qlibads.adImplements.Admob.qlaAdMobNativeExpress;
import com.meltetra.qlibads.adImplements.Admob.qlaAdMobRewardAd;
import com.meltetra.qlibads.adImplements.Admob.qlaAdMobSmallBanner;
import com.meltetra.qlibads.adImplements.Face.qlaFaceBanner;
import com.meltetra.qlibads.adImplements.Face.qlaFaceInterstitial;
import com.meltetra.qlibads.adImplements.Face.qlaFaceNative;
import com.meltetra.qlibads.adImplements.Face.qlaFaceSmallBanner;
import com.meltetra.qlibads.adImplements.QmAd.qlaQmAdBanner;
import com.meltetra.qlibads.adImplements.QmAd.qlaQmAdInterstitial;
import com.meltetra.qlibads.adImplements.QmAd.qlaQmAdNative;
import com.meltetra.qlibads.adImplements.QmAd.qlaQmAdSmallBanner;
import com.meltetra.qlibads.util.CGPoint;
import com.meltetra.qlibads.util.CGRect;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class qlaAd {
    /*Exit flags for qAdDelegate */
    public static final int KQ_ADINT_AD_LOADED = 1;
    public static final int KQ_ADINT_AD_ISNT_YOUR_TIME_TO_SHOW = 2;

    /**
     * Static, so one event manager instance is shared across all ads and handed out by
     * smGetEventManager.
     */
    private static final qlaAdEvents varEventsManager = new qlaAdEvents();
    /**
     * Both fields are assigned only through init; parentView supplies the size that mGetCenter
     * uses and may be null.
     */
    public qAdDelegate delegate = null;
    public ViewGroup parentView = null;



    /**
     * Set from the plist's adId string by smSetAdsOrder; the no-argument mLoadAd loads with this
     * value.
     */
    public String adId = null;
    /**
     * Higher values sort first in smSetAdsOrder; plist values below 0 are clamped to 0, and mInit
     * resets it to 0.
     */
    public int priority = -1;
    public String url = null;//optional url
    public String defaultLanguage = null;
    public ArrayList<String> suportedLanguages = null;

    public boolean enabled = false;
    public String defaultZipFileName = null;
    /**
     * -1111111 marks an ad that has never been initialized; mInit changes it to -1, and only a
     * real (floating-point) plist number replaces it.
     */
    public float version = -1111111;
    /**
     * Stays within 0..100 once it is set from the plist; mInit defaults it to 100.
     */
    public int percentageDisplay = -1;

    /**
     * Instances built this way, as in smAvailableAds, keep the sentinel field values until init is
     * called.
     */
    protected qlaAd() {

    }

    /**
     * Used by create; it runs init immediately, so the ad starts with a delegate and default
     * properties.
     */
    protected qlaAd(qAdDelegate delegate, ViewGroup parentView) {
        this.init(delegate, parentView);
    }

    /**
     * Returns null instead of an ad when delegate is null; a null parentView is accepted, and
     * mGetCenter then returns PointZero.
     */
    public static qlaAd create(qAdDelegate delegate, ViewGroup parentView) {
        if (delegate == null) {
            qlaUtils.ELog("Invalid input");
            return null;
        }
        return new qlaAd(delegate, parentView);
    }

    public String mGetId() {
        return "qlaAdInterface";
    }

    public static qlaAdEvents smGetEventManager() {
        return varEventsManager;
    }

    public static void Pause() {
    }

    public static void Resume() {
    }

    public static void Destroy() {
    }

    /************************************************
     *
     * Init methods
     *
     *************************************************/
    public void init(qAdDelegate delegate, ViewGroup parentView) {
        this.delegate = delegate;
        this.parentView = parentView;
        // mInit runs last and overwrites priority, enabled, url, the languages, zip name, version
        // and percentage, so calling init after smSetAdsOrder discards every value applied from
        // the plist.
        this.mInit();
    }

    protected void mInit() {
        //default values in case that these values are not readed in the plist
        this.priority = 0;
        this.enabled = true;
        this.url = null;
        this.defaultLanguage = "en";
        this.suportedLanguages = null;
        this.defaultZipFileName = null;
        this.version = -1;
        this.percentageDisplay = 100;
    }

    /************************************************
     *
     *  Interruption methods
     *
     * *************************************************/
    //subclass here other important conditions
    public boolean mConditionsHaveBeenMet() {
        // Network availability is checked before the enabled flag, so an offline device fails the
        // check even for an enabled ad.
        if (!qlaUtils.smIsNetworkAvailable()) return false;
        return enabled;
    }

    /*This property indicates if this ad is really available.*/
    public boolean mIsAdAvailable() {
        // Always false here; only an override can report an ad as available.
        return false;
    }

    public boolean mIsShowing() {
        return false;
    }

    public void mShowAd(boolean shown) {
    }

    /***************************************************
     *
     *   Loading methods
     *
     *****************************************************/
    public int mLoadAd() {
        // Chains to the one-argument form and then to the two-argument form with CGSize.SizeZero,
        // using the adId field set from the plist.
        return mLoadAd(adId);
    }

    public int mLoadAd(String adId) {
        return mLoadAd(adId, CGSize.SizeZero);
    }

    /*Returns a flag value that informs about the loading process*/
    public int mLoadAd(String adId, CGSize size) {
        // Returns -3 when the network is down or the ad is disabled, and 0 when the base checks
        // pass, so an overriding subclass can call this first to reuse that gate.
        if (!this.mConditionsHaveBeenMet()) {
            qlaUtils.ELog("The Conditions Haven't Been Met");
            return -3;
        }
        return 0;
    }

    //Called after the plist properties have been applied to this ad
    public void mOnPropertiesUpdate() {

    }

    public int mUnloadAd() {
        // Fixed -5 result for ads that do not override unloading.
        return -5;
    }

    public void mSetRect(CGRect rect) {
        // A rect equal to RectZero is rejected with a log and leaves position and size unchanged;
        // otherwise the position is applied before the size.
        if (CGRect.EqualToRect(rect, CGRect.RectZero)) {
            qlaUtils.ELog("Invalid input");
            return;
        }
        this.mSetPosition(rect.origin());
        this.mSetSize(rect.size());
    }

    public void mSetPosition(CGPoint position) {
    }

    public CGSize mGetSize() {
        return CGSize.SizeZero;
    }

    public void mSetSize(CGSize size) {
    }

    public qlaAdType mGetType() {
        return qlaAdType.qlaAdTypeBanner;
    }

    public CGPoint mGetCenter(CGSize size) {
        if (this.parentView == null) return CGPoint.PointZero;
        // Half the parent's free space plus half the ad's size reduces to the parent's midpoint: a
        // 400x800 parent with a 100x50 ad gives (150+50, 375+25) = (200, 400), whatever the ad
        // size.
        return CGPoint.CGPointMake((this.parentView.getWidth() - size.width) * 0.5f + size.width * 0.5f,
                (this.parentView.getHeight() - size.height) * 0.5f + size.height * 0.5f);
    }

    /**************************************************
     *
     *   Track the influence in the other ad methods
     *
     *
     ***************************************************/
    public boolean mIsQmAdNetwork() {
        return false;
    }

    protected boolean mIsDebugMode() {
        return qlaUtils.smGetQlaIsDebug();
    }

    /**
     * Changes the given ads in place from their plist entries and returns a new list of the same
     * instances ordered by priority. It returns null for a null or empty map, a null manager, an
     * unvalidated manager or a missing plist; the map keys are the tags looked up in the plist's
     * ads array.
     */
    public static List<qlaAd> smSetAdsOrder(Map<String, qlaAd> dictionaryOfAds, qlaAdPlistManager plistManager) {
        if (dictionaryOfAds == null) {
            qlaUtils.DLog("Invalid input");
            return null;
        }

        if (dictionaryOfAds.size() == 0) {
            qlaUtils.DLog("Invalid input");
            return null;
        }

        if (plistManager == null) {
            qlaUtils.DLog("Invalid input");
            return null;
        }

        if (!plistManager.mAreYouValidated()) {
            qlaUtils.DLog("Invalid input");
            return null;
        }

        NSDictionary plist = plistManager.mGetPlist();
        //get ads plist
        if (plist == null) {
            qlaUtils.DLog("Invalid input");
            return null;
        }

        NSDictionary adDescription = null;
        NSObject unknown = null;

        int priority = 0;
        boolean enabled = true;

        qlaAd auxAd = null;
        String tag = "";
        for (Map.Entry<String, qlaAd> entry : dictionaryOfAds.entrySet()) {
            tag = entry.getKey();
            auxAd = entry.getValue();

            // Ads with no entry for their tag keep their current values and do not get
            // mOnPropertiesUpdate.
            adDescription = qlaAd.smGetAdDescriptionWithTag(tag, plist);
            //If rule exists then overwrite it

            if (adDescription != null) {
                //Get the adId
                unknown = adDescription.get("adId");
                // Each key is applied only when its value has exactly the expected plist class
                // and, for strings, is non-empty; any other value leaves the field as it was.
                if (unknown != null && unknown.getClass().equals(NSString.class)) {
                    NSString adIdObject = (NSString) unknown;
                    if (adIdObject != null) {
                        if (adIdObject.getContent().length() > 0)
                            auxAd.adId = adIdObject.getContent();
                    }
                }

                //Get the priority
                unknown = adDescription.get("priority");
                if (unknown != null && unknown.getClass().equals(NSNumber.class)) {
                    priority = ((NSNumber) unknown).intValue();

                    // A plist priority of -4 becomes 0, the lowest rank.
                    if (priority < 0) priority = 0;// the low priority is 0

                    auxAd.priority = priority;
                }

                unknown = adDescription.get("enabled");
                if (unknown != null && unknown.getClass().equals(NSNumber.class)) {
                    enabled = ((NSNumber) unknown).boolValue();
                    auxAd.enabled = enabled;
                }

                unknown = adDescription.get("url");
                if (unknown != null && unknown.getClass().equals(NSString.class)) {
                    String str = ((NSString) unknown).getContent();
                    if (str.length() > 0)
                        auxAd.url = str;
                }

                unknown = adDescription.get("defaultZipFileName");
                if (unknown != null && unknown.getClass().equals(NSString.class)) {
                    String str = ((NSString) unknown).getContent();
                    if (str.length() > 0) auxAd.defaultZipFileName = str;
                }

                unknown = adDescription.get("percentageDisplay");
                if (unknown != null && unknown.getClass().equals(NSNumber.class)) {
                    int value = ((NSNumber) unknown).intValue();
                    // Clamps into 0..100, so 150 becomes 100 and -20 becomes 0.
                    if (value < 0) value = 0;
                    if (value > 100) value = 100;
                    auxAd.percentageDisplay = value;
                }

                unknown = adDescription.get("version");
                if (unknown != null && unknown.getClass().equals(NSNumber.class)) {
                    NSNumber number = (NSNumber) unknown;
                    // Only a real number is used: 2.5 sets version to 2.5, while an integer 2 is
                    // ignored.
                    if (number.isReal())
                        auxAd.version = number.floatValue();
                }

                unknown = adDescription.get("defaultLanguage");
                if (unknown != null && unknown.getClass().equals(NSString.class)) {
                    NSString string = (NSString) unknown;
                    if (string.getContent().length() > 0)
                        auxAd.defaultLanguage = string.getContent();
                }

                unknown = adDescription.get("suportedLanguages");
                if (unknown != null && unknown.getClass().equals(NSArray.class)) {
                    NSArray languagesArray = (NSArray) unknown;
                    // A non-empty array replaces the existing list contents, while an empty array
                    // keeps the previous list; non-string elements are skipped, so the result can
                    // still be empty.
                    if (languagesArray != null && languagesArray.count() > 0) {
                        if (auxAd.suportedLanguages == null) {
                            auxAd.suportedLanguages = new ArrayList<>();
                        } else {
                            auxAd.suportedLanguages.clear();
                        }
                        for (NSObject ob : languagesArray.getArray()) {
                            if (ob != null && ob.getClass().equals(NSString.class)) {
                                String language = ((NSString) ob).getContent();
                                auxAd.suportedLanguages.add(language);
                            }
                        }
                    }
                }

                //after set the ad properties we call the mOnPropertiesUpdate method
                auxAd.mOnPropertiesUpdate();
            }
        }

        // Sorting a copy of the entries leaves the caller's map untouched.
        List<Map.Entry<String, qlaAd>> list = new LinkedList<Map.Entry<String, qlaAd>>(dictionaryOfAds.entrySet());

        //sorts higher priority first
        Collections.sort(list, new Comparator<Map.Entry<String, qlaAd>>() {
            public int compare(Map.Entry<String, qlaAd> o1,
                               Map.Entry<String, qlaAd> o2) {
                // Descending order: priorities 3, 0, 5 come out as 5, 3, 0. Collections.sort is
                // stable, so ads with equal priorities keep the map's iteration order.
                return (o2.getValue().priority - o1.getValue().priority);
            }
        });

        // Converting sorted ads into List of ads
        List<qlaAd> sortedAds = new ArrayList<>();
        for (Map.Entry<String, qlaAd> aux : list) {
            sortedAds.add(aux.getValue());
        }

        return sortedAds;
    }

    /**
     * Finds the first dictionary in the plist's top-level ads array whose tag string equals the
     * given tag. It returns null for a null or empty tag, a null plist, no ads key, a null ads
     * value or no match; the ads value is expected to be an array of dictionaries, as the casts
     * require.
     */
    private static NSDictionary smGetAdDescriptionWithTag(String tag,
                                                          NSDictionary plist) {

        if (tag == null) return null;
        if (tag.length() == 0) return null;
        if (plist == null) return null;

        Map<String, NSObject> entries = plist.getHashMap();
        for (Map.Entry<String, NSObject> entry : entries.entrySet()) {
            String key = entry.getKey();
            NSObject value = entry.getValue();

            if (key == null) continue;

            if (key.compareTo("ads") == 0) {
                if (value == null) return null;
                NSArray array = (NSArray) value;//get Ads array

                for (NSObject anAdArray : array.getArray()) {
                    NSDictionary anAdDic = (NSDictionary) anAdArray;
                    NSObject tagObject = anAdDic.get("tag");

                    if (tagObject != null && tagObject.getClass().equals(NSString.class)) {
                        NSString str = (NSString) tagObject;

                        if (str.getContent().compareTo(tag) == 0)
                            return anAdDic;
                    }
                }
                // Map keys are unique, so the scan stops after the ads key whether or not a tag
                // matched.
                break;

            }
        }
        return null;
    }

    /****************************************************
     *
     * Static methods to get the available ads
     *
     ****************************************************/



    //Lists the ads available for the given type
    public static List<qlaAd> smAvailableAds(qlaAdType type) {
        // Requires the application context to be set in qlaUtils; without it no candidates are
        // built and null is returned.
        if (qlaUtils.smGetContext() == null) {
            qlaUtils.ELog("Invalid return of qlaUtils.smGetContext();");
            return null;
        }

        //Get the ad variable name
        String adType = qlaAd.smGetAvailableAdVarName(type);
        if (adType == null) {
            qlaUtils.ELog("Invalid ad variable name");
            return null;
        }

        // Each call builds new instances in a fixed order, qlaQmAd first, then qlaAdMob, then
        // qlaFace; the reward type has only the qlaAdMobRewardAd candidate. These instances keep
        // their sentinel values until init is called on them.
        List<qlaAd> availableAds = new ArrayList<>();

        if (type == qlaAdType.qlaAdTypeBanner) {
            availableAds.add(new qlaQmAdBanner());
            availableAds.add(new qlaAdMobBanner());
            availableAds.add(new qlaFaceBanner());
        } else if (type == qlaAdType.qlaAdTypeSmallBanner) {
            availableAds.add(new qlaQmAdSmallBanner());
            availableAds.add(new qlaAdMobSmallBanner());
            availableAds.add(new qlaFaceSmallBanner());
        } else if (type == qlaAdType.qlaAdTypeNative) {
            availableAds.add(new qlaQmAdNative());
            availableAds.add(new qlaAdMobNativeExpress());
            availableAds.add(new qlaFaceNative());
        } else if (type == qlaAdType.qlaAdTypeInterstitial) {
            availableAds.add(new qlaQmAdInterstitial());
            availableAds.add(new qlaAdMobInterstitial());
            availableAds.add(new qlaFaceInterstitial());
        } else if (type == qlaAdType.qlaAdTypeReward) {
            availableAds.add(new qlaAdMobRewardAd());
        }

        return availableAds;
    }

    /****************************************************
     *
     * Private methods
     *
     ****************************************************/
    private static String smGetAvailableAdVarName(qlaAdType adType) {
        // Maps each type to a constant name; the banner case and any other value both give
        // BANNER_AD.
        String adVarName = "BANNER_AD";
        switch (adType) {
            case qlaAdTypeSmallBanner:
                adVarName = "SMALLBANNER_AD";
                break;
            case qlaAdTypeInterstitial:
                adVarName = "INTERSTITIAL_AD";
                break;
            case qlaAdTypeNative:
                adVarName = "NATIVE_AD";
                break;
            case qlaAdTypeReward:
                adVarName = "REWARDED_AD";
                break;
            case qlaAdTypeBanner:
            default:
                adVarName = "BANNER_AD";
                break;
        }
        return adVarName;
    }
}
