/*
 * Wraps an in-house banner view as a qlaAd. mOnPropertiesUpdate checks the ad properties and has
 * the zip manager either download a fresh zip or load the default one. mLoadAd creates the view at
 * a screen-derived size, adds it to parentView and starts loading, and the view reports back
 * through the onLoadAd overloads and onAd. varShow carries a show request across reloads, so
 * mShowAd(true) reloads and onLoadAd performs the display. varIsLoadAd limits onLoadAd's receive
 * notice to one per load, and mUnloadAd resets both flags before dropping the view.
 */
package com.meltetra.qlibads.adImplements.QmAd;

import android.view.View;
import android.view.ViewGroup;

import com.meltetra.qlibads.adHouse.qlaAdHouse;
import com.meltetra.qlibads.adHouse.qlaAdHouseZipManager;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;

@SuppressWarnings("ALL")
public class qlaQmAdBanner extends qlaAd implements qlaAdHouse.qlaAdHouseDelelegate, qlaAdHouseZipManager.qlaAdHouseZipManagerDelelegate {
    /**
     * The in-house view; null means nothing is loaded. It is protected so a subclass can build it
     * in its own mLoadAd.
     */
    protected qlaAdHouse varAdHouse;
    protected CGSize varSize;
    private boolean varIsLoadAd;
    private qlaAdHouseZipManager varZipManager;
    /**
     * Requested visibility, read by onLoadAd to display the view once its content has loaded.
     */
    private boolean varShow;

    public qlaQmAdBanner() {

    }

    protected qlaQmAdBanner(qAdDelegate aDelegate, ViewGroup aParentView) {
        super(aDelegate, aParentView);
    }

    @Override
    public qlaAdType mGetType() {
        return qlaAdType.qlaAdTypeBanner;
    }

    @Override
    public String mGetId() {
        return "qAdBanner";
    }

    @Override
    protected void mInit() {
        super.mInit();
        varAdHouse = null;
        varSize = CGSize.SizeZero;
        varIsLoadAd = false;
        varShow = false;
        varZipManager = new qlaAdHouseZipManager(this);
    }

    /**
     * Ads are reported not ready while the zip manager is still downloading, and also when there
     * is no manager.
     */
    @Override
    public boolean mConditionsHaveBeenMet() {
        if (varZipManager == null) {
            qlaUtils.DLog("Invalid internal zip manager");
            return false;
        }

        return !varZipManager.processingDownload();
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

        // zipDownloadConditionsHaveBeenMetForAdVersion decides, from version and the folder name,
        // whether to download from url or to fall back to the default zip file.
        if (qlaAdHouse.zipDownloadConditionsHaveBeenMetForAdVersion(version, mGetAdFolderName())) {
            varZipManager.downloadZipWith(url, defaultZipFileName);
        } else {
            varZipManager.loadDefaultZipFileWith(defaultZipFileName);
        }
    }

    @Override
    public int mLoadAd() {
        return mLoadAd(adId);
    }

    @Override
    public int mLoadAd(String aId) {
        return mLoadAd(aId, mGetAdSize());
    }

    /**
     * Returns 1 when a view already exists, -7 without a parent view, -6 when the view cannot be
     * created, and 0 once loading has started. aSize is not used: the size always comes from
     * mGetAdSize.
     */
    @Override
    public int mLoadAd(String aId, CGSize aSize) {
        qlaUtils.ILog("loadAdHouse SDK:%s", qlaAdHouse.sdkVersion());

        CGSize aAdSize = mGetAdSize();

        if (varAdHouse != null) {
            return 1;
        }

        if (parentView == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return -7;
        }

        varSize = aAdSize;

        varAdHouse = qlaAdHouse.createAd(varSize);
        if (varAdHouse == null) {
            qlaUtils.DLog("Bad allocation");
            return -6;
        }

        // The delegate is wired before loadAd so that load results reach onLoadAd.
        varAdHouse.delegate = this;
        varAdHouse.url = url;
        varAdHouse.folderName = mGetAdFolderName();
        varAdHouse.setVisibility(View.VISIBLE);

        parentView.addView(varAdHouse);

        varAdHouse.loadAd();

        return 0;
    }

    /**
     * Returns -2 when nothing is loaded. Otherwise it unloads the view, drops it so that mLoadAd
     * can build a new one, and reports a close to the delegate.
     */
    @Override
    public int mUnloadAd() {
        qlaUtils.ILog("unloadAdHouse");

        if (varAdHouse == null) {
            return -2;
        }

        varShow = false;
        // The next load tells the delegate again.
        varIsLoadAd = false;

        varAdHouse.unloadAd();
        varAdHouse = null;

        mClose();

        return 0;
    }

    /**
     * Showing reloads the view and leaves the display to onLoadAd through varShow. Hiding goes
     * straight to the view, and a close is reported only when the view was visible before the
     * call.
     */
    @Override
    public void mShowAd(boolean aShow) {
        if (varAdHouse == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        boolean aMustHide = mIsShowing();

        if (aShow) {
            varAdHouse.loadAd();
        } else {
            varAdHouse.mShowAd(aShow, mGetId() + "_" + adId);
        }

        varShow = aShow;

        if (aMustHide && !aShow) {
            mClose();
        }
    }

    @Override
    public boolean mIsShowing() {
        if (varAdHouse == null) {
            return false;
        }

        return varAdHouse.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean mIsAdAvailable() {
        if (varAdHouse == null) {
            return false;
        }

        return varAdHouse.loaded();
    }

    @Override
    public CGSize mGetSize() {
        return mGetAdSize();
    }

    private void mClose() {
        if (delegate != null) {
            delegate.mOnCloseAd(this);
        }
    }

    /**
     * Stores version under the folder name, the same key the check in mOnPropertiesUpdate passes.
     * It then reloads any existing view with the new content and reports a received ad.
     */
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
    public void onLoadAd(qlaAdHouse aAdHouse) {
        // The delegate hears about a received ad only on the first load after each mLoadAd.
        // Reloads from mShowAd(true) do not repeat it.
        if (!varIsLoadAd) {
            varIsLoadAd = true;

            if (delegate != null) {
                delegate.mOnReceiveAd(this);
            }
        }

        // Now that the content is loaded, a pending show request is applied, tagged with the id
        // and adId.
        if (varShow) {
            varAdHouse.mShowAd(varShow, mGetId() + "_" + adId);
        }
    }

    @Override
    public void onLoadAd(qlaAdHouse aAdHouse, String aError) {
        if (delegate != null) {
            delegate.mOnReceiveAd(this, aError);
        }
    }

    /**
     * Every action from the view is reported as a click, and aParams is not passed on.
     */
    @Override
    public void onAd(qlaAdHouse aAdHouse, String aParams) {
        if (delegate != null) {
            delegate.mOnEventAd(this, qlaEvent.qlaEventClick, "qlaQmAdBanner");
        }
    }

    /**
     * The width is the shorter screen side, so a 1080 by 1920 screen gives 1080 in either
     * orientation. The height is 50 dp converted by smDpToPx.
     */
    private CGSize mGetAdSize() {
        CGSize size = qlaUtils.smGetScreenSize();

        return CGSize.CGSizeMake(Math.min(size.width, size.height), qlaUtils.smDpToPx(50));
    }

    public String mGetAdFolderName() {
        return "adBanner";
    }

    @Override
    public boolean mIsQmAdNetwork() {
        return true;
    }
}
