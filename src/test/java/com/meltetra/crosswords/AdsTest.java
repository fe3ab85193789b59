package com.meltetra.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdInterface;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.util.adLayout;
import com.meltetra.qlibads.util.qlaAdEvents;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** qlibads as the game joins it, offline and with no readable config. */
public class AdsTest extends GameTestCase {

    @Test
    public void newGameAsksForTheInterstitialAndStillAppears() throws Exception {
        startGame();
        qlaAdInterface interstitial = (qlaAdInterface) getStatic(MainActivity.class, "_adInterstitial");
        assertEquals(activity, interstitial.delegate);
        assertEquals(true, field(interstitial, "varShow"));
        assertTrue(descriptor().words.length > 0);
    }

    @Test
    public void closingTheInterstitialGivesTheGameItsFocusBack() throws Exception {
        startGame();
        closeHelp();
        qlaAdInterface interstitial = (qlaAdInterface) getStatic(MainActivity.class, "_adInterstitial");
        List<qlaAd> ads = qlaAd.smAvaibleAds(qlaAdType.qlaAdTypeInterstitial);
        interstitial.mOnCloseAd(ads.get(1));
        assertNotNull(field(activity, "lostFocusTimer"));
        run(2500);
        assertNull(field(activity, "lostFocusTimer"));
    }

    @Test
    public void theActivityLifecycleReachesTheAdsObservers() throws Exception {
        startGame();
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        qlaAdEvents events = new qlaAdEvents();
        for (final String event : new String[]{qlaAdEvents.OnPause, qlaAdEvents.OnStop,
                qlaAdEvents.OnRestart, qlaAdEvents.OnStart, qlaAdEvents.OnResume, qlaAdEvents.OnDestroy})
            events.mStartObserver(event, params -> seen.add(event));
        run(300);
        controller.pause().stop().restart().start().resume();
        run(500);
        controller.pause().stop().destroy();
        run(500);
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(qlaAdEvents.OnPause, qlaAdEvents.OnStop,
                qlaAdEvents.OnRestart, qlaAdEvents.OnStart, qlaAdEvents.OnResume, qlaAdEvents.OnDestroy)));
    }

    @Test
    public void everyOtherAdTypeLoadsAndShowsWithoutBreakingTheGame() throws Exception {
        startGame();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (qlaAdType type : new qlaAdType[]{qlaAdType.qlaAdTypeBanner, qlaAdType.qlaAdTypeSmallBanner,
                qlaAdType.qlaAdTypeNative, qlaAdType.qlaAdTypeReward}) {
            int views = root.getChildCount();
            qlaAdInterface ad = qlaAdInterface.create(activity, type);
            assertNotNull(ad);
            ad.mLoadAdsWithPlist("QAd_and.cfg");
            ad.mShowAd(true);
            run(300);
            assertEquals(type == qlaAdType.qlaAdTypeReward ? views : views + 1, root.getChildCount());
            if (type != qlaAdType.qlaAdTypeReward)
                assertTrue(root.getChildAt(views) instanceof adLayout);
        }
        assertTrue(clue().length() > 0);
    }

    @Test
    public void eachTypeOffersItsNetworksInOrder() throws Exception {
        startGame();
        assertEquals("[qlaQmAdBanner, qlaAdMobBanner, qlaFaceBanner]", names(qlaAdType.qlaAdTypeBanner));
        assertEquals("[qlaQmAdNative, qlaAdMobNativeExpress, qlaFaceNative]", names(qlaAdType.qlaAdTypeNative));
        assertEquals("[qlaQmAdInterstitial, qlaAdMobInterstitial, qlaFaceInterstitial]", names(qlaAdType.qlaAdTypeInterstitial));
        assertEquals("[qlaAdMobRewardAd]", names(qlaAdType.qlaAdTypeReward));
    }

    private static String names(qlaAdType type) {
        List<String> names = new ArrayList<>();
        for (qlaAd ad : qlaAd.smAvaibleAds(type))
            names.add(ad.getClass().getSimpleName());
        return names.toString();
    }
}
