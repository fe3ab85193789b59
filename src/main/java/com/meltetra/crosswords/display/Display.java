/*
 * Shows the letters-correct and bonus counts from a GameState in child labels, animating a label
 * only when its formatted value changes. It also reports the screen rectangles around those
 * labels. Child views are looked up again whenever any of them is still null. Each label keeps its
 * own cached string and a reusable fade animation.
 */
package com.meltetra.crosswords.display;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetra.crosswords.R;
import com.meltetra.crosswords.game.util.GameState;

public class Display extends LinearLayout
{
	private TextView _lettersCountLabel = null;
	private TextView _starsLabel = null;
	private TextView _bonusLabel = null;
	private AlphaAnimation letterAnim = null;
	private AlphaAnimation starAnim = null;
	private AlphaAnimation bonusAnim = null;
	private String lettersCorrectStr = "";
	/**
	 * Cached texts start empty, and a formatted number is never empty, so the first update always
	 * animates both labels.
	 */
	private String bonusStr = "";
	
	public Display(Context context)
	{
		super(context);
		Init();
	}
	
	public Display(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}
	
	/**
	 * Runs from the constructors, when children may not be attached yet, so these lookups can
	 * return null; the public methods call it again in that case.
	 */
	private void Init()
	{
		_lettersCountLabel = (TextView) findViewById(R.id.display_letterCount);
		_starsLabel = (TextView) findViewById(R.id.display_stars);
		_bonusLabel = (TextView) findViewById(R.id.display_bonus);
	}
	
	public void updateDisplay(GameState state)
	{
		if (_lettersCountLabel == null || _starsLabel == null || _bonusLabel == null)
			this.Init();
		
		final String lettersCount = String.format("%d", state.lettersCorrect);
		if (_lettersCountLabel != null && lettersCorrectStr.compareTo(lettersCount) != 0)
		{
			lettersCorrectStr = lettersCount;
			if (letterAnim == null)
				letterAnim = this.createAnimation();
			// Setting the listener again on the reused animation makes the label pick up the
			// newest count at the midpoint.
			letterAnim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation arg0) {
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
					// The text swaps on the repeat, when the label is fully transparent, which
					// hides the change.
					_lettersCountLabel.setText(lettersCount);
				}
				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
			_lettersCountLabel.startAnimation(letterAnim);
		}
		
		final String bonus = String.format("%d", state.bonus);
		if (_bonusLabel != null && bonusStr.compareTo(bonus) != 0)
		{
			bonusStr = bonus;
			if (bonusAnim == null)
				bonusAnim = this.createAnimation();
			bonusAnim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation arg0) {
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
					_bonusLabel.setText(bonus);
				}
				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
			_bonusLabel.startAnimation(bonusAnim);
		}
	}
	
	public RectF getLetterCountRect()
	{
		if (_lettersCountLabel == null || _starsLabel == null || _bonusLabel == null)
			this.Init();
		
		// The result is the global visible rect of the label's parent container, in screen
		// coordinates, converted to floats.
		Rect frame = new Rect();
		((ViewGroup) _lettersCountLabel.getParent()).getGlobalVisibleRect(frame);
		return new RectF(frame);
	}
	
	public RectF getTimeCountRect()
	{
		if (_lettersCountLabel == null || _starsLabel == null || _bonusLabel == null)
			this.Init();
		
		Rect frame = new Rect();
		((ViewGroup) _bonusLabel.getParent()).getGlobalVisibleRect(frame);
		return new RectF(frame);
	}
	
	private AlphaAnimation createAnimation()
	{
		// Fades from opaque to clear over 200 ms, then repeats once in reverse, so one change
		// takes 400 ms in total.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(200);  
		anim.setRepeatCount(1);  
		anim.setRepeatMode(Animation.REVERSE);
		
		return anim;
	}
}
