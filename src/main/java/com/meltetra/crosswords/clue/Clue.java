/*
 * A TextView that fades out, swaps in new text while invisible, then fades back in.
 * setText(String) goes through the two-argument form, which skips null or unchanged text and can
 * apply the text directly without animating.
 */
package com.meltetra.crosswords.clue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class Clue extends TextView
{
	private AlphaAnimation anim = null;
	/**
	 * Holds the last requested text and starts empty, so setting "" before anything else does
	 * nothing.
	 */
	private String text = "";
	
	public Clue(Context context)
	{
		super(context);
		this.Init();
	}
	
	public Clue(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.Init();
	}
	
	public Clue(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.Init();
	}
	
	private void Init()
	{
		//animation
		anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(200);  
		anim.setRepeatCount(1);  
		anim.setRepeatMode(Animation.REVERSE);
	}
	
	public void setText(String text)
	{
    	setText(text, true);
	}
	
	public void setText(final String text, boolean animate)
	{
		if (text == null)
			return ;
		if (this.text.compareTo(text) == 0)
			return ;
		
		this.text = text;
		if (!animate)
		{
			super.setText(text);
			return ;
		}
		
		// The one shared animation gets a fresh listener on each call, so the text applied at the
		// midpoint is the latest one requested.
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				Clue.super.setText(text);
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		
		startAnimation(anim);
	}
}
