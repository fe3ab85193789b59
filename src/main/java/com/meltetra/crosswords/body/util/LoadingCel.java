/*
 * A Cel variant that uses the menu button colours when selected or focused, keeps the done colours
 * when solved, gives no wrong feedback and plays no sounds.
 */
package com.meltetra.crosswords.body.util;

import com.meltetra.crosswords.R;

public class LoadingCel extends Cel {

    public LoadingCel(Size size) {
        super(size);
    }
    /**
     * Blanks the text, drops the solved flag and reselects the cell in its own dir, which must
     * already be set.
     */
    public void clearText() {
        super.setLabel("");
        userData.put("correct", false);
        select(dir.get());
    }

    @Override
    public void focus() {
        // Cel.focus may apply its focus colours; an unsolved selected cell then takes the menu
        // selected colours instead.
        super.focus();

        if (!userData.get("correct") && userData.get("select")) {
            // -> SELECIONADO COM FOCUS NO CEL.
            setBackgroundColor(getColor(R.color.menu_btn_bg_selected));
            setTextColor(getColor(R.color.menu_btn_text_selected));
        }
    }
    @Override
    public void select(int dir) {
        super.select (dir);
        setBackgroundColor(getColor(R.color.menu_btn_bg));
        setTextColor(getColor(R.color.menu_btn_text));
    }
    @Override
    public void correct(boolean sound) {
        super.correct(sound);
        setBackgroundColor(getColor(R.color.body_cel_bg_done));
        setTextColor(getColor(R.color.body_cel_text_done));
    }

    @Override
    protected void correctAnimation() {
        // -> quiet!
    }
    @Override
    public void wrong() {
        // -> no wrong feedback
    }
    @Override
    protected void wrongAnimation() {
        // -> quiet!
    }

}
