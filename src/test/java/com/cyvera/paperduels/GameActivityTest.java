/*
 * Robolectric tests that drive GameActivity through taps, Back, pause and resume, checking both
 * the screen and the shared preferences file the activity writes. Every action is followed by
 * waitFor, which idles the main looper and sleeps so that background work and the results it posts
 * back can finish. The board is read back by decoding the Base64 saved game with BoardSolver. Taps
 * are placed with the same margin-and-cell arithmetic GameView.onDraw uses. Scene indices asserted
 * across tests are 0 for the main menu, 1 for the variant list, 2 for the match, 3 for the
 * preview, 4 for options and 5 for About and Rules.
 */
package com.cyvera.paperduels;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the game, each driven through GameActivity the way a player drives it: taps on its
 * views, Back, pause and resume. What the screen and the saved preferences show is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

  private ActivityController<GameActivity> controller;
  private GameActivity activity;

  private static SharedPreferences prefs() {
    // Values put here before start() are what the activity reads at launch, which is how the tests
    // seed saved games and old settings.
    return RuntimeEnvironment.getApplication()
            .getSharedPreferences("GameActivity", Context.MODE_PRIVATE);
  }

  private void start(Intent intent) {
    // setup() takes the activity through create, start and resume, so its first scene is already
    // built.
    controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
    activity = controller.get();
    // A do-while always runs its body once, so a condition of true still idles the looper a single
    // time.
    waitFor(() -> true);
  }

  private void start() {
    start(null);
  }

  /** Idles the main looper, letting the AsyncTasks and Glide finish, until the condition holds. */
  private static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    do {
      // Queued work is run first. The sleep lets background threads progress in real time, and the
      // second idle runs what they posted back before the condition is checked.
      shadowOf(getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(getMainLooper()).idle();
    } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    // Once the 20-second limit passes, a false condition fails here with the message.
    assertTrue("waited in vain", condition.getAsBoolean());
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    waitFor(() -> true);
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** Moves the clock on frame by frame, so each frame of an animation runs. */
  private static void advance(int millis) {
    // Each 16 ms step is about one frame; advance(400) runs 25 steps (0 to 384), enough for 400 ms
    // of animation.
    for (int time = 0; time < millis; time += 16) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  /** Lets GameMsg type its whole message, then returns what it shows. */
  private String message() {
    // 3000 ms covers the longest message checked: "You beat the computer!" has 22 characters, or
    // 1760 ms at 80 ms each.
    advance(3000);
    return text(R.id.game_message_text);
  }

  private SoundPool soundPool() throws Exception {
    // Reached by reflection, so renaming the activity's soundPool field breaks the sound test.
    Field field = GameActivity.class.getDeclaredField("soundPool");
    field.setAccessible(true);
    return (SoundPool) field.get(activity);
  }

  private void pickRow(int row) {
    ListView list = activity.findViewById(R.id.menu_items);
    // getChildAt counts only laid-out rows, so the row must already be on screen.
    list.getChildAt(row).performClick();
    waitFor(() -> true);
  }

  /** Main menu, Play, the variant in that row of the list, then the match with Standard chosen. */
  private void openMatch(int row, boolean twoPlayers) {
    // The list opens as scene 1, the row is highlighted, and btn_start_match then variant_confirm
    // enter scene 2.
    click(R.id.btn_start);
    pickRow(row);
    if (twoPlayers) {
      click(R.id.check_twoplayers);
    }
    click(R.id.btn_start_match);
    click(R.id.variant_confirm);
  }

  /** A tap on the middle of box (row, col) of a rows x cols board drawn by GameView. */
  private void tapBox(int row, int col, int rows, int cols) {
    // Adding 0.5 moves the tap from the box's top-left corner to its centre.
    tapBox(row + 0.5f, col + 0.5f, rows, cols);
  }

  /** A tap at (row, col) counted in boxes from the top left corner of the board GameView draws. */
  private void tapBox(float row, float col, int rows, int cols) {
    touch(row, col, rows, cols);
    waitFor(() -> true);
  }

  /** The touch of tapBox, with nothing run after it. */
  private void touch(float row, float col, int rows, int cols) {
    GameView view = activity.findViewById(R.id.game_view);
    float margin = activity.getResources().getDimension(R.dimen.gridSize);
    // Mirrors onDraw's cell size. For example, width 1000, margin 50 and 7 columns put column 6.1
    // at 50 + 6.1 * 900 / 7, about 834.
    float x = margin + col * (view.getWidth() - 2 * margin) / cols;
    float y = margin + row * (view.getHeight() - 2 * margin) / rows;
    // DOWN is sent first, as a real finger would send it, and GameView acts only on the UP that
    // follows.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** The boxes of the saved game, read back with the game's own engine. */
  private static byte[][] savedBoxes() {
    BoardSolver board = new BoardSolver();
    // A type of -1 makes the engine take the variant from the data, as a resumed game does.
    board.setupGame(-1, Base64.decode(prefs().getString("pref_saved_game", null), 0), null,
            "player_local");
    return board.getBoxes();
  }

  /** How many boxes of the saved game hold the value. */
  private static int savedCount(int value) {
    int count = 0;
    for (byte[] row : savedBoxes()) {
      for (byte box : row) {
        count += box == value ? 1 : 0;
      }
    }
    return count;
  }

  private void waitForComputer() {
    // The opponent-turn flag is stored as a string, so the comparison is against "false".
    waitFor(() -> "false".equals(prefs().getString("pref_saved_game_opponent_turn", null)));
  }

  private boolean indicatorOnPlayerTwo() {
    // == binds tighter than ^, so this asserts that exactly one of the two turn icons has a
    // background; the one that has it marks the player to move.
    assertTrue(activity.findViewById(R.id.hud_icon_mine).getBackground() == null
            ^ activity.findViewById(R.id.hud_icon_theirs).getBackground() == null);
    return activity.findViewById(R.id.hud_icon_theirs).getBackground() != null;
  }

  @Test
  public void startMigratesPrefsAppliesNightThemeAndShowsTheMainMenu() {
    // Starting from version 114, start() must leave version 115 with difficulty 2 rewritten to 1,
    // and the night theme applied.
    prefs().edit().putString("pref_version", "114").putString("pref_saved_game_difficulty", "2")
            .putString("pref_night_mode_enabled", "true").commit();
    start();

    assertEquals("1", prefs().getString("pref_saved_game_difficulty", null));
    assertEquals("115", prefs().getString("pref_version", null));
    TypedValue shown = new TypedValue();
    TypedValue night = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.paperColor, shown, true);
    // Resolving paperColor in AppThemeNight gives the reference the activity's theme must match.
    new ContextThemeWrapper(activity, R.style.AppThemeNight).getTheme()
            .resolveAttribute(R.attr.paperColor, night, true);
    assertEquals(night.data, shown.data);
    assertEquals(0, activity.getSceneIndex());
    assertTrue(shown(R.id.btn_start));
    assertFalse(shown(R.id.btn_resume));

    // A restart intent with extra_scene_index opens that scene directly; 4 is options.
    start(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
            .putExtra("extra_scene_index", 4));
    assertEquals(4, activity.getSceneIndex());
    assertEquals("Night mode: on", text(R.id.toggle_three));
  }

  @Test
  public void aboutShowsTitleAndTextAndBackReturnsToTheMenu() {
    start();
    click(R.id.menu_button);
    assertEquals(5, activity.getSceneIndex());
    assertEquals("About", text(R.id.appname));
    assertEquals(activity.getString(R.string.label_about_text), text(R.id.rules_text));
    click(R.id.back_button);
    assertEquals(0, activity.getSceneIndex());
  }

  @Test
  public void playWithASavedGameAsksFirst() {
    // Any stored saved game makes Play ask first. The negative button keeps it and stays on the
    // menu, while the positive one deletes it and opens the list.
    prefs().edit().putString("pref_saved_game", "AAAA").commit();
    start();
    click(R.id.btn_start);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    waitFor(() -> true);
    assertEquals(0, activity.getSceneIndex());
    assertTrue(prefs().contains("pref_saved_game"));

    click(R.id.btn_start);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
            .performClick();
    waitFor(() -> true);
    assertEquals(1, activity.getSceneIndex());
    assertFalse(prefs().contains("pref_saved_game"));
  }

  @Test
  public void variantListShowsTheOpenVariantsAndMovesTheHighlight() {
    start();
    click(R.id.btn_start);
    ListView list = activity.findViewById(R.id.menu_items);
    String[] names = new String[list.getChildCount()];
    for (int i = 0; i < names.length; i++) {
      names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString();
      ImageView image = list.getChildAt(i).findViewById(R.id.image);
      // Row images load asynchronously, so each is waited on before the next row is read.
      waitFor(() -> image.getDrawable() != null);
    }
    assertEquals("[Bridges, Poisoned Corner, Crossing Sticks, Snakes, Noughts and Crosses]",
            Arrays.toString(names));
    // Only the selected row gets a non-zero background colour; pickRow(2) moves it there from row
    // 0.
    assertTrue(list.getChildAt(0).getBackground() instanceof ColorDrawable
            && ((ColorDrawable) list.getChildAt(0).getBackground()).getColor() != 0);

    pickRow(2);
    assertEquals(0, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
    assertTrue(((ColorDrawable) list.getChildAt(2).getBackground()).getColor() != 0);

    // A row's own play button opens that variant's preview (scene 3) rather than selecting the
    // row. The preview's start returns to the list, and Back from the list goes to the menu.
    list.getChildAt(3).findViewById(R.id.button_play).performClick();
    waitFor(() -> true);
    assertEquals(3, activity.getSceneIndex());
    assertEquals("Snakes", text(R.id.level_name));

    click(R.id.btn_start);
    click(R.id.back_button);
    assertEquals(0, activity.getSceneIndex());
  }

  @Test
  public void previewPagesThroughTheImagesAndReturnsToTheList() {
    start();
    click(R.id.btn_start);
    ((ListView) activity.findViewById(R.id.menu_items)).getChildAt(1)
            .findViewById(R.id.button_play).performClick();
    waitFor(() -> true);
    assertEquals("Poisoned Corner", text(R.id.level_name));
    assertEquals(activity.getString(R.string.level_info_2_descr), text(R.id.level_description));
    ImageView image = activity.findViewById(R.id.level_image);
    waitFor(() -> image.getDrawable() != null);
    assertFalse(shown(R.id.btn_prev_level));

    // Each click shows the next of four images; the previous button appears after page 1 and the
    // next button hides on page 4.
    for (int page = 2; page <= 4; page++) {
      assertTrue(shown(R.id.btn_next_level));
      click(R.id.btn_next_level);
      assertTrue(shown(R.id.btn_prev_level));
    }
    assertFalse(shown(R.id.btn_next_level));
    click(R.id.btn_prev_level);
    assertTrue(shown(R.id.btn_next_level));

    click(R.id.btn_start);
    assertEquals(1, activity.getSceneIndex());
  }

  @Test
  public void startingAMatchGoesThroughTheDialogAndPickersToTheBoard() {
    start();
    // Row 1 against the computer: both pickers allow 3 to 7, with 7 and 4 preset. The board stays
    // hidden until pick_confirm.
    openMatch(1, false);
    assertEquals(2, activity.getSceneIndex());
    assertTrue(shown(R.id.pick_panel));
    assertFalse(shown(R.id.game_view));
    NumberPicker first = activity.findViewById(R.id.picker_first);
    NumberPicker second = activity.findViewById(R.id.picker_second);
    assertEquals("3 7 7", first.getMinValue() + " " + first.getMaxValue() + " " + first.getValue());
    assertEquals("3 7 4", second.getMinValue() + " " + second.getMaxValue() + " " + second.getValue());
    assertTrue(second.isEnabled());

    click(R.id.pick_confirm);
    assertFalse(shown(R.id.pick_panel));
    assertTrue(shown(R.id.game_view));
    assertEquals("Round 1", text(R.id.hud_current_rnd));
    assertEquals("0 0", text(R.id.hud_score_mine) + " " + text(R.id.hud_score_theirs));
    assertEquals("you cpu", text(R.id.hud_label_mine) + " " + text(R.id.hud_label_theirs));
    assertNotNull(((ImageView) activity.findViewById(R.id.hud_icon_theirs)).getDrawable());
    assertFalse(indicatorOnPlayerTwo());
    assertTrue(shown(R.id.banner_panel));
    // Entering the first match shows the banner and records that the hint was shown.
    assertEquals("true", prefs().getString("pref_game_hint_shown", null));

    // The board takes a touch in the box drawn there, even close to the box's corner.
    tapBox(3.1f, 6.1f, 4, 7);
    // The tap lands just inside box (3, 6)'s top-left corner. Poisoned Corner fills only below and
    // to the right, and (3, 6) is the bottom-right box, so only it becomes 1; a tap read as a
    // neighbour would have filled one of the three boxes checked next.
    byte[][] boxes = savedBoxes();
    assertEquals(1, boxes[3][6]);
    assertTrue(boxes[2][5] != 1 && boxes[2][6] != 1 && boxes[3][5] != 1);
  }

  @Test
  public void pickersAreSkippedOrNarrowedAsTheVariantSays() {
    start();
    openMatch(4, false);
    // Noughts and Crosses has no picker. Bridges with two players leaves the second picker
    // disabled.
    assertFalse(shown(R.id.pick_panel));
    assertTrue(shown(R.id.game_view));

    click(R.id.back_button);
    openMatch(0, true);
    assertTrue(shown(R.id.pick_panel));
    assertFalse(((NumberPicker) activity.findViewById(R.id.picker_second)).isEnabled());
  }

  @Test
  public void matchAgainstTheComputerPlaysARoundAndTheNextOne() {
    start();
    openMatch(1, false);
    ((NumberPicker) activity.findViewById(R.id.picker_first)).setValue(3);
    ((NumberPicker) activity.findViewById(R.id.picker_second)).setValue(3);
    click(R.id.pick_confirm);

    // On the 3 x 3 poisoned corner the opener wins by taking the middle and then mirroring the
    // computer's moves, which leaves it the poisoned corner.
    tapBox(1, 1, 3, 3);
    // before starts all zero and then holds the board as of the previous reply, so each pass sees
    // only the computer's newest boxes.
    byte[][] before = new byte[3][3];
    while (!shown(R.id.button_ok)) {
      waitForComputer();
      byte[][] after = savedBoxes();
      // The computer had nothing left but the poisoned corner, so the round is over.
      if (after[0][0] != 0) {
        break;
      }
      assertFalse(indicatorOnPlayerTwo());
      // Takes the top-left corner of the newly filled region, using the smallest row and smallest
      // column separately.
      int row = 3;
      int col = 3;
      for (int r = 0; r < 3; r++) {
        for (int c = 0; c < 3; c++) {
          if (before[r][c] != 2 && after[r][c] == 2) {
            row = Math.min(row, r);
            col = Math.min(col, c);
          }
        }
      }
      // Swapping row and column reflects the computer's move across the diagonal; for example, its
      // (0, 2) is answered with (2, 0).
      tapBox(col, row, 3, 3);
      // Read as [col][row] for the same reason: the mirrored box must now be the local player's.
      assertEquals(1, savedBoxes()[col][row]);
      before = after;
    }
    waitFor(() -> shown(R.id.button_ok));
    assertEquals("You beat the computer!", message());
    assertEquals("1 0", text(R.id.hud_score_mine) + " " + text(R.id.hud_score_theirs));

    // OK starts round 2, which the computer opens. The local player has no box yet, and the
    // round-1 score carries over.
    click(R.id.button_ok);
    assertFalse(shown(R.id.button_ok));
    assertEquals("Round 2", text(R.id.hud_current_rnd));
    waitForComputer();
    assertEquals(0, savedCount(1));
    assertTrue(savedCount(2) > 0);
    assertEquals("1 0", text(R.id.hud_score_mine) + " " + text(R.id.hud_score_theirs));
  }

  @Test
  public void twoPlayerMatchPassesTheTurnAndNamesTheWinner() {
    start();
    openMatch(4, true);
    assertEquals("player 1 player 2", text(R.id.hud_label_mine) + " " + text(R.id.hud_label_theirs));
    // Player 1 takes (0, 0), (2, 2) and (0, 1) with no line; player 2 takes (1, 0), (1, 1) and (1,
    // 2), winning on the sixth tap.
    int[][] moves = {{0, 0}, {1, 0}, {2, 2}, {1, 1}, {0, 1}, {1, 2}};
    for (int i = 0; i < moves.length; i++) {
      // Even moves belong to player 1 and odd ones to player 2, and the turn icon must follow.
      assertEquals(i % 2 == 1, indicatorOnPlayerTwo());
      tapBox(moves[i][0], moves[i][1], 3, 3);
    }
    assertTrue(shown(R.id.button_ok));
    assertEquals("Player 2 wins", message());
    assertEquals(2, savedBoxes()[1][2]);
  }

  @Test
  public void matchMenuOpensThePreviewWhoseStartLeadsBackIntoTheMatch() {
    start();
    openMatch(4, false);
    tapBox(1, 1, 3, 3);
    waitForComputer();
    String saved = prefs().getString("pref_saved_game", null);

    // The match's menu button opens the preview of the variant being played. Its start returns to
    // the match with the saved game unchanged and the local player to move.
    click(R.id.menu_button);
    assertEquals(3, activity.getSceneIndex());
    assertEquals("Noughts and Crosses", text(R.id.level_name));
    click(R.id.btn_start);
    assertEquals(2, activity.getSceneIndex());
    assertTrue(shown(R.id.game_view));
    assertEquals(saved, prefs().getString("pref_saved_game", null));
    assertFalse(indicatorOnPlayerTwo());
  }

  @Test
  public void savedGameResumesFromTheMenuAndAcrossAPause() {
    start();
    openMatch(4, false);
    tapBox(0, 0, 3, 3);
    waitForComputer();
    assertEquals(1, savedBoxes()[0][0]);

    click(R.id.back_button);
    // Leaving a match with a saved game shows Resume on the menu, which reopens scene 2.
    assertTrue(shown(R.id.btn_resume));
    click(R.id.btn_resume);
    assertEquals(2, activity.getSceneIndex());
    assertTrue(shown(R.id.game_view));
    assertFalse(indicatorOnPlayerTwo());

    // A move whose answer is still on its way when the activity pauses: the answer is dropped and
    // the computer moves again once the match resumes.
    int free = 0;
    byte[][] boxes = savedBoxes();
    // Finds the first empty box in row-major order; free / 3 is its row and free % 3 its column.
    while (boxes[free / 3][free % 3] != 0) {
      free++;
    }
    // touch, not tapBox, so nothing runs before the pause and the computer's answer is still
    // outstanding.
    touch(free / 3 + 0.5f, free % 3 + 0.5f, 3, 3);
    controller.pause();
    assertFalse(shown(R.id.notification));
    waitFor(() -> true);
    // The save records that the computer still owes a move.
    assertEquals("true", prefs().getString("pref_saved_game_opponent_turn", null));
    controller.resume();
    waitForComputer();
    // Two local moves and two computer moves: the dropped answer was played once after resume.
    assertEquals("2 2", savedCount(1) + " " + savedCount(2));
  }

  @Test
  public void optionsToggleEachSettingAndOpenTheRules() {
    start();
    click(R.id.btn_options);
    assertEquals(4, activity.getSceneIndex());
    assertEquals("Sound: on", text(R.id.toggle_one));
    click(R.id.toggle_one);
    assertEquals("Sound: off", text(R.id.toggle_one));
    // Settings are stored as strings, like the other flags.
    assertEquals("false", prefs().getString("pref_sound_enabled", null));
    assertEquals("Auto-submit: on", text(R.id.toggle_two));
    click(R.id.toggle_two);
    assertEquals("Auto-submit: off", text(R.id.toggle_two));

    click(R.id.btn_info);
    assertEquals(5, activity.getSceneIndex());
    assertEquals("Rules", text(R.id.appname));
    assertTrue(text(R.id.rules_text).contains("Noughts and Crosses"));
    click(R.id.back_button);
    assertEquals(4, activity.getSceneIndex());

    click(R.id.back_button);
    openMatch(4, false);
    // With auto-submit off, the submit panel is shown and a tap is not saved until
    // button_surrender is pressed.
    assertTrue(shown(R.id.submit_panel));
    tapBox(1, 1, 3, 3);
    assertEquals(null, prefs().getString("pref_saved_game", null));
    click(R.id.button_surrender);
    waitForComputer();
    assertEquals(1, savedBoxes()[1][1]);

    click(R.id.back_button);
    click(R.id.btn_options);
    assertEquals("Night mode: off", text(R.id.toggle_three));
    click(R.id.toggle_three);
    // Switching night mode finishes the activity and starts it again on the options scene.
    // Launching that intent shows the new setting.
    assertTrue(activity.isFinishing());
    Intent restart = shadowOf(activity).getNextStartedActivity();
    assertEquals(4, restart.getIntExtra("extra_scene_index", 0));
    start(restart);
    assertEquals("Night mode: on", text(R.id.toggle_three));
  }

  @Test
  public void rateOpensTheStorePageOrTheWebAddress() {
    start();
    click(R.id.btn_quit);
    // Rate first tries the market address; without activity checks the started intent is simply
    // recorded.
    assertEquals(Uri.parse("market://details?id=com.cyvera.paperduels"),
            shadowOf(activity).getNextStartedActivity().getData());

    Intent web = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://play.google.com/store/apps/details?id=com.cyvera.paperduels"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
    // With checks on, only the browser resolves an intent, so the market intent cannot start and
    // the web address is opened instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    click(R.id.btn_options);
    click(R.id.btn_quit);
    assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void backGoesUpEachSceneAndClosesTheMainMenu() {
    start();
    click(R.id.btn_start);
    // Back walks up one scene at a time: list to menu, Rules to options, options to menu. Back on
    // the menu finishes the activity.
    activity.onBackPressed();
    waitFor(() -> true);
    assertEquals(0, activity.getSceneIndex());
    click(R.id.btn_options);
    click(R.id.btn_info);
    activity.onBackPressed();
    assertEquals(4, activity.getSceneIndex());
    activity.onBackPressed();
    assertEquals(0, activity.getSceneIndex());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void messagesTypeLetterByLetterAndSoundFollowsTheSetting() throws Exception {
    start();
    SoundPool pool = soundPool();
    openMatch(4, true);
    // Opening a match plays klok.
    assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.klok));
    // Player 1 fills the top row with its third move, the fifth tap overall.
    int[][] moves = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 2}};
    // Frames, and so the typing, then move on only as the clock is moved on.
    ShadowChoreographer.setPaused(true);
    for (int[] move : moves) {
      tapBox(move[0], move[1], 3, 3);
    }
    // The winner message, typed at 80 ms a letter.
    advance(400);
    String typed = text(R.id.game_message_text);
    assertTrue(typed, typed.length() > 0 && typed.length() < "Player 1 wins".length()
            && "Player 1 wins".startsWith(typed));
    // Typed by 1040 ms, then it slides down, until OK closes it and stops the slide.
    advance(800);
    TextView winner = activity.findViewById(R.id.game_message_text);
    assertEquals("Player 1 wins", winner.getText().toString());
    assertTrue(winner.getTranslationY() > 0);
    // Each move's message closes before the next one, stopping its looped sound, so each loops
    // it anew: the start message and one a move; the winner message comes while one still loops.
    assertEquals(1 + moves.length, shadowOf(pool).getResourcePlaybacks(R.raw.beepelis).size());
    click(R.id.button_ok);
    // After OK the slide must stop where it is, even as frames run on.
    float closedAt = winner.getTranslationY();
    advance(600);
    assertEquals(closedAt, winner.getTranslationY(), 0);
    ShadowChoreographer.setPaused(false);

    click(R.id.back_button);
    click(R.id.btn_options);
    // Turns sound off, and clearPlayed makes only later sounds count.
    click(R.id.toggle_one);
    shadowOf(pool).clearPlayed();
    click(R.id.back_button);
    click(R.id.btn_start);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
            .performClick();
    waitFor(() -> true);
    // openMatch cannot be used here because the dialog comes between Play and the row pick.
    pickRow(4);
    click(R.id.btn_start_match);
    click(R.id.variant_confirm);
    tapBox(1, 1, 3, 3);
    for (int sound : new int[]{R.raw.klok, R.raw.beepelis, R.raw.janus, R.raw.gong}) {
      assertFalse(shadowOf(pool).wasResourcePlayed(sound));
    }
  }

}
