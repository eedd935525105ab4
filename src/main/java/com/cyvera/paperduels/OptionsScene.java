package com.cyvera.paperduels;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cyvera.paperduels.ui.FontTextView;

/**
 * Settings screen. Back returns to the scene index passed in, or to 0 when none was given.
 */
public class OptionsScene implements Scene {
	
	private GameActivity activity;
	
	private FontTextView optionOneLabel;
	private FontTextView optionTwoLabel;
	private FontTextView optionThreeLabel;
	
	private int previousScene;
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleBack();
		}
	};
	
	/**
	 * The "one" names do not match the views. toggle_one switches sound and is shown by
	 * optionTwoLabel.
	 */
	private View.OnClickListener toggleOneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.toggleSound();
			activity.playSoundOnce(4);
			updateOptionTwo();
		}
	};
	
	/**
	 * toggle_two switches auto-submit and is shown by optionOneLabel.
	 */
	private View.OnClickListener toggleTwoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.toggleAutoSubmit();
			activity.playSoundOnce(4);
			updateOptionOne();
		}
	};
	
	private View.OnClickListener resetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The sound plays before night mode is toggled. The label for option three is set only
			// in onCreate.
			activity.playSoundOnce(4);
			activity.toggleNightMode();
		}
	};
	
	private View.OnClickListener rulesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			args.putInt("extra_previous_scene_idx", activity.getSceneIndex());
			args.putInt("extra_title_res_id", R.string.menu_option_rules);
			args.putInt("extra_text_file_res_id", R.raw.game_rules);
			activity.switchScene(5, args);
		}
	};
	
	private View.OnClickListener quitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.rateApp();
		}
	};

	@Override
	public void onAttach() {
		
	}

	@Override
	public void onEnter(GameActivity a, View mainScene, Bundle arguments) {
		activity = a;
		
		activity.getLayoutInflater().inflate(R.layout.options_layout, (ViewGroup) mainScene, true);
		//listeners
		activity.findViewById(R.id.back_button).setOnClickListener(backListener);
		activity.findViewById(R.id.toggle_one).setOnClickListener(toggleOneListener);
		activity.findViewById(R.id.toggle_two).setOnClickListener(toggleTwoListener);
		activity.findViewById(R.id.toggle_three).setOnClickListener(resetListener);
		activity.findViewById(R.id.btn_info).setOnClickListener(rulesListener);
		activity.findViewById(R.id.btn_quit).setOnClickListener(quitListener);
		
		// Each label must be assigned before its update method runs, or that method fails on a
		// null view.
		this.optionOneLabel = (FontTextView) activity.findViewById(R.id.toggle_two);
		updateOptionOne();
		this.optionTwoLabel = (FontTextView) activity.findViewById(R.id.toggle_one);
		updateOptionTwo();
		this.optionThreeLabel = (FontTextView) activity.findViewById(R.id.toggle_three);
		updateOptionThree();
		
		if (arguments != null) {
    		previousScene = arguments.getInt("extra_previous_scene_idx");
    	}
    	else {
    		previousScene = 0;
    	}
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onExit() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onDetach() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public boolean handleBack() {
		activity.switchScene(previousScene, null);
		return true;
	}
	
	private void updateOptionOne(){
		if(activity.isAutoSubmitEnabled()) optionOneLabel.setText(R.string.option_enable_confirm);
		else optionOneLabel.setText(R.string.option_disable_confirm);
	}
	
	private void updateOptionTwo(){
		if(activity.isSoundEnabled()) optionTwoLabel.setText(R.string.option_sound);
		else optionTwoLabel.setText(R.string.option_no_sound);
	}
	
	private void updateOptionThree(){
		if (activity.isNightMode()) optionThreeLabel.setText(R.string.option_night_mode);
		else optionThreeLabel.setText(R.string.option_day_mode);
	}

}
