/*
 * Runs one match by connecting the match layout's views to a GameManager built fresh in each
 * onEnter. onResume attaches the touch and message listeners and calls startMatch; the manager
 * then reports through gameListener, whose onStateLoaded either asks for a difficulty and starting
 * values or shows the board and HUD. Touches go to handleTouch, and processPendingTurn, reached
 * from auto-submit or the submit button, checks the board result and either concludes the turn or
 * ends the round. turnState carries the last checkResult value between these steps, and a nonzero
 * value makes the next onResume leave the match.
 */
package com.cyvera.paperduels;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvera.paperduels.game.GameManager;
import com.cyvera.paperduels.game.MatchController;
import com.cyvera.paperduels.ui.GameMsg;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Scene for one match: the difficulty dialog, the two number pickers, then the board and HUD.
 * GameManager drives it through gameListener.
 */
public class MatchScene implements Scene {
	
	private GameActivity activity;
	
	private GameView gameView;
	private GameMsg messageView;
	
	private TextView roundLabel;
	private TextView myScoreLabel;
	private TextView playerOneName;
	private TextView theirScoreLabel;
	private TextView playerTwoName;
	
	private ImageView playerOneIcon;
	private ImageView playerTwoIcon;
	
	private View confirmButton;
	private View undoButton;
	private View submitButton;
	
	/**
	 * Read from extra_resume_match in onEnter; a null bundle leaves the previous value.
	 * startOrResume uses it to choose resume() over setGameType().
	 */
	private boolean resumeMatch;
	private int matchVariant;
	/**
	 * Last value from checkResult: 0 means no outcome yet, 1 and 2 select the messages in
	 * showWinnerMessage, and any nonzero value makes onResume return to scene 0.
	 */
	private int turnState;
	
	private NumberPicker firstPicker;
	private NumberPicker secondPicker;
	private NumberPicker difficultyPicker;
	
	/**
	 * -1 means nothing chosen yet. A chosen difficulty and its picks are reused when the manager
	 * reports a fresh start again.
	 */
	private int selectedDifficulty = -1;
	/**
	 * Only read when selectedSecond is not -1, since both are set together in pickConfirmListener.
	 */
	private int selectedFirst = -1;
	private int selectedSecond = -1;
	
	/**
	 * True only while this scene has made banner_panel visible, so the banner is hidden once and
	 * only if this scene showed it.
	 */
	private boolean bannerShown;
	private boolean startedFresh;
	/**
	 * Becomes true only once player two has a name, after which refreshScores stops rewriting
	 * names, colours and icons; onEnter does not reset it.
	 */
	private boolean namesLoaded = false;
	
	private GameManager gameManager;
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleBack();
		}
	};
	
	/**
	 * Locks in the difficulty, then configurePickers either shows the pickers or skips straight to
	 * the board.
	 */
	private View.OnClickListener difficultyConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activity.rejectIfMessageShown()){
				activity.playSoundOnce(GameActivity.SND_MENU_CLICK_INDEX);
				// The value is 0 or 1, the range set up in onStateLoaded.
				selectedDifficulty = difficultyPicker.getValue();
				gameManager.setDifficulty(selectedDifficulty);
				configurePickers();
			}
		}
	};
	
	private View.OnClickListener pickConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activity.rejectIfMessageShown()){
				activity.playSoundOnce(GameActivity.SND_MENU_CLICK_INDEX);
				selectedFirst = firstPicker.getValue();
				selectedSecond = secondPicker.getValue();
				// newGame takes the second picker's value first, then the first picker's
				// value.
				gameManager.getBoardOne().newGame(selectedSecond, selectedFirst);
				// The picks go to board one only, then the board and HUD replace the pickers.
				setPickerVisibility(View.GONE);
				setPanelVisibility(View.VISIBLE);
				refreshScores();
				updateTurnIndicator();
				updateBannerVisibility();
			}
		}
	};
	
	private View.OnClickListener previewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activity.rejectIfMessageShown()) {
				// A board on the turn is passed on as the resume flag, so scene 3 can return
				// to this match.
				boolean resume = gameManager.getActiveBoard().getBoxes() != null;
				Bundle args = new Bundle();
				// The manager's game type is sent under extra_game_variant_id, the same key
				// VariantSelectScene uses when it opens scene 3.
				args.putInt("extra_game_variant_id", gameManager.getGameType());
				args.putBoolean("extra_resume_match", resume);
				args.putBoolean("extra_vs_ai", gameManager.isVsAi());
				activity.switchScene(3, args);
			}
		}
	};
	
	private View.OnClickListener undoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activity.rejectIfMessageShown()){
				// Only a pending move can be taken back; otherwise the press just plays the error
				// sound.
				if(gameManager.getActiveBoard().isUndoPending()){
					activity.playSoundOnce(GameActivity.SND_CELL_SELECT_INDEX);
					gameManager.getActiveBoard().cancelPendingMove();
					gameView.invalidate();
				}
				else{
					activity.playSoundOnce(GameActivity.SND_ERROR_INDEX);
				}
			}
		}
	};
	
	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The confirm button is hidden and the default message restored before
			// acknowledgeResult hands control back to the manager.
			confirmButton.setVisibility(View.INVISIBLE);
			activity.hideMessage(messageView);
			showDefaultMessage();
			gameManager.acknowledgeResult();
		}
	};
	
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Because of the short-circuit, a shown message blocks the turn without an error
			// sound; the error sound plays only when no move was pending.
			if(!activity.rejectIfMessageShown() && !processPendingTurn()){
				activity.playSoundOnce(GameActivity.SND_ERROR_INDEX);
			}
		}
	};
	
	private GameView.TouchListener matchListener = new GameView.TouchListener() {
		@Override
		public void onTouch(float x, float y, int width, int height, float margin) {
			//register the selection
			if(gameManager.handleTouch(x, y, width, height, margin)){
				activity.playSoundOnce(GameActivity.SND_CELL_SELECT_INDEX);
				if(activity.isAutoSubmitEnabled()){
					processPendingTurn();
				}				
			}
			else {
				activity.playSoundOnce(GameActivity.SND_ERROR_INDEX);
			}
			gameView.invalidate();
		}
	};
	
	private void setHudVisibility(int visibility){
		roundLabel.setVisibility(visibility);
    	myScoreLabel.setVisibility(visibility);
    	theirScoreLabel.setVisibility(visibility);
    	playerOneName.setVisibility(visibility);
    	playerOneIcon.setVisibility(visibility);
    	playerTwoName.setVisibility(visibility);
    	playerTwoIcon.setVisibility(visibility);
	}
	
	private void setPanelVisibility(int visibility){
    	// Hiding the panel also hides a banner this scene showed, using INVISIBLE so the banner
    	// keeps its layout space.
    	if(bannerShown && visibility == View.GONE){
    		bannerShown = false;
    		activity.findViewById(R.id.banner_panel).setVisibility(View.INVISIBLE);
    	}
    	setHudVisibility(visibility);
    	gameView.setVisibility(visibility);
    	undoButton.setVisibility(visibility);
    	submitButton.setVisibility(visibility);
    }
	
	private void setPickerVisibility(int visibility){
    	activity.findViewById(R.id.pick_panel).setVisibility(visibility);
    	firstPicker.setVisibility(visibility);
    	secondPicker.setVisibility(visibility);
    	activity.findViewById(R.id.pick_confirm).setVisibility(visibility);
    }
	
	private void setDialogVisibility(int visibility){
    	activity.findViewById(R.id.variant_panel).setVisibility(visibility);
    	difficultyPicker.setVisibility(visibility);
    	activity.findViewById(R.id.variant_confirm).setVisibility(visibility);
    }
	
	private void showHintMessage(){
		activity.showMessage(messageView, R.string.msg_hint);
	}
	
	private void showTurnMessage(){
		activity.showMessage(messageView, R.string.msg_your_turn, true);
	}
	
	/**
	 * In a vs-AI match, state 1 means the player won and state 2 means the computer won. In
	 * two-player mode the winner is worked out from whose turn it is, and the two states give
	 * opposite results.
	 */
	private void showWinnerMessage(){
		if(turnState == 1) {
			int message;
			if(gameManager.isVsAi()) message = R.string.msg_player_beats_computer; 
			else message = (gameManager.isPlayerTwoTurn() ? R.string.msg_player_2_wins : R.string.msg_player_1_wins); 
			activity.showMessage(messageView, message, true);
		}
		else if(turnState == 2) {
			int message;
			if(gameManager.isVsAi()) message = R.string.msg_computer_wins; 
			else message = (gameManager.isPlayerTwoTurn() ? R.string.msg_player_1_wins : R.string.msg_player_2_wins); 
			activity.showMessage(messageView, message, true);
		}
		else {
			// Any turnState other than 1 or 2 falls back to the neutral round-ended message.
			activity.showMessage(messageView, R.string.msg_round_ended, true);
		}		
	}
	
	private void refreshPlayers(){
		playerOneIcon.setVisibility(View.VISIBLE);
		playerTwoIcon.setVisibility(View.VISIBLE);
		// The name colours follow the board: when board one does not play the first colour, the
		// two colours are swapped between the labels.
		if (gameManager.getBoardOne().playsFirstColor()) {
			playerOneName.setTextColor(gameView.getPlayerOneColor());
			playerTwoName.setTextColor(gameView.getPlayerTwoColor());
		} else {
			playerOneName.setTextColor(gameView.getPlayerTwoColor());
			playerTwoName.setTextColor(gameView.getPlayerOneColor());
		}
		GameManager.PlayerInfo playerInfo = gameManager.getPlayerOne();
		// Missing info or a missing name falls back to the default label and leaves the icon as
		// laid out; an iconRes of -1 also keeps the layout icon.
		if (playerInfo == null || playerInfo.name == null) {
			playerOneName.setText(R.string.hud_player_1);
		}
		else {
			playerOneName.setText(playerInfo.name);
			if(playerInfo.iconRes != -1){
				playerOneIcon.setImageResource(playerInfo.iconRes); 
			}
		}
		playerInfo = gameManager.getPlayerTwo();
		if (playerInfo == null || playerInfo.name == null) {
			playerTwoName.setText(R.string.hud_player_2);
		}
		else {
			namesLoaded = true;
			playerTwoName.setText(playerInfo.name);
			if(playerInfo.iconRes != -1){
				playerTwoIcon.setImageResource(playerInfo.iconRes);
			}
		}
	}
	
	private void updateTurnIndicator() {
		if (gameManager.isPlayerTwoTurn()) {
			// Background resource 0 clears the indicator, so exactly one icon carries it at a
			// time.
			playerOneIcon.setBackgroundResource(0);
			playerTwoIcon.setBackgroundResource(R.drawable.indicator);
		} else {
			playerTwoIcon.setBackgroundResource(0);
			playerOneIcon.setBackgroundResource(R.drawable.indicator);
		}
	}
	
	private void clearTurnIndicator() {
		playerTwoIcon.setBackgroundResource(0);
		playerOneIcon.setBackgroundResource(0);
	}
	
	private void refreshScores(){
		
		/* fill in player names and icons here if the second player's info
		 * has not been loaded yet */
		if(!namesLoaded) refreshPlayers();
		
		GameManager.ScoreInfo score = gameManager.getScore();
		
		// score.round is zero-based, so round 0 is shown as 1.
		roundLabel.setText(activity.getString(R.string.hud_round_format, score.round + 1));
		myScoreLabel.setText(activity.getString(R.string.hud_score_mine_format, score.mine));
		theirScoreLabel.setText(activity.getString(R.string.hud_score_theirs_format, score.theirs));
	}
	
	private void startOrResume() {
		startedFresh = false;
		if(resumeMatch) {
			showDefaultMessage();
			gameManager.resume();
		}
		else {
			showDefaultMessage();
			gameManager.setGameType(matchVariant);
		}
	}
	
	/**
	 * Returns false when no move is pending, which both callers treat as an error. A pending move
	 * is checked with checkResult: 0 concludes the turn, while any other result ends the round
	 * with endRound(true), unlike the endRound(false) used by hasPendingOutcome. The click sound
	 * here plays only in two-player matches.
	 */
	private boolean processPendingTurn() {
		if (gameManager.getActiveBoard().isMovePending()){
			showHintMessage();
			turnState = gameManager.getActiveBoard().checkResult();
			if(turnState == 0) {
				if(!gameManager.isVsAi()) activity.playSoundOnce(GameActivity.SND_MENU_CLICK_INDEX);
				gameManager.concludeTurn();
			}
			else {
				gameManager.endRound(true);
			}
			return true;
		}
		return false;
	}
	
	private void configurePickers(){
		//show the pickers unless a selection was already made or the range holds a single value
		int maxValue = gameManager.getMaxValue();
    	// For example, a range of 3 to 3 leaves nothing to pick, so the board starts at once with
    	// the manager's defaults. An earlier pick also skips the pickers and is reused.
    	if((selectedSecond != -1 || gameManager.getMinValue() == maxValue)){
    		setPickerVisibility(View.GONE);
    		setDialogVisibility(View.GONE);
    		setPanelVisibility(View.VISIBLE);
    		if(selectedSecond != -1) gameManager.getBoardOne().newGame(selectedSecond, selectedFirst);
    		else gameManager.getBoardOne().newGame(gameManager.getDefaultSecond(), gameManager.getDefaultFirst());
    		gameView.invalidate();
    		refreshScores();
    		updateTurnIndicator();
    		updateBannerVisibility();
    	}
    	else {
    		setPanelVisibility(View.GONE);
    		setDialogVisibility(View.GONE);
    		setPickerVisibility(View.VISIBLE);
    		firstPicker.setMinValue(gameManager.getMinValue());
        	firstPicker.setMaxValue(maxValue);
        	firstPicker.setValue(gameManager.getDefaultFirst());
        	// Offset mode 0 gives the second picker the same range and its own default. In any
        	// other mode it is disabled and keeps whatever range and value it had, which
        	// pickConfirmListener still reads.
        	if(gameManager.getOffsetMode() == 0) {
        		secondPicker.setMinValue(gameManager.getMinValue());
        		secondPicker.setMaxValue(maxValue);
            	secondPicker.setValue(gameManager.getDefaultSecond());
        	}
        	else secondPicker.setEnabled(false);
    	}
	}
	
	private void updateBannerVisibility(){
		// The activity's hint flag makes the banner appear on the first call while the flag is
		// false. That call sets the flag, and the next call hides the banner again if this scene
		// showed it.
		if(activity.isHintShown()){
			if(bannerShown) {
				bannerShown = false;
				activity.findViewById(R.id.banner_panel).setVisibility(View.INVISIBLE);
			}
		}
		else {
			bannerShown = true;
			activity.findViewById(R.id.banner_panel).setVisibility(View.VISIBLE);
			activity.setHintShown(true);
		}
	}
	
	/**
	 * Callbacks from the GameManager, registered in onEnter before any manager call is made.
	 */
	public GameManager.GameListener gameListener = new GameManager.GameListener() {
		@Override
		public void onTurnSaved() {
			// Nothing is redrawn while it is the CPU's turn. If hasPendingOutcome finds a result
			// it ends the round, and the turn indicator and message are left to the round-end
			// path.
			if(!gameManager.isCpuTurn()){
				activity.playSoundOnce(GameActivity.SND_OPPONENT_MOVE_INDEX);
				gameView.invalidate();
				refreshScores();
				updateBannerVisibility();
				if(!hasPendingOutcome()) {
					updateTurnIndicator();
					activity.hideMessage(messageView);
				}
			}
		}
		
		@Override
		public void onStateChanged(String state, boolean vsCpu, boolean opponentTurn, int cpuLevel, boolean roundOver) {
			// Forwards the state string and flags to activity.saveGame unchanged.
			activity.saveGame(state, vsCpu, opponentTurn, cpuLevel, roundOver);
		}
		
		@Override
		public void onRoundEnded(boolean showConfirm) {
			clearTurnIndicator();
			showWinnerMessage();
			gameView.invalidate();
			refreshScores();
			// With showConfirm, the undo and submit buttons give way to the confirm button, which
			// closeListener handles.
			if(showConfirm){
				undoButton.setVisibility(View.INVISIBLE);
				submitButton.setVisibility(View.INVISIBLE);
				confirmButton.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onStateLoaded(boolean needsNewGame, boolean hasNextState) {
			// needsNewGame starts setup: a remembered difficulty goes straight to
			// configurePickers, otherwise the difficulty dialog is shown with the board hidden.
			if(needsNewGame){
				//reuse an earlier difficulty choice, otherwise show the difficulty dialog
				if(selectedDifficulty != -1){
					gameManager.setDifficulty(selectedDifficulty);
					configurePickers();
				}
				else {
	    			setPanelVisibility(View.GONE);
	    			setPickerVisibility(View.GONE);
	    			setDialogVisibility(View.VISIBLE);
	        		// FOCUS_BLOCK_DESCENDANTS keeps the picker's child views from taking focus.
	        		difficultyPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	        		difficultyPicker.setMinValue(0);
	        		difficultyPicker.setMaxValue(1);
	        		difficultyPicker.setValue(0);
	        		// Two displayed labels over values 0 and 1, so the confirmed value passed to
	        		// setDifficulty is 0 or 1.
	        		difficultyPicker.setDisplayedValues(new String[]{
	        				activity.getString(R.string.menu_option_standard),
	        				activity.getString(R.string.menu_option_classic)});
	    		}
			}
			else {
				setPickerVisibility(View.GONE);
				setPanelVisibility(View.VISIBLE);
				gameView.invalidate();
				refreshScores();
				updateTurnIndicator();
				// Each early return skips the hideMessage at the end: a CPU turn keeps its turn
				// message, and a pending outcome keeps the round-end message. When a next state
				// exists and board one does not move first, concludeTurn hands over the turn.
				if(gameManager.isCpuTurn()) {
					showTurnMessage();
					return;
				}
				else if(hasPendingOutcome()){
					return;
				}
				else if(hasNextState && !gameManager.getBoardOne().isMovingFirst()){
					gameManager.concludeTurn();
					return;
				}
				else {
					updateBannerVisibility();
				}
			}
			activity.hideMessage(messageView);
		}
		
		@Override
		public void onTurnChanged() {
			updateTurnIndicator();
			if(gameManager.isVsAi()) showTurnMessage();
			else activity.hideMessage(messageView);
		}

		@Override
		public MatchController getSavedState() {
			// The manager pulls its saved state from the activity through this callback.
			return activity.loadSavedGame();
		}
	};
	
	private boolean hasPendingOutcome(){
		// Also stores the result in turnState, so a found outcome later makes onResume leave the
		// match.
		turnState = gameManager.getActiveBoard().checkResult();
		if(turnState != 0) {
			gameManager.endRound(false);
			return true;
		}
		return false;
	}

	@Override
	public void onAttach() {

	}

	@Override
	public void onEnter(GameActivity activity, View mainScene, Bundle arguments) {
		this.activity = activity;
		boolean vsAi;
    	
    	if (arguments != null) {
    		// Missing keys default to a fresh match of variant 1 against the AI. With no bundle at
    		// all only vsAi is set, and resumeMatch and matchVariant keep their previous values.
    		resumeMatch = arguments.getBoolean("extra_resume_match", false);
    		matchVariant = arguments.getInt("extra_match_variant", 1);
    		vsAi = arguments.getBoolean("extra_vs_ai", true);
    	}
    	else {
    		vsAi = true;
    	}
    	
		// Reset on every entry so a result from an earlier match cannot send onResume back to
		// scene 0.
		turnState = 0;
		startedFresh = true;
    	bannerShown = false;

        activity.getLayoutInflater().inflate(R.layout.match_layout, (ViewGroup) mainScene, true);
        
        //back
        activity.findViewById(R.id.back_button).setOnClickListener(backListener);
        
        //menu
        activity.findViewById(R.id.menu_button).setOnClickListener(previewListener);
    	
    	//hook up listeners
    	activity.findViewById(R.id.variant_confirm).setOnClickListener(difficultyConfirmListener);
    	activity.findViewById(R.id.pick_confirm).setOnClickListener(pickConfirmListener);
    	activity.findViewById(R.id.button_pass).setOnClickListener(undoListener);
    	activity.findViewById(R.id.button_surrender).setOnClickListener(submitListener);
    	activity.findViewById(R.id.button_ok).setOnClickListener(closeListener);
    	
    	messageView = (GameMsg) activity.findViewById(R.id.notification);
		
		//find controls
    	firstPicker = (NumberPicker) activity.findViewById(R.id.picker_first);
    	secondPicker = (NumberPicker) activity.findViewById(R.id.picker_second);
    	difficultyPicker = (NumberPicker) activity.findViewById(R.id.picker_variant);
    	undoButton = activity.findViewById(R.id.button_pass);
    	submitButton =  activity.findViewById(R.id.button_surrender);
    	confirmButton =  activity.findViewById(R.id.button_ok);
    	
    	// With auto-submit on, touches commit the turn, so the submit panel is hidden.
    	if(activity.isAutoSubmitEnabled()) {
    		//hide the submit controls
    		activity.findViewById(R.id.submit_panel).setVisibility(View.INVISIBLE);
    	}
		
		//find hud views
		roundLabel = (TextView) activity.findViewById(R.id.hud_current_rnd);
		myScoreLabel = (TextView) activity.findViewById(R.id.hud_score_mine);
		playerOneName = (TextView) activity.findViewById(R.id.hud_label_mine);
		playerOneIcon = (ImageView) activity.findViewById(R.id.hud_icon_mine);
		theirScoreLabel = (TextView) activity.findViewById(R.id.hud_score_theirs);
		playerTwoName = (TextView) activity.findViewById(R.id.hud_label_theirs);
		playerTwoIcon = (ImageView) activity.findViewById(R.id.hud_icon_theirs); 
		
		gameView = (GameView) activity.findViewById(R.id.game_view);
		// A new manager is built on each entry. Its listener is set here so it is in place before
		// onResume calls startMatch.
		gameManager = new GameManager(vsAi);
		// game callbacks
		gameManager.setListener(gameListener);
		
	}
	
	public void startMatch() {
		// startOrResume runs only on the first resume after onEnter. Later resumes go through
		// gameManager.resume.
		if(startedFresh) startOrResume();
		else gameManager.resume();
	}

	@Override
	public void onPause() {
		// Marks the manager busy and detaches the message and touch listeners so no input reaches
		// the match while paused; onResume restores them.
		gameManager.setBusy(true);
		activity.hideMessage(messageView);
		messageView.setListener(null);
		gameView.setListener(null);
	}

	@Override
	public void onExit() {}

	@Override
	public void onResume() {
		// Once a round result is stored, resuming leaves for scene 0 instead of continuing.
		if(turnState != 0) {
    		handleBack();
    	}
    	else {
    		gameManager.setBusy(false);
    		messageView.setListener(activity.getMessageListener());
    		// The view is given the manager before touches are enabled and the match is started.
    		gameView.setGameManager(gameManager);
    		gameView.setListener(matchListener);
    		startMatch();
    	}
	}

	@Override
	public void onDetach() {
		gameView.setGameManager(null);
	}

	@Override
	public void onDestroy() {
		gameView.setGameManager(null);
	}

	@Override
	public boolean handleBack() {
		// Back from a match always goes to scene 0, with no arguments.
		activity.switchScene(0, null);
		return true;
	}
	
	public void showDefaultMessage(){
		activity.showDefaultMessage(messageView);
	}
}
