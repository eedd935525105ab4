/*
 * Shows a title and a block of text inside the scene container and leads back to the scene that
 * opened it. onEnter inflates the info layout into mainScene, wires the back button and fills both
 * text views from the argument bundle, remembering the caller's scene index. handleBack, reached
 * from the button or the back key, switches to that index with no arguments.
 */
package com.cyvera.paperduels;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvera.paperduels.util.TextLoader;

public class InfoScene implements Scene {
	
	private GameActivity activity;
	
	private int previousScene;
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleBack();
		}
	};

	@Override
	public void onAttach() {
		
	}

	@Override
	public void onEnter(GameActivity a, View mainScene, Bundle arguments) {
		activity = a;
		
		activity.getLayoutInflater().inflate(R.layout.info_layout, (ViewGroup) mainScene, true);
		
		//listeners
		activity.findViewById(R.id.back_button).setOnClickListener(backListener);
		
    	if (arguments != null) {
    		final int titleResId = arguments.getInt("extra_title_res_id");
    		final int textFileResId =  arguments.getInt("extra_text_file_res_id");
    		final int textResId =  arguments.getInt("extra_text_res_id");
    		previousScene = arguments.getInt("extra_previous_scene_idx");
    		TextView titleTextView = (TextView) activity.findViewById(R.id.appname);
    		TextView contentTextView = (TextView) activity.findViewById(R.id.rules_text);
    		titleTextView.setText(titleResId);
    		// A positive raw-file id wins and its contents are loaded through TextLoader. A
    		// missing file key reads as 0 from the Bundle, so callers that pass only
    		// extra_text_res_id get the string resource instead.
    		if(textFileResId > 0) contentTextView.setText(TextLoader.readRawText(activity, textFileResId));
    		else contentTextView.setText(textResId);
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

}
