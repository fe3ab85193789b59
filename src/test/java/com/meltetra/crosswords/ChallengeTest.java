/*
 * Tests shared challenges against a server process that runs once for the whole class. startServer
 * writes two challenge files, a valid one with two words and one whose cols is not a number, and
 * stopServer destroys the process. The tests open challenge links as VIEW intents, answer the
 * offer dialog, and check the board, storage and end screen. They then drive the create form
 * through its web view, its JavaScript bridge and the share chooser.
 */
package com.meltetra.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.meltetra.crosswords.game.Storage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;


/** Challenges against the challenge server stand-in, started here on this machine. */
public class ChallengeTest extends GameTestCase {

    /**
     * Shared by every test in the class; set in startServer and destroyed in stopServer.
     */
    private static Process server;

    /** Started as the README starts it, serving a folder made here. */
    @BeforeClass
    public static void startServer() throws Exception {
        Path folder = Files.createTempDirectory("challengeserver");
        // These paths are relative to the working directory, so the tests must run from the folder
        // that holds stubs.
        Files.copy(Paths.get("stubs/challengeserver/server.p12"), folder.resolve("server.p12"));
        Files.createDirectories(folder.resolve("challenges"));
        // abc.json is a 10 by 10 grid with two across words, SOL and LUA; the later tests use this
        // file for their valid challenge.
        Files.write(folder.resolve("challenges/abc.json"), ("{\"cols\":10,\"lines\":10,\"words\":["
                + "{\"id\":0,\"line\":0,\"col\":0,\"direction\":\"Horiz\",\"word\":\"SOL\",\"clue\":\"Estrela do dia\"},"
                + "{\"id\":1,\"line\":2,\"col\":0,\"direction\":\"Horiz\",\"word\":\"LUA\",\"clue\":\"Satélite\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // cols holds a string instead of a number, which the broken-challenge test relies on.
        Files.write(folder.resolve("challenges/bad.json"), "{\"cols\":\"dez\",\"lines\":10,\"words\":[]}"
                .getBytes(StandardCharsets.UTF_8));
        // Runs the server's source file directly with this JVM's java launcher, passing 443 and
        // the folder; the server's error output is merged into its standard output.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/challengeserver/ChallengeServer.java", "443", folder.toString())
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test starts before the server has
        // written it.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void linkOpensTheAppAndItsChallengeIsOfferedOnceTheHelpCloses() throws Exception {
        // abc matches challenges/abc.json on the server; saved keeps the current game's first word
        // so it can be compared after the challenge ends.
        startGame(new Intent(Intent.ACTION_VIEW, Uri.parse("https://crosswords.example/abc")));
        String saved = descriptor().words[0].word;
        run(2000);
        // No dialog may appear before the help closes, even after run(2000).
        assertNull(ShadowDialog.getLatestDialog());

        closeHelp();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1500);
        assertEquals("SOL", descriptor().words[0].word);
        // A challenge game has timeLimit -1, and the game it replaced must already be stored under
        // GameTodos.
        assertEquals(-1, descriptor().timeLimit);
        assertTrue(Storage.Instance().loadDataWithId("GameTodos").contains(saved));

        finishGame();
        assertEquals("Desafio", text(R.id.level_endGame));
        activity.findViewById(R.id.endgame_newGameBtn).performClick();
        waitForNewGame("SOL");
        assertEquals(saved, descriptor().words[0].word);
        assertEquals("Todos", Storage.Instance().loadDataWithId("GameLevel"));
    }

    @Test
    public void noAnswersTheChallengeAndAnUnknownOrBrokenOneChangesNothing() throws Exception {
        startGame();
        closeHelp();
        String game = descriptor().words[0].word;
        // There is no file for nope on the server, so no offer dialog may appear.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://crosswords.example/nope")));
        run(2000);
        assertNull(ShadowDialog.getLatestDialog());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://crosswords.example/abc")));
        run(2000);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the abc offer must keep the current game's first word.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(500);
        assertEquals(game, descriptor().words[0].word);

        // bad.json's cols is a string, so accepting its offer must leave the game, the cell of its
        // first word and the stored level unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://crosswords.example/bad")));
        run(2000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1500);
        assertEquals(game, descriptor().words[0].word);
        assertNotNull(cellAt(descriptor().words[0].col, descriptor().words[0].line));
        controller.pause();
        assertEquals("Todos", Storage.Instance().loadDataWithId("GameLevel"));
    }

    @Test
    public void createOpensTheFormAndSharesTheLinkItsBridgeHandsBack() throws Exception {
        startGame();
        closeHelp();
        menuKey();
        closeHelp();
        View panel = activity.findViewById(R.id.modalwebview);
        WebView web = activity.findViewById(R.id.mwv_webview);
        activity.findViewById(R.id.sharedGameMakeBtn).performClick();
        run(800);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The create button must show the panel and load the form page into the web view.
        assertEquals("https://crosswords.example/form", shadowOf(web).getLastLoadedUrl());

        // what the form's page posts, and hands to didSubmitWords
        String links = post("https://crosswords.example/form", "words=GATO+Felino%0ACAO+Late");
        // Looks up the object registered as the Android JavaScript interface and finds
        // didSubmitWords by reflection; setAccessible lets the test call it whatever the
        // visibility of the bridge class.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method submit = bridge.getClass().getMethod("didSubmitWords", String.class);
        submit.setAccessible(true);
        // the web view calls its bridge on a thread of its own
        Throwable[] thrown = {null};
        // Any exception from invoke is kept in thrown and checked after join, because an exception
        // in another thread would not fail the test by itself.
        Thread page = new Thread(() -> {
            try {
                submit.invoke(bridge, links);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        page.start();
        page.join();
        assertNull(thrown[0]);
        run(800);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT. Its EXTRA_TEXT must appear in the
        // server's reply to the form post, and the same path with API/ inserted after the host
        // must answer with code 0.
        String share = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(links.contains(share));
        assertTrue(get(share.replace("example/", "example/API/")).startsWith("{\"code\":0"));
        assertEquals(View.INVISIBLE, panel.getVisibility());

        activity.findViewById(R.id.sharedGameMakeBtn).performClick();
        run(800);
        web.setVisibility(View.VISIBLE);
        // An error on a resource that is not the main frame, the image built by subResource, must
        // neither hide the web view nor show a toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, subResource(), null);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A privacy page link must be consumed with true and handed to an outside VIEW activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.publisher.example/privacy/x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.mwv_close_btn).performClick();
        run(800);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // With no active network, the create button must show a toast that asks the user to check
        // the connection.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.sharedGameMakeBtn).performClick();
        run(800);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("verifique a sua conexão"));
    }

    /** An image of the page that failed to load. */
    private static WebResourceRequest subResource() {
        // isForMainFrame returns false, which marks the failure as belonging to a resource of the
        // page and not to the page itself.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://crosswords.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String post(String url, String form) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send the form bytes as a POST body; the whole
        // reply comes back as UTF-8 text, and an error status throws from getInputStream.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String get(String url) throws Exception {
        // Reads the whole reply of a GET as UTF-8 text.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
