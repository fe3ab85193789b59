/*
 * Produces a crossword game as a JSON string from words loaded through BDManager. makeWithCols
 * loads words for a level and keeps distinct answers that fit the grid. It then builds up to
 * NB_RUN random boards, keeps the one with the most words and serializes it with toJson. A
 * ReentrantLock is held across the work of each makeWithCols call. The constructor needs bdUtil
 * already set up with a Context.
 */
package com.meltetra.crosswords.game.gamemaker;

import com.meltetra.crosswords.game.GameDescriptor;
import com.meltetra.crosswords.game.Util;
import com.meltetra.crosswords.game.bdmanager.BDManager;
import com.meltetra.crosswords.game.bdmanager.util.PerguntaResposta;
import com.meltetra.crosswords.game.bdmanager.util.bdUtil;
import com.meltetra.crosswords.game.util.GridCoord;
import com.meltetra.crosswords.game.util.LevelType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GameMaker {
	
	private static GameMaker INSTANCE=null;
	
	private static final int MAX_INIT_LIST = 150;
	
	private BDManager _db;
	private Lock _locker;
	LinkedList<Entry> _words;
	
	public static GameMaker Instance(){
		if (INSTANCE==null) INSTANCE=new GameMaker();
		return INSTANCE;
	}
	
	/**
	 * Sorts the caller's list in place, longest answer first. It then keeps each answer no longer
	 * than size whose unaccented lowercase form is not found in the text of the answers kept so
	 * far. Example: once "casamento" is kept, "casa" is skipped because it occurs inside it.
	 */
	private static LinkedList<Entry> uniqueEntries(List<PerguntaResposta> words,int size){
		
		Collections.sort(words, new Comparator<PerguntaResposta>() {
	        @Override
	        public int compare(PerguntaResposta o1, PerguntaResposta o2)
	        {
	        	if (o2.mResposta.length()>o1.mResposta.length())return 1;
	        	if (o2.mResposta.length()<o1.mResposta.length())return -1;
	        	return 0;
	        }
	    });
		
		LinkedList<Entry> entries=new LinkedList<Entry>();
		List<String> usedWords=new ArrayList<String>();
		
		for (Iterator<PerguntaResposta> iterator = words.iterator(); iterator.hasNext();) {
			PerguntaResposta pr = iterator.next();
			String strUsed=Util.unaccent(usedWords.toString()).toLowerCase();
			
			if(pr.mResposta.length()>size)continue;
			
			if (strUsed.indexOf(Util.unaccent(pr.mResposta).toLowerCase())<0){
				usedWords.add(pr.mResposta);
				entries.add(new Entry(pr.mId,pr.mResposta,pr.mPergunta));
			}
		}
		
		return entries;
	}
	
	/**
	 * A null array gives null; null slots leave 0 at their index.
	 */
	private static int[] getWordsId(GameDescriptor.Word[] w){
		if (null==w)return null;
		int[] retVal=new int[w.length];
		for (int i=0;i<w.length;i++){
			GameDescriptor.Word currentWord=w[i];
			
			if (null==currentWord ) continue;
			
			retVal[i]=w[i].id;
		}
		return retVal;
	}
	
	private GameMaker(){
		_db=new BDManager(bdUtil.Instance().getContext());
		_locker=new ReentrantLock();
		_words=null;
	}
	
	public String makeWithCols(int col,int lin,LevelType ltype) {

		_locker.lock();
			
		//load words
		List<PerguntaResposta> wds=_db.words(ltype.availableWordsLevel(),30,Math.min(lin,col));
		
		if (null==wds || 0==wds.size()) {
			_locker.unlock();
			return "";
		}
		
		// distinct answers that fit the grid, longest first
		_words=uniqueEntries(wds,Math.min(lin,col));
		
		Crossword bestBoard=null;
		int maxWordAdded=-1;
		
		// The target is the longer side, so a 10x8 grid stops once a board holds 10 words.
		int maxWordToAdd=Math.max(col, lin);
		
		for(int k=0;k<Crossword.NB_RUN;k++){
			
			Crossword cw=new Crossword(col,lin,Crossword.DEFAULT_TITLE);
			// Each run gets a fresh WordList, because compute flags placed entries as used.
			Crossword.WordList wl=new Crossword.WordList(_words);
		
		
			if(0!=cw.compute(wl))return "";
			
			//keep the board with the most words placed
			if(null==bestBoard){
				maxWordAdded=cw.nb_words;	
				bestBoard=cw;
			}else{
				if(cw.nb_words>maxWordAdded){
					maxWordAdded=cw.nb_words;	
					bestBoard=cw;
				}
			}
			
			//stop early once every word was placed or enough words were placed
			if (maxWordAdded==wl.next_free || maxWordAdded>=maxWordToAdd)	break;
		}
		
		//check if board is meaningfull
		bestBoard.print();
		// Fewer than two words: release the lock, then start over with freshly loaded words. With
		// fewer than 30 words loaded the level holds no others, so no game is made.
		if (bestBoard.nb_words<2){
			_locker.unlock();
			return wds.size()<30 ? "" : makeWithCols(col,lin,ltype);
		}
		
		_locker.unlock();
		return toJson(bestBoard);
	}

	/**
	 * Removes the finished game's words by id. Then, when at most MAX_INIT_LIST words remain not
	 * yet used for this level and the grid's shorter side, it calls removeWordWithSize for that
	 * level and size.
	 */
	public void updateWordsUses(LevelType lt,GameDescriptor.Word[] words,GridCoord gc) {
		_db.removeWord(getWordsId(words));
		int elementsNotDiscoverYet=_db.wordsNotYetUsedCount(lt.availableWordsLevel(), Math.min(gc.l, gc.c));
		System.out.println("not yet used words:"+elementsNotDiscoverYet);
		
		if(elementsNotDiscoverYet<=MAX_INIT_LIST)
			_db.removeWordWithSize(lt.availableWordsLevel(), Math.min(gc.l, gc.c));
	}

	/**
	 * Builds the text by concatenation and writes every number as a quoted string. line is posy,
	 * col is posx and word is the accented wud. Only clues have their double quotes removed.
	 */
	private String toJson(Crossword cw) {
		String json="";
		
		json+="{";
		json+=String.format("\"title\":\"%s\",",cw.title);
		json+=String.format("\"cols\":\"%d\",",cw.width);
		json+=String.format("\"lines\":\"%d\",",cw.height);
		json+="\"timeLimit\":\"-1\",";
		json+="\"tipLimit\":\"-1\",";
		json+="\"words\":[";
		
		for(int i=0;i<cw.nb_words;i++){
			CwEntry word=cw.words.get(i);
			json+="{";
			json+=String.format("\"direction\":\"%s\",",(word.orient==CwEntry.Direction.HORIZ)?"Horiz":"Verti");
			json+=String.format("\"id\":\"%d\",",word.i);
			json+=String.format("\"line\":\"%s\",",word.posy );
			json+=String.format("\"col\":\"%s\",",word.posx);
			json+=String.format("\"word\":\"%s\",",word.wud);
			json+=String.format("\"clue\":\"%s\"",word.d.replaceAll("\"",""));
			json+="}";
			// Puts a comma after every word object except the last.
			if (i<cw.nb_words-1)json+=",";
		}
		
		json+="  ]}";
		
		return json;
	}
   
}
