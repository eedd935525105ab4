/*
 * Lists the selectable game variants and starts a match with the chosen one. onEnter builds the
 * list from LevelData.levelInfo rows and hands it to VariantAdapter. Tapping an entry opens scene
 * 3 with its id, while the start button sends the adapter's selected entry to scene 2 under the
 * keys MatchScene reads. The adapter and message listeners are attached in onResume and removed in
 * onPause, so picks are ignored while paused.
 */
package com.cyvera.paperduels;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cyvera.paperduels.adapter.VariantAdapter;
import com.cyvera.paperduels.adapter.VariantItem;
import com.cyvera.paperduels.ui.GameMsg;

import java.util.ArrayList;

public class VariantSelectScene implements Scene {
	
	private GameActivity activity;
	
	private VariantAdapter variantAdapter;
	
	private GameMsg messageView;
	
	private VariantAdapter.OnPickListener adapterListener = new VariantAdapter.OnPickListener() {
		@Override
		public void onPick(int variantId) {
			Bundle args = new Bundle();
			args.putInt("extra_game_variant_id", variantId);
			activity.switchScene(3, args);
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleBack();
		}
	};
	
	private View.OnClickListener startListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startSelectedMatch();
		}
	};

	@Override
	public void onAttach() {
		
	}

	@Override
	public void onEnter(GameActivity a, View mainScene, Bundle arguments) {
		activity = a;
		
		a.getLayoutInflater().inflate(R.layout.variants_layout, (ViewGroup) mainScene, true);
		//listeners
		activity.findViewById(R.id.back_button).setOnClickListener(backListener);
		activity.findViewById(R.id.btn_start_match).setOnClickListener(startListener);
		messageView = (GameMsg) activity.findViewById(R.id.notification);
		
		ArrayList<VariantItem> items = new ArrayList<VariantItem>(LevelData.levelInfo.length);
		for(int i = 0; i < LevelData.levelInfo.length; i++){
			// Only rows whose column 4 is 0 are listed; columns 0 to 2 become the item's fields.
			if(LevelData.levelInfo[i][4] == 0)
				items.add(new VariantItem(LevelData.levelInfo[i][0],
					LevelData.levelInfo[i][1], LevelData.levelInfo[i][2]));
		}
		variantAdapter = new VariantAdapter(a, items, activity.isNightMode());
		ListView list = (ListView) a.findViewById(R.id.menu_items);
		list.setAdapter(variantAdapter);
	}

	@Override
	public void onPause() {
		activity.hideMessage(messageView);
		messageView.setListener(null);
		variantAdapter.setListener(null);
	}

	@Override
	public void onExit() {
		
	}

	@Override
	public void onResume() {
		messageView.setListener(activity.getMessageListener());
		variantAdapter.setListener(adapterListener);
	}

	@Override
	public void onDetach() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public boolean handleBack() {
		activity.switchScene(0, null);
		return true;
	}
	
	public void startSelectedMatch(){
		VariantItem item = variantAdapter.getItem(variantAdapter.getSelectedPosition());
		int variant = item.value;
		// A value of -1 picks a number from 1 to length minus 1. For example, with 10 rows,
		// Math.random()*9 truncates to 0..8 and adding 1 gives 1..9.
		if(variant == -1) {
			//pick a random variant, skipping the first entry
			variant = (int)( Math.random()*(LevelData.levelInfo.length - 1) ) + 1;
		}
		Bundle args = new Bundle();
		args.putInt("extra_match_variant", variant);
		// true ^ isChecked() is the negation, so ticking the two-player box sends extra_vs_ai
		// false.
		args.putBoolean("extra_vs_ai", true ^ ((CheckBox)activity.findViewById(R.id.check_twoplayers)).isChecked());
		activity.switchScene(2, args);
	}

}
