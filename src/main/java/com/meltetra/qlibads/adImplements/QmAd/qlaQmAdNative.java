/*
 * Wraps an in-house view of a caller-chosen size as a native qlaAd inside parentView. Zip content
 * is prepared through the zip manager in mOnPropertiesUpdate. mLoadAd creates the view at the
 * given size and adds it, and the view's callbacks report loads, errors and clicks. varShow may be
 * set before any view exists: mLoadAd starts the view visible or gone according to it,
 * mShowAd(true) reloads, and onLoadAd displays the loaded view when a show is pending. mSetSize
 * can resize the view after loading.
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
public class qlaQmAdNative extends qlaAd implements qlaAdHouse.qlaAdHouseDelelegate, qlaAdHouseZipManager.qlaAdHouseZipManagerDelelegate {
    private qlaAdHouse varAdHouse;
    /**
     * The last size given to mLoadAd or mSetSize. mGetSize returns it, and it stays zero until one
     * of them sets it.
     */
    private CGSize varSize;
    private boolean varShow;
    private boolean varIsLoadAd;
    private qlaAdHouseZipManager varZipManager;

    public qlaQmAdNative() {

    }

    public qlaQmAdNative(qAdDelegate aDelegate, ViewGroup aParentView) {
        super(aDelegate, aParentView);
    }

    @Override
    public qlaAdType mGetType() {
        return qlaAdType.qlaAdTypeNative;
    }

    @Override
    public String mGetId() {
        return "qAdNative";
    }

    @Override
    protected void mInit() {
        super.mInit();
        varAdHouse = null;
        varSize = CGSize.SizeZero;
        varShow = false;
        varIsLoadAd = false;
        varZipManager = new qlaAdHouseZipManager(this);
    }

    /**
     * Not ready while a zip download is in progress.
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

        // The folder's stored version decides between downloading from url and loading the default
        // zip.
        if (qlaAdHouse.zipDownloadConditionsHaveBeenMetForAdVersion(version, mGetAdFolderName())) {
            varZipManager.downloadZipWith(url, defaultZipFileName);
        } else {
            varZipManager.loadDefaultZipFileWith(defaultZipFileName);
        }
    }

    /**
     * Returns 1 when a view exists, -7 without a parent view or with a zero size, -6 when the view
     * cannot be created, and 0 once loading has started. aId becomes adId.
     */
    @Override
    public int mLoadAd(String aId, CGSize aSize) {
        qlaUtils.ILog("loadAdHouse SDK:%s %s", qlaAdHouse.sdkVersion(), aId);

        if (varAdHouse != null) {
            return 1;
        }

        if (parentView == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return -7;
        }

        if (CGSize.EqualToSize(aSize, CGSize.SizeZero)) {
            qlaUtils.DLog("Invalid size");
            return -7;
        }

        varSize = aSize;
        qlaUtils.DLog("AdSize:%s", varSize.toString());
        adId = aId;

        varAdHouse = qlaAdHouse.createAd(varSize);
        if (varAdHouse == null) {
            qlaUtils.DLog("Bad allocation");
            return -6;
        }

        varAdHouse.delegate = this;
        varAdHouse.url = url;
        varAdHouse.folderName = mGetAdFolderName();
        // A show requested through mShowAd before loading makes the view start visible; otherwise
        // it starts gone.
        varAdHouse.setVisibility(varShow ? View.VISIBLE : View.GONE);

        parentView.addView(varAdHouse);

        varAdHouse.loadAd();

        return 0;
    }

    /**
     * Returns -2 when nothing is loaded. Otherwise it unloads and drops the view, then reports a
     * close to the delegate.
     */
    @Override
    public int mUnloadAd() {
        qlaUtils.ILog("unloadAdHouse:%s", adId);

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

    @Override
    public void mShowAd(boolean aShow) {
        if (aShow) {
            qlaUtils.ILog("mShowAd:%s", adId);
        }

        // Stored before the null check, so a request made before mLoadAd still sets the starting
        // visibility.
        varShow = aShow;

        if (varAdHouse == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        // Read before hiding, so a close is reported only when the view was visible. Showing
        // reloads and leaves the display to onLoadAd.
        boolean aMustHide = mIsShowing();

        if (aShow) {
            varAdHouse.loadAd();
        } else {
            varAdHouse.mShowAd(varShow, mGetId() + "_" + adId);
        }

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

    /**
     * The size is kept even without a view. An existing view is resized at once, and a later
     * mLoadAd with a non-zero size replaces the kept size.
     */
    @Override
    public void mSetSize(CGSize aSize) {
        varSize = aSize;

        if (varAdHouse != null) {
            varAdHouse.mSetSize(varSize);
        }
    }

    @Override
    public CGSize mGetSize() {
        return varSize;
    }

    private void mClose() {
        if (delegate != null) {
            delegate.mOnCloseAd(this);
        }
    }

    /**
     * Stores version under this folder name for the check in mOnPropertiesUpdate. It then reloads
     * an existing view and reports a received ad.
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
        // The delegate is notified on the first load after each mLoadAd. Reloads from
        // mShowAd(true) skip it.
        if (!varIsLoadAd) {
            varIsLoadAd = true;

            if (delegate != null) {
                delegate.mOnReceiveAd(this);
            }
        }

        // A pending show is applied once the content has loaded, tagged with the id and adId; for
        // example, an adId of home gives qAdNative_home.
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
     * All actions from the view are reported as clicks, and aParams is dropped.
     */
    @Override
    public void onAd(qlaAdHouse aAdHouse, String aParams) {
        if (delegate != null) {
            delegate.mOnEventAd(this, qlaEvent.qlaEventClick, "QmAdNative");
        }
    }

    public String mGetAdFolderName() {
        return "adCustom";
    }

    @Override
    public boolean mIsQmAdNetwork() {
        return true;
    }
}
