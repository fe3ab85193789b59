/*
 * Gson-mapped puzzle: grid size, words with start cell, direction, answer and clue, the saved
 * cursor, solved cells as coordinate strings and solved word indices. Game reads and appends to
 * these public fields directly and serialises the object back to JSON.
 */
package com.meltetra.crosswords.game;

public class GameDescriptor {
    public int lines = 0;
    public int cols = 0;

    public int timeLimit = -1;
    public int tipLimit = -1;

    public GameDescriptor.Word[] words = null;
    public GameDescriptor.State state = null;
    public String[] solved = null;
    public int[] solvedWord = null;

    public class Word{
        public int id = 0, line = 0, col = 0;
        public String direction = null, word= null, clue = null;

        public void print() {
            System.out.println(String.format("%s, (%d,%d,%s) %s", clue, col, line, direction, word));
        }

    }
    /**
     * Saved cursor in string form; GameState converts to and from it.
     */
    public class State {
        public String coord = null;
        public int word = 0, letter = 0, bonus = 0, lettersCorrect = 0;

        public State(String coord, int word, int letter, int bonus, int lettersCorrect){
            this.coord = coord;
            this.word = word;
            this.letter = letter;
            this.bonus = bonus;
            this.lettersCorrect = lettersCorrect;
        }
    }

    /**
     * Gson builds the descriptor through this constructor, so the defaults above apply.
     */
    public GameDescriptor(){
    }

    public GameDescriptor(String coord, int word, int letter, int bonus, int lettersCorrect){
        state = new State(coord, word, letter, bonus, lettersCorrect);
    }
}
