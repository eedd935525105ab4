/*
 * Drives GameManager under Robolectric with a Recorder listener that logs each callback as a short
 * string, so the tests can assert the exact order of load, state, turn and save events. Each test
 * builds a 3 x 3 match with noughtsAndCrosses, plays it through tap and concludeTurn, and checks
 * the board contents with count. The computer's answer arrives off the test thread, so waitFor
 * sleeps and drains the main looper until the expected call shows up. The busy flag set on the
 * manager decides whether that answer is applied or dropped.
 */
package com.cyvera.paperduels.game;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyvera.paperduels.BoardSolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Turn order as GameManager runs it, against the computer and between two players. */
@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {

  /** Records the calls in order; getSavedState hands back the last state reported. */
  private static class Recorder implements GameManager.GameListener {
    final List<String> calls = new ArrayList<String>();
    /**
     * Rebuilt on every onStateChanged, so it holds only the last reported state, and it is null
     * until the first report.
     */
    MatchController saved;

    @Override
    public void onTurnSaved() {
      calls.add("saved");
    }

    @Override
    public void onStateChanged(String state, boolean vsCpu, boolean opponentTurn, int cpuLevel,
                               boolean roundOver) {
      // Only the opponentTurn flag goes into the log, so entries read "state true" or "state
      // false".
      calls.add("state " + opponentTurn);
      saved = new MatchController(state, vsCpu, opponentTurn, cpuLevel, roundOver);
    }

    @Override
    public void onRoundEnded(boolean showConfirm) {
      calls.add("loading");
    }

    @Override
    public void onStateLoaded(boolean needsNewGame, boolean hasNextState) {
      calls.add("loaded " + needsNewGame);
    }

    @Override
    public void onTurnChanged() {
      calls.add("turn");
    }

    @Override
    public MatchController getSavedState() {
      return saved;
    }
  }

  private static GameManager noughtsAndCrosses(boolean vsCpu, Recorder recorder) {
    GameManager manager = new GameManager(vsCpu);
    manager.setListener(recorder);
    // The match starts not busy, so a computer answer is applied rather than dropped.
    manager.setBusy(false);
    manager.setGameType(8);
    manager.getBoardOne().newGame(3, 3);
    return manager;
  }

  /** A touch on box (row, col) of the 3 x 3 board, 100 pixels a box. */
  private static boolean tap(GameManager manager, int row, int col) {
    // Worked example: row 1, col 2 gives x = 250 and y = 150 on a 300 x 300 view, which is the
    // centre of that box.
    return manager.handleTouch(col * 100 + 50, row * 100 + 50, 300, 300, 0);
  }

  private static void waitFor(Recorder recorder, String call) throws InterruptedException {
    // Makes up to 500 tries of 10 ms each, about five seconds, and idles the main looper each time
    // so callbacks posted there can run.
    for (int i = 0; i < 500 && !recorder.calls.contains(call); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
    // The whole log is the failure message, so a timeout shows which calls did arrive.
    assertTrue(recorder.calls.toString(), recorder.calls.contains(call));
  }

  private static int count(BoardSolver board, int value) {
    int count = 0;
    for (byte[] row : board.getBoxes()) {
      for (byte box : row) {
        // As these tests read it, 1 is player one's mark and 2 is the other side's mark.
        count += box == value ? 1 : 0;
      }
    }
    return count;
  }

  @Test
  public void theComputerAnswersInTheBackgroundUnlessTheMatchIsBusy() throws Exception {
    Recorder recorder = new Recorder();
    GameManager manager = noughtsAndCrosses(true, recorder);
    // Building the match reports one load with needsNewGame true before any move is made.
    assertEquals("[loaded true]", recorder.calls.toString());

    assertTrue(tap(manager, 1, 1));
    manager.concludeTurn();
    assertTrue(manager.isCpuTurn());
    assertSame(manager.getBoardOne(), manager.getActiveBoard());
    // State and turn are logged at once, while the computer's answer is still pending.
    assertEquals("[loaded true, state true, turn]", recorder.calls.toString());
    waitFor(recorder, "saved");
    assertFalse(manager.isPlayerTwoTurn());
    assertEquals(1, count(manager.getBoardOne(), 1));
    assertEquals(1, count(manager.getBoardOne(), 2));
    assertTrue(recorder.calls.contains("state false"));

    // The answer of a computer turn that runs while the match is busy is dropped.
    recorder.calls.clear();
    manager.setBusy(false);
    tap(manager, 0, 0);
    manager.concludeTurn();
    manager.setBusy(true);
    // Waits a fixed half second instead of calling waitFor, because the expected outcome is that
    // no further call arrives.
    for (int i = 0; i < 50; i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
    assertEquals("[state true, turn]", recorder.calls.toString());
    // The dropped answer never hands the turn back, so it stays on the second side.
    assertTrue(manager.isPlayerTwoTurn());

    // Resuming from the saved state starts the computer's turn again.
    manager.setBusy(false);
    manager.resume();
    waitFor(recorder, "saved");
    // Two computer marks are now on the board: the first answer and the resumed one.
    assertEquals(2, count(manager.getBoardOne(), 2));
  }

  @Test
  public void twoPlayersTakeTurnsOnTheirOwnBoards() {
    Recorder recorder = new Recorder();
    GameManager manager = noughtsAndCrosses(false, recorder);
    // In a two-player match each player has a board, and concludeTurn swaps the active one.
    BoardSolver first = manager.getActiveBoard();

    assertTrue(tap(manager, 0, 0));
    manager.concludeTurn();
    assertTrue(manager.isPlayerTwoTurn());
    BoardSolver second = manager.getActiveBoard();
    assertNotSame(first, second);
    // The second board already shows player one's move as mark 1.
    assertEquals(1, count(second, 1));

    assertTrue(tap(manager, 1, 1));
    assertEquals(1, count(second, 2));
    manager.concludeTurn();
    assertFalse(manager.isPlayerTwoTurn());
    assertSame(first, manager.getActiveBoard());
    // Both counts are joined into one string, so a failure shows the two of them together.
    assertEquals("1 1", count(first, 1) + " " + count(first, 2));
    assertEquals("[loaded true, state true, turn, state true, turn]", recorder.calls.toString());
  }

  @Test
  public void aWonRoundIsReportedOnceAndTheNextRoundOpensFromIt() {
    Recorder recorder = new Recorder();
    GameManager manager = noughtsAndCrosses(false, recorder);
    // Player one takes the whole top row and wins on the fifth tap.
    int[][] moves = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 2}};
    for (int[] move : moves) {
      tap(manager, move[0], move[1]);
      // The winning turn is not concluded, so the round is still open when endRound runs.
      if (manager.getActiveBoard().checkResult() == 0) {
        manager.concludeTurn();
      }
    }
    assertEquals(1, manager.getActiveBoard().checkResult());
    recorder.calls.clear();
    assertTrue(manager.endRound(true));
    assertFalse(manager.endRound(true));
    // The second call returns false but still logs "loading", so only the return value shows that
    // the round had already ended.
    assertEquals("[loading, state false, loading]", recorder.calls.toString());
    // Player one, who opened, scored; the score is read from the active board's side.
    GameManager.ScoreInfo score = manager.getScore();
    assertEquals("0 1 0", score.round + " " + score.mine + " " + score.theirs);

    // Opens the next round: it is reported as loaded false, the round number goes from 0 to 1,
    // player one no longer moves first, and the board is empty.
    manager.acknowledgeResult();
    assertEquals("loaded false", recorder.calls.get(recorder.calls.size() - 1));
    assertFalse(manager.getBoardOne().isMovingFirst());
    score = manager.getScore();
    assertEquals("1 1 0", score.round + " " + score.mine + " " + score.theirs);
    assertEquals(0, count(manager.getBoardOne(), 1) + count(manager.getBoardOne(), 2));
  }

}
