package com.cyvera.paperduels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyvera.paperduels.util.CancelToken;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Rules of the board engine, played the way GameManager drives two boards: "player_local" (color
 * 1, moves first) and "player_cpu" (color 2, started from the first turn's bytes).
 */
public class BoardSolverTest {

  /**
   * These names travel in the serialized bytes; LOCAL takes 12 of them.
   */
  private static final String LOCAL = "player_local";
  private static final String CPU = "player_cpu";

  /**
   * Kept so that pass can set up board two with the same variant.
   */
  private int type;
  private BoardSolver one;
  private BoardSolver two;

  @Test
  public void bridgesJoinOwnPointsAndAChainAcrossWins() {
    start(1, 0, 2); // type 1 is square, col * 2: 4 x 4 boxes, 5 x 5 lattice points
    assertEquals(4, one.getBoxes().length);
    assertEquals(4, one.getBoxes()[0].length);
    refused(one, () -> vEdge(one, 0, 0)); // no color 1 point at either end
    assertTrue(vEdge(one, 0, 1)); // (0,1)-(2,1): both edges of the bridge
    assertEquals(1, one.getVerticalEdges()[0][1]);
    assertEquals(1, one.getVerticalEdges()[1][1]);
    // pass returns 0 while the game goes on. checkResult answers for the asking board: 1 it won, 2
    // it lost, 3 a draw.
    assertEquals(0, pass(one));
    refused(two, () -> hEdge(two, 1, 0)); // (1,0)-(1,2) would cross it at (1,1)
    assertTrue(hEdge(two, 3, 2)); // (3,2)-(3,4)
    assertEquals(2, two.getHorizontalEdges()[3][2]);
    assertEquals(2, two.getHorizontalEdges()[3][3]);
    assertEquals(0, pass(two));
    refused(one, () -> vEdge(one, 2, 3)); // (2,3)-(4,3) would cross it at (3,3)
    assertTrue(vEdge(one, 2, 1)); // (2,1)-(4,1) reaches the bottom
    assertEquals(1, pass(one));
    assertEquals(2, two.checkResult());

    start(1, 0, 2); // color 2 chained left to right: the asking color 1 loses
    Arrays.fill(one.getHorizontalEdges()[1], (byte) 2);
    assertEquals(2, one.checkResult());
  }

  @Test
  public void poisonedCornerFillsBelowRightAndTheTopLeftBoxLoses() {
    start(2, 2, 3);
    refused(one, () -> box(one, 0, 0)); // bottom-right box still empty
    assertTrue(box(one, 1, 2));
    assertEquals(0, pass(one));
    assertTrue(box(two, 0, 1)); // fills the empty boxes of rows 0-1, cols 1-2
    assertArrayEquals(new byte[] {0, 2, 2}, two.getBoxes()[0]);
    assertArrayEquals(new byte[] {0, 2, 1}, two.getBoxes()[1]);
    assertEquals(0, pass(two));
    refused(one, () -> box(one, 1, 1)); // taken
    assertTrue(box(one, 1, 0));
    assertEquals(0, pass(one));
    assertTrue(box(two, 0, 0)); // allowed now, and it loses
    assertEquals(2, pass(two));
    assertEquals(1, one.checkResult());

    start(2, 2, 3); // color 2 took the corner: the asking color 1 wins
    one.getBoxes()[0][0] = 2;
    assertEquals(1, one.checkResult());
  }

  @Test
  public void crossingSticksMayNotTouchAndASideWithoutMovesLoses() {
    start(3, 3, 3); // one smaller: 2 x 2 boxes
    assertEquals(2, one.getBoxes().length);
    assertTrue(vEdge(one, 0, 0)); // color 1 lays vertical sticks
    assertEquals(1, one.getVerticalEdges()[0][0]);
    assertEquals(0, pass(one));
    refused(two, () -> hEdge(two, 1, 0)); // touches the stick's end (1,0)
    assertTrue(hEdge(two, 1, 1)); // color 2 lays horizontal ones; no vertical stick fits now
    assertEquals(2, two.getHorizontalEdges()[1][1]);
    assertEquals(1, pass(two));
    assertEquals(2, one.checkResult());

    start(3, 3, 3);
    assertTrue(vEdge(one, 0, 1));
    assertEquals(0, pass(one));
    assertTrue(hEdge(two, 2, 0));
    assertEquals(0, pass(two));
    assertTrue(vEdge(one, 0, 0)); // no horizontal stick fits now
    assertEquals(1, pass(one));
    assertEquals(2, two.checkResult());

    start(3, 3, 3); // sticks may not continue one another
    one.getVerticalEdges()[0][0] = one.getVerticalEdges()[1][2] = 1;
    refused(one, () -> vEdge(one, 1, 0));
    refused(one, () -> vEdge(one, 0, 2));
    Arrays.fill(one.getHorizontalEdges()[1], (byte) 2); // color 1 to move, no stick fits
    assertEquals(2, one.checkResult());
  }

  @Test
  public void closingABoxGivesAnotherMoveAndBoxesDecide() {
    start(4, 1, 2);
    assertTrue(hEdge(one, 0, 0));
    assertEquals(0, pass(one));
    assertTrue(hEdge(two, 1, 0));
    assertEquals(0, pass(two));
    assertTrue(vEdge(one, 0, 0));
    assertEquals(0, pass(one));
    assertTrue(hEdge(two, 0, 1));
    assertEquals(0, pass(two));
    assertTrue(vEdge(one, 0, 1)); // closes box (0,0): color 1 owes another move
    assertEquals(1, one.getBoxes()[0][0]);
    // Closing a box leaves no move pending, so the mover plays again without pass, whose
    // isMovePending check would fail.
    assertFalse(one.isMovePending());
    refused(one, () -> hEdge(one, 0, 1)); // taken; the closed box stays
    assertEquals(1, one.getBoxes()[0][0]);
    assertTrue(hEdge(one, 1, 1));
    assertEquals(0, pass(one));
    assertTrue(vEdge(two, 0, 2)); // closes the last box: one box each
    assertEquals(3, pass(two));
    assertEquals(1, two.getScoreMine()); // scores add the boxes
    assertEquals(1, two.getScoreTheirs());
    assertEquals(3, one.checkResult());

    start(4, 1, 4); // boxes missing left, bottom, top and right in turn
    Arrays.fill(one.getHorizontalEdges()[0], (byte) 2);
    Arrays.fill(one.getHorizontalEdges()[1], (byte) 2);
    Arrays.fill(one.getVerticalEdges()[0], 1, 4, (byte) 2);
    // Every other side is taken by color 2. The four left open are one side of each box, so each
    // move closes a box.
    one.getHorizontalEdges()[1][1] = one.getHorizontalEdges()[0][2] = 0;
    assertTrue(vEdge(one, 0, 0));
    assertFalse(one.isMovePending());
    assertTrue(hEdge(one, 1, 1));
    assertFalse(one.isMovePending());
    assertTrue(hEdge(one, 0, 2));
    assertFalse(one.isMovePending());
    assertTrue(vEdge(one, 0, 4));
    assertArrayEquals(new byte[] {1, 1, 1, 1}, one.getBoxes()[0]);
    // The last box fills the board, so this move ends the turn.
    assertEquals(1, pass(one)); // 4 : 0
    assertEquals(4, one.getScoreMine());
    assertEquals(2, two.checkResult());
    assertEquals(0, two.getScoreMine());
    assertEquals(4, two.getScoreTheirs());
  }

  @Test
  public void fiveInARowWinsAndAFullBoardWithoutOneDraws() {
    start(5, 0, 9); // rows follow cols: 9 x 9
    assertEquals(9, one.getBoxes().length);
    for (int col = 1; col < 5; col++) {
      one.getBoxes()[2][col] = 1;
    }
    one.getBoxes()[5][5] = 2;
    refused(one, () -> box(one, 5, 5));
    assertTrue(box(one, 2, 5)); // cols 1-5
    assertEquals(1, one.checkResult());

    start(5, 0, 9); // color 2 on a diagonal: the asking side loses
    for (int i = 0; i < 5; i++) {
      one.getBoxes()[i + 2][i + 1] = 2;
    }
    assertEquals(2, one.checkResult());

    start(5, 0, 9); // runs of at most two in every direction
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        // Row 0 reads 1 1 2 2 1 1 2 2 1, and each next row swaps 1 and 2.
        one.getBoxes()[row][col] = (byte) (1 + (col / 2 + row) % 2);
      }
    }
    // The last box is freed so that box() can fill it and leave the board full.
    one.getBoxes()[8][8] = 0;
    assertTrue(box(one, 8, 8));
    assertEquals(3, one.checkResult());
  }

  @Test
  public void aBoxBlocksItsNeighboursAndTheLastFreeBoxWins() {
    start(6, 3, 4);
    assertTrue(box(one, 1, 1));
    // 4 marks a box blocked by a neighbour. Column 3 stays free.
    assertArrayEquals(new byte[] {4, 4, 4, 0}, one.getBoxes()[0]);
    assertArrayEquals(new byte[] {4, 1, 4, 0}, one.getBoxes()[1]);
    assertArrayEquals(new byte[] {4, 4, 4, 0}, one.getBoxes()[2]);
    assertEquals(0, pass(one));
    refused(two, () -> box(two, 0, 2)); // blocked
    assertTrue(box(two, 1, 3)); // blocks (0,3) and (2,3): nothing free is left
    assertEquals(1, pass(two));
    assertEquals(2, one.checkResult());

    start(6, 1, 1); // color 1 to move, no free box
    one.getBoxes()[0][0] = 4;
    assertEquals(2, one.checkResult());
  }

  @Test
  public void snakesGrowIntoFreePointsAndASnakeShutInLoses() {
    start(7, 5, 5); // one smaller: 4 x 4 boxes, heads at lattice (1,1) and (3,3)
    assertEquals(4, one.getBoxes().length);
    refused(one, () -> hEdge(one, 3, 3)); // starts at color 2's head
    refused(one, () -> hEdge(one, 0, 0)); // no point of color 1
    assertTrue(vEdge(one, 1, 1)); // (1,1) -> (2,1)
    assertEquals(1, one.getVerticalEdges()[1][1]);
    // 4 also marks a used-up lattice point.
    assertEquals(4, one.getLattice()[1][1]); // used up
    assertEquals(1, one.getLattice()[2][1]);
    assertEquals(0, pass(one));
    assertTrue(hEdge(two, 3, 2)); // (3,3) -> (3,2)
    assertEquals(0, pass(two));
    one.getLattice()[2][2] = one.getLattice()[4][2] = 4; // color 2 keeps only (3,1)
    assertTrue(vEdge(one, 2, 1)); // (2,1) -> (3,1)
    assertEquals(1, pass(one));
    assertEquals(2, two.checkResult());

    start(7, 5, 5); // color 1 gets out only to (1,2), color 2 waits at (3,2)
    byte[][] lattice = one.getLattice();
    lattice[0][1] = lattice[1][0] = lattice[2][1] = lattice[0][2] = lattice[1][3] = 4;
    lattice[3][3] = 4;
    lattice[3][2] = 2;
    assertTrue(hEdge(one, 1, 1)); // (1,1) -> (1,2)
    assertEquals(1, one.getLattice()[1][2]);
    assertEquals(0, pass(one));
    assertTrue(vEdge(two, 2, 2)); // (3,2) -> (2,2) shuts color 1 in
    assertEquals(1, pass(two));
    assertEquals(2, one.checkResult());

    start(7, 5, 5); // color 1 to move, its head shut in
    lattice = one.getLattice();
    lattice[0][1] = lattice[1][0] = lattice[1][2] = lattice[2][1] = 4;
    assertEquals(2, one.checkResult());
  }

  @Test
  public void noughtsAndCrossesLineWinsAndAFullBoardDraws() {
    start(8, 0, 3);
    assertTrue(box(one, 0, 0));
    assertTrue(box(one, 1, 1)); // takes back the pending (0,0)
    assertEquals(0, one.getBoxes()[0][0]);
    assertEquals(1, one.getBoxes()[1][1]);
    assertEquals(0, pass(one));
    refused(two, () -> box(two, 1, 1));
    // Moves alternate, board two first, and pass hands each one to the other board.
    int[][] moves = {{0, 1}, {0, 0}, {2, 2}, {2, 0}, {1, 0}};
    for (int i = 0; i < moves.length; i++) {
      BoardSolver mover = i % 2 == 0 ? two : one;
      assertTrue(box(mover, moves[i][0], moves[i][1]));
      assertEquals(0, pass(mover));
    }
    assertTrue(box(one, 0, 2)); // (0,2), (1,1), (2,0)
    assertEquals(1, pass(one));
    assertEquals(2, two.checkResult());

    start(8, 0, 3);
    setRows(one.getBoxes(), "121", "122", "210");
    assertTrue(box(one, 2, 2));
    assertEquals(3, pass(one));
    assertEquals(3, two.checkResult());
  }

  @Test
  public void computeMoveFindsTheWinningMove() {
    start(8, 0, 3); // completes its row rather than blocking color 2's
    setRows(one.getBoxes(), "110", "220", "000");
    // A token made with false is never cancelled here, so the search runs to the end.
    one.computeMove(new CancelToken(false));
    assertArrayEquals(new byte[] {1, 1, 1}, one.getBoxes()[0]);
    assertArrayEquals(new byte[] {2, 2, 0}, one.getBoxes()[1]);
    assertEquals(1, one.checkResult());

    start(2, 1, 3); // only (0,1) leaves color 2 nothing but the poisoned corner
    one.computeMove(new CancelToken(false));
    assertArrayEquals(new byte[] {0, 1, 1}, one.getBoxes()[0]);

    start(6, 1, 5); // only the middle box leaves two boxes, one for each side
    one.computeMove(new CancelToken(false));
    assertArrayEquals(new byte[] {0, 4, 1, 4, 0}, one.getBoxes()[0]);

    start(1, 0, 2); // one bridge from the bottom
    one.getVerticalEdges()[0][1] = one.getVerticalEdges()[1][1] = 1;
    one.computeMove(new CancelToken(false));
    assertEquals(1, one.getVerticalEdges()[2][1]);
    assertEquals(1, one.getVerticalEdges()[3][1]);
    assertEquals(1, one.checkResult());
  }

  @Test
  public void aSearchCancelledMidwayLeavesTheBoardAsItWas() {
    // Paused once a trial move of this side (1), or of the other side (2), is on the board.
    for (int mark : new int[] {1, 2}) {
      start(2, 2, 3);
      byte[][][] before = grids(one);
      one.computeMove(new CancelToken(false) {
        private boolean paused;

        @Override
        public boolean isCancelled() {
          // The grid starts all zeros, "[[0, 0, 0], [0, 0, 0]]", so the digit appears only once a
          // trial move of that color is placed. From then on paused stays true.
          paused |= Arrays.deepToString(one.getBoxes()).contains("" + mark);
          return paused;
        }
      });
      // A cancelled computeMove must take back every trial move.
      assertArrayEquals(before, grids(one));
    }
  }

  @Test
  public void serializedBoardLoadsOnEitherSide() {
    start(8, 0, 3);
    one.scoreMine = 2; // earlier games
    one.scoreTheirs = 5;
    assertTrue(box(one, 1, 1));
    assertMoves(one, new byte[] {1, 1, 0}); // the pending move
    assertEquals(0, pass(one)); // two starts from the bytes
    assertSameBoard(one, two);
    // Board two, loaded from the bytes, plays color 2 and sees the scores from its side: mine 5,
    // theirs 2.
    assertFalse(two.playsFirstColor());
    assertEquals(5, two.getScoreMine());
    assertEquals(2, two.getScoreTheirs());
    assertMoves(two, new byte[] {1, 1, 0});
    assertTrue(box(two, 0, 0));
    assertEquals(0, pass(two)); // one loads the bytes
    assertSameBoard(two, one);
    assertMoves(one, new byte[] {0, 0, 0});
    // With (1,1) already color 1, the move at (2,1) completes column 1.
    one.getBoxes()[0][1] = 1;
    assertTrue(box(one, 2, 1)); // column 1
    assertEquals(1, pass(one));
    assertSameBoard(one, two);
    assertEquals(2, two.checkResult());
    assertEquals(5, two.getScoreMine());
    // Color 1's win adds one to two's scoreTheirs: 2 + 1 = 3.
    assertEquals(3, two.getScoreTheirs());

    BoardSolver resumed = new BoardSolver(); // as GameManager.resume: type from the data
    // A type of -1 takes the variant from the data. The name decides the side, here color 1.
    resumed.setupGame(-1, one.serialize(), null, LOCAL);
    assertEquals(8, resumed.getGameType());
    assertEquals(3, resumed.getLimit(false)); // the variant's board sizes, as a new game has them
    assertTrue(resumed.playsFirstColor());
    assertSameBoard(one, resumed);
    assertEquals(1, resumed.checkResult());
    assertEquals(3, resumed.getScoreMine());
    assertEquals(5, resumed.getScoreTheirs());
    assertMoves(resumed, new byte[] {2, 1, 0});
  }

  @Test
  public void roundCountAndScoresPast127LoadAsSaved() {
    start(8, 0, 3);
    // 200 reads back as -56 from a signed byte, and 300 needs more than eight bits. Both must come
    // back unchanged.
    one.moveCount = 200; // rounds played
    one.scoreMine = 300;
    one.scoreTheirs = 200;
    BoardSolver resumed = new BoardSolver();
    resumed.setupGame(-1, one.serialize(), null, LOCAL);
    assertEquals(200, resumed.getMoveCount());
    assertEquals(300, resumed.getScoreMine());
    assertEquals(200, resumed.getScoreTheirs());
  }

  @Test
  public void setupGameRefusesBrokenData() {
    start(8, 0, 3);
    assertTrue(box(one, 1, 1));
    byte[] data = one.serialize(); // name "player_local" (12 bytes), one move at the end
    BoardSolver board = new BoardSolver();
    // Cut to 22 bytes, the data no longer holds all that it declares.
    assertThrows(IllegalArgumentException.class,
        () -> board.setupGame(8, Arrays.copyOf(data, 22), null, CPU));
    byte[] longName = data.clone();
    // Byte 21 set to 1 adds 256 to the stored length: 12 + 256 = 268.
    longName[21] = 1; // 268 bytes of name
    assertThrows(IllegalArgumentException.class, () -> board.setupGame(8, longName, null, CPU));
    byte[] moreMoves = data.clone();
    moreMoves[data.length - 4] = 2; // two moves counted, bytes for one
    assertThrows(IllegalArgumentException.class, () -> board.setupGame(8, moreMoves, null, CPU));
    board.setupGame(8, data, null, CPU);
    // loadMoves checks the move count against the length, as setupGame does.
    assertThrows(IllegalArgumentException.class, () -> board.loadMoves(moreMoves));
  }

  // A new game on board one, as MatchScene starts it; board two joins after the first turn.
  private void start(int gameType, int row, int col) {
    type = gameType;
    one = new BoardSolver();
    two = new BoardSolver();
    // Without data, setupGame starts the variant fresh, and newGame sizes the board from row and
    // col.
    assertTrue(one.setupGame(gameType, null, null, LOCAL));
    one.newGame(row, col);
  }

  // Ends the mover's turn as GameManager does and hands the bytes to the other board; returns
  // the mover's result.
  private int pass(BoardSolver mover) {
    // checkResult is read before serialize and deactivate run on the mover.
    assertTrue(mover.isMovePending());
    int result = mover.checkResult();
    byte[] data = mover.serialize();
    mover.deactivate();
    // Board two needs setupGame only once, from the first turn's bytes. After that both boards
    // take loadMoves.
    if (mover == two) {
      one.loadMoves(data);
    } else if (two.hasBoard()) {
      two.loadMoves(data);
    } else {
      two.setupGame(type, data, null, CPU);
    }
    return result;
  }

  private static void refused(BoardSolver board, BooleanSupplier touch) {
    // A refused touch must return false and leave all four grids as they were.
    byte[][][] before = grids(board);
    assertFalse(touch.getAsBoolean());
    assertArrayEquals(before, grids(board));
  }

  private static boolean touch(BoardSolver board, int x, int y) {
    byte[][] boxes = board.getBoxes();
    // Margin 0 and 100 px a box: box(1, 2) touches (250, 150).
    return board.handleTouch(x, y, boxes[0].length * 100, boxes.length * 100, 0);
  }

  private static boolean box(BoardSolver board, int row, int col) {
    return touch(board, col * 100 + 50, row * 100 + 50);
  }

  // Horizontal edge (row, col), at the top of box row row.
  private static boolean hEdge(BoardSolver board, int row, int col) {
    boolean bottom = row == board.getBoxes().length;
    // 10 px into the box below the edge. The bottom edge has no box below it, so its touch lands
    // 10 px above.
    return touch(board, col * 100 + 50, row * 100 + (bottom ? -10 : 10));
  }

  // Vertical edge (row, col), at the left of box column col.
  private static boolean vEdge(BoardSolver board, int row, int col) {
    boolean right = col == board.getBoxes()[0].length;
    // 10 px into the box right of the edge, or left of it for the rightmost edge.
    return touch(board, col * 100 + (right ? -10 : 10), row * 100 + 50);
  }

  private static byte[][][] grids(BoardSolver board) {
    byte[][][] grids = {board.getBoxes(), board.getLattice(), board.getHorizontalEdges(),
        board.getVerticalEdges()};
    for (int i = 0; i < grids.length; i++) {
      // The getters hand out the live arrays, which the tests write through, so each row is cloned
      // for a snapshot.
      grids[i] = grids[i].clone();
      for (int row = 0; row < grids[i].length; row++) {
        grids[i][row] = grids[i][row].clone();
      }
    }
    return grids;
  }

  private static void assertSameBoard(BoardSolver expected, BoardSolver actual) {
    assertArrayEquals(grids(expected), grids(actual));
  }

  private static void assertMoves(BoardSolver board, byte[]... moves) {
    // Each move compares as row, column, kind.
    assertArrayEquals(moves, board.getMoves().toArray());
  }

  private static void setRows(byte[][] grid, String... rows) {
    for (int row = 0; row < rows.length; row++) {
      for (int col = 0; col < rows[row].length(); col++) {
        // Digits map to values: "121" gives 1, 2, 1.
        grid[row][col] = (byte) (rows[row].charAt(col) - '0');
      }
    }
  }
}
