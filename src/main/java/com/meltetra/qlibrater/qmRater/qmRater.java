/*
 * Singleton that decides when to ask the user to rate the app, and shows that prompt. Each static
 * entry point goes through sharedInstance, which builds the instance lazily from the static
 * context, so setAppId must run first to supply that context. The first context also fixes the
 * default strings and the qmSignificantEventsControl that tracks app entries, exits and events.
 * When that control's callback fires, automatic mode is on and a network is connected, the prompt
 * is posted to the main thread. The prompt is a four-item MaterialDialog whose choices decline,
 * rate in the store, send mail or postpone.
 */
package com.meltetra.qlibrater.qmRater;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.meltetra.qlibrater.R;

import java.util.ArrayList;
import java.util.List;

public class qmRater {

    private static final String marketLink = "market://details?id=";
    private static final String kqmRaterIdentifier = "kqmRaterIdentifier";

    /**
     * Default texts, loaded from resources by the first instance's constructor and used whenever
     * the matching custom text is null.
     */
    private static String QM_RATER_TITLE;
    private static String QM_RATER_MESSAGE;
    private static String QM_RATER_RATE_BUTTON;
    private static String QM_RATER_SENDMAIL_BUTTON;
    private static String QM_RATER_RATE_LATER_BUTTON;
    private static String QM_RATER_CANCEL_BUTTON;
    /**
     * Fallback recipient returned by contactEmail when no custom address has been set.
     */
    private static final String QM_RATER_EMAIL = "contato@app.example";

    private String _appId;
    private boolean _debug = false;
    private boolean _fullScreen = false;
    private boolean _materialDesign = false;


    /**
     * Color applied to the dialog's list items; it must be in a format Color.parseColor accepts,
     * or building the dialog fails.
     */
    private String _buttonTextColor = "#42A5F5";



    // Instance variables
    private static Context _ctx;
    /**
     * When true, the events control's callback shows the prompt itself; when false, the app must
     * poll readyToShowAlert.
     */
    private boolean _automaticShowAlert;


    /**
     * Created once by sharedInstance and never replaced, so later contexts do not rebuild it or
     * its events control.
     */
    private static qmRater qmRaterSharedInstance;
    private qmSignificantEventsControl _significantEventsControl;

    /**
     * Custom texts; null means the matching QM_RATER_* default is used.
     */
    private String _alertTitle;
    private String _alertMessage;
    private String _alertCancelTitle;
    private String _alertRateTitle;
    private String _alertRateLaterTitle;
    private String _alertSendMailTitle;
    private String _contactEmail;


    private qmRater(Context context) {
        // The static context is also assigned here, and each later setAppId call replaces it.
        _ctx = context;

        QM_RATER_TITLE = _ctx.getString(R.string.QMCR_title);
        QM_RATER_MESSAGE = _ctx.getString(R.string.QMCR_are_you_like);
        QM_RATER_RATE_BUTTON = _ctx.getString(R.string.QMCR_yes_rate);
        QM_RATER_SENDMAIL_BUTTON = _ctx.getString(R.string.QMCR_yes_send_mail);
        QM_RATER_RATE_LATER_BUTTON = _ctx.getString(R.string.QMCR_remind_later);
        QM_RATER_CANCEL_BUTTON = _ctx.getString(R.string.QMCR_no_thanks);

        _automaticShowAlert = true;
        _alertTitle = null;
        _alertMessage = null;
        _alertCancelTitle = null;
        _alertRateTitle = null;
        _alertSendMailTitle = null;
        _alertRateLaterTitle = null;
        _contactEmail = null;

        //setup helper
        _significantEventsControl = new qmSignificantEventsControl(context, kqmRaterIdentifier) {
            // Runs when the events control reports its conditions met. It fetches the singleton
            // again, so it reads the current automatic flag and context.
            @Override
            public void qmOnSignificantEvent() {
                //return if automatic alert is disabled!
                if (!qmRater.sharedInstance(_ctx)._automaticShowAlert)
                    return;

                //alert only when connected to network!
                if (qmRater.sharedInstance(_ctx).connectedToNetwork()) {
                    // showRatingAlert posts the dialog to the main looper, so it is built on the
                    // UI thread whichever thread fires this callback.
                    qmRater.sharedInstance(_ctx).showRatingAlert();
                }
            }
        };
    }

    /***************************************************************************/
    // public methods
    /***************************************************************************/
    public static void userDidSignificantEvent() {
        // Only forwards; in automatic mode the control may then show the prompt through
        // qmOnSignificantEvent.
        sharedInstance(_ctx)._significantEventsControl.userDidSignificantEvent();
    }

    /**
     * Manual-mode check: returns false at once when automatic mode is on. Otherwise it shows the
     * prompt and returns true only when the control's conditions are met and a network is
     * connected.
     */
    public static boolean readyToShowAlert() {
        if (sharedInstance(_ctx)._automaticShowAlert)
            return false;

        if (sharedInstance(_ctx)._significantEventsControl.conditionsHaveBeenMet()) {
            //conditions were met, but don't run if no network connection
            if (sharedInstance(_ctx).connectedToNetwork()) {
                sharedInstance(_ctx).showRatingAlert();
                return true;
            }
        }

        return false;
    }

    public static void appEntered() {
        // Entry and exit points are forwarded unchanged to the events control.
        sharedInstance(_ctx)._significantEventsControl.appEntered();
    }

    public static void appLeft() {
        sharedInstance(_ctx)._significantEventsControl.appLeft();
    }

    /***************************************************************************/
    // public settings methods
    /***************************************************************************/
    public static void setAppId(Context ctx, String appId) {
        // Defaults automatic mode to true; the next overload also defaults fullScreen to true.
        setAppId(ctx, appId, true);
    }

    public static void setAppId(Context ctx, String appId, boolean automaticShowAlert) {
        setAppId(ctx, appId, automaticShowAlert, true);
    }

    public static void setAppId(Context ctx, String appId, boolean automaticShowAlert, boolean fullScreen) {
        // Set before sharedInstance so the first call builds the singleton with this context; any
        // static method called before this one passes a null context.
        _ctx = ctx;
        sharedInstance(_ctx)._appId = appId;
        sharedInstance(_ctx)._automaticShowAlert = automaticShowAlert;
        sharedInstance(_ctx)._fullScreen = fullScreen;
    }

    /**
     * These four threshold setters pass their values straight to the events control.
     */
    public static void setDaysUntilPrompt(long daysUntilPrompt) {
        sharedInstance(_ctx)._significantEventsControl.setDaysUntilPrompt(daysUntilPrompt);
    }

    public static void setUsesUntilPrompt(int usesUntilPrompt) {
        sharedInstance(_ctx)._significantEventsControl.setUsesUntilPrompt(usesUntilPrompt);
    }

    public static void setSignificantEventsUntilPrompt(int significantEventsUntilPrompt) {
        sharedInstance(_ctx)._significantEventsControl.setSignificantEventsUntilPrompt(significantEventsUntilPrompt);
    }

    public static void setTimeBeforeReminding(long timeBeforeReminding) {
        sharedInstance(_ctx)._significantEventsControl.setTimeBeforeReminding(timeBeforeReminding);
    }

    /**
     * Set custom texts for the alert title & message, and for buttons.
     */
    public static void setCustomTitle(String customAlertTitle) {
        // Custom text setters store the value on the singleton; passing null brings back the
        // resource default.
        sharedInstance(_ctx)._alertTitle = customAlertTitle;
    }

    public static void setCustomMessage(String customAlertMessage) {
        sharedInstance(_ctx)._alertMessage = customAlertMessage;
    }

    public static void setCustomRateButtonTitle(String customAlertRateButtonTitle) {
        sharedInstance(_ctx)._alertRateTitle = customAlertRateButtonTitle;
    }

    public static void setCustomSendEmailButtonTitle(String customAlertSendEmailButtonTitle) {
        sharedInstance(_ctx)._alertSendMailTitle = customAlertSendEmailButtonTitle;
    }

    public static void setCustomRateLaterButtonTitle(String customAlertRateLaterButtonTitle) {
        sharedInstance(_ctx)._alertRateLaterTitle = customAlertRateLaterButtonTitle;
    }

    public static void setCustomCancelButtonTitle(String customAlertCancelButtonTitle) {
        sharedInstance(_ctx)._alertCancelTitle = customAlertCancelButtonTitle;

    }

    public static void setContactEmailAddress(String contactEmail) {
        sharedInstance(_ctx)._contactEmail = contactEmail;
    }

    /**
     * The flag goes to both the events control and this instance.
     */
    public static void setDebug(boolean debug) {
        sharedInstance(_ctx)._significantEventsControl.setDebug(debug);
        sharedInstance(_ctx)._debug = debug;
    }

    public static void setMaterialDesignEnabled(boolean value) {
        sharedInstance(_ctx)._materialDesign = value;
    }

    /***************************************************************************/
    // private methods
    /***************************************************************************/
    private static qmRater sharedInstance(Context context) {
        // Lazy and unsynchronized: the context argument only matters on the first call.
        if (qmRaterSharedInstance == null)
            qmRaterSharedInstance = new qmRater(context);
        return qmRaterSharedInstance;
    }

    /**
     * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED. A missing
     * ConnectivityManager or a null array gives false.
     */
    private boolean connectedToNetwork() {
        Context context = _ctx;
        ConnectivityManager connectivityManager = null;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.d("tag", "Connectivity Manager failed to retrieve.");
        } else {
            NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void showRatingAlert(final boolean displayRateLaterButton) {
        Handler mainHandler = new Handler(_ctx.getMainLooper());

        Log.d("qRater", "showRatingAlert!");

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                materialDesign(displayRateLaterButton);
            }
        };
        mainHandler.post(myRunnable);
    }

    private void materialDesign(final boolean displayRateLaterButton) {
        // Built with the latest context given to setAppId, not necessarily the one the instance
        // was created with.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(_ctx)
                .theme(Theme.LIGHT)
                .itemsColor(Color.parseColor(_buttonTextColor));

        builder.title(alertTitle());
        builder.content(alertMessage());

        // List order fixes each choice's index in onSelection below: 0 decline, 1 rate, 2 mail, 3
        // remind later. Reordering this list means changing the switch too.
        List<String> itens = new ArrayList<>();
        itens.add(alertCancelTitle());
        itens.add(alertRateTitle());
        itens.add(alertSendMailTitle());
        itens.add(alertRateLaterTitle());


        builder.items(itens);

        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                switch (which) {
                    case 0:
                        qmRater.sharedInstance(_ctx)._significantEventsControl.declineToRemember();
                        break;
                    case 1:
                        qmRater.sharedInstance(_ctx).rateApp();
                        break;
                    case 2:
                        qmRater.sharedInstance(_ctx).sendMail();
                        break;
                    case 3:
                        qmRater.sharedInstance(_ctx)._significantEventsControl.remindLater();
                        break;
                    default:
                        Toast.makeText(_ctx, which + ": " + text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancelling the dialog, for example with Back, counts as remind later rather than
        // declining.
        builder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                qmRater.sharedInstance(_ctx)._significantEventsControl.remindLater();
            }
        });

        // Touching outside never cancels, so that gesture cannot trigger the remind-later path.
        builder.canceledOnTouchOutside(false);
        builder.build().show();

    }


    private void showRatingAlert() {
        // The no-argument form always passes true.
        showRatingAlert(true);
    }

    private void hideRatingAlert() {

    }

    private String alertTitle() {
        // Each accessor returns the custom value when set, otherwise the default.
        return _alertTitle == null ? QM_RATER_TITLE : _alertTitle;
    }

    private String alertMessage() {
        return _alertMessage == null ? QM_RATER_MESSAGE : _alertMessage;
    }

    private String alertCancelTitle() {
        return _alertCancelTitle == null ? QM_RATER_CANCEL_BUTTON : _alertCancelTitle;
    }

    private String alertRateTitle() {
        return _alertRateTitle == null ? QM_RATER_RATE_BUTTON : _alertRateTitle;
    }

    private String alertRateLaterTitle() {
        return _alertRateLaterTitle == null ? QM_RATER_RATE_LATER_BUTTON : _alertRateLaterTitle;
    }

    private String alertSendMailTitle() {
        return _alertSendMailTitle == null ? QM_RATER_SENDMAIL_BUTTON : _alertSendMailTitle;
    }

    private String contactEmail() {
        return _contactEmail == null ? QM_RATER_EMAIL : _contactEmail;
    }


    /**
     * Reminders for this version stop before any mail app is sought, so they stay off even if
     * nothing opens.
     */
    private void sendMail() {

        //deactive
        _significantEventsControl.stopRemindMeInThisVersion();


        String packageName = _ctx.getPackageName();
        // The app name is the last dot-separated part of the package name: a.b.notes gives notes,
        // and a name with no dot is used whole.
        String[] bundles = packageName.split("[.]");
        String appVersion = qmSignificantEventsControl.auGetBundleAppVersion(_ctx);
        String appName = bundles[bundles.length - 1];
        String osVersion = Build.VERSION.SDK_INT + "";
        String device = Build.MODEL;

        String[] TO = {contactEmail()};
        String Subject = "contato " + appName;
        // Two blank lines come before a block with the app name and version, device model and SDK
        // level.
        String Text = "\n\n##################\n" +
                "APP: " + appName + " " + appVersion + "\n" +
                "DEVICE: " + device + "\n" +
                "OS: " + osVersion;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        emailIntent.setType("plain/text");
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Text);


        List<ResolveInfo> emailApps = listEmailApps(_ctx);

        // Null comes only from a null context or an exception in the lookup. It falls back to a
        // generic chooser; an empty list instead goes through the filtering below.
        if (null == emailApps) {
            _ctx.startActivity(Intent.createChooser(emailIntent, "Share via"));
            return;
        }

        // Keeps the ACTION_SEND handlers whose package is also among the email apps, building one
        // explicit intent per matching activity. The inner break stops at the first package match.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<ResolveInfo> resInfo = _ctx.getPackageManager().queryIntentActivities(emailIntent, 0);
        if (resInfo == null)
            return;

        for (ResolveInfo info : resInfo) {


            String packageN = info.activityInfo.packageName;
            String name = info.activityInfo.name;

            for (ResolveInfo app : emailApps) {
                if (!packageN.equals(app.activityInfo.packageName))
                    continue;

                Log.d("EMAIL!", "Package Name : " + packageN);
                Log.d("EMAIL!", "Name : " + name);

                Intent nIntent = new Intent();
                nIntent.setComponent(new ComponentName(packageN, name));

                nIntent.setAction(Intent.ACTION_SEND);
                nIntent.setType("text/plain");
                nIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                // These explicit intents use "problema " plus the app name as subject, while the
                // generic fallback uses "contato ".
                nIntent.putExtra(Intent.EXTRA_SUBJECT, "problema " + appName);
                nIntent.putExtra(Intent.EXTRA_TEXT, Text);

                nIntent.setType("message/rfc822");

                targetedShareIntents.add(nIntent);
                break;
            }
        }

        try {
            // The first explicit intent becomes the chooser target and the rest are offered as
            // initial intents. With no matches, remove(0) throws IndexOutOfBoundsException and the
            // method ends without showing anything.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share via");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[]{}));
            _ctx.startActivity(chooserIntent);
        } catch (ActivityNotFoundException | IndexOutOfBoundsException e) {
            // No mail app takes the message.
            return;
        }
    }

    /**
     * Reminders for this version stop before the store is opened, so a device without a store app
     * also stops prompting.
     */
    private void rateApp() {
        //deactive
        _significantEventsControl.stopRemindMeInThisVersion();

        Uri location = Uri.parse(marketLink + _ctx.getPackageName());
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, location);
        try {
            _ctx.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            // No app store on the device.
        }
    }

    private static void aamAssertManifestUserPermissions(Context context) {
        try {
            PackageInfo authorizedPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = authorizedPackageInfo.requestedPermissions;

            int count = 0;
            for (int i = 0, n = requestedPermissions.length; i < n; i++) {
                if (requestedPermissions[i].compareTo(Manifest.permission.ACCESS_NETWORK_STATE) == 0)
                    ++count;
            }

            if (count != 31)
                aamRunException("Cheque suas \"uses-permission\" no manifest. \u00c9 necess\u00e1rio: android.permission.ACCESS_NETWORK_STATE");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    private static void aamRunException(String message) {
        System.err.println(message);
        try {
            Thread.sleep(3 * 1000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.exit(1);
    }

    /**
     * Finds mail apps: first handlers of a mailto ACTION_SENDTO, then, if none,
     * ACTION_SEND_MULTIPLE handlers of message/rfc822. Any exception returns null, which sendMail
     * treats as its generic-chooser case.
     */
    private List<ResolveInfo> listEmailApps(Context context) {
        if (context == null)
            return null;

        try {
            final PackageManager packageManager = context.getPackageManager();

            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:some@emaildomain.com"));

            List<ResolveInfo> packages = packageManager.queryIntentActivities(i, 0);

            // If it returned nothing, try again with another intent.
            if (packages == null || packages.size() == 0) {
                i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("message/rfc822");
                packages = packageManager.queryIntentActivities(i, 0);
            }

            return packages;
        } catch (Exception e) {
            return null;
        }
    }


}
