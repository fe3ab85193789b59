/*
 * A Dialog that, on an Activity, saves the orientation that Activity had requested and restores it
 * when dismissed. Back presses get the default handling first and then go to an optional listener.
 */
package com.meltetra.qlibrater.qmAlert.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

public class qmAlertDialog extends Dialog {

    private Context _act = null;
    private qmAlertDialogEvent _target = null;
    /**
     * Orientation requested by the host Activity at construction; dismiss writes it back.
     */
    private int _defaultOrientation;

    public qmAlertDialog(Context context, qmAlertDialogEvent target) {
        super(context);

        // With a null context, no orientation is saved or restored and Back notifies no listener.
        if (context == null)
            return;

        _target = target;
        _act = context;
        setup();

    }

    public qmAlertDialog(Context context, qmAlertDialogEvent target, boolean fullScreen) {
        // This overload always uses the translucent, title-less fullscreen theme.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        if (context == null)
            return;

        _target = target;
        _act = context;
        setup();
    }

    private void setup() {

        if (_act instanceof Activity) {
            Activity activity = (Activity) _act;

            _defaultOrientation = activity.getRequestedOrientation();

            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (_act != null)
            if (_act instanceof Activity) {
                Activity activity = (Activity) _act;
                activity.setRequestedOrientation(_defaultOrientation);
            }
    }

    @Override
    public void onBackPressed() {
        // Default Back handling (normally cancelling the dialog) runs before the listener is told.
        super.onBackPressed();

        if (_target != null) {
            _target.onBackBtnPressed(this);
        }
    }

    public interface qmAlertDialogEvent {
        void onBackBtnPressed(qmAlertDialog dialog);
    }
}
