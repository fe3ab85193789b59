// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, not served by the
// registry): each load answers as an unfilled request, so it never loads and never shows.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerUnfilled(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
