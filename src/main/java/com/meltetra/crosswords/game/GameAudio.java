/*
 * Plays three sound effects from one shared SoundPool: the first Instance(context) call creates
 * the pool and loads the clips, and later calls reuse them. Each play method builds its Runnable
 * once and starts a new thread for every play. Instance() without a context returns null until the
 * context variant has run.
 */
package com.meltetra.crosswords.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.meltetra.crosswords.R;

public class GameAudio {
	
	private static SoundPool _aManager;
	
	private static int _key, _wKey, _win;
	private static Runnable
		keyRun = null,
		keyWornRun = null,
		winRun = null;
	
	private static GameAudio INSTANCE;
	
	public static GameAudio Instance(Context context){
		if(INSTANCE == null){
			INSTANCE = new GameAudio();
			INSTANCE.loadEfx(context);
		}
		return INSTANCE;
	}
	
	public static GameAudio Instance(){
		return INSTANCE;
	}

	private void loadEfx(Context context){

		if(_aManager != null){
			return;
		}

		// Allows up to three sounds at once on the music stream.
		_aManager = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		_key = _aManager.load(context, R.raw.sword_fx, 1);
		_wKey = _aManager.load(context, R.raw.text_fx, 1);
		_win = _aManager.load(context, R.raw.win_fx, 1);
	}

	public void playCellCorrect(){
		if(_aManager == null){
			return;
		}
		if(keyRun == null){
			keyRun = getPlayer(_key);
		}
        new Thread(keyRun).start();
	}

	public void playCellWrong(){
		if(_aManager == null){
			return;
		}
		if(keyWornRun == null){
			keyWornRun = getPlayer(_wKey);
		}
		new Thread(keyWornRun).start();
	}

	public void playGameEnd(){
		if(_aManager == null){
			return;
		}
		if(winRun == null){
			winRun = getPlayer(_win);
		}
        new Thread(winRun).start();
	}
	
	private Runnable getPlayer(final int soundId){
		return new Runnable() {
			@Override
			public void run() {
				_aManager.play(soundId, 1, 1, 1, 0, 1);
			}
		};
	}
}
