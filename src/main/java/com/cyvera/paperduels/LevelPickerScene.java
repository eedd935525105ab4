/*
 * Shows one variant's name, description and a pager of preview images, then hands off to the
 * variant-select or match scene. onEnter inflates the layout, reads the variant and resume flags
 * from the arguments, finds the variant's rows in LevelData and shows the first image. The prev
 * and next listeners move currentIndex within minIndex..maxIndex and toggle button visibility at
 * the ends. Both the start button and back go through handleBack.
 */
package com.cyvera.paperduels;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvera.paperduels.ui.GameMsg;

public class LevelPickerScene implements Scene {

  private GameActivity activity;
  private int[] levelIcons;
  private boolean vsAi;
  private int variantId;
  private boolean resumeMatch;
  private GameMsg message;

  private View prevButton, nextButton;
  private ImageView levelImage;
  private int currentIndex, minIndex, maxIndex;

  /**
   * Glide loads the drawable id at currentIndex asynchronously into the image view.
   */
  private void updateLevelImage() {
    Glide.with(activity).load(levelIcons[currentIndex]).into(levelImage);
  }

  /**
   * Start reuses the back navigation, so its target depends on resumeMatch.
   */
  private View.OnClickListener startClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      handleBack();
    }
  };

  private View.OnClickListener prevClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Example with 9 images: from 2, prev moves to 1 and hides itself; next is shown since 1 <
      // 9.
      currentIndex--;
      if (currentIndex == minIndex) {
        prevButton.setVisibility(View.INVISIBLE);
      }
      if (currentIndex < maxIndex) {
        nextButton.setVisibility(View.VISIBLE);
      }
      updateLevelImage();
    }
  };

  private View.OnClickListener nextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Mirrors prev: from 8 with 9 images, next moves to 9 and hides itself.
      currentIndex++;
      if (currentIndex > minIndex) {
        prevButton.setVisibility(View.VISIBLE);
      }
      if (currentIndex == maxIndex) {
        nextButton.setVisibility(View.INVISIBLE);
      }
      updateLevelImage();
    }
  };

  @Override
  public void onEnter(GameActivity activity, View sceneContainer, Bundle arguments) {
    this.activity = activity;
    activity.getLayoutInflater().inflate(R.layout.scene_level_picker, (ViewGroup) sceneContainer, true);
    message = (GameMsg) activity.findViewById(R.id.msg);

    View startButton = activity.findViewById(R.id.btn_start);
    startButton.setOnClickListener(startClickListener);

    prevButton = activity.findViewById(R.id.btn_prev_level);
    prevButton.setOnClickListener(prevClickListener);

    nextButton = activity.findViewById(R.id.btn_next_level);
    nextButton.setOnClickListener(nextClickListener);

    // Without arguments variantId stays 0 and both flags stay false.
    if (arguments != null) {
      variantId = arguments.getInt("extra_game_variant_id");
      resumeMatch = arguments.getBoolean("extra_resume_match", false);
      vsAi = arguments.getBoolean("extra_vs_ai", true);
    }

    TextView name = (TextView) activity.findViewById(R.id.level_name);
    TextView description = (TextView) activity.findViewById(R.id.level_description);

    // Variant ids are compared against column 0; the first matching row wins.
    for (int i = 0; i < LevelData.levelInfo.length; i++) {
      if (LevelData.levelInfo[i][0] == variantId) {
        name.setText(LevelData.levelInfo[i][1]);
        description.setText(LevelData.levelInfo[i][3]);
        break;
      }
    }

    for (int i = 0; i < LevelData.levelIconIds.length; i++) {
      if (LevelData.levelIconIds[i][0] == variantId) {
        levelIcons = LevelData.levelIconIds[i];
        break;
      }
    }

    prevButton = activity.findViewById(R.id.btn_prev_level);
    nextButton = activity.findViewById(R.id.btn_next_level);
    levelImage = (ImageView) activity.findViewById(R.id.level_image);
    // Entry 0 of levelIcons is the variant id, images start at 1
    minIndex = 1;
    // Example: variant 4's row has length 10, so the range is 1..9; variant 1's row has length 2,
    // so min and max are both 1.
    maxIndex = levelIcons.length - 1;
    currentIndex = minIndex;
    updateLevelImage();
    // Next is only made visible when there is more than one image; prev is not touched, so it
    // keeps the layout's initial visibility at index 1.
    if (levelIcons.length > 2) {
      nextButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onAttach() {
    message.setListener(activity.getMessageListener());
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onDetach() {
    // Hiding the message and dropping the listener keeps a detached scene from receiving
    // onMessageFinished.
    activity.hideMessage(message);
    message.setListener(null);
  }

  @Override
  public void onExit() {
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public boolean handleBack() {
    // Returns true in both branches, so the activity never falls back to its default back handling
    // from this scene; resuming passes vsAi and the variant id to the match scene under
    // extra_match_variant.
    if (!resumeMatch) {
      activity.switchScene(1, null);
    } else {
      Bundle arguments = new Bundle();
      arguments.putBoolean("extra_resume_match", true);
      arguments.putBoolean("extra_vs_ai", vsAi);
      arguments.putInt("extra_match_variant", variantId);
      activity.switchScene(2, arguments);
    }
    return true;
  }

}
