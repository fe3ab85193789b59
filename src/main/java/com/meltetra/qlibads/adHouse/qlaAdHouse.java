/*
 * Shows a locally stored HTML ad in a WebView inside a fixed-size, centered FrameLayout and
 * connects the page to native code. createAd builds the container; loadAd then finds
 * <documents>/Ads/<folderName>/<folderName>.html, creates a fresh WebView and loads the file with
 * a query string saying which apps of a fixed list are installed. Links that name an installed app
 * open that app, and other links go to an external viewer. JavaScript alerts prefixed 'ahJsUtil:'
 * are parsed as commands (save, read or clear a per-ad string, post events, close), and replies go
 * back as javascript: URLs, while load results and events reach the host through the delegate.
 * Static helpers keep a per-identifier ad version in SharedPreferences that only rises and is used
 * to decide whether a newer zip is needed.
 */
package com.meltetra.qlibads.adHouse;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class qlaAdHouse extends FrameLayout {

    public String url = null;
    public String folderName;
    public String defaultZipName = "ads.zip";
    /**
     * Receives load results and page events; it may be null, and every call site checks it before
     * use.
     */
    public qlaAdHouseDelelegate delegate;



    //######################################################
    // Ad Version
    //######################################################

    public static boolean zipDownloadConditionsHaveBeenMetForAdVersion(float inVersion, String inIdentifier) {
        // A null identifier counts as needing a download.
        if (inIdentifier == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return true;
        }

        // Otherwise true only for a strictly newer version; with nothing stored the fallback is
        // ADHOUSE_DEFAULT_VERSION, so 1.0 > -10.0 gives true the first time, and 2.0 against a
        // stored 2.0 gives false.
        return inVersion > adVersionWithIdentifier(inIdentifier);
    }

    /**
     * Public read of the stored version, with the same fallback when nothing is stored or no
     * context is available.
     */
    public static float adVersionWithIdentifier(String iIdentifier) {

        if (iIdentifier == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return qlaAdHouseDefines.ADHOUSE_DEFAULT_VERSION;
        }

        return loadAdVersionWithIdentifier(iIdentifier);

    }

    /**
     * Writes the larger of the given and the stored version, so the stored value never goes down:
     * stored 3.0 with iVersion 2.0 keeps 3.0, while iVersion 4.0 stores 4.0.
     */
    public static void setAdVersionWithIdentifier(String iIdentifier, float iVersion) {
        if (iIdentifier == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return;
        }

        float version_local = loadAdVersionWithIdentifier(iIdentifier);
        boolean didSave = saveAdVersionWithIdentifier(iIdentifier,iVersion > version_local ? iVersion : version_local);
        if (!didSave) {
            qlaUtils.ELog("I can't save the ad version.");
        }
    }

    //######################################################
    // save/laod AdVersion
    //######################################################

    private static float loadAdVersionWithIdentifier(String iIdentifier) {

        if (iIdentifier == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return qlaAdHouseDefines.ADHOUSE_DEFAULT_VERSION;
        }

        // Each identifier gets its own preferences file, and the value sits under a key equal to
        // that same file name, so load and save must build storeName the same way.
        String storeName = String.format("%s%s", qlaAdHouseDefines.USER_DEFAULT_HOUSE_VERSION_STO, iIdentifier);
        if (storeName == null) {
            return qlaAdHouseDefines.ADHOUSE_DEFAULT_VERSION;
        }

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return qlaAdHouseDefines.ADHOUSE_DEFAULT_VERSION;
        }

        SharedPreferences savedData = context.getSharedPreferences(storeName,Context.MODE_PRIVATE);
        if (savedData == null) {
            return qlaAdHouseDefines.ADHOUSE_DEFAULT_VERSION;
        }

        if (!savedData.contains(storeName)) {
            return qlaAdHouseDefines.ADHOUSE_DEFAULT_VERSION;
        }

        return savedData.getFloat(storeName, qlaAdHouseDefines.ADHOUSE_DEFAULT_VERSION);

    }

    /**
     * Stores the version under the same file-and-key name as the loader and returns the result of
     * commit, which writes synchronously; false is also returned for a null identifier or a
     * missing context.
     */
    private static boolean saveAdVersionWithIdentifier(String iIdentifier, float iVersion) {
        if (iIdentifier == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return false;
        }

        String storeName = String.format("%s%s",qlaAdHouseDefines.USER_DEFAULT_HOUSE_VERSION_STO,iIdentifier);
        if (storeName == null) {
            return false;
        }

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return false;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(storeName,Context.MODE_PRIVATE).edit();
        if (editor == null)
        {
            qlaUtils.DLog("Invalid internal paramater");
            return false;
        }

        editor.putFloat(storeName, iVersion);
        return editor.commit();

    }

    //######################################################
    // Installed App Reporter
    //######################################################

    private static String[] QM_APPS_IDS = {"com.meltetra.ipaciencia", "com.meltetra.ispider",
            "com.meltetra.ifreecell", "com.meltetra.i3peaks", "com.meltetra.ipyramid",
            "com.meltetra.everest", "com.meltetra.estourabalaococos","com.meltetra.crosswords",
            "com.meltetra.iforca","com.meltetra.snake", "com.meltetra.truco"};

    /**
     * Builds a query string with one 'id=1' or 'id=0' pair per entry of QM_APPS_IDS, in array
     * order and joined by '&', e.g. 'a=1&b=0&c=1' for three ids where only the second is missing;
     * the result is never null.
     */
    private static String smGetInstalledAppsGET() {
        StringBuilder installed_apps_get = new StringBuilder();
        for (String app_id : QM_APPS_IDS){
            // The separator goes before every pair except the first, so no trailing '&' appears.
            if (installed_apps_get.length() > 0) {
                installed_apps_get.append("&");
            }

            qlaUtils.DLog("Trying to open:%s",app_id);
            if (qlaUtils.smCheckIfAppIsInstalled(app_id)) {
                installed_apps_get.append(String.format("%s=1",app_id));
                qlaUtils.DLog("%s - OK",app_id);
            } else {
                installed_apps_get.append(String.format("%s=0",app_id));
                qlaUtils.DLog("%s - NOT AVAILABLE",app_id);
            }
        }
        return installed_apps_get.toString();
    }

    /**
     * Returns the installed ids by deleting each 'id=0' pair with its following '&' and then
     * splitting on the '=1' markers: 'a=1&b=0&c=1' becomes 'a=1&c=1' and then {a, c}; 'a=1&b=0'
     * becomes 'a=1&', and split drops the trailing empty piece, giving {a}.
     */
    private static String[] smGetInstalledApps() {

        String installedAppsGet = smGetInstalledAppsGET();
        if (installedAppsGet == null) {
            return null;
        }

        // Clean String
        installedAppsGet = installedAppsGet.replaceAll("([aA0-zZ9]|\\.|_)+((=0&)|(=0))","");
        // With none installed nothing is left, and no id is returned.
        return installedAppsGet.isEmpty() ? new String[0] : installedAppsGet.split("(=1&)|(=1)");

    }

    //######################################################
    // Class Construction
    //######################################################

    public static qlaAdHouse createAd(CGSize inAdSize) {
        // A zero size is rejected before any view is built, and null is also returned when no
        // context is available, so callers must check the result.
        if (CGSize.EqualToSize(inAdSize,CGSize.SizeZero)) {
            qlaUtils.ELog("Invalid input");
            return null;
        }

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return null;
        }

        return new qlaAdHouse(context, inAdSize);
    }


    /**
     * Current ad size; the container and any attached WebView are laid out at this size, centered.
     */
    private CGSize varAdSize;
    /**
     * Code outside the package and subclasses gets instances through createAd, which checks size
     * and context first.
     */
    protected qlaAdHouse(Context context, CGSize iAdSize) {
        super(context);


        varAdSize = iAdSize;
        // The runtime class name picks the ad folder, so a subclass loads from a folder named
        // after itself; the public field can be overwritten before loadAd.
        folderName = this.getClass().getName();
        varWebView = null;


        // Set transparent color
        this.setBackgroundColor(Color.TRANSPARENT);

        // Loading view
        if (this.getLayoutParams() != null) {
            qlaUtils.DLog("c:%s", this.getLayoutParams().toString());
        }

        // The container takes the requested size centered in its parent; loadAd later gives the
        // WebView the same parameters.
        this.setLayoutParams(new FrameLayout.LayoutParams(varAdSize.width,varAdSize.height, Gravity.CENTER));

    }

    //######################################################
    // Load/Unload Ad
    //######################################################

    public void loadAd() {


        // A missing documents path or HTML file goes to the delegate through onDownloadZipError,
        // which prefixes 'Zip Download error:'.
        String documentsFilesPath = qlaUtils.smGetDocumentsFilesPath();
        if (documentsFilesPath == null) {
            qlaUtils.DLog("Bad return of smGetDocumentsFilesPath()");
            onDownloadZipError(String.format("Invalid documents files path (%s)",documentsFilesPath));
            return;
        }

        // Path layout: documents '/d' and folder 'F' give '/d' + '/Ads/' + 'F' + '/' + 'F' +
        // '.html' = '/d/Ads/F/F.html'.
        String fullPath = String.format("%s%s%s/%s.html",
                documentsFilesPath
                ,qlaAdHouseDefines.ADHOUSE_ADS_LOCATION_SUFFIX
                ,this.folderName
                ,this.folderName);

        boolean fileExist = qlaUtils.smCheckIfFileExistsAtPath(fullPath);
        if (!fileExist) {
            qlaUtils.DLog("Invalid internal parameter");
            onDownloadZipError(String.format("File doesn't exist (%s)",fullPath));
            return;
        }

        // The private overload checks the path again and reports its own failures through onLoadAd
        // directly.
        this.loadAd(fullPath);

    }

    /**
     * Stops and detaches the current WebView and drops the reference; it does nothing when none
     * exists, and varLoaded is left unchanged.
     */
    public void unloadAd() {

        if (this.varWebView == null) {
            return;
        }

        qlaUtils.DLog("unloadAd");
        // Cleaning

        this.varWebView.stopLoading();
        this.removeView(this.varWebView);
        this.varWebView = null;

    }


    /**
     * Ignores a zero size and lays out again only when the size actually changes, resizing the
     * WebView too when one is attached.
     */
    public void mSetSize(CGSize inAdSize) {
        if (CGSize.EqualToSize(inAdSize, CGSize.SizeZero)) {
            return;
        }

        if (!CGSize.EqualToSize(inAdSize, this.varAdSize)) {

            this.varAdSize = inAdSize;
            this.setLayoutParams(new FrameLayout.LayoutParams(this.varAdSize.width,this.varAdSize.height, Gravity.CENTER));

            if (this.varWebView != null) {
                this.varWebView.setLayoutParams(new FrameLayout.LayoutParams(this.varAdSize.width,this.varAdSize.height, Gravity.CENTER));
            }
        }

    }

    /**
     * Needs an attached WebView. Hiding uses GONE so the container takes no layout space, and the
     * page is told through QADJs.showAdEvent; showing a default ad with debug off calls
     * QADJs.showAdEvent(1,0,'ad'), since booleans become 1 or 0.
     */
    public void mShowAd(boolean iShow, String iAdType) {
        if (this.varWebView == null) {
            qlaUtils.ELog("I can't change the ad visibility because it doesn' exist.");
            return;
        }

        String adType = iAdType;
        if (iAdType == null) {
            adType = "ad";
        }

        this.setVisibility(iShow ? View.VISIBLE : View.GONE);
        this.callJavaScript("QADJs.showAdEvent",iShow, qlaUtils.smGetQlaIsDebug(),adType);

    }


    //######################################################
    // Getters
    //######################################################

    public CGSize adSize() {
        return this.varAdSize;

    }

    /**
     * Becomes true on the first finished page load and false only on a load error; unloadAd does
     * not reset it.
     */
    private boolean varLoaded;
    public boolean loaded() {
        return this.varLoaded;

    }

    //######################################################
    // Private
    //######################################################
    private WebView varWebView;
    /**
     * Checks path, file and size, reporting each failure to the delegate, while a missing context
     * is only logged. Any existing WebView is unloaded before a new one is created and configured,
     * so at most one is attached at a time.
     */
    private void loadAd(String ipath) {

        if (ipath == null) {
            qlaAdHouseDelelegate delegate_local = this.delegate;
            if (delegate_local != null) {
                delegate_local.onLoadAd(this,String.format("Invalid path:%s",ipath));
            }
            return;
        } else if (!qlaUtils.smCheckIfFileExistsAtPath(ipath)) {
            qlaAdHouseDelelegate delegate_local = this.delegate;
            if (delegate_local != null) {
                delegate_local.onLoadAd(this,String.format("File doesn't exist:%s",ipath));
            }
            return;

        } else if (CGSize.EqualToSize(this.varAdSize,CGSize.SizeZero)) {
            qlaAdHouseDelelegate delegate_local = this.delegate;
            if (delegate_local != null) {
                delegate_local.onLoadAd(this,String.format("Invalid Ad Size:%s",CGSize.StringFromCGSize(this.varAdSize)));
            }
            return;
        }

        // Kept final so the navigation client below can start activities with it.
        final Context ctx = qlaUtils.smGetContext();

        if (ctx == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        if (this.varWebView != null) {
            this.unloadAd();
        }
        // A new WebView per load means the clients below are attached fresh each time.
        this.varWebView = new WebView(ctx);

        if (this.varWebView == null) {
            qlaUtils.ELog("Invalid allocation");
            return;

        }

        // Set Views
        this.addView(this.varWebView);

        this.varWebView.setLayoutParams(new FrameLayout.LayoutParams(this.varAdSize.width,this.varAdSize.height, Gravity.CENTER));


        // Disable caching
        this.varWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.varWebView.getSettings().setAppCacheEnabled(false);

        // JavaScript must be on, since the page sends commands as alerts and native replies are
        // javascript: URLs.
        this.varWebView.getSettings().setJavaScriptEnabled(true);

        this.varWebView.setVerticalScrollBarEnabled(false);
        this.varWebView.setHorizontalScrollBarEnabled(false);
        this.varWebView.setScrollBarStyle(2);
        this.varWebView.setScrollbarFadingEnabled(false);
        this.varWebView.setFocusableInTouchMode(false);
        this.varWebView.setFocusable(false);

        this.varWebView.setVisibility(View.VISIBLE);
        this.varWebView.setBackgroundColor(Color.TRANSPARENT);

        this.varWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Set on the container: returns true, consuming the event, for every action except
        // ACTION_DOWN and ACTION_UP, which go on to normal handling.
        this.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event){

                // Canceling all other actions here
                return !((event.getAction() == MotionEvent.ACTION_DOWN)||
                        (event.getAction() == MotionEvent.ACTION_UP));
            }
        });

        // Routes navigation: 'ahjsutil' URLs stay in the WebView, links naming an installed app
        // open that app, and anything else goes to an external viewer.
        this.varWebView.setWebViewClient(new WebViewClient() {

            // Returning false lets the WebView load the URL itself; returning true means it was
            // handled here and the WebView does not navigate.
            public boolean shouldOverrideUrlLoading(WebView view, String request) {
                if (request == null) {
                    qlaUtils.DLog("Invalid request string");
                    return false;
                }

                if (request.length() <= 0) {
                    qlaUtils.DLog("Invalid size of request string");
                    return false;
                }

                if (qlaUtils.smGetQlaIsDebug()) {
                    qlaUtils.Log("request : %s",request);
                }

                // If request is for ad host utils we cancel any open app action
                if (request.startsWith("ahjsutil")) {
                    return false;
                }

                String[] installedApps = qlaAdHouse.smGetInstalledApps();
                if (installedApps != null) {
                    for (String appId : installedApps) {
                        if (request.contains(appId)) {
                            qlaUtils.smOpenPackage(appId);
                            return true;
                        }
                    }
                }

                // Any other URL goes to whatever activity handles ACTION_VIEW for it; clearing
                // component and selector leaves the URI alone to pick the target, and NEW_TASK
                // allows starting from a non-activity context.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no handler the link is only logged, and true is still returned so the
                    // WebView stays on the ad.
                    qlaUtils.DLog("No app opens:%s",request);
                }
                return true;
            }

            // The first finished load marks the ad loaded and notifies the delegate. After that, a
            // finished non-file page whose URL names an installed app opens that app and skips the
            // notification.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if ((varLoaded && (!url.startsWith("file")))) {
                    String[] installedApps = qlaAdHouse.smGetInstalledApps();
                    if (installedApps != null) {
                        for (String appId : installedApps) {
                            if (url.contains(appId)) {
                                qlaUtils.smOpenPackage(appId);
                                return;
                            }
                        }
                    }
                }

                varLoaded = true;

                if (delegate != null) {
                    delegate.onLoadAd(qlaAdHouse.this);
                }
            }

            // Marks the ad not loaded and reports 'HTML error(code):description' to the delegate.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                varLoaded = false;

                if (delegate != null) {
                    delegate.onLoadAd(qlaAdHouse.this,String.format("HTML error(%d):%s",errorCode,description));
                }
            }

        });

        // Uses alerts as a message channel from the page: 'ahJsUtil:' commands, 'android-log:'
        // debug lines, and any other alert, which is confirmed without showing a dialog.
        this.varWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webview, String url, final String message, final JsResult result) {

                // For a null or empty message, and on decode errors, false is returned so the
                // WebView's default alert handling runs.
                if (message == null) {
                    qlaUtils.DLog("Invalid request string");
                    return false;
                }

                if (message.length() <= 0) {
                    qlaUtils.DLog("Invalid size of request string");
                    return false;
                }

                if (message.startsWith("ahJsUtil")) {
                    String decodedMessage;
                    try {
                        // The whole message is URL-decoded before splitting, so a command arrives
                        // as 'ahJsUtil:name;arg1;arg2'; e.g. 'ahJsUtil:ahJsHasString;cb' yields
                        // {ahJsHasString, cb}.
                        decodedMessage = URLDecoder.decode(message, "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        qlaUtils.DLog("Url decode error:%s",e.getLocalizedMessage());
                        return false;
                    }
                    qlaUtils.DLog("request : %s",decodedMessage);

                    if (decodedMessage == null) {
                        return false;
                    }

                    String[] msgArray = decodedMessage.replace("ahJsUtil:","").split(";");
                    String funcName = msgArray[0];

                    qlaAdHouse.this.parseFunction(funcName, msgArray);
                    // Confirming the JsResult lets the page's alert() call return, and returning
                    // true suppresses the dialog.
                    result.confirm();
                    return true;

                } else if (message.startsWith("android-log")) {
                    String decodedMessage;
                    try {
                        decodedMessage = URLDecoder.decode(message, "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        qlaUtils.DLog("Url decode error:%s",e.getLocalizedMessage());
                        return false;
                    }

                    if (decodedMessage == null) {
                        qlaUtils.DLog("invalid log message");
                        return false;
                    }

                    // Log lines have the form 'android-log:text;...'; only the first piece is
                    // kept, with '#Android#' markers removed, and it is printed only in debug
                    // mode.
                    String[] msgArray = decodedMessage.replace("android-log:","").split(";");

                    if (msgArray == null) {
                        qlaUtils.DLog("Invalid input funcion parameter");
                        return false;
                    } else  if (msgArray.length <= 0) {
                        qlaUtils.DLog("Invalid input funcion parameter size");
                        return false;
                    }


                    String funcName = msgArray[0];

                    if (funcName == null) {
                        qlaUtils.DLog("Invalid input funcion name");
                        return false;

                    } else if (funcName.length() <= 0) {
                        qlaUtils.DLog("Invalid input funcion name size");
                        return false;
                    }

                    // Cleaning message
                    funcName = funcName.replace("#Android#","");

                    if (funcName == null) {
                        qlaUtils.DLog("Invalid input funcion name");
                        return false;

                    } else if (funcName.length() <= 0) {
                        qlaUtils.DLog("Invalid input funcion name size");
                        return false;
                    }

                    if (qlaUtils.smGetQlaIsDebug()) {
                        qlaUtils.Log("QAdJsDebug::::::   %s   :::::QAdJsDebug",funcName);
                    }
                    result.confirm();
                    return true;

                } else {
                    // Any other alert is confirmed silently, so the page never shows a dialog for
                    // it.
                    result.confirm();
                    return true;
                }
            }
        });

        String fullUrl = String.format("file://%s",ipath);
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Pragma", "no-cache" );
        headers.put("Cache-Control", "no-cache");

        // Attaching installed game
        String installedAppsGet = smGetInstalledAppsGET();
        if (installedAppsGet != null) {
            headers.put("GET", installedAppsGet);
            fullUrl = String.format("%s?%s",fullUrl,installedAppsGet);
        }

        this.varWebView.clearCache(true);
        if (qlaUtils.smGetQlaIsDebug()) {
            qlaUtils.Log("request : %s",fullUrl);
        }

        this.varWebView.loadUrl(fullUrl, headers);

    }



    /**
     * Forwards a failure of the public loadAd to the delegate, prefixed 'Zip Download error:'.
     */
    private void onDownloadZipError(String msg) {
        qlaAdHouseDelelegate delegate_local = this.delegate;
        if (delegate_local != null) {
            delegate_local.onLoadAd(this, String.format("Zip Download error:%s",msg));
        }

    }

    /**
     * Runs a page function by loading a 'javascript:name(args)' URL in the WebView. Strings are
     * escaped and single-quoted, booleans become 1 or 0, null becomes null and other values use
     * their text form, so ('cb', 'ab', true, 5) builds javascript:cb('ab',1,5).
     */
    private void callJavaScript(final String iFunctionName,final Object...jsParams) {

        if (iFunctionName == null) {
            qlaUtils.DLog("Invalid input");
            return;
        }
        if (this.varWebView == null) {
            qlaUtils.DLog("Invalid internal parameter");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append(iFunctionName);
        sb.append("(");
        for (Object param : jsParams){
            if (param == null) {
                // A null argument writes 'null,' so it too ends with the comma that the trim below
                // removes.
                sb.append("null,");
            } else {
                if (param instanceof String) {
                    sb.append("'");
                    sb.append(jsStringLiteral((String) param));
                    sb.append("'");
                } else if (param instanceof Boolean){
                    sb.append(((Boolean) param) ? "1" : "0");
                } else {
                    sb.append(param);
                }

                sb.append(",");
            }
        }

        // Drops the comma after the last argument; with none, the "(" stays.
        if (jsParams.length > 0) {
            sb.setLength(sb.length() - 1);
        }
        sb.append(")");

        String execString = sb.toString();
        // Removes the quotes from the exact strings 'true' and 'false', so jsHasString's answer
        // reaches the page as a JavaScript boolean: cb('true') becomes cb(true). The replacement
        // applies anywhere in the built text.
        if (execString.contains("'true'")) {
            execString = execString.replace("'true'","true");
        }

        if (execString.contains("'false'")) {
            execString = execString.replace("'false'","false");
        }

        qlaUtils.DLog("javascript call:%s",execString);
        this.varWebView.loadUrl(execString);

    }

    /**
     * Keeps ASCII letters and digits and writes every other char as a backslash, 'u' and four
     * lowercase hex digits of its code, so no char other than an ASCII letter or digit appears raw
     * between the quotes; a space becomes backslash-u0020.
     */
    private static String jsStringLiteral(String iValue) {
        StringBuilder sb = new StringBuilder(iValue.length());
        for (int i = 0; i < iValue.length(); i++) {
            char c = iValue.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }



    //######################################################
    // Javascript Custom Functions
    //######################################################
    private static final String USER_DEFAULT_JS_DATA_STORE_ID = "QLA_USER_DEFAULT_JS_DATA_STORE_ID_";

    /**
     * Removes every entry in this ad's JavaScript store, a preferences file named
     * USER_DEFAULT_JS_DATA_STORE_ID plus folderName, separate from the version store.
     */
    private void jsClearSavedString() {

        if (this.folderName == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return;
        }

        String storeName = String.format("%s%s",USER_DEFAULT_JS_DATA_STORE_ID,this.folderName);
        if (storeName == null) {
            return;
        }

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(storeName,Context.MODE_PRIVATE).edit();
        if (editor == null)
        {
            qlaUtils.DLog("Invalid internal paramater");
            return;
        }

        editor.clear();
        if (!editor.commit()) {
            qlaUtils.DLog("I couldn't clear saved data.");
        }

    }

    /**
     * Returns the string the page saved for this ad, or null when none was saved, which reaches
     * the page callback as null.
     */
    private String jsGetString() {

        if (this.folderName == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return null;
        }

        String storeName = String.format("%s%s",USER_DEFAULT_JS_DATA_STORE_ID,this.folderName);
        if (storeName == null) {
            return null;
        }

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return null;
        }

        SharedPreferences savedData = context.getSharedPreferences(storeName,Context.MODE_PRIVATE);
        if (savedData == null)
        {
            return null;
        }

        if (!savedData.contains(storeName)) {
            return null;
        }

        return savedData.getString(storeName, null);
    }

    /**
     * True when this ad's store holds a value under its key; the key equals the file name, as in
     * jsSaveString.
     */
    private boolean jsHasString() {

        if (this.folderName == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return false;
        }

        String storeName = String.format("%s%s",USER_DEFAULT_JS_DATA_STORE_ID,this.folderName);
        if (storeName == null) {
            return false;
        }

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return false;
        }

        SharedPreferences savedData = context.getSharedPreferences(storeName,Context.MODE_PRIVATE);
        if (savedData == null)
        {
            return false;
        }

        return savedData.contains(storeName);

    }

    /**
     * Saves one string per ad, replacing any earlier one; file and key share the same name,
     * matching jsGetString and jsHasString.
     */
    private void jsSaveString(String iValue) {

        if (this.folderName == null) {
            qlaUtils.ELog("Invalid ad identifier");
            return;
        }

        String storeName = String.format("%s%s",USER_DEFAULT_JS_DATA_STORE_ID,this.folderName);
        if (storeName == null) {
            return;
        }

        Context context = qlaUtils.smGetContext();
        if (context == null) {
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(storeName,Context.MODE_PRIVATE).edit();
        if (editor == null)
        {
            qlaUtils.DLog("Invalid internal paramater");
            return;
        }

        editor.putString(storeName, iValue);
        if (!editor.commit()) {
            qlaUtils.DLog("I couldn't clear saved data.");
        }
    }

    /**
     * Dispatches on the command name by prefix, with iParameters[0] holding the name and later
     * entries its arguments; unknown names are ignored, and argument counts are checked before
     * indexing.
     */
    private void parseFunction(String iFuncName, String[] iParameters) {

        // 'ahJsSaveString;text;cb' saves 'text' and then calls cb() with no arguments to confirm.
        if (iFuncName.startsWith("ahJsSaveString")) {
            if (iParameters.length < 3) {
                qlaUtils.DLog("Invalid input size to ahJsSaveString");
                return;
            }
            String varTxt = iParameters[1];
            if (varTxt == null) {
                qlaUtils.DLog("Invalid input paramater");
                return;
            }
            this.jsSaveString(varTxt);

            String callbackName = iParameters[2];
            if (callbackName == null) {
                qlaUtils.DLog("Invalid input paramater");
                return;
            }

            this.callJavaScript(callbackName);

        } else if (iFuncName.startsWith("ahJsClearSavedString")) {
            // Clearing sends no callback to the page.
            this.jsClearSavedString();

        } else if (iFuncName.startsWith("ahJsHasString")) {
            if (iParameters.length < 2) {
                qlaUtils.DLog("Invalid input size to ahJsHasString");
                return;
            }
            String callbackName = iParameters[1];
            if (callbackName == null) {
                qlaUtils.DLog("Invalid input paramater");
                return;
            }

            // The answer is the string 'true' or 'false', which callJavaScript turns into a bare
            // boolean.
            this.callJavaScript(callbackName,this.jsHasString() ? "true" : "false");

        } else if (iFuncName.startsWith("ahJsGetString")) {
            if (iParameters.length < 2) {
                qlaUtils.DLog("Invalid input size to ahJsGetString");
                return;
            }
            String callbackName = iParameters[1];
            if (callbackName == null) {
                qlaUtils.DLog("Invalid input paramater");
                return;
            }

            this.callJavaScript(callbackName,this.jsGetString());

        } else if (iFuncName.startsWith("ahJsPostEvent")) {
            if (iParameters.length < 2) {
                qlaUtils.DLog("Invalid input size to ahJsPostEvent");
                return;
            }
            // 'ahJsPostEvent;name' forwards the event text unchanged to the delegate's onAd.
            String event = iParameters[1];
            if (event == null) {
                qlaUtils.DLog("Invalid input paramater");
                return;
            }

            qlaAdHouseDelelegate delegate_local = this.delegate;
            if (delegate_local != null) {
                delegate_local.onAd(this,event);
            }

        } else if (iFuncName.startsWith("ahJsClose")) {
            // Close is reported as an onAd event with the fixed text 'ahJsClose'.
            qlaAdHouseDelelegate delegate_local = this.delegate;
            if (delegate_local != null) {
                delegate_local.onAd(this,"ahJsClose");
            }
        }
    }

   
    //######################################################
    // Misc
    //######################################################

    private static final String ADHOUSE_SDK_VERSION_STRING = "2.0";
    /**
     * Version string of this ad component, separate from the per-identifier ad versions kept in
     * preferences.
     */
    public static String sdkVersion() {
        return ADHOUSE_SDK_VERSION_STRING;
    }



    /**
     * Host callbacks: onAd gets page events and close requests, onLoadAd(ad) reports a finished
     * load, and onLoadAd(ad, info) reports a failure with its message.
     */
    public interface qlaAdHouseDelelegate {
        void onAd(qlaAdHouse inAd, String inInfo);

        /**
         *
         * @param inAd Return the current ad instance
         */
        void onLoadAd(qlaAdHouse inAd);

        /**
         *
         * @param inAd Return the current ad instance
         * @param inInfo Return a description of the error occurred.
         */
        void onLoadAd(qlaAdHouse inAd, String inInfo);
    }


}
