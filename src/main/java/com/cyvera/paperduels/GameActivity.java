/*
 * Hosts the whole game in one activity that swaps scene objects inside a single container view and
 * owns what they share: a preferences store, a sound pool and the on-screen message. switchScene
 * tears down the current scene through exitScene, builds the next one by index with createScene,
 * then runs enterScene. The activity's own pause and resume forward to the current scene, so its
 * onPause/onDetach and onResume/onAttach calls stay paired. Settings and the saved match live in
 * the preferences store and are saved on every change. Sounds load on a background task, and
 * playback is refused until that task sets soundsLoaded.
 */
package com.cyvera.paperduels;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvera.paperduels.game.MatchController;
import com.cyvera.paperduels.prefs.PrefsStore;
import com.cyvera.paperduels.ui.GameMsg;
import com.cyvera.paperduels.util.TextLoader;

import java.util.HashMap;

public class GameActivity extends AppCompatActivity {
  /**
   * Keys into soundIds; indices 2 to 5 are package-visible so scenes can pass them to
   * playSoundOnce.
   */
  private static final int SND_KEYPRESS_INDEX = 0;
  private static final int SND_MSG_INDEX = 1;
  static final int SND_CELL_SELECT_INDEX = 2;
  static final int SND_ERROR_INDEX = 3;
  static final int SND_MENU_CLICK_INDEX = 4;
  static final int SND_OPPONENT_MOVE_INDEX = 5;

  private int sceneIndex;
  private Scene scene;

  private boolean msgShown = false;
  private boolean soundPlaying = false;
  /**
   * Written by the loading task's background thread and read on the UI thread, hence volatile;
   * false until every sound has been queued on the pool.
   */
  private volatile boolean soundsLoaded;
  private boolean soundEnabled;
  /**
   * Stream of the single looped sound being tracked; only meaningful while soundPlaying is true.
   */
  private int playingStreamId;

  private View sceneContainer;

  private Dialog quitDialog;

  private boolean hintShown;
  private boolean autoSubmitEnabled;
  private boolean nightMode;

  private SoundPool soundPool;
  private HashMap<Integer, Integer> soundIds;

  private PrefsStore prefs;

  private boolean paused;

  /**
   * Stops only the tracked looped stream; one-shot sounds are never recorded and play to their
   * end.
   */
  private void stopSound() {
    if (soundsLoaded && soundPlaying) {
      soundPool.stop(playingStreamId);
      soundPlaying = false;
    }
  }

  /**
   * Tears a scene down in the reverse order of enterScene: sound off, then pause, detach and
   * destroy while its views still exist, then the container is emptied, and onExit runs last with
   * no views left.
   */
  private void exitScene(Scene scene) {
    stopSound();
    scene.onPause();
    scene.onDetach();
    scene.onDestroy();

    ((ViewGroup) sceneContainer).removeAllViews();
    ((ViewGroup) sceneContainer).clearDisappearingChildren();

    scene.onExit();
  }

  /**
   * Mirrors a fresh activity start: onEnter inflates into the container, then onResume and
   * onAttach, so the scene ends in the same state as after the activity's own onResume.
   */
  private void enterScene(Scene scene, Bundle arguments) {
    scene.onEnter(this, sceneContainer, arguments);
    scene.onResume();
    scene.onAttach();
  }

  /**
   * Runs once per upgrade: afterwards pref_version holds 115 and later launches skip the body.
   */
  private void migratePrefs(PrefsStore prefs) {
    int lastVersion;
    try {
      lastVersion = prefs.getInt("pref_version", 0);
    } catch (Exception e) {
      // An unreadable stored version is treated as 0, so the migration runs.
      lastVersion = 0;
    }

    if (lastVersion != 115) {
      // Older versions stored the saved game difficulty one step higher
      if (lastVersion <= 114) {
        // Example: a stored difficulty of 2 becomes 1 and 1 becomes 0; -1 (absent) or any other
        // value is left unchanged.
        int gameDifficulty = prefs.getInt("pref_saved_game_difficulty", -1);
        if (gameDifficulty == 1) {
          prefs.putInt("pref_saved_game_difficulty", 0);
        } else if (gameDifficulty == 2) {
          prefs.putInt("pref_saved_game_difficulty", 1);
        }
      }

      prefs.putInt("pref_version", 115);
      prefs.save();
    }
  }

  /**
   * Only builds the scene object; the caller must still run onEnter, through enterScene or
   * directly. Indices: 0 menu, 1 variant select, 2 match, 3 level picker, 4 options, 5 info.
   */
  private void createScene(int sceneIndex) {
    this.sceneIndex = sceneIndex;
    switch (sceneIndex) {
      case 1:
        scene = new VariantSelectScene();
        break;
      case 2:
        scene = new MatchScene();
        break;
      case 0:
        scene = new MainMenuScene();
        break;
      case 3:
        scene = new LevelPickerScene();
        break;
      case 4:
        scene = new OptionsScene();
        break;
      case 5:
        scene = new InfoScene();
        break;
      default:
        // An unknown index, e.g. 9 from an intent extra, falls back to the menu and rewrites
        // sceneIndex to 0 so getSceneIndex stays consistent.
        scene = new MainMenuScene();
        this.sceneIndex = 0;
        break;
    }
  }

  /**
   * Builds the pool off the UI thread; the pool and the map are assigned from the worker thread,
   * and the volatile soundsLoaded write at the end is what lets playSound use them.
   */
  private class LoadSoundsTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... unused) {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();
      // At most two streams play at once, e.g. a looped message sound plus one click.
      soundPool = new SoundPool.Builder()
              .setMaxStreams(2)
              .setAudioAttributes(audioAttributes)
              .build();

      soundIds = new HashMap<Integer, Integer>();
      soundIds.put(SND_KEYPRESS_INDEX, soundPool.load(getApplicationContext(), R.raw.klok, 1));
      soundIds.put(SND_MSG_INDEX, soundPool.load(getApplicationContext(), R.raw.beepelis, 1));
      soundIds.put(SND_CELL_SELECT_INDEX, soundPool.load(getApplicationContext(), R.raw.janus, 1));
      soundIds.put(SND_ERROR_INDEX, soundPool.load(getApplicationContext(), R.raw.gong, 1));
      soundIds.put(SND_MENU_CLICK_INDEX, soundPool.load(getApplicationContext(), R.raw.pony, 1));
      soundIds.put(SND_OPPONENT_MOVE_INDEX, soundPool.load(getApplicationContext(), R.raw.unpony, 1));

      soundsLoaded = true;

      return true;
    }

  }

  private void playSound(int sound, boolean looped) {
    // Refuses when sound is off or not yet loaded, and refuses a second looped sound while one is
    // tracked, so at most one loop runs; one-shot sounds skip the loop check.
    if (!soundEnabled || !soundsLoaded || looped && soundPlaying) {
      return;
    }

    Integer soundId = soundIds.get(sound);

    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Scales by the media stream's current level, e.g. 5 of 15 gives 0.33 on both channels.
    float leftVolume = curVolume / maxVolume;
    float rightVolume = curVolume / maxVolume;
    // -1 asks the pool to repeat until stopped; 0 plays once.
    int loop = looped ? -1 : 0;
    int streamId = soundPool.play(soundId, leftVolume, rightVolume, 1, loop, 1f);
    // A stream id of 0 means play failed, so nothing is tracked and stopSound has nothing to stop.
    if (looped && streamId != 0) {
      soundPlaying = true;
      playingStreamId = streamId;
    }
  }

  /**
   * Stops the looped message sound once the message view reports it finished; scenes attach this
   * listener in onAttach and clear it in onDetach.
   */
  private GameMsg.MessageListener messageListener = new GameMsg.MessageListener() {
    @Override
    public void onMessageFinished() {
      stopSound();
    }
  };

  public void switchScene(int sceneIndex, Bundle arguments) {
    // The click plays before the teardown, and exitScene's stopSound only stops the looped stream,
    // so the click is not cut off.
    playSoundOnce(SND_KEYPRESS_INDEX);
    exitScene(scene);
    createScene(sceneIndex);
    enterScene(scene, arguments);
  }

  /**
   * Clears msgShown so rejectIfMessageShown lets input through again; this does not itself stop
   * the looped message sound.
   */
  public void hideMessage(GameMsg msg) {
    msgShown = false;

    msg.setVisibility(View.INVISIBLE);
    msg.hideMessage();
  }

  public void showMessage(GameMsg msg, int resourceId) {
    showMessage(msg, resourceId, false);
  }

  public void showMessage(GameMsg msg, int resourceId, boolean isGameOver) {
    msgShown = true;

    msg.showMessage(resourceId, isGameOver);
    // Starts the looped message sound; it keeps playing until the listener's onMessageFinished, a
    // scene exit or a pause stops it.
    playSound(SND_MSG_INDEX, true);
  }

  /**
   * Writes every saved-match key in one save; loadSavedGame reads the same keys back.
   */
  public void saveGame(String board, boolean vsAI, boolean opponentTurn, int difficulty, boolean gameOver) {
    prefs.putString("pref_saved_game", board);
    prefs.putBoolean("pref_saved_game_vs_ai", vsAI);
    prefs.putBoolean("pref_saved_game_opponent_turn", opponentTurn);
    prefs.putBoolean("pref_saved_game_completed", gameOver);
    prefs.putInt("pref_saved_game_difficulty", difficulty);
    prefs.save();
  }

  public void playSoundOnce(int sound) {
    playSound(sound, false);
  }

  public void showDefaultMessage(GameMsg msg) {
    showMessage(msg, R.string.msg_description_short);
  }

  public void setHintShown(boolean shown) {
    hintShown = shown;
    prefs.putBoolean("pref_game_hint_shown", shown);
    prefs.save();
  }

  /**
   * Looks the message view up by id, so it works for whichever scene layout is inflated; does
   * nothing when no message is shown or the layout has no R.id.msg.
   */
  public void hideShownMessage() {
    if (msgShown) {
      GameMsg msg = (GameMsg) findViewById(R.id.msg);
      if (msg != null) {
        hideMessage(msg);
      }
    }
  }

  public boolean isMessageShown() {
    return msgShown;
  }

  public void rateApp() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Tries the store app's market scheme first; if no activity handles it, falls back to the
    // store's web page.
    intent.setData(Uri.parse("market://details?id=" + getPackageName()));

    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
    }
  }

  private DialogInterface.OnClickListener quitDialogListener =
          new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Only the positive button quits: it drops the saved match and goes to variant select (scene
      // 1); the negative button has no listener.
      clearSavedGame();
      switchScene(1, null);
    }
  };

  public void showQuitDialog() {
    quitDialog = TextLoader.createConfirmDialog(
            this,
            R.string.btn_quit_text,
            R.string.confirm_quit_text,
            quitDialogListener,
            R.string.btn_global_no_text,
            null);
  }

  public GameMsg.MessageListener getMessageListener() {
    return messageListener;
  }

  public MatchController loadSavedGame() {
    // A missing board means no saved match and returns null; the other keys fall back to defaults
    // (vs AI, not the opponent's turn, difficulty 0, not completed).
    String savedGame = prefs.getString("pref_saved_game", null);
    if (savedGame != null) {
      return new MatchController(savedGame,
              prefs.getBoolean("pref_saved_game_vs_ai", true),
              prefs.getBoolean("pref_saved_game_opponent_turn", false),
              prefs.getInt("pref_saved_game_difficulty", 0),
              prefs.getBoolean("pref_saved_game_completed", false));
    } else {
      return null;
    }
  }

  @Override
  public void onBackPressed() {
    // The scene decides first; only when it returns false does the default back handling run.
    if (!scene.handleBack()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Prefs are read before super.onCreate because the night theme has to be set before the
    // activity creates its views.
    prefs = new PrefsStore(getPreferences(Context.MODE_PRIVATE));
    migratePrefs(prefs);

    nightMode = prefs.getBoolean("pref_night_mode_enabled", false);
    if (nightMode) {
      setTheme(R.style.AppThemeNight);
    }

    super.onCreate(savedInstanceState);

    if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    setContentView(R.layout.main);
    sceneContainer = findViewById(R.id.sceneContainer);

    autoSubmitEnabled = prefs.getBoolean("pref_auto_submit_enabled", true);
    soundEnabled = prefs.getBoolean("pref_sound_enabled", true);
    hintShown = prefs.getBoolean("pref_game_hint_shown", false);

    soundsLoaded = false;
    new LoadSoundsTask().execute();

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // toggleNightMode passes 4 here, so a restart lands on the options scene; without extras the
      // menu is shown.
      createScene(extras.getInt("extra_scene_index", 0));
    } else {
      createScene(0);
    }

    // Only onEnter runs here; the scene's onResume and onAttach come from this activity's
    // onResume, which follows onCreate.
    scene.onEnter(this, sceneContainer, null);
  }

  @Override
  public void onDestroy() {
    scene.onDestroy();
    // The pool is released only once loading has finished; before that soundPool may not exist
    // yet.
    if (soundsLoaded) {
      soundPool.release();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    paused = true;
    stopSound();
    scene.onPause();
    super.onPause();
    // Detach follows super.onPause, the reverse of onResume, where attach follows super.onResume.
    scene.onDetach();
    // Any open message is closed so that after resume no input is rejected by a stale msgShown.
    hideShownMessage();
  }

  @Override
  protected void onResume() {
    paused = false;
    scene.onResume();
    super.onResume();
    scene.onAttach();
  }

  public void clearSavedGame() {
    prefs.remove("pref_saved_game");
    prefs.save();
  }

  public boolean hasSavedGame() {
    return prefs.contains("pref_saved_game");
  }

  public boolean isHintShown() {
    return hintShown;
  }

  public boolean isAutoSubmitEnabled() {
    return autoSubmitEnabled;
  }

  public void toggleAutoSubmit() {
    autoSubmitEnabled = !autoSubmitEnabled;
    prefs.putBoolean("pref_auto_submit_enabled", autoSubmitEnabled);
    prefs.save();
  }

  public boolean isSoundEnabled() {
    return soundEnabled;
  }

  public void toggleSound() {
    soundEnabled = !soundEnabled;
    prefs.putBoolean("pref_sound_enabled", soundEnabled);
    prefs.save();
  }

  public boolean isNightMode() {
    return nightMode;
  }

  public void toggleNightMode() {
    nightMode = !nightMode;
    prefs.putBoolean("pref_night_mode_enabled", nightMode);
    prefs.save();

    // Restart the activity so the new theme applies, returning to scene 4
    Intent intent = new Intent(this, GameActivity.class);
    intent.putExtra("extra_scene_index", 4);
    startActivity(intent);
    finish();
  }

  /**
   * Returns true when a message is open; the caller then skips its action.
   */
  public boolean rejectIfMessageShown() {
    if (isMessageShown()) {
      playSoundOnce(SND_ERROR_INDEX);
      return true;
    } else {
      return false;
    }
  }

  public int getSceneIndex() {
    return sceneIndex;
  }

}
