/*
 * Drives the end-of-game panel: it fills score, letters, bonus, level and best-score labels from a
 * GameState, and keeps a best score per level as JSON through Storage. It fades the panel in or
 * out and swaps its visibility with the keyboard. Views, Gson, the handler and animations are set
 * up lazily on the first updateDisplay or setHidden call. After a fade ends the new-game button
 * shakes and stays disabled until the shake finishes, then a one-time help overlay is offered.
 */
package com.meltetra.crosswords.endgame;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltetra.crosswords.R;
import com.meltetra.crosswords.game.Storage;
import com.meltetra.crosswords.game.util.BestScore;
import com.meltetra.crosswords.game.util.GameState;
import com.meltetra.crosswords.game.util.LevelType;
import com.meltetra.crosswords.help.Help;

import java.util.Date;
import java.util.LinkedList;

public class EndGame extends FrameLayout
{
	/**
	 * Receives new-game clicks; if it is null, clicks do nothing.
	 */
	public Listener delegate = null;
	private ViewGroup endgameMain = null;
	private ViewGroup keyboardMain = null;
	private Animation mFadeinAnim;
	private Animation mFadeOutAnim;
	private Animation mnShakeAnim;
	private Button newGame = null;
	private Handler handler = null;
	/**
	 * Starts true, so the panel counts as hidden until setHidden(false) is called.
	 */
	private boolean hidden = true;
	private Gson gson = null;
	/**
	 * Must be assigned by the caller before the panel is first shown, because makeHelp uses it
	 * directly.
	 */
	public Help help = null;
	
	private TextView scoreLabel = null;
	private TextView letterCountLabel = null;
	private TextView bonusLabel = null;
	private TextView levelLabel = null;
	private TextView bestScoreLabel = null;
	
	public EndGame(Context context)
	{
		super(context);
	}
	
	public EndGame(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public EndGame(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	private void Init()
	{
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		
		endgameMain = (ViewGroup)findViewById(R.id.endgameMain);
		keyboardMain = (ViewGroup)findViewById(R.id.keyboardMain);
		newGame = (Button)findViewById(R.id.endgame_newGameBtn);
		
		if (gson == null)
			gson = new Gson();
		
		newGame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (delegate != null)
					delegate.onNewGameClick();
			}
		});
		
		this.InitAnim();
		this.InitSubFields();
	}
	
	/**
	 * One listener serves both fades and reads hidden at the end, so the final visibility follows
	 * the latest setHidden value rather than which fade ran.
	 */
	private void InitAnim()
	{
		//animation setup
        Animation.AnimationListener listener = new Animation.AnimationListener()
        {
			@Override
			public void onAnimationEnd(Animation anim) {
				if (endgameMain != null)
					endgameMain.setVisibility(hidden ? ViewGroup.GONE : ViewGroup.VISIBLE);
				if (keyboardMain != null)
					keyboardMain.setVisibility(hidden ? ViewGroup.VISIBLE : ViewGroup.GONE);
				
				if (newGame != null && mnShakeAnim != null)
					newGame.startAnimation(mnShakeAnim);
				
				// Help is tried here when the panel is shown and again after the shake; the stored
				// flag in makeHelp limits it to one display.
				if (hidden == false)
					makeHelp();
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
				// The button stays disabled from the start of the fade until the shake animation
				// ends.
				if (endgameMain != null)
					endgameMain.setAlpha(1.0f);
				if (newGame != null)
					newGame.setEnabled(false);
			}
        };
		mFadeinAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);
		mFadeinAnim.setAnimationListener(listener);
		mFadeOutAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
		mFadeOutAnim.setAnimationListener(listener);
        mnShakeAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
        mnShakeAnim.setAnimationListener(new Animation.AnimationListener()
        {
			@Override
			public void onAnimationEnd(Animation anim) {
				if (newGame != null)
					newGame.setEnabled(true);
				makeHelp();
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
        });
	}
	
	private void InitSubFields()
	{
		if (scoreLabel == null)
			scoreLabel = (TextView)findViewById(R.id.score_endGame);
		if (letterCountLabel == null)
			letterCountLabel = (TextView)findViewById(R.id.letterCount_endGame);
		if (bonusLabel == null)
			bonusLabel = (TextView)findViewById(R.id.bonusCount_endGame);
		if (levelLabel == null)
			levelLabel = (TextView)findViewById(R.id.level_endGame);
		if (bestScoreLabel == null)
			bestScoreLabel = (TextView)findViewById(R.id.bestScore_endGame);
	}
	
	public void updateDisplay(GameState state)
	{
		if (endgameMain == null || keyboardMain == null)
			this.Init();
		
		// The score is saved before the labels are filled, so the best-score label below reads a
		// record set by this same game.
		saveBestScore(state);
		
		if (scoreLabel != null)
			scoreLabel.setText(String.format("%d", currentScoreWithState(state)));
		if (letterCountLabel != null)
			letterCountLabel.setText(String.format("%d", state.lettersCorrect));
		if (bonusLabel != null)
			bonusLabel.setText(String.format("%d", state.bonus));
		if (levelLabel != null)
		{
			// The level comes from the stored "GameLevel" entry; unless it equals
			// LevelType.shared(), it is shown after the prefix "Nível".
			LevelType levelType = LevelType.fromString(Storage.Instance().loadDataWithId("GameLevel"));
			if(!levelType.isEqual(LevelType.shared()))
				levelLabel.setText(String.format("Nível %s", levelType.toString()));
			else
				levelLabel.setText(levelType.toString());
		}
		
		if (bestScoreLabel != null)
		{
			String dataString = Storage.Instance().loadDataWithId(this.storageId());
			BestScore bestScore = null;
			if (dataString != null)
				bestScore = gson.fromJson(dataString, BestScore.class);
			// With no stored record, the label keeps its previous text.
			if (bestScore != null)
				bestScoreLabel.setText(String.format("%d", bestScore.score));
		}
	}
	
	public void setHidden(boolean hidden)
	{
		if (endgameMain == null || keyboardMain == null)
			this.Init();
		
		if (this.hidden == hidden)
			return ;
		
		this.hidden = hidden;
		
		//animate the appearance or disappearance
		if (endgameMain != null)
		{
			// Posted to the main looper so the view work runs on the UI thread. The panel is made
			// visible first so the fade-out can be seen, and the end listener then sets the final
			// visibility.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					EndGame.this.endgameMain.setVisibility(View.VISIBLE);
					// hidden is read when the runnable runs, so two quick calls both start the
					// animation for the latest state.
					EndGame.this.endgameMain.startAnimation((EndGame.this.hidden) ? mFadeOutAnim : mFadeinAnim);					
				}
			});			
		}
	}
	
	//game state
	public int currentScoreWithState(GameState state)
	{
		// The score is bonus times letters correct: 12 letters with bonus 3 gives 36, and zero or
		// negative letters give 0.
		return (state.lettersCorrect > 0) ? bonusTimeWithState(state) * state.lettersCorrect : 0;
	}
	
	private int bonusTimeWithState(GameState state)
	{
		return state.bonus;
	}
	
	private String storageId()
	{
		LevelType levelType = LevelType.fromString(Storage.Instance().loadDataWithId("GameLevel"));
		// One record per level: the key is "Score" followed by the level's text.
		return String.format("Score%s", levelType.toString());
	}
	
	private void saveBestScore(GameState state)
	{
		if (gson == null)
			return ;
		
		int score = this.currentScoreWithState(state);
		long date = (new Date()).getTime();
		
		String dataString = Storage.Instance().loadDataWithId(this.storageId());
		BestScore bestScore = null;
		if (dataString != null)
			bestScore = gson.fromJson(dataString, BestScore.class);
		
		BestScore currentScore = new BestScore(date, score);
		// Only a strictly higher score replaces the record: a stored 36 stays when this game also
		// scores 36, which keeps the older date.
		if ((bestScore == null) || currentScore.score > bestScore.score)
		{
			//no best score or current score > best score -> save current score
			Storage.Instance().saveDataWithId(this.storageId(), gson.toJson(currentScore));
		}
	}
	
	public interface Listener
	{
		public void onNewGameClick();
	}
	
	private void makeHelp()
	{
		//only display help if it hasn t already been displayed once
		String key = "hasEndGameHelpDisplayed";
		// The flag is saved before the overlay is built, so help appears only once even though
		// both the fade end and the shake end call here.
		if (!Storage.Instance().hashDataWithId(key))
		{
			Storage.Instance().saveDataWithId(key, (new Boolean(true)).toString());			
			
			LinkedList<Help.HelpItem> items = new LinkedList<Help.HelpItem>();
			// Each item pairs a message with a screen rectangle; the rectangle is null if its
			// label was never found.
			items.add(new Help.HelpItem("Pontuação ganha na partida.", getScoreRect()));
			items.add(new Help.HelpItem("Recorde de pontos no nível atual.", getBestScoreRect()));
			
			help.initWithTransparentRects(items);
		}
	}
	
	private RectF getScoreRect()
	{
		if (scoreLabel == null)
			return null;
		
		Rect frame = new Rect();
		scoreLabel.getGlobalVisibleRect(frame);
		return new RectF(frame);
	}
	
	private RectF getBestScoreRect()
	{
		if (bestScoreLabel == null)
			return null;
		
		// Uses the best-score label's parent, so the rectangle covers that whole container.
		Rect frame = new Rect();
		((ViewGroup) bestScoreLabel.getParent()).getGlobalVisibleRect(frame);
		return new RectF(frame);
	}
}
