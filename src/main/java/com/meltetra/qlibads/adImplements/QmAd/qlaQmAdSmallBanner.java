/*
 * Variant of the in-house banner with a fixed 320 by 50 dp size instead of one derived from the
 * screen. Its loading, showing and callbacks come from qlaQmAdBanner.
 */
package com.meltetra.qlibads.adImplements.QmAd;

import android.view.View;
import android.view.ViewGroup;

import com.meltetra.qlibads.adHouse.qlaAdHouse;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;

@SuppressWarnings("ALL")
public class qlaQmAdSmallBanner extends qlaQmAdBanner {
    public qlaQmAdSmallBanner() {

    }

    protected qlaQmAdSmallBanner(qAdDelegate aDelegate, ViewGroup aParentView) {
        super(aDelegate, aParentView);
    }

    @Override
    public qlaAdType mGetType() {
        return qlaAdType.qlaAdTypeSmallBanner;
    }

    /**
     * Follows the same steps as the parent's mLoadAd but uses this class's size. The parent's
     * shorter overloads also reach this override, so they get the fixed size too.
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

        varAdHouse.delegate = this;
        varAdHouse.url = url;
        varAdHouse.folderName = mGetAdFolderName();
        varAdHouse.setVisibility(View.VISIBLE);

        parentView.addView(varAdHouse);

        varAdHouse.loadAd();

        return 0;
    }

    /**
     * Private, so it does not replace the parent's mGetAdSize. Each of the 320 and 50 dp values is
     * converted to pixels by smDpToPx.
     */
    private CGSize mGetAdSize() {
        qlaUtils.smGetScreenSize();

        float width = 320;
        float height = 50;

        return CGSize.CGSizeMake(qlaUtils.smDpToPx(width), qlaUtils.smDpToPx(height));
    }
}
