package com.cyvera.paperduels;

import android.os.Bundle;
import android.view.View;

/**
 * One screen of the game, hosted by GameActivity inside sceneContainer. onEnter builds its views,
 * onResume and onAttach follow it, onPause and onDetach mirror them, and onExit runs once the
 * container is empty. handleBack returns true when the scene has handled Back itself.
 */
public interface Scene {

  void onEnter(GameActivity activity, View sceneContainer, Bundle arguments);

  void onResume();

  void onAttach();

  void onPause();

  void onDetach();

  void onDestroy();

  void onExit();

  /**
   * Returning false means the scene left Back unhandled.
   */
  boolean handleBack();

}
