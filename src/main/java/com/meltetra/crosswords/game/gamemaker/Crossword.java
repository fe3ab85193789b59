/*
 * Builds one random crossword layout on a character grid from a WordList. compute places a random
 * first word at a random spot. Over NB_LOOP passes it then draws random unused words and tries to
 * cross each with a letter of a randomly chosen placed word. okAddWordAtPos decides whether a
 * position fits, and addWord copies the entry, writes its letters into the grid and flags the list
 * entry used, so later draws skip it. Cells hold EMPTY_CHAR until written, and words grows in
 * placement order alongside nb_words.
 */
package com.meltetra.crosswords.game.gamemaker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class Crossword {
	
	public static final char EMPTY_CHAR = ' ';
	public static final char SPACE_CHAR = '_';
	public static final String DEFAULT_TITLE = "Jogo randômico";
	public static final int DEFAULT_WIDTH = 20;
	public static final int DEFAULT_HEIGHT = 20;
	public static final int MAX_DEF_SIZE = 200;
	public static final int MIN_DEF_SIZE = 1;
	public static final int MAX_WORD_SIZE = 20;
	public static final int MIN_WORD_SIZE = 1;
	public static final int MAX_SIZE = 30;
	public static final int MIN_SIZE = 6;
		

	
	public static final int INIT_NB = 50;
	public static final int NB_LOOP = 20;
	/**
	 * Number of placed words tried as a crossing partner for each drawn candidate.
	 */
	public static final int NB_RAND_CH = 12;
	/**
	 * Number of boards GameMaker builds per request before keeping the one with the most words.
	 */
	public static final int NB_RUN = 100;
	
	Random rand;
	public int width;
	public int height;
	public String title;
	public char[][] grid;
	/**
	 * Always equals words.size(), because addWord inserts at this index and then increments it.
	 */
	public int nb_words;
	public LinkedList<CwEntry> words;

	public int size_wlist;
	
	public Crossword(int w, int h, String t) {
		rand=new Random();
		width=w;
		height=h;
		title=t;
		// Indices run 0..width and 0..height inclusive; words stay inside 0..width-1 and
		// 0..height-1.
		grid=new char[width+1][height+1];
		
		nb_words=0;	    
		
		size_wlist=INIT_NB;
		words=new LinkedList<CwEntry>();
		init();
	}

	private void init(){
		for(int x=0;x<width+1;x++){
			for(int y=0;y<height+1;y++){
				grid[x][y]=EMPTY_CHAR;
			}	
		}
	}
	
	/**
	 * Does no bounds or overlap checks, so callers must check the position first. Always returns
	 * 0. The label is copied from an earlier word that starts on the same cell, otherwise it is
	 * blank.
	 */
	private int addWord(WordList wl,int ind,int x,int y,CwEntry.Direction orient,char[] used){
		words.add(nb_words, wl.get(ind).copy());
		wl.get(ind).used=true;
		
		CwEntry e=words.get(nb_words);
	    e.orient=orient;
	    e.posx=x;
	    e.posy=y;
	    
	    int pos_precedent=-1;
	    
	    for(int k=0;k<nb_words;k++){
	    	if (words.get(k).posx==x && words.get(k).posy==y)pos_precedent=k;
	    }
	    
	    if (-1==pos_precedent) words.get(nb_words).label=' ';
	    else				   words.get(nb_words).label=words.get(pos_precedent).label;
		
	    if (orient==CwEntry.Direction.HORIZ){
	      for(int k=x;k<x+wl.get(ind).w.length();k++){
	        grid[k][y]=wl.get(ind).w.charAt(k-x);
	      }
	    }
	    else{
	      for(int k=y;k<y+wl.get(ind).w.length();k++){
	        grid[x][k]=wl.get(ind).w.charAt(k-y);
	      }
	    }
	    
	    nb_words++;
	    
	    return 0;
	}
	
	/**
	 * Returns 1 when the word fits at (sx, sy) going dir, else 0.
	 */
	private int okAddWordAtPos(WordList wl,int ind,int sx,int sy,CwEntry.Direction dir){
		int lw=wl.get(ind).w.length();
		
		if(sx<0 || sy<0) return 0;
		
		if(dir==CwEntry.Direction.HORIZ){
		    // The word must end by column width-1: with width 20 and 5 letters, sx 15 fits (cells
		    // 15..19) but sx 16 does not.
		    if(sy> height || sx+ lw> width) return 0;
			// The cells just before and just after the word must be empty, so it cannot run into
			// another word end to end.
			if (sx > 0        && grid[sx-1][sy]  != EMPTY_CHAR ) return 0;
			if (sx+ lw < width && grid[sx+ lw][sy] != EMPTY_CHAR ) return 0;
			
		    for(int x=sx;x< wl.get(ind).w.length()+sx;x++){
		    	// A cell is touched when it is filled or has a filled neighbour across the word.
		    	// Such a cell must already hold the same letter, so words may cross but never lie
		    	// side by side. The extra grid row makes sy+1 valid when sy is height-1.
		    	boolean touched = grid[x][sy]!= EMPTY_CHAR || (sy>0 && grid[x][sy-1]!= EMPTY_CHAR) || (sy<height && grid[x][sy+1]!= EMPTY_CHAR);
		    	if ( touched && ( grid[x][sy]!= wl.get(ind).w.charAt(x-sx) )) return 0;
		    }
		}else{
			if(sx> width || sy+ lw> height) return 0;
			if (sy > 0 && grid[sx][sy-1] != EMPTY_CHAR) return 0;
			if (sy+lw < height && grid[sx][sy+lw] != EMPTY_CHAR) return 0;
			for(int y=sy;y< wl.get(ind).w.length()+sy;y++){
				boolean touched = grid[sx][y]!= EMPTY_CHAR || (sx>0 && grid[sx-1][y]!= EMPTY_CHAR) || (sx<width && grid[sx+1][y]!= EMPTY_CHAR);
		    	if ( touched && ( grid[sx][y] != wl.get(ind).w.charAt(y-sy) )) return 0;
			}
		}
		
		return 1;
	}
	
	/**
	 * Returns 0 once the passes finish, and also at once for an empty list. It returns -1 only if
	 * addWord reports non-zero.
	 */
	public int compute(WordList wl){
		
		char[] used=" ".toCharArray();
		
		if (0==wl.next_free)return 0;
		
		//place le premier mot
		int  emplt_ind=rand()%wl.next_free;
		CwEntry.Direction orient=rand()%2 == 0 ? CwEntry.Direction.HORIZ : CwEntry.Direction.VERT;
		int  w_sz=wl.get(emplt_ind).w.length();
		
		int  soffx,soffy;
		wl.get(emplt_ind).used=true;
		
		if(orient==CwEntry.Direction.VERT){
			// Keeps the first word inside the grid: with height 20 and a 5-letter vertical word,
			// soffy is 0..15, so the word ends at row 19 at most. The word length must not exceed
			// the matching side, which GameMaker ensures by filtering by the shorter side.
			soffx = rand()%width;
			soffy = rand()%(height + 1 - w_sz);
		}else{
			soffx = rand()%(width + 1 - w_sz);
			soffy = rand()%height;
		}
		
	    // essais d'ajouter le premier placement
	    if(0!=addWord(wl,emplt_ind,soffx,soffy,orient,used)) return -1;
		
		// pick random unused words and try to cross them with an already placed word
	    for(int itry=0;itry<NB_LOOP;itry++){
	    	for(int k=0;k<wl.next_free;k++){
	    		// Draws with replacement, so within a pass some words may be drawn several times
	    		// and others never.
	    		int i=rand()%(wl.next_free);
	    		if (wl.get(i).used)continue;
		
		    	//try to add this word to the current state:
		    	for(int ktry=0;ktry<NB_RAND_CH;ktry++){
		    		// nb_words is at least 1 here, because the first word is always added before
		    		// the loop.
		    		int x=rand()%(nb_words);
		    		for(int ll=0;ll<words.get(x).w.length();ll++){
		        		char c=words.get(x).w.charAt(ll);
		        
		        		//for each char of the new string
		        		for(int m=0;m<wl.get(i).w.length();m++){
		        			if(c == wl.get(i).w.charAt(m)){
		        				if(CwEntry.Direction.VERT == words.get(x).orient){
		        		           // The partner is vertical, so the new word runs horizontally
		        		           // through the partner's letter ll. Shifting left by m lines up
		        		           // the new word's letter m. Example: a partner at (4,2) with
		        		           // ll=3 and m=1 gives the start (3,5).
		        		           int nx = words.get(x).posx - m;
		        		           int ny = ll     + words.get(x).posy;
		        		           if(okAddWordAtPos(wl,i,nx,ny,CwEntry.Direction.HORIZ)==1){
		        		        	   if (addWord(wl,i,nx,ny,CwEntry.Direction.HORIZ,used) != 0 ) return -1;
		        		        	   // Pushing ktry past NB_RAND_CH and ll to 21, then breaking
		        		        	   // the letter loop, ends the search for this word once it is
		        		        	   // placed, for partners of up to 21 letters.
		        		        	   ktry=50;
		        		        	   ll=21;
		        		        	   break;
		        		           }
		        				}
		        				else{
		        		           int nx = ll     + words.get(x).posx;
		        		           int ny = words.get(x).posy - m;
		        		           if(okAddWordAtPos(wl,i,nx,ny,CwEntry.Direction.VERT)==1){
		        		        	   if (addWord(wl,i,nx,ny,CwEntry.Direction.VERT,used) != 0 ) return -1;
		        		        	   ktry=50;
		        		        	   ll=21;
		        		        	   break;
		        		           }
		        		        }
		        			}  
		        		}
		    		}	    
		    	}
	    	}
	    }
	    
	    return 0;
	}
	
	private void free(){
	}
	
	/**
	 * Gives a non-negative int below Integer.MAX_VALUE, so rand()%n is a valid index 0..n-1 for
	 * any positive n.
	 */
	private int rand() {
		int val=rand.nextInt(Integer.MAX_VALUE);
		return val<=0?-val:val;
		
	}

	/**
	 * Candidates for one compute run, wrapped as CwEntry; next_free is the number of candidates,
	 * and compute sets used flags on them.
	 */
	public static class WordList {
		LinkedList<CwEntry> l;
		int next_free;
		int size;
		
		public WordList(LinkedList<Entry> wl) {
			l=new LinkedList<CwEntry>();
			next_free=0;
        	size=INIT_NB;
        	
        	for (Iterator<Entry> iterator = wl.iterator(); iterator.hasNext();) {
			    Entry wd = iterator.next();
			    l.add(next_free,new CwEntry(wd,0,0,CwEntry.Direction.HORIZ));
			    next_free++;
			}
			
			size=l.size();
		}
	
		/**
		 * An index out of range gives null instead of throwing.
		 */
		public CwEntry get(int i) {
			if (i>=0 && i<l.size())return l.get(i);
			else return null;
			
		}
	}
	
	/**
	 * Prints numbered columns and rows with '-' for empty cells, then each placed word's
	 * direction, start cell, accented text and clue.
	 */
	public void print(){
		int i;
		
	    for(int x=0;x<width; x++)		System.out.print("\t"+x);
	    System.out.println(" ");
	    for(int y=0;y<height;y++){		System.out.print(y+"\t");
		    for(int x=0;x<width;x++)	System.out.print((grid[x][y]==EMPTY_CHAR?'-':grid[x][y])+ "\t");
		    System.out.println(" ");
	    }
	    System.out.println(" ");

	    for(i=0;i<nb_words;i++){
	    	if(words.get(i).orient==CwEntry.Direction.HORIZ) System.out.println("Horiz");
	      	else 									 System.out.println("Verti");
	      	System.out.println("("+words.get(i).posx+","+words.get(i).posy+") "+words.get(i).wud+" : "+words.get(i).d);
	      	System.out.println(" ");
	    }
	}
}
