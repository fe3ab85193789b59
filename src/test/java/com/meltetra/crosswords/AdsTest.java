/*
 * Robolectric tests that drive qlibads from inside a started game. They cover the interstitial the
 * game asks for, lifecycle and named events reaching qlaAdEvents observers, the order of networks
 * for each ad type, the house ad's JavaScript bridge, the drawing of adLayout and
 * ProgressDrawable, the downloader's failure callback and unzipping. Each test calls startGame
 * first and puts run calls between steps before it asserts. field and getStatic take member names
 * as strings, so renaming varShow, _adInterstitial, lostFocusTimer or varWebView breaks these
 * tests without a compile error.
 */
package com.meltetra.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.meltetra.qlibads.adHouse.qlaAdHouse;
import com.meltetra.qlibads.adHouse.qlaAdHouseDefines;
import com.meltetra.qlibads.adHouse.qlaAdHouseInterstitial;
import com.meltetra.qlibads.adHouse.util.ProgressDrawable;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdInterface;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaFileDownloader2;
import com.meltetra.qlibads.qlaFileZipManager;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGRect;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.NetworkChangeReceiver;
import com.meltetra.qlibads.util.adLayout;
import com.meltetra.qlibads.util.qlaAdEvents;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** qlibads as the game joins it, offline and with no readable config. */
public class AdsTest extends GameTestCase {

    /**
     * After startGame, the static _adInterstitial must have the activity as its delegate and
     * varShow set to true, and the board must still hold words, so requesting the ad does not keep
     * the game from appearing.
     */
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
        List<qlaAd> ads = qlaAd.smAvailableAds(qlaAdType.qlaAdTypeInterstitial);
        // ads.get(1) is the second interstitial in the order that eachTypeOffersItsNetworksInOrder
        // asserts. Closing it must start the activity's lostFocusTimer, and after run(2500) that
        // timer must be cleared again.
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
        // Registers one observer for each of the six lifecycle event names, and each observer
        // records its own name.
        for (final String event : new String[]{qlaAdEvents.OnPause, qlaAdEvents.OnStop,
                qlaAdEvents.OnRestart, qlaAdEvents.OnStart, qlaAdEvents.OnResume, qlaAdEvents.OnDestroy})
            events.mStartObserver(event, params -> seen.add(event));
        run(300);
        // restart only follows stop, so the chain pause, stop, restart, start, resume reaches
        // every event except OnDestroy, which the second chain adds.
        controller.pause().stop().restart().start().resume();
        run(500);
        controller.pause().stop().destroy();
        run(500);
        // containsAll ignores order and repeats, which matters because pause and stop fire in both
        // chains; seen's text is the failure message.
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(qlaAdEvents.OnPause, qlaAdEvents.OnStop,
                qlaAdEvents.OnRestart, qlaAdEvents.OnStart, qlaAdEvents.OnResume, qlaAdEvents.OnDestroy)));
    }

    @Test
    public void everyOtherAdTypeLoadsAndShowsWithoutBreakingTheGame() throws Exception {
        startGame();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (qlaAdType type : new qlaAdType[]{qlaAdType.qlaAdTypeBanner, qlaAdType.qlaAdTypeSmallBanner,
                qlaAdType.qlaAdTypeNative, qlaAdType.qlaAdTypeReward}) {
            // Takes the child count before each ad is created, so the count check below measures
            // only that ad.
            int views = root.getChildCount();
            qlaAdInterface ad = qlaAdInterface.create(activity, type);
            assertNotNull(ad);
            ad.mLoadAdsWithPlist("QAd_and.cfg");
            ad.mShowAd(true);
            run(300);
            // Banner, small banner and native each add one child, an adLayout at the index of the
            // old count, while the reward ad adds none. For example, with 3 children before, a
            // banner must leave 4, with the adLayout at index 3.
            assertEquals(type == qlaAdType.qlaAdTypeReward ? views : views + 1, root.getChildCount());
            if (type != qlaAdType.qlaAdTypeReward)
                assertTrue(root.getChildAt(views) instanceof adLayout);
        }
        // The game must still show a clue after all four ads were shown.
        assertTrue(clue().length() > 0);
    }

    @Test
    public void eachTypeOffersItsNetworksInOrder() throws Exception {
        startGame();
        // names gives the simple class names in the order smAvailableAds returns them; the reward
        // type has a single network.
        assertEquals("[qlaQmAdBanner, qlaAdMobBanner, qlaFaceBanner]", names(qlaAdType.qlaAdTypeBanner));
        assertEquals("[qlaQmAdNative, qlaAdMobNativeExpress, qlaFaceNative]", names(qlaAdType.qlaAdTypeNative));
        assertEquals("[qlaQmAdInterstitial, qlaAdMobInterstitial, qlaFaceInterstitial]", names(qlaAdType.qlaAdTypeInterstitial));
        assertEquals("[qlaAdMobRewardAd]", names(qlaAdType.qlaAdTypeReward));
    }

    @Test
    public void theAdPagesBridgeAnswersItsCallsWithoutADialogOrACrash() throws Exception {
        startGame();
        // Builds a 320 by 50 house ad and writes casa/casa.html under the documents path plus
        // ADHOUSE_ADS_LOCATION_SUFFIX before loadAd, so the page named by folderName exists when
        // the ad loads.
        qlaAdHouse house = qlaAdHouse.createAd(CGSize.CGSizeMake(320, 50));
        house.folderName = "casa";
        File page = new File(qlaUtils.smGetDocumentsFilesPath() + qlaAdHouseDefines.ADHOUSE_ADS_LOCATION_SUFFIX + "casa/casa.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>anuncio</p>".getBytes());
        house.loadAd();
        WebView web = (WebView) field(house, "varWebView");
        WebChromeClient bridge = shadowOf(web).getWebChromeClient();
        final List<String> answered = new ArrayList<>();
        // An alert of the form ahJsUtil:ahJsSaveString;argument;callback must be consumed:
        // onJsAlert returns true, the JsResult is confirmed once, and the callback is run by
        // loading javascript:salvo().
        assertTrue(bridge.onJsAlert(web, "file://ad", "ahJsUtil:ahJsSaveString;oi;salvo", new JsResult(r -> answered.add("ok"))));
        assertEquals("[ok]", answered.toString());
        assertEquals("javascript:salvo()", shadowOf(web).getLastLoadedUrl());
        // With 100% as the argument, onJsAlert returns false, so the alert falls to WebView's
        // default handling.
        assertFalse(bridge.onJsAlert(web, "file://ad", "ahJsUtil:ahJsSaveString;100%;salvo", new JsResult(r -> answered.add("ok"))));

        // checkActivities(true) makes startActivity throw for intents that no activity resolves,
        // so returning true for the unknown oferta scheme shows that the ad catches that failure
        // instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "oferta://jogo"));
    }

    /**
     * Loads, unloads and then shows the house interstitial, which must be showing; after dismiss,
     * a late mClose must leave it hidden and must not throw.
     */
    @Test
    public void theHouseInterstitialShowsAgainAfterItWasReleasedAndClosesLate() throws Exception {
        startGame();
        qlaAdHouseInterstitial ad = qlaAdHouseInterstitial.createAd();
        assertFalse(ad.mIsShowing());
        ad.loadAd();
        run(200);
        ad.unloadAd();
        run(200);
        ad.mShow();
        run(200);
        assertTrue(ad.isShowing());
        ad.dismiss();
        run(200);
        ad.mClose();
        run(200);
        assertFalse(ad.isShowing());
    }

    @Test
    public void observersOfOneEventStopOneByOne() throws Exception {
        // Two qlaAdEvents objects observe one name; stopping the second must drop only its own
        // observer, so the later broadcast reaches first alone.
        startGame();
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        qlaAdEvents first = new qlaAdEvents();
        first.mStartObserver("eventoDeTeste", params -> seen.add("first"));
        run(300);
        qlaAdEvents second = new qlaAdEvents();
        second.mStartObserver("eventoDeTeste", params -> seen.add("second"));
        run(300);
        second.mStopObserver("eventoDeTeste");
        run(300);
        qlaAdEvents.mBroadcastLocalEvent("eventoDeTeste");
        run(500);
        assertEquals("[first]", seen.toString());
    }

    @Test
    public void aNetworkObserverMayLeaveWhileItIsTold() throws Exception {
        startGame();
        final List<String> told = new ArrayList<>();
        // The one-element array lets the lambda refer to itself, so it can remove its own
        // registration while it is being notified.
        final NetworkChangeReceiver.NetworkChangeReceiverDelegate[] once = {null};
        once[0] = () -> {
            told.add("once");
            NetworkChangeReceiver.smRemoveObserve(once[0]);
        };
        NetworkChangeReceiver.smAddObserve(once[0]);
        NetworkChangeReceiver.smAddObserve(() -> told.add("always"));
        // Calls onReceive directly with the connectivity action; the first observer removes itself
        // during notification and the second must still be told, which gives [once, always].
        new NetworkChangeReceiver().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Clears the static observer list so the always observer does not carry over into later
        // tests.
        NetworkChangeReceiver.smRemoveAllObserves();
        assertEquals("[once, always]", told.toString());
    }

    @Test
    public void adViewsTakeTheirRectBeforeTheyHaveAParentAndDrawTheirParts() throws Exception {
        startGame();
        adLayout layout = new adLayout(activity);
        layout.setDebug(true);
        // setRect is called while the layout has no parent; the layout and draw calls that follow
        // must not throw, with debug drawing on.
        layout.setRect(CGRect.CGRectMake(0, 0, 100, 50));
        run(100);
        layout.layout(0, 0, 100, 50);
        layout.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));

        // A ProgressDrawable created with white, black and 60 and drawn into 100 by 100 bounds
        // must paint pixel (2,2), near the top-left corner, black.
        ProgressDrawable countdown = ProgressDrawable.create(Color.WHITE, Color.BLACK, 60);
        countdown.setBounds(0, 0, 100, 100);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        countdown.draw(new Canvas(drawn));
        assertEquals(Color.BLACK, drawn.getPixel(2, 2));
    }

    @Test
    public void aFailedDownloadIsToldAndAnArchivesFoldersAreMade() throws Exception {
        startGame();
        // status starts at 1 to mark that the callback has not run; the loop below calls run(100)
        // until the callback replaces it, for at most 50 rounds.
        final int[] status = {1};
        new qlaFileDownloader2().downloadFileFromURL("http://localhost:1/anuncio.zip",
                activity.getFilesDir().getPath(), 7, (code, connId) -> status[0] = code);
        for (int waited = 0; waited < 5000 && status[0] == 1; waited += 100)
            run(100);
        // The download address cannot be reached, and the callback must report a negative code.
        assertTrue(status[0] < 0);

        File archive = new File(activity.getFilesDir(), "anuncio.zip");
        // The archive has one entry inside a folder, pasta/anuncio.html, so smUnzipFile must
        // create that folder, return 0 and write the entry's bytes unchanged.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("pasta/anuncio.html"));
            zip.write("<p>oi</p>".getBytes());
        }
        String folder = activity.getFilesDir() + "/anuncio/";
        assertEquals(0, qlaFileZipManager.smUnzipFile(archive.getPath(), folder));
        assertEquals("<p>oi</p>", new String(Files.readAllBytes(new File(folder, "pasta/anuncio.html").toPath())));
    }

    /**
     * Collects the simple class names in smAvailableAds order and returns the List's toString, so
     * tests compare one string.
     */
    private static String names(qlaAdType type) {
        List<String> names = new ArrayList<>();
        for (qlaAd ad : qlaAd.smAvailableAds(type))
            names.add(ad.getClass().getSimpleName());
        return names.toString();
    }
}
