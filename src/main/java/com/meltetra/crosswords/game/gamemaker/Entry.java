/*
 * One word with its id and clue, kept in two forms: wud, the uppercase display text, and w, the
 * same text uppercased with accents removed. Crossword matches and writes w letter by letter.
 */
package com.meltetra.crosswords.game.gamemaker;

import com.meltetra.crosswords.game.Util;

import java.io.Serializable;

public class Entry implements Serializable{
	
	public int i;
	public String w;
	public String wud;
	public String d;
	public boolean used;
	
	public Entry(int id,String word,String clue,boolean used){
		i=id;
		this.wud=word.toUpperCase();
		this.w=Util.unaccent(word).toUpperCase();
		this.d=clue;
		this.used=used;
	}
	
	public Entry(int id,String word,String clue){
		i=id;
		this.wud=word.toUpperCase();
		this.w=Util.unaccent(word).toUpperCase();
		this.d=clue;
		used=false;
	}
	
	public Entry(){
		used=false;
	}
	
	public String getWord() {
		return w;
	}

	/**
	 * Only w changes; wud keeps its earlier value.
	 */
	public void setWord(String word) {
		this.w = word;
	}

	public String getClue() {
		return d;
	}

	public void setClue(String clue) {
		this.d = clue;
	}
	
	public boolean isUsed(){
		return this.used;
	}
}
