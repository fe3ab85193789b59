/*
 * Alternative alert built with the MaterialDialog builder: title, message and button titles are
 * collected first, and show turns the button titles into a light-themed list whose selection calls
 * the matching callback. The stored color string tints the list items.
 */
package com.meltetra.qlibrater.qmAlert;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.meltetra.qlibrater.qmAlert.Util.Pair;

import java.util.ArrayList;
import java.util.Vector;

public class qmAlertMaterial {

    private String _title;
    private String _message;
    private Context _ctx;
    private boolean _fullScreen;
    private boolean _show;
    /**
     * A color string for Color.parseColor; show throws IllegalArgumentException if it cannot be
     * parsed.
     */
    private String _buttonTextColor     = "#42A5F5";

    private Vector<Pair<String, qmAlertButtonEvent>> _blocks;


    // statics
    public static qmAlertMaterial alertWithTitle(Context ctx, String title, String message)
    { return alertWithTitle(ctx, title, message, false); }
    /**
     * Private, so outside callers only get the variant with full screen off.
     */
    private static qmAlertMaterial  alertWithTitle(Context ctx, String title, String message, boolean fullScreen)
    { return new qmAlertMaterial(ctx, title, message, fullScreen); }


    private qmAlertMaterial(Context ctx, String title, String message, boolean fullscreen)
    {
        this._ctx = ctx;
        this._title = title;
        this._message = message;
        this._fullScreen = fullscreen;
        _blocks = new Vector<Pair<String, qmAlertButtonEvent>>();
    }


    /**
     * A null value is ignored and the previous color kept; the string is only parsed when show
     * runs.
     */
    public void setButtonTextColor(String rsrcId) {
        if (rsrcId != null)
            this._buttonTextColor = rsrcId;

    }

    public void addButtonWithTitle(String title, qmAlertButtonEvent target)
    {
        _blocks.add(new Pair<String, qmAlertButtonEvent>(title, target));
    }

    public void show(){


        MaterialDialog.Builder builder = new MaterialDialog.Builder(_ctx)
                .theme(Theme.LIGHT)
                .itemsColor(Color.parseColor(_buttonTextColor));


        // title
        if (_title != null)
            builder.title(_title);

        // msg
        if (_message!= null)
            builder.content(_message);

        // items
        ArrayList<String> items = new ArrayList<String>();
        // Items keep the order of _blocks, so the selection index leads back to the same title and
        // callback pair.
        for(Pair<String, qmAlertButtonEvent> btn: _blocks)
            items.add(btn.fst());


        builder.items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The pressed item's callback gets itself as sender, as in qmAlert.
                        qmAlertButtonEvent target = _blocks.elementAt(which).snd();
                        if (target != null) target.onClickUpInside(target);
                    }
                });

        MaterialDialog dialog = builder.build();
        // Unlike qmAlert, touching outside closes this dialog.
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();


    }

    /**
     * A separate type from qmAlert.qmAlertButtonEvent, so a callback written for one class does
     * not fit the other.
     */
    public interface qmAlertButtonEvent
    {
        void onClickUpInside( Object sender);
    }
    public interface qmAlertSystemEvent{
        void onBackBtnPressed();
    }
}
