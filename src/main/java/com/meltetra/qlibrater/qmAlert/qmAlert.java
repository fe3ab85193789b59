/*
 * Builds a custom alert dialog from a layout resource: callers collect a title, message, button
 * titles with callbacks and optional style resources, then call show, which reads all of them.
 * show sizes the window from the display, creates one Button per added entry inside the layout's
 * button container, and gives the text container the height the buttons leave. A button press
 * calls its callback with the callback itself as sender, then dismisses the dialog, and the
 * dismiss listener clears the flag that isShowing reports. Back presses reported by qmAlertDialog
 * go to the optional system delegate.
 */
package com.meltetra.qlibrater.qmAlert;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetra.qlibrater.R;
import com.meltetra.qlibrater.qmAlert.Util.AutoResizeTextView;
import com.meltetra.qlibrater.qmAlert.Util.Pair;
import com.meltetra.qlibrater.qmAlert.Util.qmAlertDialog;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public class qmAlert implements qmAlertDialog.qmAlertDialogEvent {



    /**
     * Button height and border are pixel sizes used in layout params; the font value is passed to
     * setTextSize, which reads it in scaled text units.
     */
    private static final int kAlertButtonHeight = 65;
    private static final int kAlertViewBorder   = 10;
    private static final int kAlertViewButtonFont   = 18;
    private String _title;
    private String _message;
    private Context _ctx;
    private boolean _fullScreen;
    private boolean _show;
    /**
     * Window height computed in show; updateComponents subtracts _btnsHeight from it to size the
     * text area.
     */
    private int _alertHeight;
    private int _btnsHeight;
    private int _buttonStyle    = R.drawable.button_style;
    private int _buttonTextColor     = R.color.button_color;
    private int _alertLayout    = R.layout.qmalert;

    /**
     * Title and callback for each button, in the order added, which is also their order in the
     * layout.
     */
    private Vector<Pair<String, qmAlertButtonEvent>> _blocks;


    // event delegate
    private qmAlertSystemEvent _sysEvTarget=null;


    // statics
    public static qmAlert alertWithTitle(Context ctx, String title, String message)
    { return alertWithTitle(ctx, title, message, false); }
    public static qmAlert  alertWithTitle(Context ctx, String title, String message, boolean fullScreen)
    { return new qmAlert(ctx, title, message, fullScreen); }


    private qmAlert(Context ctx, String title, String message, boolean fullscreen)
    {
        this._ctx = ctx;
        this._title = title;
        this._message = message;
        this._fullScreen = fullscreen;
        _blocks = new Vector<Pair<String, qmAlertButtonEvent>>();
    }


    public void setSystemEventsDelegate(qmAlertSystemEvent sysTarget) {
        this._sysEvTarget = sysTarget;
    }

    /**
     * The resource id is kept only if the drawable lookup returns non-null; setButtonTextColor and
     * setAlertLayoutId check their ids the same way.
     */
    public void setButtonStyle(int rsrcId) {
        if (this._ctx.getResources().getDrawable(rsrcId) != null)
            this._buttonStyle = rsrcId;
    }

    public void setButtonTextColor(int rsrcId) {

        if (this._ctx.getResources().getXml(rsrcId) != null)
            this._buttonTextColor = rsrcId;

    }

    public void setAlertLayoutId(int id){
        if (this._ctx.getResources().getLayout(id) != null)
            this._alertLayout = id;
    }

    public void addButtonWithTitle(String title, qmAlertButtonEvent target)
    {
        _blocks.add(new Pair<String, qmAlertButtonEvent>(title, target));
    }

    public void show(){
        final qmAlertDialog tmpDlg;
        if (_fullScreen)
            tmpDlg = new qmAlertDialog(_ctx, this, true);
        else
            tmpDlg= new qmAlertDialog(_ctx, this);

        // Android requires the window feature to be requested before setContentView is called.
        tmpDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tmpDlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = (LayoutInflater)this._ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(_alertLayout, null, false);


        tmpDlg.setCanceledOnTouchOutside(false);
        tmpDlg.setContentView(mainView);

        tmpDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Display display = ((WindowManager) this._ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int wideTmp =  display.getWidth();
        int heightTmp = display.getHeight();

        // calculating width and height
        if (! _fullScreen){
            // Outside full screen both sides come from the shorter display side: on a 1080 by 1920
            // display, width becomes 864 and height 972.
            float minWidthHeight =  Math.min(wideTmp, heightTmp);
            wideTmp = (int) (minWidthHeight * 0.8f);
            heightTmp =  (int) (minWidthHeight * 0.9f);
        }

        _alertHeight = heightTmp;

        WindowManager.LayoutParams newParams = new WindowManager.LayoutParams();
        // Copying the current attributes keeps the dialog's other window settings while width,
        // height and possibly position are replaced.
        newParams.copyFrom(tmpDlg.getWindow().getAttributes());

        newParams.width = wideTmp;
        newParams.height = heightTmp;

        // Only the default layout in full screen is moved to the origin and gets the full-screen
        // background; custom layouts keep the transparent background.
        if (_fullScreen && _alertLayout == R.layout.qmalert) {
            newParams.x = 0;
            newParams.y = 0;
            tmpDlg.getWindow().setBackgroundDrawableResource(R.drawable.window_shape_fullscreen);
        }

        tmpDlg.getWindow().setAttributes(newParams);

        /*****************************************************
         * Buttons
         ****************************/
        ViewGroup btnsPlaceHolder = (ViewGroup) mainView.findViewById(R.id.layout_buttons_place);

        // A null container fails the instanceof test, so this line runs without error before the
        // null check; only a horizontal LinearLayout puts buttons side by side.
        boolean horizontal =
                (btnsPlaceHolder instanceof LinearLayout)
                        && (((LinearLayout)btnsPlaceHolder).getOrientation() == LinearLayout.HORIZONTAL);

        // Without a button container show returns here, before the texts are filled and before the
        // dialog is displayed.
        if (btnsPlaceHolder == null ) return;

        // Height is 65 pixels unless 16% of the window is less: a 972 pixel window keeps 65, a 300
        // pixel window gets 48.
        float btnHeight = Math.min(kAlertButtonHeight, (heightTmp * 0.16f));

        // Stacked buttons shrink when they would take over 60% of the height: ten buttons at 65
        // need 650 against 583.2 of 972, so the height becomes 1.4 times floor(65/10), which is
        // 8.4. With no buttons the test is false, so the integer division never divides by zero.
        if (!horizontal && (_blocks.size() * kAlertButtonHeight) > (0.6f * heightTmp))
            btnHeight = 1.4f * ((float) Math.floor(kAlertButtonHeight / _blocks.size()));

        for (int y = 0; y < _blocks.size(); y++){

            Pair<String, qmAlertButtonEvent> coupleBtn = _blocks.elementAt(y);

            String theTitle = coupleBtn.fst();
            // Full width less both borders and 1%: a width of 864 gives 835.36; side by side, two
            // buttons get floor(417.68) minus 4, which is 413 each, with 5 pixel margins on both
            // sides.
            float btnWidth  = (wideTmp - (kAlertViewBorder * 2)) - (wideTmp * 0.01f);

            if (horizontal)
                btnWidth = ((float)Math.floor(btnWidth / _blocks.size())) - (2*kAlertViewBorder/5);


            Button theBtn = new Button(this._ctx);
            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams((int) btnWidth, (int) btnHeight);
            if (!horizontal)
                btnLP.topMargin = kAlertViewBorder;
            else {
                btnLP.leftMargin = (int) Math.floor(kAlertViewBorder/2);
                btnLP.rightMargin = btnLP.leftMargin;
            }


            ColorStateList colorStateList = null;
            try {
                // Text colors are parsed from the button text color resource for each button. On any
                // failure the trace is printed and the default text color stays.
                colorStateList = ColorStateList.createFromXml(_ctx.getResources(), this._ctx.getResources().getXml(this._buttonTextColor));

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Clearing the minimums and padding lets the button take exactly btnHeight, even below
            // the theme's minimum height.
            theBtn.setMinimumHeight(0);
            theBtn.setMinHeight(0);
            theBtn.setPadding(0,0,0,0);
            theBtn.setLayoutParams(btnLP);
            // The state list animator exists from API 21.
            if (Build.VERSION.SDK_INT >= 21)
                theBtn.setStateListAnimator(null);
            theBtn.setGravity(Gravity.CENTER);
            theBtn.setTextSize(kAlertViewButtonFont);


            // setBackground exists from API 16; older versions get the same drawable through
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16)
                theBtn.setBackground(_ctx.getResources().getDrawable(this._buttonStyle));
            else
                theBtn.setBackgroundDrawable(_ctx.getResources().getDrawable(this._buttonStyle));
            if (colorStateList != null)
                theBtn.setTextColor(colorStateList);

            if (theTitle != null) theBtn.setText(theTitle);
            theBtn.setMaxLines(1);
            // The tag carries the callback so the shared click handler can find it from the
            // clicked view.
            theBtn.setTag(coupleBtn.snd());
            theBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qmAlertButtonEvent evBtn = (qmAlertButtonEvent) v.getTag();

                    // The callback receives itself as sender; the dialog is dismissed whether or
                    // not a callback was given.
                    if (evBtn != null) evBtn.onClickUpInside(evBtn);

                    tmpDlg.dismiss();
                }
            });

            if (btnsPlaceHolder != null)
                btnsPlaceHolder.addView(theBtn);
        }


        // The extra 10% adds slack: three stacked 65 pixel buttons with 10 pixel borders give 1.1
        // times 225, truncated to 247, while a horizontal row counts a single button height and
        // border.
        if (! horizontal)
            _btnsHeight = (int) (1.1f * ((btnHeight  + kAlertViewBorder )* _blocks.size()));
        else
            _btnsHeight = (int) (1.1f * ((btnHeight  + kAlertViewBorder )));


        ViewGroup textsPlaceHolder =  (ViewGroup) mainView.findViewById(R.id.layout_texts_place);
        // Without a text container show also returns before displaying the dialog.
        if (textsPlaceHolder == null) return;

        updateComponents(textsPlaceHolder);

        // isShowing follows the dialog until it is dismissed.
        tmpDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                _show = false;
            }
        });
        tmpDlg.show();
        // The flag is set after show and cleared by the dismiss listener registered above.
        _show = true;

    }

    public boolean isShowing() {
        return _show;
    }

    /**
     * Fills the title and message views when the layout has them, then sets the text container's
     * height to the window height minus the button area, for example 972 minus 247 leaves 725.
     */
    private void updateComponents(ViewGroup parent)
    {
        TextView textView = null;

        textView = (TextView) parent.findViewById(R.id.txt_dialog_title);
        // An AutoResizeTextView gets the text size from the layout as its maximum; a null title or
        // message leaves the layout's own text.
        if (textView != null){
            // autoresize
            if (textView instanceof AutoResizeTextView)
                ((AutoResizeTextView) textView).setMaxTextSize(textView.getTextSize());

            if (_title != null)
                textView.setText(_title);
        }
        textView = (TextView) parent.findViewById(R.id.txt_dialog_msg);
        if (textView != null){
            // autoresize
            if (textView instanceof AutoResizeTextView)
                ((AutoResizeTextView) textView).setMaxTextSize(textView.getTextSize());

            if (_message != null)
                textView.setText(_message);
        }

        // size
        FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams )parent.getLayoutParams();

        // The cast above requires the text container's parent to give it FrameLayout params, or a
        // ClassCastException is thrown; both branches set the same height.
        if (_fullScreen)
            params.height =  _alertHeight - _btnsHeight;
        else
            params.height =  _alertHeight - _btnsHeight;

        parent.setLayoutParams(params);
        parent.invalidate();

    }


    /**
     * Callbacks get the interface instance itself as sender, not the Button that was pressed.
     */
    public interface qmAlertButtonEvent
    {
        void onClickUpInside( Object sender);
    }

    public interface qmAlertSystemEvent{
        void onBackBtnPressed();
    }

    /**
     * Called by qmAlertDialog on a back press; forwarded without arguments, and only when a
     * delegate was set.
     */
    @Override
    public void onBackBtnPressed(qmAlertDialog target) {
        if (_sysEvTarget != null)
            _sysEvTarget.onBackBtnPressed();
    }
}
