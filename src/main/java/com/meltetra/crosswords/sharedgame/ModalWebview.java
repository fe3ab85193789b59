/*
 * A sliding panel that holds a web form, a progress bar and a close button. Init binds the
 * children, wires the web view and loads the form when the network is up. show slides the panel
 * in, which reloads the form or shows an error, or slides it out and hides the web view. After
 * each page loads, a script forwards the page's submit callback to a Java bridge. The bridge
 * parses the JSON payload, opens a share chooser for its share link and closes the panel.
 */
package com.meltetra.crosswords.sharedgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meltetra.crosswords.R;
import com.meltetra.crosswords.game.Util;

public class ModalWebview extends LinearLayout {

    /**
     * This is the constructor's context, used only to load the slide animations.
     */
    private Context       ctx    = null;
    private Activity      acty   = null;
    private WebView       webview = null;
    private Button        doneBtn = null;
    private ProgressBar   progress = null;
    private Gson          gson = null;

    /**
     * The form page, loaded by Init and again each time the panel slides up.
     */
    private static final String URL = "https://crosswords.example/form";

    public ModalWebview(Context context) {
        super(context);
        ctx = context;
    }

    public ModalWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    public ModalWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
    }

    /**
     * Call this after the children with the mwv ids exist, because each one is found by id. A
     * fresh Gson is made on every call. The null checks keep a repeated call from registering a
     * second click listener or a second set of web view clients.
     */
    public void Init(Activity pactivity) {
        acty = pactivity;

        gson = new Gson();

        if ( doneBtn == null ) {
            doneBtn = (Button) findViewById( R.id.mwv_close_btn );

            doneBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) { show(false); }
            } );
        }

        if ( webview == null ) {
            webview = (WebView) findViewById( R.id.mwv_webview );
            initWebview();
        }

        // progress is found after initWebview has run. That works because the chrome client reads
        // it only when a progress callback fires.
        if ( progress == null )
            progress = (ProgressBar)findViewById( R.id.mwv_progress  );

        if ( Util.isNetworkAvailable(acty) ) {
            loadForm();
        }
    }

    private void initWebview() {
        webview.setWebChromeClient( new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress( newProgress );
                if ( newProgress == 100 )
                    progress.setVisibility( GONE );
            }
        } );

        webview.setWebViewClient( new WebViewClient() {
            // The web view stays hidden until a page finishes, and only then is it made visible. A
            // load that fails in the main frame keeps it hidden through didErro.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Routes the page's didSubmitWords callback to the "Android" JS interface
                final String javascript =
                    "javascript:( function() { " +
                    "    didSubmitWords = function (url) { " +
                    "        if ( typeof Android != 'undefined' && Android != null) " +
                    "             Android.didSubmitWords(url); " +
                    "    } " +
                    "} ) ()";

                webview.loadUrl( javascript );
                webview.setVisibility( VISIBLE );
            }

            // A URL with the given prefix is handed to an external app through ACTION_VIEW, and
            // returning true stops the web view from loading it. Any other URL returns false, so
            // it loads in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if( url != null && url.startsWith( "https://www.publisher.example/privacy/" ) ) {
                    view.getContext().startActivity(
                        new Intent( Intent.ACTION_VIEW,  Uri.parse(url) )
                    );
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed page hides the web view and shows the toast; a failed image or
                // other sub-resource does not.
                if (request.isForMainFrame())
                    didErro();
            }
        } );

        // The bridge is registered as "Android", which is the name the injected script checks
        // before calling didSubmitWords.
        webview.addJavascriptInterface(
            new WebAppInterface(
                new WebAppListener() {
                    @Override
                    public void didReceiveSharedGameLink(String linksShareGame) {

                        if (linksShareGame != null) {
                            // Gson fills the play and share fields from keys of the same names.
                            // For example, {"share":"s"} calls share("s") and then closes, while
                            // {} shares nothing but still closes.
                            LinkDescriptor obj = gson.fromJson(linksShareGame, LinkDescriptor.class);
                            if (obj != null && obj.share != null) {
                                share(obj.share);
                            }

                            // Closes the panel after any non-null payload, even one without a
                            // share link. The bridge runs off the UI thread, so it is posted.
                            post(new Runnable() {
                                @Override public void run() { show(false); }
                            });
                        }
                    }
                }
            ),
            "Android"
        );

        // JavaScript must be on for the injected script and the bridge to run.
        webview.getSettings().setJavaScriptEnabled(true);
    }

    private void initProgress() {
        progress.setVisibility( VISIBLE );
        progress.setProgress( 0 );
        progress.setMax( 100 );
    }

    private void setIniPos() {
        setVisibility(VISIBLE);
        setTranslationY(0);
    }
    /**
     * Only the web view is hidden. The panel stays up, so the close button still works.
     */
    private void didErro() {
        webview.setVisibility( INVISIBLE );
        Toast.makeText ( acty, "Olá, por favor verifique a sua conexão com a Internet e tente novamente!", Toast.LENGTH_LONG ).show();
    }

    /**
     * This does nothing until Init has bound the web view and the close button.
     */
    public void show( boolean show ) {
        if ( webview == null || doneBtn == null )
            return;

        if ( show ) {
            slide( ModalWebview.this, R.anim.slide_up, new Animation.AnimationListener() {
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {}
                // The reload happens as the slide-up starts, so the progress bar and the form load
                // show while the panel moves in.
                @Override public void onAnimationStart(Animation animation) {
                    setVisibility(VISIBLE);

                    if ( Util.isNetworkAvailable( acty ) ) {
                        initProgress();
                        loadForm();
                    }
                    else
                        didErro();
                }
            });
        }
        else {
            // The keyboard is dismissed before the slide so it does not stay over the closed
            // panel.
            if (acty != null)
                Util.hideKeyboard( acty );

            slide( ModalWebview.this, R.anim.slide_down, new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                // The web view is hidden as well, so on the next open it shows again only after
                // onPageFinished.
                @Override public void onAnimationEnd(Animation animation) {
                    setVisibility(INVISIBLE);
                    webview.setVisibility(INVISIBLE);
                }
            });
        }
    }

    /**
     * The animation is loaded from ctx and run on the given view. The listener is optional.
     */
    private void slide( View slider, int anim_id, Animation.AnimationListener listener ) {
        Animation slide = AnimationUtils.loadAnimation( ctx, anim_id);
        if (listener != null)
            slide.setAnimationListener(listener);

        slider.startAnimation(slide);
    }

    private void loadForm() {
        if ( webview != null )
            webview.loadUrl( URL );
    }

    /**
     * Sends the link as plain text through a system chooser with no title, started from the
     * activity given to Init.
     */
    private void share( String url ) {
        Intent sharIntent = new Intent ();
        sharIntent.setAction( Intent.ACTION_SEND );
        sharIntent.putExtra( Intent.EXTRA_TEXT, url );
        sharIntent.setType( "text/plain" );

        sharIntent = Intent.createChooser( sharIntent, null );
        acty.startActivity( sharIntent );
    }

    private interface WebAppListener {
        void didReceiveSharedGameLink( String linksShareGame );
    }

    /**
     * Page JavaScript can call didSubmitWords because of the annotation. It passes the raw string
     * on to the listener.
     */
    private class WebAppInterface {
        WebAppListener listener = null;
        WebAppInterface( WebAppListener l ) {
            listener = l;
        }

        @JavascriptInterface
        public void didSubmitWords( String linksShareGame ) {
            if ( listener != null )
                listener.didReceiveSharedGameLink( linksShareGame );
        }
    }

    private class LinkDescriptor {
        public String play;
        public String share;
    }
}
