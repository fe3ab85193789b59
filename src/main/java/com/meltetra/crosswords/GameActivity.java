/*
 * Runs the crossword screen, joining the Game singleton, the grid scene, keyboard, menu, help
 * tour, end-game panel and Storage. Start-up is deferred: onStart hands this activity to GameView,
 * whose delayed layout callback leads to Init on the UI thread. Init restores the level, wires
 * every listener, then resumes that level's save or generates a game. Games are saved per level
 * under storageId, and the level in use before a shared or extra game is kept under its own key so
 * newGame can return to it. Generation runs on a worker thread behind a lock, and Game reports
 * back through the listener methods.
 */
package com.meltetra.crosswords;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.meltetra.crosswords.body.GameScene;
import com.meltetra.crosswords.endgame.EndGame;
import com.meltetra.crosswords.game.Game;
import com.meltetra.crosswords.game.GameDescriptor;
import com.meltetra.crosswords.game.GameException;
import com.meltetra.crosswords.game.Storage;
import com.meltetra.crosswords.game.gamemaker.GameMaker;
import com.meltetra.crosswords.game.util.DIR;
import com.meltetra.crosswords.game.util.GameState;
import com.meltetra.crosswords.game.util.GridCoord;
import com.meltetra.crosswords.game.util.LevelType;
import com.meltetra.crosswords.help.Help;
import com.meltetra.crosswords.keyboard.KeyboardHandler;
import com.meltetra.crosswords.sharedgame.SharedGame;
import com.meltetra.qlibanalytics.qlyAnalytics;
import com.meltetra.qlibrater.qmRater.qmRater;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GameActivity extends MainActivity
        implements  GameView.Listener,KeyboardHandler.Listener, Game.Listener, GameScene.Listener, EndGame.Listener, SharedGame.Listener, Help.Listener {


    /**
     * Set by the first Init. Until then key and solve input is ignored, and any later Init call
     * returns at once.
     */
    private boolean hasGameStarted = false;
    /**
     * Held from the start of a new game until its generation finishes, or until loading begins for
     * a restored level, so a newGame call in between is dropped.
     */
    private ReentrantLock _locker = new ReentrantLock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Registering here makes the next GameView layout call onEndLoadView, which starts Init.
        GameView.delegate = this;
        super.onStart();
    }

    @Override
    protected void onPause() {
        // The game is stored each time the activity leaves the foreground, and the time bonus
        // stops counting until onResume.
        saveGame();
        Game.Instance().pauseBonusTick();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Game.Instance().resumeBonusTick();
    }

    private void Init(){

        if(hasGameStarted){ return;}
        hasGameStarted = true;

        // A stored level wins over the current _level. Otherwise the current one is stored so
        // later launches find it.
        if(Storage.Instance().hashDataWithId("GameLevel")) {
            _level = LevelType.fromString(Storage.Instance().loadDataWithId("GameLevel"));
        }else{
            Storage.Instance().saveDataWithId("GameLevel", _level.toString());
        }

        // Sound effects default to on, stored as the string of Boolean true.
        if(!Storage.Instance().hashDataWithId("GameEfx")){
            Storage.Instance().saveDataWithId("GameEfx",new Boolean(true).toString());
        }

        SharedGame.Instance().delegate = this;

        this.loading.Init();
        this.keyboard.delegate = this;

        // The grid is sized before any game is loaded into the scene.
        this.gameScene.initWithCols(getResources().getInteger(R.integer.COLS), getResources().getInteger(R.integer.LINES));

        this.gameScene.delegate = this;
        Game.Instance().delegate = this;

        this.endGame.delegate = this;

        makeHelp();
        InitMenu();

        // A save under this level's key is resumed; otherwise a fresh game is generated.
        if(Storage.Instance().hashDataWithId(this.storageId())){
            loadGame();
        }else{
            newGame();
        }
    }

    private void updateDisplay(){
        if(this.display == null){ return; }

        display.updateDisplay(Game.Instance().state);
    }

    private void didEndGame(){

        // Runs after the end animation. Unless the initial state equals GameState.zero, it shows
        // that state's clue and selects its word on the finished board.
        GameState state = Game.Instance().getInitialState();
        if(GameState.cmp(state, GameState.zero)){ return; }

        String clueText = Game.Instance().getClueWithWordId(state.word);
        if(clueText != null) {
            clue.setText(clueText);
        }

        gameScene.selectWordWithCol(state.coord.c, state.coord.l, state.dir);
    }

    private void makeHelp(){

        // The flag is written before the tour is built, so the tour appears only on the first run,
        // even if it is never finished.
        if(!Storage.Instance().hashDataWithId("hasGameHelpDisplayed")){
            Storage.Instance().saveDataWithId("hasGameHelpDisplayed","true");
        }else{
            return;
        }

        // Each item pairs a caption with the screen rectangle of the control it describes, in the
        // order listed.
        LinkedList<Help.HelpItem> items = new LinkedList<>();

        items.add(new Help.HelpItem("Contador de letras.", display.getLetterCountRect()));
        items.add(new Help.HelpItem("Bônus decrescente de tempo.", display.getTimeCountRect()));
        items.add(new Help.HelpItem("Menu com a troca de nível e outras configurações.", keyboard.getMenuBtnRect()));
        items.add(new Help.HelpItem("Revela a letra atual, mas desconta um acerto de letra.", keyboard.getSolveBtnRect()));

        this.help.delegate = this;
        this.help.initWithTransparentRects(items);
    }

    @Override
    public void didHelpVisualizationChange(boolean done) {
        // When the tour finishes, a pending shared game, if SharedGame holds one, is popped and
        // offered.
        if(done){
            if(SharedGame.Instance().hasSharedGame()){
                String descriptor = SharedGame.Instance().popSharedGame();
                onSharedGameReceived(descriptor);
            }
        }
    }

    @Override
    protected String storageId(){
        // Each level has its own save slot: the level's string form after "Game".
        return String.format("Game%s", this._level.toString());
    }

    private void saveGame(){

        // An ended game is not saved; onGameEnd has already removed its slot.
        if(Game.Instance().isGameEnd()){ return; }

        String descriptorStr = Game.Instance().json();
        Storage.Instance().saveDataWithId(storageId(), descriptorStr);
        Storage.Instance().saveDataWithId("GameLevel", _level.toString());
    }

    private void loadGame(){

        if(!Storage.Instance().hashDataWithId(storageId())) { newGame(); return; }

        // The scene is emptied before the stored descriptor is parsed. A descriptor that fails to
        // parse falls back to a fresh game.
        this.gameScene.clearWords();

        String descriptorStr =  Storage.Instance().loadDataWithId(storageId());
        try {
            Game.Instance().loadGameWithJsonString(descriptorStr);
        }catch (GameException e){
            newGame();
        }
    }

    private void closeApp(){
    }

    /**
     * Swaps in a shared game. It closes the menu, stops the bonus tick and saves the current game
     * before switching to the shared level.
     */
    private void openGame(String descriptorStr){

        if(this.isShowingMenu()){
            onMenuClick();
        }

        Game.Instance().stopBonusTick();

        saveGame();

        // Only the first shared game records the previous level, so accepting several in a row
        // still returns to the player's own level.
        if(!Storage.Instance().hashDataWithId("GameLevelBeforeSharedGame")) {
            Storage.Instance().saveDataWithId("GameLevelBeforeSharedGame", _level.toString());
        }

        _level = LevelType.shared();

        this.gameScene.clearWords();

        try {
            Game.Instance().loadGameWithJsonString(descriptorStr);
        }catch (final GameException e){
            e.printStackTrace();
            qlyAnalytics.mGetInstance().mLog("cw3_GameError", new HashMap<String, String>() {
                {
                    put("Exception", e.getLocalizedMessage());
                }
            });
            // The level before the challenge and its saved game come back.
            _level = LevelType.fromString(Storage.Instance().loadDataWithId("GameLevelBeforeSharedGame"));
            Storage.Instance().deleteDataWithId("GameLevelBeforeSharedGame");
            loadGame();
        }
    }

    @Override
    public void onEndLoadView() {
        // GameView calls this from a Timer thread, so Init is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Init();
            }
        });
    }

    @Override
    protected void onNewGame() {

        if(this.isShowingMenu()){
            onMenuClick();
        }
        Game.Instance().stopBonusTick();

        newGame();
    }

    @Override
    protected void onChangeLevel(LevelType level) {

        // A null or unchanged level is ignored. Otherwise the new level is stored and its own save
        // is resumed, or a new game is made.
        if(level == null || _level.isEqual(level)) { return; }

        _level = level;
        Storage.Instance().saveDataWithId("GameLevel", _level.toString());
        Game.Instance().stopBonusTick();

        if(Storage.Instance().hashDataWithId(this.storageId())){
            loadGame();
        }else {
            newGame();
        }
    }

    @Override
    public void onKeyPress(String letter) {

        // Input is dropped before start-up, during loading and after the game ends. The letter
        // goes to Game first, then the scene shows it.
        if(!hasGameStarted){ return; }
        if(loading.isShowing()) { return; }
        if(Game.Instance().isGameEnd()){ return; }
        Game.Instance().setLetter(letter);

        this.gameScene.setLetterInCurrentCell(letter);
    }

    @Override
    public void onMenuClick() {
        if (loading.isShowing()) {
            return;
        }

        // Opening the menu saves the game on a new thread; closing it saves nothing.
        if (!isShowingMenu()) {
            showMenu(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveGame();
                }
            }).start();
        } else {
            showMenu(false);
        }
    }

    @Override
    public void onSolveClick() {
        if(!hasGameStarted){return;}
        if(loading.isShowing()) { return; }
        if(Game.Instance().isGameEnd()){ return; }

        Game.Instance().solveCurrentCel();
    }

    @Override
    public void onSharedGameReceived(final String descriptorStr) {

        // Until the first help has run (its tour is on screen while it has a delegate), shared
        // games are not offered. didHelpVisualizationChange pops a pending one when the help closes.
        if(!Storage.Instance().hashDataWithId("hasGameHelpDisplayed") ||
                (help.delegate != null && help.getVisibility() == View.VISIBLE)){ return; }

        //May be called off the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialog cannot be cancelled. Only "Sim" loads the challenge; "Não" just
                // closes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(GameActivity.this)
                        .setTitle("Desafio compartilhado")
                        .setMessage("Você acaba de receber um desafio, deseja jogá-lo agora? O seu jogo atual será salvo.")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openGame(descriptorStr);
                            }

                        })
                        .setNegativeButton("Não",null)
                        .setCancelable(false).create();

                //Continue on full screen mode
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
                alertDialog.show();
                // FLAG_NOT_FOCUSABLE stays set until after show, so the dialog window appears
                // without taking focus. Clearing it afterwards lets the buttons take input.
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });
    }

    //============================================================================================
    //Game.Listener
    @Override
    public void onSetLetter(String letter, GridCoord coord, boolean deleted, GridCoord preCoord) {

        //This is called by Game object, every time a letter is set in a cel.

        GameState state = Game.Instance().state;
        // The scene marks the cell using the direction currently selected in Game; deleted and
        // preCoord are passed through as given.
        this.gameScene.setAsSolved(letter, coord, state.dir, deleted, preCoord);
    }

    @Override
    public void onGameEnd() {

        // With the slot removed, the next load for this level starts a new game.
        Storage.Instance().deleteDataWithId(storageId());

        updateDisplay();

        clue.setText("Parabéns! Você concluiu o seu desafio.");

        this.gameScene.unselectAll();
        this.endGame.updateDisplay(Game.Instance().state);

        endGame.setHidden(false);

        this.gameScene.endGameAnimation();
    }

    @Override
    public void onGameStateChange() {

        //Get current state of the Game and set de clueText & Select word in gameScene

        GameState state = Game.Instance().state;

        updateDisplay();

        // A null clue leaves the previous text in place.
        String clueText = Game.Instance().getClueWithWordId(state.word);
        if(clueText != null) {
            clue.setText(clueText);
        }

        this.gameScene.selectWordWithCol(state.coord.c, state.coord.l, state.dir);
    }

    @Override
    public void onGameLoaded( GameDescriptor.Word[] words, String[] solvedCels, int[] letCount) {
        //words -> First inicilize the gameScene for set words displays

        this.gameScene.clearWords();

        // The scene is rebuilt from scratch. Words go in first, then each solved cell given as a
        // coordinate string; solvedCels may be null.
        for (GameDescriptor.Word w : words) {
            this.gameScene.setWord(w.word, DIR.fromString(w.direction), w.col, w.line);
        }

        if(solvedCels != null) {
            for (String cel : solvedCels) {
                this.gameScene.solveCelWithGridCoordAsString(cel);
            }
        }

        // Hands the level, the loaded words and the grid size to GameMaker's word-use bookkeeping.
        GameMaker.Instance().updateWordsUses(_level, words, Game.Instance().getGridSize());

        updateDisplay();

        this.loading.hide();

        // Each loaded game is saved at once on a new thread, so a freshly generated game is stored
        // before any pause.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveGame();
            }
        }).start();
    }

    //============================================================================================
    //GameScene.Listener
    @Override
    public void onCelClick(GridCoord coord, DIR dir) {
        // While playing, a tap moves the cursor in Game. After the end it only shows the tapped
        // word's clue and highlights it, when a clue exists.
        if(Game.Instance().isGameEnd() == false) {
            Game.Instance().setCoord(coord, dir);
        }else{
            String clueText = Game.Instance().getClueWithCoord(coord, dir);
            if(clueText != null) {
                clue.setText(clueText);
                this.gameScene.selectWordWithCol(coord.c, coord.l, dir);
            }
        }
    }

    @Override
    public void onEndAnimation() {
        //After the onGameEnd and the end of the gameScene letter animation
        if(Game.Instance().isGameEnd()){
            // Posted to the UI thread, since didEndGame changes views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    didEndGame();
                }
            });
        }
    }

    //============================================================================================
    //========================================> EndGame.Listener <================================
    @Override
    public void onNewGameClick() {
        newGame();
        endGame.setHidden(true);
    }
    //============================================================================================

    protected void newGame(){

        // If the previous game was an extra or shared one, the level saved before it is restored
        // and stored, and its key removed. The extra-game key is checked first.
        boolean extraGame = false;
        boolean sharedGame = false;

        if(Storage.Instance().hashDataWithId("GameLevelBeforeExtraGame")) {
            _level = LevelType.fromString(Storage.Instance().loadDataWithId("GameLevelBeforeExtraGame"));
            Storage.Instance().saveDataWithId("GameLevel", _level.toString());
            Storage.Instance().deleteDataWithId("GameLevelBeforeExtraGame");
            extraGame = true;
        }else if(Storage.Instance().hashDataWithId("GameLevelBeforeSharedGame")) {
            _level = LevelType.fromString(Storage.Instance().loadDataWithId("GameLevelBeforeSharedGame"));
            Storage.Instance().saveDataWithId("GameLevel", _level.toString());
            Storage.Instance().deleteDataWithId("GameLevelBeforeSharedGame");
            sharedGame = true;
        }

        // The lock is taken and released on the UI thread. ReentrantLock only lets the owning
        // thread unlock. The level restore above runs even when a generation is already in
        // progress. The lock is reentrant, so the UI thread that holds it is turned away first.
        if(_locker.isHeldByCurrentThread() || !_locker.tryLock()){ return; }

        if(!isShowingMenu()){
            // With the menu closed, an interstitial may show unless the rater is ready to prompt
            // or this is a return from an extra game. Each such start counts as a significant
            // event for the rater.
            if(_adInterstitial != null && !qmRater.readyToShowAlert() && !extraGame ){
                _adInterstitial.mShowAd(true);
            }
            qmRater.userDidSignificantEvent();
        }

        // The clue is cleared, loading is shown for the level and the end panel is hidden before
        // either load path begins.
        clue.setText("", false);
        loading.show(_level);
        endGame.setHidden(true);

        if(extraGame || sharedGame){
            // Loaded here on the UI thread; a missing save starts a new game that locks again.
            _locker.unlock();
            loadGame();
        }else {
            // Grid size comes from resources; makeWithCols takes cols before lines.
            final int lines = getResources().getInteger(R.integer.LINES);
            final int cols = getResources().getInteger(R.integer.COLS);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Generation and parsing run off the UI thread. On success the loading view
                    // stays until onGameLoaded hides it.
                    String descriptorStr = GameMaker.Instance().makeWithCols(cols, lines, _level);

                    try {
                        Game.Instance().loadGameWithJsonString(descriptorStr);

                        final String efxData = Storage.Instance().loadDataWithId("GameEfx");
                        qlyAnalytics.mGetInstance().mLog("cw3_NewGame", new HashMap<String, String>() {
                            {
                                put("Level", _level.toString());
                                // Sound is logged "On" only when the stored GameEfx string equals
                                // the string of Boolean true.
                                put("Sound", (new Boolean(true).toString().compareTo(efxData) == 0) ? "On" : "Off");
                                put("Accessibility", "Off");
                            }
                        });
                    }catch (final GameException e){
                        e.printStackTrace();
                        qlyAnalytics.mGetInstance().mLog("cw3_GameError", new HashMap<String, String>() {
                            {
                                put("Exception", e.getLocalizedMessage());
                            }
                        });
                        // The game on screen stays, and input opens again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.hide();
                            }
                        });
                    }

                    // Runs after both success and failure, on the UI thread, since only the thread
                    // that locked may unlock.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _locker.unlock();
                        }
                    });
                }
            });
            thread.start();
        }
    }
}
