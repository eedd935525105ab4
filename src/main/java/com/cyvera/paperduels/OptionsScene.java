/*
 * Settings screen whose three toggle labels double as buttons. A sound or auto-submit press flips
 * the setting on the activity, plays a click and rewrites that label from the activity's current
 * value, while a night mode press only toggles. The rules button opens scene 5 with a raw text
 * file. Back returns to the scene index passed in under extra_previous_scene_idx, or to scene 0
 * without a bundle.
 */
package com.cyvera.paperduels;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cyvera.paperduels.ui.FontTextView;

public class OptionsScene implements Scene {
	
	private GameActivity activity;
	
	private FontTextView autoSubmitLabel;
	private FontTextView soundLabel;
	private FontTextView nightModeLabel;
	
	private int previousScene;
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleBack();
		}
	};
	
	private View.OnClickListener soundListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.toggleSound();
			// The click follows the toggle, so it plays under the new sound setting.
			activity.playSoundOnce(GameActivity.SND_MENU_CLICK_INDEX);
			updateSoundLabel();
		}
	};
	
	private View.OnClickListener autoSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.toggleAutoSubmit();
			activity.playSoundOnce(GameActivity.SND_MENU_CLICK_INDEX);
			updateAutoSubmitLabel();
		}
	};
	
	private View.OnClickListener nightModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The sound plays before night mode is toggled. The night mode label is set only
			// in onEnter.
			activity.playSoundOnce(GameActivity.SND_MENU_CLICK_INDEX);
			activity.toggleNightMode();
		}
	};
	
	private View.OnClickListener rulesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			args.putInt("extra_previous_scene_idx", activity.getSceneIndex());
			args.putInt("extra_title_res_id", R.string.menu_option_rules);
			// A file id instead of a string id makes InfoScene load the text through TextLoader.
			args.putInt("extra_text_file_res_id", R.raw.game_rules);
			activity.switchScene(5, args);
		}
	};
	
	private View.OnClickListener rateListener = new View.OnClickListener() {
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
		activity.findViewById(R.id.toggle_one).setOnClickListener(soundListener);
		activity.findViewById(R.id.toggle_two).setOnClickListener(autoSubmitListener);
		activity.findViewById(R.id.toggle_three).setOnClickListener(nightModeListener);
		activity.findViewById(R.id.btn_info).setOnClickListener(rulesListener);
		activity.findViewById(R.id.btn_quit).setOnClickListener(rateListener);
		
		// The labels are the same views as the toggle buttons, so each button shows its own
		// current setting. They must be looked up before the update calls use them.
		this.autoSubmitLabel = (FontTextView) activity.findViewById(R.id.toggle_two);
		updateAutoSubmitLabel();
		this.soundLabel = (FontTextView) activity.findViewById(R.id.toggle_one);
		updateSoundLabel();
		this.nightModeLabel = (FontTextView) activity.findViewById(R.id.toggle_three);
		updateNightModeLabel();
		
		if (arguments != null) {
    		// A bundle without the key also yields 0 from getInt, the same target as no bundle.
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
	
	private void updateAutoSubmitLabel(){
		// Each label reads the live setting from the activity, so calling it after a toggle shows
		// the new state.
		if(activity.isAutoSubmitEnabled()) autoSubmitLabel.setText(R.string.option_enable_confirm);
		else autoSubmitLabel.setText(R.string.option_disable_confirm);
	}
	
	private void updateSoundLabel(){
		if(activity.isSoundEnabled()) soundLabel.setText(R.string.option_sound);
		else soundLabel.setText(R.string.option_no_sound);
	}
	
	private void updateNightModeLabel(){
		if (activity.isNightMode()) nightModeLabel.setText(R.string.option_night_mode);
		else nightModeLabel.setText(R.string.option_day_mode);
	}

}
