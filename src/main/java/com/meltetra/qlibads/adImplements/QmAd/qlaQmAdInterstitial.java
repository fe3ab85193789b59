/*
 * Wraps an in-house full-screen interstitial as a qlaAd that has no parent view. Its content is
 * prepared through the same zip manager flow as the other in-house ads. mLoadAd creates the
 * interstitial and starts loading it, and its callbacks drive availability, display and close
 * reports. varShow holds the requested state: mShowAd shows only after onLoadAd has set
 * varIsAdAvailable, and onLoadAd replays a pending request. varIsLoadAd keeps onLoadAd's receive
 * notice to the first successful load.
 */
package com.meltetra.qlibads.adImplements.QmAd;

import com.meltetra.qlibads.adHouse.qlaAdHouse;
import com.meltetra.qlibads.adHouse.qlaAdHouseInterstitial;
import com.meltetra.qlibads.adHouse.qlaAdHouseZipManager;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;

@SuppressWarnings("ALL")
public class qlaQmAdInterstitial extends qlaAd implements qlaAdHouseInterstitial.qlaAdHouseInterstitialDelelegate, qlaAdHouseZipManager.qlaAdHouseZipManagerDelelegate {
    private qlaAdHouseInterstitial varAdHouse;
    private boolean varShow;
    /**
     * Set only by onLoadAd and cleared by mUnloadAd; mShowAd will not display anything before it
     * is true.
     */
    private boolean varIsAdAvailable;
    private qlaAdHouseZipManager varZipManager;
    private boolean varIsLoadAd;

    public qlaQmAdInterstitial() {

    }

    protected qlaQmAdInterstitial(qAdDelegate aDelegate) {
        super(aDelegate, null);
    }

    @Override
    public qlaAdType mGetType() {
        return qlaAdType.qlaAdTypeInterstitial;
    }

    @Override
    public String mGetId() {
        return "qAdInterstitial";
    }

    @Override
    protected void mInit() {
        super.mInit();
        varAdHouse = null;
        varShow = false;
        varIsAdAvailable = false;
        varIsLoadAd = false;
        varZipManager = new qlaAdHouseZipManager(this);
    }

    /**
     * Besides no download running, the base enabled flag must also be set.
     */
    @Override
    public boolean mConditionsHaveBeenMet() {
        if (varZipManager == null) {
            qlaUtils.DLog("Invalid internal zip manager");
            return false;
        }

        return !varZipManager.processingDownload() && enabled;
    }

    @Override
    public void mOnPropertiesUpdate() {
        if (varZipManager == null) {
            qlaUtils.DLog("Invalid internal zip manager");
            return;
        }

        if (defaultLanguage == null) {
            qlaUtils.DLog("Invalid internal default langage");
            return;
        }

        if (suportedLanguages == null) {
            qlaUtils.DLog("Invalid internal suported languages");
            return;
        }

        if (suportedLanguages.size() == 0) {
            qlaUtils.DLog("Invalid internal size of suported languages");
            return;
        }

        if (url == null) {
            qlaUtils.DLog("Invalid internal zip url");
            return;
        }

        if (defaultZipFileName == null) {
            qlaUtils.DLog("Invalid internal default zip name");
            return;
        }

        varZipManager.defaultLanguage = defaultLanguage;
        varZipManager.suportedLanguages = suportedLanguages;

        // The stored version for this folder decides between downloading from url and loading the
        // default zip.
        if (qlaAdHouse.zipDownloadConditionsHaveBeenMetForAdVersion(version, mGetAdFolderName())) {
            varZipManager.downloadZipWith(url, defaultZipFileName);
        } else {
            varZipManager.loadDefaultZipFileWith(defaultZipFileName);
        }
    }

    /**
     * aId and aSize are not used. Returns 1 when an interstitial already exists, -6 when it cannot
     * be created, and 0 once loading has started.
     */
    @Override
    public int mLoadAd(String aId, CGSize aSize) {
        qlaUtils.ILog("loadQmAdInterstitial SDK:%s", qlaAdHouseInterstitial.sdkVersion());

        if (varAdHouse != null) {
            return 1;
        }

        varAdHouse = qlaAdHouseInterstitial.createAd();
        if (varAdHouse == null) {
            qlaUtils.DLog("Bad allocation");
            return -6;
        }

        varAdHouse.delegate = this;
        varAdHouse.url = url;
        varAdHouse.folderName = mGetAdFolderName();
        // The interstitial also receives the ad version, alongside the url and folder name.
        varAdHouse.adVersion = version;

        varAdHouse.folderName = mGetAdFolderName();

        varAdHouse.loadAd();

        return 0;
    }

    /**
     * Returns -2 when nothing is loaded. The delegate is detached first, so later callbacks from
     * the discarded interstitial no longer reach this wrapper. A showing ad is then closed and
     * availability is cleared.
     */
    @Override
    public int mUnloadAd() {
        qlaUtils.ILog("unloadQmAdInterstitial");

        if (varAdHouse == null) {
            return -2;
        }

        varAdHouse.delegate = null;

        if (varShow) {
            varShow = false;
            varAdHouse.mClose();
        }

        varIsAdAvailable = false;

        varAdHouse = null;

        return 0;
    }

    @Override
    public void mShowAd(boolean aShow) {
        if (varAdHouse == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        // The request is stored before the availability check, so a show asked for early is kept
        // until onLoadAd replays it.
        varShow = aShow;

        if (varShow) {
            if (mIsAdAvailable()) {
                varAdHouse.mShow();
            }
        } else {
            // Closing is asked only of an interstitial that is loaded and reports itself showing.
            if (mIsAdAvailable() && varAdHouse.mIsShowing()) {
                varAdHouse.mClose();
            }
        }
    }

    /**
     * Reports the requested state held in varShow, not what the interstitial itself displays.
     */
    @Override
    public boolean mIsShowing() {
        if (varAdHouse == null) {
            return false;
        }

        return varShow;
    }

    @Override
    public boolean mIsAdAvailable() {
        if (varAdHouse == null) {
            return false;
        }

        return varIsAdAvailable;
    }

    @Override
    public void onReceiveZip(String aPath) {
        qlaAdHouse.setAdVersionWithIdentifier(mGetAdFolderName(), version);
        qlaUtils.DLog("onReceiveZip path:%s", aPath);

        if (varAdHouse != null) {
            varAdHouse.loadAd();
        }

        if (delegate != null) {
            delegate.mOnReceiveAd(this);
        }
    }

    @Override
    public void onReceiveZipError(String aError) {
        qlaUtils.DLog("onReceiveZipError:%s", aError);
    }

    @Override
    public void onLoadAd(qlaAdHouseInterstitial aAdHouse) {
        // Availability is set before the replay so that the mIsAdAvailable check in mShowAd
        // passes. For example, mShowAd(true) before loading only stores the request, and this call
        // then displays it.
        varIsAdAvailable = true;

        if (varShow) {
            mShowAd(varShow);
        }

        if (!varIsLoadAd) {
            varIsLoadAd = true;

            if (delegate != null) {
                delegate.mOnReceiveAd(this);
            }
        }
    }

    @Override
    public void onLoadAd(qlaAdHouseInterstitial aAdHouse, String aError) {
        if (delegate != null) {
            delegate.mOnReceiveAd(this, aError);
        }
    }

    /**
     * A close reported by the interstitial is forwarded to the delegate.
     */
    @Override
    public void onCloseAd(qlaAdHouseInterstitial aAdHouse) {
        if (delegate != null) {
            delegate.mOnCloseAd(this);
        }
    }

    /**
     * Every action from the interstitial is reported as a click, and aParams is dropped.
     */
    @Override
    public void onAd(qlaAdHouseInterstitial aAdHouse, String aParams) {
        if (delegate != null) {
            delegate.mOnEventAd(this, qlaEvent.qlaEventClick, "QmAdInterstitial");
        }
    }

    public String mGetAdFolderName() {
        return "adInterstitial";
    }

    @Override
    public boolean mIsQmAdNetwork() {
        return true;
    }
}
