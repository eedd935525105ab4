/*
 * Main menu that turns each button press into a scene switch on the activity. Options and about
 * pass the current scene index under extra_previous_scene_idx so those scenes can return here, and
 * about also passes title and text string ids in the keys InfoScene reads. Play and resume both
 * depend on activity.hasSavedGame(): with a save, play goes through the quit dialog instead of
 * scene 1, and resume opens scene 2 with extra_resume_match set.
 */
package com.cyvera.paperduels;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class MainMenuScene implements Scene {
	
	private GameActivity activity;
	
	private View.OnClickListener optionsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			args.putInt("extra_previous_scene_idx", activity.getSceneIndex());
			activity.switchScene(4, args);
		}
	};
	
	private View.OnClickListener aboutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			args.putInt("extra_previous_scene_idx", activity.getSceneIndex());
			args.putInt("extra_title_res_id", R.string.label_about_title);
			args.putInt("extra_text_res_id", R.string.label_about_text);
			activity.switchScene(5, args);
		}
	};
	
	private View.OnClickListener playListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(activity.hasSavedGame()) activity.showQuitDialog();
			else activity.switchScene(1, null);
		}
	};
	
	private View.OnClickListener resumeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener is attached only when a save existed on entry, but the check is
			// repeated at click time; without a save the press plays the error sound instead of
			// switching.
			if(!activity.hasSavedGame()) {
				activity.playSoundOnce(GameActivity.SND_ERROR_INDEX);
			}
			else {
				Bundle args = new Bundle();
				args.putBoolean("extra_resume_match", true);
				activity.switchScene(2, args);
			}
		}
	};
	
	private View.OnClickListener rateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.rateApp();
		}
	};
	
	@Override
	public void onAttach() {}
	
	@Override
	public void onEnter(GameActivity a, View mainScene, Bundle arguments) {
		activity = a;
		activity.getLayoutInflater().inflate(R.layout.main_layout, (ViewGroup) mainScene, true);
		//listeners
		activity.findViewById(R.id.btn_options).setOnClickListener(optionsListener);
		activity.findViewById(R.id.menu_button).setOnClickListener(aboutListener);
		activity.findViewById(R.id.btn_start).setOnClickListener(playListener);
		activity.findViewById(R.id.btn_quit).setOnClickListener(rateListener);
		// The resume button is set up only in onEnter, so it reflects the saved-game state
		// on entry.
		if(!activity.hasSavedGame()) activity.findViewById(R.id.btn_resume).setVisibility(View.GONE);
		else activity.findViewById(R.id.btn_resume).setOnClickListener(resumeListener);
	}
	
	@Override
	public void onPause() {}
	
	@Override
	public void onExit() {}
	
	@Override
	public void onResume() {}
	
	@Override
	public void onDetach() {}
	
	@Override
	public void onDestroy() {}
	
	@Override
	public boolean handleBack() {
		// Returning false reports the back press as not handled by this scene.
		return false;
	}
	
}
