package com.cyvera.paperduels.game;

import android.os.AsyncTask;
import android.util.Base64;

import com.cyvera.paperduels.BoardSolver;
import com.cyvera.paperduels.R;
import com.cyvera.paperduels.util.CancelToken;

/**
 * Runs a match across two boards. boardOne is the board the local touches go to in CPU mode. Turns
 * hand state from one board to the other as serialized bytes, and the listener receives it
 * Base64-encoded.
 */
public class GameManager {

    private CancelToken cancelToken;

    private boolean swapped, fresh, roundOver, vsCpu;
    private byte[] pendingState;
    private GameListener listener;
    private PlayerInfo playerOneInfo, playerTwoInfo;
    private BoardSolver boardOne = new BoardSolver();
    private BoardSolver boardTwo = new BoardSolver();
    private int gameType;

    public GameManager(boolean vsCpu){
        this.vsCpu = vsCpu;
        initPlayers();
        swapped = false;
        roundOver = false;
        fresh = true;
    }

    private void sendState(byte[] current, boolean opponentTurn) {
        if (listener != null){
            String encodedState = Base64.encodeToString(current, Base64.DEFAULT);
            listener.onStateChanged(encodedState, vsCpu, opponentTurn, boardTwo.getDifficulty(), roundOver);
        }
    }

    private void applyState(byte[] state, byte[] pendingState) {
        boolean needsNewGame = boardOne.setupGame(gameType, state, pendingState, "player_local");
        boolean hasNext = (pendingState != null);
        getInactiveBoard().deactivate();

        if (listener != null){
            listener.onStateLoaded(needsNewGame, hasNext);
        }
    }

    /**
     * Returns the saved board bytes, or null when there is no listener or no saved state. It also
     * overwrites swapped, roundOver, vsCpu and boardTwo's difficulty, and rebuilds the player infos
     * because vsCpu may have changed.
     */
    private byte[] restoreState() {
        byte[] current = null;
        if (listener != null) {
            MatchController savedState = listener.getSavedState();
            if (savedState != null) {
                current = Base64.decode(savedState.encoded, Base64.DEFAULT);
                swapped = savedState.swapped;
                roundOver = savedState.roundOver;
                boardTwo.setDifficulty(savedState.difficulty);
                vsCpu = savedState.vsCpu;
                initPlayers();
            }
        }
        return current;
    }

    /**
     * Setting a game type immediately starts a new game on boardOne.
     */
    public void setGameType(int gameType){
        this.gameType = gameType;
        applyState(null, null);
    }

    public int getGameType() {
        return gameType;
    }

    public PlayerInfo getPlayerTwo() {
        return this.playerTwoInfo;
    }

    public boolean isCpuTurn() {
        return vsCpu && swapped;
    }

    private void initPlayers(){
        if (vsCpu){
            playerOneInfo = new PlayerInfo("you", -1);
            playerTwoInfo = new PlayerInfo("cpu", R.drawable.pic_avatar);
        } else {
            playerOneInfo = new PlayerInfo("player 1", -1);
            playerTwoInfo = new PlayerInfo("player 2", -1);
        }
    }

    public PlayerInfo getPlayerOne() {
        return this.playerOneInfo;
    }

    public boolean isVsAi() {
        return vsCpu;
    }

    public int getMaxValue() {
        return boardOne.getLimit(vsCpu);
    }

    public int getMinValue() {
        return boardOne.getBaseLimit();
    }

    public int getDefaultFirst() {
        return boardOne.getMidLimit();
    }

    public int getDefaultSecond() {
        return boardOne.getLowLimit();
    }

    public int getOffsetMode() {
        return boardOne.getOffsetMode();
    }

    /**
     * The active board's own and opposing scores are swapped only when it is boardTwo. Example:
     * active boardOne with mine 3 and theirs 5 gives ScoreInfo(moves, 3, 5); active boardTwo with
     * the same scores gives ScoreInfo(moves, 5, 3).
     */
    public ScoreInfo getScore() {
        BoardSolver activeBoard = getActiveBoard();
        int moves = activeBoard.getMoveCount();
        int left = activeBoard.getScoreMine();
        int right = activeBoard.getScoreTheirs();
        if (activeBoard != boardTwo){
            int temp = right;
            right = left;
            left = temp;
        }

        return new ScoreInfo(moves, right, left);
    }

    public void setDifficulty(int difficulty) {
        boardTwo.setDifficulty(difficulty);
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    /**
     * The state captured by endRound becomes the next state for the new game. It is cleared
     * afterwards so it is used only once.
     */
    public void acknowledgeResult() {
        swapped = false;
        roundOver = false;
        fresh = true;
        applyState(null, pendingState);
        pendingState = null;
    }

    /**
     * With no saved state, a new game starts with the current game type. Otherwise gameType stays
     * -1 while boardTwo starts from the bytes, then takes boardTwo's game type before boardOne
     * loads the same bytes.
     */
    public void resume() {
        byte[] current = restoreState();
        if (current == null){
            applyState(null, null);
        } else {
            gameType = -1;
            // When boardTwo's side was to move, it is started once and loaded from bytes after
            // that. In CPU mode its move is then computed in the background.
            if (swapped) {
                if (fresh) {
                    fresh = false;
                    boardTwo.setupGame(gameType, current, null, "player_cpu");
                } else {
                    boardTwo.loadMoves(current);
                }
                if (vsCpu) {
                    // TurnTask reads cancelToken in finishTurn, so setBusy must have created a token
                    // before any CPU turn runs.
                    new TurnTask(cancelToken).execute();
                }
            } else if (fresh) {
                fresh = false;
                boardTwo.setupGame(gameType, current, null, "player_cpu");
            }
            gameType = boardTwo.getGameType();
            applyState(current, null);
        }
    }

    public boolean isPlayerTwoTurn() {
        return swapped;
    }

    /**
     * Stores the active board's bytes (fromActiveBoard) or the inactive board's as pendingState.
     * Only the first call after a reset reports them to the listener, and the return value says
     * whether this call was that first one.
     */
    public boolean endRound(boolean fromActiveBoard) {
        boolean firstReport = true;
        boardOne.deactivate();
        boardTwo.deactivate();

        if (fromActiveBoard) {
            pendingState = getActiveBoard().serialize();
        } else {
            pendingState = getInactiveBoard().serialize();
        }

        if (listener != null){
            listener.onRoundEnded(true);
        }

        if (!roundOver){
            roundOver = true;
            sendState(pendingState, false);
        } else {
            firstReport = false;
        }
        return firstReport;
    }

    /**
     * Order matters. The moving board is serialized and reported before the turn flips, and those
     * same bytes are loaded into the board that moves next.
     */
    public void concludeTurn() {
        BoardSolver active = getActiveBoard();
        byte[] current = active.serialize();
        sendState(current, true);

        active.deactivate();

        // Against the CPU the turn always passes to boardTwo here; TurnTask sets swapped back to
        // false once the CPU has moved.
        if (vsCpu){
            swapped = true;

        } else {
            swapped = !swapped;
        }
        if (swapped) {
            if (fresh) {
                fresh = false;
                boardTwo.setupGame(gameType, current, null, "player_cpu");
            } else {
                boardTwo.loadMoves(current);
            }
        } else {
            boardOne.loadMoves(current);
        }

        if (vsCpu){
            new TurnTask(cancelToken).execute();
        }

        if (listener != null) {
            listener.onTurnChanged();
        }
    }

    public boolean handleTouch(float touchX, float touchY, int width, int height, float offset) {
        return getActiveBoard().handleTouch(touchX, touchY, width, height, offset);
    }

    public BoardSolver getBoardOne() {
        return boardOne;
    }

    /**
     * In CPU mode boardOne is always active and boardTwo always inactive. In two-player mode
     * swapped picks between them.
     */
    public BoardSolver getActiveBoard() {
        return ((vsCpu || !swapped) ? boardOne : boardTwo);
    }

    public BoardSolver getInactiveBoard() {
        return ((!vsCpu && swapped) ? boardOne : boardTwo);
    }

    /**
     * setBusy(true) marks the current token so a running TurnTask drops its result. setBusy(false)
     * creates a fresh token for later tasks, leaving older tasks with the marked one.
     */
    public void setBusy(boolean busy) {
        if (busy) {
            cancelToken.setCancelled(true);
        } else {
            cancelToken = new CancelToken(false);
        }
    }

    public interface GameListener {
        void onTurnSaved();
        void onStateChanged(String state, boolean vsCpu, boolean opponentTurn, int cpuLevel, boolean roundOver);
        void onRoundEnded(boolean showConfirm);
        void onStateLoaded(boolean needsNewGame, boolean hasNextState);
        void onTurnChanged();
        MatchController getSavedState();
    }


    public class PlayerInfo {
        public String name;
        public int iconRes;
        public PlayerInfo(String name, int avatarRes){
            this.name = name;
            this.iconRes = avatarRes;
        }
    }

    public class ScoreInfo {
        public int round, mine, theirs;
        public ScoreInfo(int round, int mine, int theirs){
            this.round = round;
            this.mine = mine;
            this.theirs = theirs;
        }
    }

    /**
     * doInBackground runs the CPU move on a worker thread; onPostExecute applies the result on the
     * main thread.
     */
    private class TurnTask extends AsyncTask<Void, Void, Boolean>{

        private CancelToken cancelToken;

        public TurnTask(CancelToken cancelToken) {
            this.cancelToken = cancelToken;
        }

        protected Boolean runTurn(Void... args) {
            boardTwo.computeMove(cancelToken);
            boardTwo.checkResult();
            return true;
        }

        protected void finishTurn(Boolean success) {
            // The move is dropped when setBusy(true) ran while the task was working.
            if (!cancelToken.isCancelled()) {
                swapped = false;

                byte[] current = boardTwo.serialize();
                sendState(current, false);
                if (listener != null){
                    // boardOne receives the CPU's board only when a listener is set.
                    boardOne.loadMoves(current);
                    listener.onTurnSaved();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return runTurn(voids);
        }

        @Override
        protected void onPostExecute(Boolean b) {
            finishTurn(b);
        }
    }
}
