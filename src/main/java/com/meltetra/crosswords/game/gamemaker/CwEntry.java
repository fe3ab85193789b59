/*
 * An Entry placed on the grid, with its start cell, direction and label; Crossword stores copies
 * so it can set a placement without touching the list entry.
 */
package com.meltetra.crosswords.game.gamemaker;

import java.io.Serializable;

public class CwEntry extends Entry implements Serializable{

	public enum Direction {
	  HORIZ,VERT
	};
	
	public int posx;
	public int posy;
	public char label;
	public Direction orient;
	
	/**
	 * Rebuilds the base fields from e's id, wud, clue and used flag, so w is recomputed from wud
	 * rather than copied.
	 */
	public CwEntry(Entry e,int px,int py, Direction o){
		super(e.i,e.wud,e.getClue(),e.isUsed());
		posx=px;
		posy=py;
		orient=o;
	}
	
	public CwEntry copy() {
		return new CwEntry(new Entry(this.i,this.wud,super.getClue(),super.isUsed()),posx,posy,orient);
	}

	public int getX() {
		return this.posx;
	}
	
	public int getY() {
		return this.posy;
	}
	
	public Direction getDir() {
		return this.orient;
	}
}
