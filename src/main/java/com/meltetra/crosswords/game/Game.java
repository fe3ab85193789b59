/*
 * Runs one crossword session as a lazily created singleton. A JSON puzzle is parsed into a
 * GameDescriptor, checked against the grid-size resources, and its saved state restored. The
 * cursor is the GameState pair of word index and letter index. setLetter compares input with the
 * unaccented answer, records solved cells as coordinate strings in the descriptor, advances the
 * cursor and calls step. step saves the state back into the descriptor, skips cells already solved
 * and notifies the Listener on the main looper, while a Timer lowers the bonus every three
 * seconds. Word and letter both set to Integer.MAX_VALUE mean the puzzle is finished.
 */
package com.meltetra.crosswords.game;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.meltetra.crosswords.R;
import com.meltetra.crosswords.game.bdmanager.util.bdUtil;
import com.meltetra.crosswords.game.util.DIR;
import com.meltetra.crosswords.game.util.GameState;
import com.meltetra.crosswords.game.util.GridCoord;
import com.meltetra.qlibanalytics.qlyAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Game {

    /**
     * Callbacks are delivered on the main looper through _handler; onGameLoaded fires only on the
     * step that follows a load, and onSetLetter carries the most recently solved coordinate as
     * lastCoord.
     */
    public static interface Listener {
        void onGameLoaded(GameDescriptor.Word[] words, String[] solved, int[] solvedWords);
        void onGameEnd();
        void onSetLetter(String letter, GridCoord coord, boolean isValid, GridCoord lastCoord);
        void onGameStateChange();
    }
    /**
     * Live cursor and score; the whole object is replaced when a saved state is loaded, and
     * saveState copies it into the descriptor on every running step.
     */
    public GameState state = null;

    /**
     * _hasGameStarted is set by the first startBonusTick and cleared after the end-of-game
     * analytics event, so that event is logged once per played game.
     */
    private boolean _bonusTickPause = false, _hasGameStarted;

    /**
     * Counts cells revealed through the public solveCurrentCel while lettersCorrect was positive;
     * reported in the analytics event.
     */
    private int _tipCount;

    public Listener delegate = null;

    private GameDescriptor _game = null;
    private Gson _gson;

    private Handler _handler;

    private Timer _clock = null;

    /**
     * Guards cursor updates in step and setLetter, which can run on the timer thread as well as on
     * the caller's thread.
     */
    private Lock _locker;

    private Game(){
        state = new GameState();
        _locker = new ReentrantLock();
        _gson = new Gson();
        // Bound to the main looper so listener callbacks run on the UI thread whichever thread
        // triggered them.
        _handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns true on success and throws GameException otherwise; the search for "words" rejects
     * null or unrelated input before Gson runs.
     */
    public boolean loadGameWithJsonString(String jsonEncodedGame) throws GameException {
        System.out.println(jsonEncodedGame);
        if(jsonEncodedGame == null || jsonEncodedGame.indexOf("words") < 0){
            throw new GameException("Invalid input");
        }
        try {
            _game = _gson.fromJson(jsonEncodedGame, GameDescriptor.class);
        } catch (JsonParseException e) {
            throw new GameException("I can't parse the json");
        }
        if(_game == null){
            throw new GameException("I can't parse the json");
        }
        //TODO: make this better, may be there are global variables
        Context context = bdUtil.Instance().getContext();
        if(context == null){
            throw new GameException("Invalid context");
        }
        // Grid dimensions must not exceed the LINES and COLS integer resources: with limits of
        // 15x15 a 12x15 puzzle passes and a 16x10 one fails.
        if(_game.lines > context.getResources().getInteger(R.integer.LINES) ||
                _game.cols > context.getResources().getInteger(R.integer.COLS)){
            throw new GameException("Invalid input grid size");
        }

        // Fresh-game defaults: starting bonus from resources, cursor on word 0, letter 0, no tips.
        _hasGameStarted = false;
        _tipCount = 0;

        state.bonus = context.getResources().getInteger(R.integer.START_BONUS);
        state.lettersCorrect = 0;
        state.word = state.letter = 0;

        // A restored state replaces the object, so the defaults just set only survive for puzzles
        // without saved state.
        if(_game.state != null){
            state = GameState.toGameState(_game.state);
        }
        System.out.println("Total words:" + _game.words.length);
        // Separator cells are marked solved before the first step so the cursor passes over them
        // like any solved cell.
        processCompoundWords();
        step(true);
        return true;
    }

    /**
     * Serialises the descriptor, including the state written by saveState and the solved arrays,
     * or returns "{}" before any puzzle is loaded.
     */
    public String json(){
        if(_gson == null || _game == null ){
            return "{}";
        }
        return _gson.toJson(_game);
    }

    private void saveState(){
        if(_game == null){
            System.out.println("Game is nil????");
            return;
        }
        _game.state = GameState.toState(state);
    }

    /**
     * Settles the cursor after any change. While the game runs it fixes the direction and, at a
     * word's first letter, the start coordinate, and persists the state. If that cell is already
     * solved it reveals it through solveCurrentCel(true), which re-enters step through setLetter
     * until an unsolved cell is reached. At the end sentinel it stops the timer and notifies
     * onGameEnd.
     */
    private void step(boolean firstRun){
        _locker.lock();
        if(state.letter != Integer.MAX_VALUE && state.word != Integer.MAX_VALUE){
            GameDescriptor.Word w = getWordAt(state.word);
            state.dir = DIR.fromString(w.direction);
            if(state.letter == 0) {
                state.coord = GridCoord.make(w.line, w.col);
            }

            saveState();
            if(isCoordSolved(state.coord)){
                // Released here because the early return skips the unlock at the end of the
                // method.
                _locker.unlock();
                solveCurrentCel(true);
                return;
            }
            if(delegate != null){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first step after a load also delivers the words and
                                // both solved arrays.
                                if (firstRun) {
                                    delegate.onGameLoaded(_game.words, _game.solved, _game.solvedWord);
                                }
                                delegate.onGameStateChange();
                            }
                        });
                        }
                    }).start();
            }
        } else {
            stopBonusTick();
            if(delegate != null){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                        if (firstRun) {
                                            delegate.onGameLoaded(_game.words, _game.solved, _game.solvedWord);
                                        }
                                        delegate.onGameEnd();
                                }
                            });
                        }
                    }).start();
                    // Logged once per game: _hasGameStarted is cleared here and only set again by
                    // startBonusTick; this is reached only when a delegate is attached.
                    if(_hasGameStarted) {
                        qlyAnalytics.mGetInstance().mLog("cw3_NewGame",
                                new HashMap<String, String>(){{
                                    put("Name", "");
                                    put("Grid", String.format("%dx%d", _game.lines, _game.cols));
                                    put("Tip", _tipCount+"");
                                    put("WordsCount", _game.words.length+"");
                                }});
                        _hasGameStarted = false;
                    }
            }
        }
        _locker.unlock();
    }

    private void step(){
        step(false);
    }

    /**
     * Returns null for an index at or past the end, including the Integer.MAX_VALUE end sentinel,
     * or when nothing is loaded.
     */
    private GameDescriptor.Word getWordAt(int idx){
        if(_game == null){
            return null;
        }
        if(idx >= _game.words.length){
            return null;
        }
        return _game.words[idx];
    }

    /**
     * Returns one letter of the answer after Util.unaccent, so input is compared against the plain
     * letter; null past the end of the word.
     */
    private String getLetterAt(int word, int letter){
        GameDescriptor.Word w = getWordAt(word);
        if(w==null){
            return null;
        }
        String s = w.word;
        if(s==null){
            return null;
        }
        if(letter >= s.length()){
            return null;
        }

        s = Util.unaccent(s);
        return s.substring(letter, letter+1) ;
    }

    /**
     * Computes the letter index after the cursor and may move state.word as a side effect. Past
     * the last letter it moves to the next word at index 0. Past the last word it wraps to word 0
     * while cells remain unsolved, or else sets word to Integer.MAX_VALUE and returns that as the
     * end sentinel. Example: in a 3-letter word at letter 2, index 3 has no letter, so the next
     * word starts at 0.
     */
    private int nextLetter(){
        int l = state.letter;
        l++;
        String s = getLetterAt(state.word, l);
        if(s == null){
            // get next word
            GameDescriptor.Word w = getWordAt(state.word+1);
            if(w==null){
                if(!isGameEnd()){
                    state.word = 0;
                    return 0;
                } else {
                    state.word = Integer.MAX_VALUE;
                    return Integer.MAX_VALUE;
                }
            } else {
                state.word++;
                l = 0;
            }
        }
        return l;
    }

    /**
     * valid is true for revealed letters, which then do not add to lettersCorrect. A wrong letter
     * only notifies onSetLetter with false and leaves the cursor in place; a right one records the
     * cell, advances the cursor, notifies with true and then runs step.
     */
    private void setLetter(final String letter, boolean valid){
        if(_game == null){
           return;
        }
        // Past the end there is nothing to compare, so step is used to send the end notifications.
        if(state.letter == Integer.MAX_VALUE || state.word == Integer.MAX_VALUE){
            step();
            return;
        }

        _locker.lock();

        // Any input starts the bonus timer and marks the game as started for analytics.
        startBonusTick();
        String s = getLetterAt(state.word, state.letter);
        // A null expected letter counts as a wrong input.
        if( s == null || letter.compareTo(s) != 0){
            if(delegate != null){
                final GridCoord coord = state.coord;
                final GridCoord lastC = prevCoord();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.onSetLetter(letter, coord, false, lastC);
                                }
                            });
                        }
                    }).start();
            }
            //Letra errada
            _locker.unlock();
            return;
        }

        if(!valid) {
            state.lettersCorrect++;
        }
        // Appends to solved even if the coordinate is already present; setWordIdAsSolved then
        // checks whether this letter completed the word.
        setCoordAsSolved(state.coord);
        setWordIdAsSolved(state.word);



        // nextLetter may also change state.word, so the next coordinate is computed only after it.
        state.letter = nextLetter();
        if(delegate != null){
                // coord is copied before state.coord advances below, so the callback reports the
                // cell just filled; lastC is the last entry of solved, which is that same cell.
                final GridCoord coord = state.coord;
                final GridCoord lastC = prevCoord();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onSetLetter(letter, coord, true, lastC);
                            }
                        });
                    }
                }).start();
        }

        // Computed from the updated word and letter; step replaces it with the word's start cell
        // when letter is 0.
        state.coord = GameState.toNextGridCoord(state);

        _locker.unlock();

        step();
    }

    public void setLetter(String letter){
        setLetter(letter, false);
    }

    /**
     * Grows solved by one element per call using a fresh copy; entries use the GridCoord.toString
     * form that isCoordSolved and prevCoord read back.
     */
    private void setCoordAsSolved(GridCoord coord){
        String[] aux;
        String s = coord.toString();
        if(_game.solved != null){
            aux = Arrays.copyOf(_game.solved, _game.solved.length + 1);
            aux[_game.solved.length] = s;
        } else {
            aux = new String[]{s};
        }
        _game.solved = aux;
    }

    /**
     * Moves the cursor to the word that starts exactly at coord in direction dir; a cell inside a
     * word matches nothing and only starts the timer.
     */
    public void setCoord(GridCoord coord, DIR dir){

        startBonusTick();

        if(_game.words == null){
            step();
            return;
        }

        int i, l = _game.words.length;
        for(i = 0; i< l; i++){
            GameDescriptor.Word w = _game.words[i];
            if(GridCoord.cmp(coord, GridCoord.make(w.line, w.col)) && dir.toString().compareTo(w.direction) == 0){
                state.word = i;
                state.letter = 0;
                step();
                return;
            }
        }
    }

    /**
     * The cell solved most recently, or a coordinate built from the grid size when nothing is
     * solved yet.
     */
    private GridCoord prevCoord(){
        GridCoord coord;
        if(_game.solved == null || _game.solved.length < 1){
            coord = GridCoord.make(_game.lines, _game.cols);
        } else if(_game.solved.length == 0){
            coord = GridCoord.make(Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else {
            coord = GridCoord.fromString(_game.solved[_game.solved.length - 1]);
        }
        return coord;
    }

    public GridCoord getGridSize(){
        return GridCoord.make(_game.lines, _game.cols);
    }

    /**
     * A public request (valid false) costs one correct letter and counts a tip, but only while
     * lettersCorrect is positive. The expected letter is then entered with valid true, so it is
     * not counted back. step calls this with true to pass over solved cells at no cost.
     */
    private void solveCurrentCel(boolean valid){
        if(!valid && state.lettersCorrect > 0) {
            state.lettersCorrect--;
            _tipCount++;
        }
        setLetter(getLetterAt(state.word, state.letter), true);
    }

    public void solveCurrentCel(){
        qlyAnalytics.mGetInstance().mLog("cw3_SolveLetter");
        solveCurrentCel(false);
    }

    /**
     * Linear string comparison against every solved entry.
     */
    private boolean isCoordSolved(GridCoord givenCoord){
        if(_game.solved == null){
            return false;
        }
        int i, l = _game.solved.length;
        String given = givenCoord.toString(), s;
        for(i = 0; i<l; i++){
            s = _game.solved[i];
            if(s.compareTo(given) == 0)
                return true;
        }
        return false;
    }

    /**
     * Walks every letter cell of every word from its start using GameState.toNextGridCoord and
     * returns false at the first cell missing from solved; a temporary GameState keeps the live
     * cursor untouched.
     */
    public boolean isGameEnd(){

        if (_game == null)
            return false;

        if(_game.solved == null)
            return false;

        List<String> solved = Arrays.asList(_game.solved);
        if(solved == null){
            return false ;
        }
        GameDescriptor.Word[] words = _game.words;

        int i, l = words.length, j, m;
        GameDescriptor.Word w;
        GameState state = new GameState();
        for(i = 0; i< l; i++){
            w = words[i];
            m = w.word.length();
            state.word = i;
            state.dir = DIR.fromString(w.direction);
            state.coord = GridCoord.make(w.line, w.col);
            for(j = 0; j<m; j++){
                state.letter = j;
                if(!solved.contains(state.coord.toString())){
                    return false;
                }
                state.coord = GameState.toNextGridCoord(state);
            }
        }

        return true;
    }

    /**
     * Matches only a word's start cell and direction, as setCoord does; null when no word matches.
     */
    private GameDescriptor.Word wordWithCoord(GridCoord coord, DIR dir){
        if(_game.words == null){
            return null;
        }
        int i, l = _game.words.length;
        GameDescriptor.Word w;
        for(i = 0; i< l; i++){
            w = _game.words[i];
            if(GridCoord.cmp(coord, GridCoord.make(w.line, w.col))&& dir.toString().compareTo(w.direction) == 0){
                return w;
            }
        }
        return null;
    }

    /**
     * Same search as wordWithCoord, returning the index, or Integer.MAX_VALUE when no word
     * matches.
     */
    private int wordIdWithCoord(GridCoord coord, DIR dir){
        if(_game.words == null){
            return  Integer.MAX_VALUE;
        }
        int i, l = _game.words.length;
        GameDescriptor.Word w;
        for(i = 0; i< l; i++){
            w = _game.words[i];
            if(GridCoord.cmp(coord, GridCoord.make(w.line, w.col))&& dir.toString().compareTo(w.direction) == 0){
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    public String getClueWithWordId(int wordId){
        GameDescriptor.Word w = getWordAt(wordId);
        if(w != null){
            return w.clue;
        }
        return null;
    }

    public String getClueWithCoord(GridCoord coord, DIR dir){
        GameDescriptor.Word w = wordWithCoord(coord, dir);
        if(w != null){
            return w.clue;
        }
        return null;
    }

    private String getWordWithId(int wordId){
        GameDescriptor.Word w = getWordAt(wordId);
        if(w != null){
            return w.word;
        }
        return null;
    }

    /**
     * Lists each letter of the word in order, using the letter where its cell is solved and
     * "vazio" otherwise.
     */
    private List<String> getLettersCorrectWithWordId(int wordId){
        GameState iState = getStateWithWordId(wordId);
        if(GameState.cmp(iState, GameState.zero)){
            return  null;
        }
        if(getWordAt(wordId) == null){
            return  null;
        }
        List<String> a = new ArrayList<>();
        String letter;
        while((letter = getLetterAt(wordId, iState.letter)) != null){
            if(isCoordSolved(iState.coord)){
                a.add(letter);
            } else {
                a.add("vazio");
            }
            iState.letter++;
            iState.coord = GridCoord.next(iState.coord, iState.dir);
        }
        return a;
    }

    /**
     * Builds a cursor at the word's first cell with its direction. An index at or past the end
     * falls back to word 0, and the word field stays 0 for the caller to set, as next does.
     */
    private GameState getStateWithWordId(int wordId){
        GameDescriptor.Word[] words = _game.words;
        GameState iState = new GameState();
        if(words == null){
            return iState;
        }
        if(wordId >= words.length){
            wordId = 0;
        }
        GameDescriptor.Word w = words[wordId];
        iState.lettersCorrect = 0;
        iState.word = 0;
        iState.letter = 0;
        iState.coord = GridCoord.make(w.line, w.col);
        iState.dir = DIR.fromString(w.direction);
        return iState;
    }

    public  GameState getInitialState(){
        return getStateWithWordId(0);
    }

    /**
     * Counting stops at the first unsolved cell, so counter reaches the word length only when
     * every cell from the start is solved.
     */
    private boolean isCorrectWordWithId(int wordId){
        GameState iState = getStateWithWordId(wordId);
        if(GameState.cmp(iState, GameState.zero)){
            return false;
        }
        GameDescriptor.Word word = getWordAt(wordId);
        if(word != null){
            int counter = 0, len = word.word.length();
            while(getLetterAt(wordId, iState.letter) != null){
                if(isCoordSolved(iState.coord)){
                    counter++;
                } else {
                    break;
                }
                iState.letter++;
                iState.coord = GridCoord.next(iState.coord, iState.dir);
            }
            if(counter == len){
                return true;
            }
        }
        return false;
    }

    /**
     * Appends wordId to solvedWord once isCorrectWordWithId finds the word complete; setLetter
     * calls it after each correct letter.
     */
    private void setWordIdAsSolved(int wordId){
        if(isCorrectWordWithId(wordId)){
            int[] aux;
            if(_game.solvedWord != null){
                aux = Arrays.copyOf(_game.solvedWord, _game.solvedWord.length + 1);
                aux[_game.solvedWord.length] = wordId;
            } else {
                aux = new int[]{wordId};
            }
            _game.solvedWord = aux;
        }
    }

    /**
     * Cursor at the start of the following word, wrapping to word 0 after the last.
     */
    private GameState next(int wordId){
        wordId++;
        GameState iState = getStateWithWordId(wordId);
        if(!GameState.cmp(iState, GameState.zero)){
            iState.word = wordId;
            return iState;
        } else {
            return getStateWithWordId(0);
        }
    }

    /**
     * For answers holding "_" (checked first) or "-", marks the separator cells solved so they are
     * never typed. For "AB_CD" the first segment has length 2, so the cell 2 steps from the start
     * is marked and the next segment begins one cell after it. The last segment has no separator
     * after it.
     */
    private void processCompoundWords(){
        if(_game == null){
            return;
        }
        if(_game.words == null){
            return;
        }
        int i, l = _game.words.length;
        for(i = 0; i< l; i++){
            GameDescriptor.Word word = getWordAt(i);
            if(word == null){
                continue;
            }
            GridCoord coord = GridCoord.make(word.line, word.col);
            DIR dir = DIR.fromString(word.direction);
            String str = word.word;
            if(str == null){
                continue;
            }
            String[] split = null;
            boolean contains_ = str.contains("_"), contains_hifen = str.contains("-");
            if(contains_){
                split = str.split("_");
            } else if (contains_hifen){
                split = str.split("-");
            }
            if(split != null && split.length > 1){
                int j, len = split.length;
                for(j = 0; j<len; j++){
                    if(j < split.length - 1){
                        GridCoord aux = GridCoord.add(coord, dir, split[j].length());
                        setCoordAsSolved(aux);
                        coord = GridCoord.next(aux, dir);
                    }
                }
            }


        }
    }



    /**
     * Creates at most one Timer, and none after the end sentinel or once the bonus is 0; the first
     * tick runs at once and then every 3000 ms on the timer thread.
     */
    public void startBonusTick(){

        if(!_hasGameStarted) {
            _hasGameStarted = true;
        }


        if(_clock != null){
            return;
        }
        if(state.letter == Integer.MAX_VALUE || state.word == Integer.MAX_VALUE){
            return;
        }

        if(state.bonus == 0){
            return;
        }

        _clock = new Timer();
        _clock.schedule(new TimerTask() {
            @Override
            public void run() {
                bonusTick();
            }
        }, 0, 3000);
    }

    /**
     * Cancels and drops the timer so a later startBonusTick can create a new one.
     */
    public void stopBonusTick(){
        if(_clock == null){
            return;
        }
        _clock.cancel();
        _clock.purge();
        _clock = null;
    }

    public void resumeBonusTick(){
        _bonusTickPause = false;
    }

    /**
     * Pausing keeps the timer alive; ticks just return until resumeBonusTick.
     */
    public void pauseBonusTick(){
        _bonusTickPause = true;
    }

    /**
     * Each tick lowers the bonus by one and calls step so listeners see the change; at 0 the timer
     * stops. Starting from 100 with the first tick at once, the bonus reaches 0 at 297 seconds.
     */
    private void bonusTick(){

        if(_bonusTickPause){
            return;
        }

        if(state.bonus > 0){
            state.bonus--;
            step();
        } else {
            stopBonusTick();
        }
    }

    private static Game INSTANCE;
    /**
     * Created on the first call; every caller shares this one game and its state.
     */
    public static Game Instance(){
        if(INSTANCE == null){
            INSTANCE = new Game();
        }
        return INSTANCE;
    }
}
