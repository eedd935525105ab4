/*
 * Draws the active board's grids in layers and forwards finished taps to a listener. On each frame
 * it first paints filled boxes, then cell dots, then thick horizontal and vertical edges, then
 * lattice dots, then move highlights, then the found line, so later layers sit on top. Every grid
 * value picks its colour from valueColors, which is filled from theme attributes with fallback
 * colours. The single Paint is shared by all layers, and each layer sets its style, colour or
 * stroke width before drawing. Touches carry the same margin onDraw uses, so the listener can
 * invert this geometry.
 */
package com.cyvera.paperduels;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyvera.paperduels.game.GameManager;
import com.cyvera.paperduels.ui.BackgroundView;

import java.util.List;

/**
 * Draws the active board of its GameManager on the paper grid, inset by margin on every side, and
 * hands each touch to the listener with the view's size and that margin, the geometry
 * BoardSolver.handleTouch maps back to a box or an edge.
 */
public class GameView extends BackgroundView {

  private TouchListener listener;
  private GameManager gameManager;

  /**
   * Shared by every draw call; each layer changes only what it needs, so colour and stroke width
   * carry over from one layer to the next.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * The same inset is handed to the listener, so taps and drawing agree on where the board starts.
   */
  private final float margin;
  // Colours of the board values 1, 2, 3 (BOX), 4 and 6, then of the latest moves and found line.
  private final int[] valueColors = new int[7];
  private final int moveColor;
  private final int lineColor;

  public GameView(Context context, AttributeSet attrs) {
    super(context, attrs);

    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CTAppTheme);
    valueColors[1] = a.getColor(R.styleable.CTAppTheme_playerOneColor, 0xFF1E88E5);
    valueColors[2] = a.getColor(R.styleable.CTAppTheme_playerTwoColor, 0xFFE53935);
    valueColors[3] = a.getColor(R.styleable.CTAppTheme_boxColor, 0xFF78909C);
    valueColors[4] = a.getColor(R.styleable.CTAppTheme_blockedColor, 0xFFBDBDBD);
    valueColors[6] = a.getColor(R.styleable.CTAppTheme_markColor, 0xFF43A047);
    moveColor = a.getColor(R.styleable.CTAppTheme_moveColor, 0xFFFFC107);
    lineColor = a.getColor(R.styleable.CTAppTheme_lineColor, 0xFF000000);
    a.recycle();

    // The inset equals the inherited gridSize; GameActivityTest recomputes tap positions from the
    // gridSize dimension, so the two must stay equal.
    margin = gridSize;
  }

  public void setListener(TouchListener listener) {
    this.listener = listener;
  }

  public void setGameManager(GameManager gameManager) {
    this.gameManager = gameManager;
    // Requests a redraw so the new manager's board appears without waiting for another change.
    invalidate();
  }

  public int getPlayerOneColor() {
    return valueColors[1];
  }

  public int getPlayerTwoColor() {
    return valueColors[2];
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only ACTION_UP reaches the listener. Returning true for every action, including ACTION_DOWN,
    // keeps the gesture on this view so the UP arrives.
    if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
      listener.onTouch(event.getX(), event.getY(), getWidth(), getHeight(), margin);
    }
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Without a manager or a loaded board, only the paper background from super.onDraw is shown.
    if (gameManager == null || !gameManager.getActiveBoard().hasBoard()) {
      return;
    }
    BoardSolver board = gameManager.getActiveBoard();
    byte[][] boxes = board.getBoxes();
    // Cell size is the space inside the margins divided by the box count; for example, width 1000,
    // margin 50 and 9 columns give (1000 - 100) / 9 = 100. Lattice and edge grids reuse these
    // sizes, one step per index.
    float cellWidth = (getWidth() - 2 * margin) / boxes[0].length;
    float cellHeight = (getHeight() - 2 * margin) / boxes.length;

    paint.setStyle(Paint.Style.FILL);
    for (int row = 0; row < boxes.length; row++) {
      for (int col = 0; col < boxes[row].length; col++) {
        if (boxes[row][col] != 0) {
          paint.setColor(valueColors[boxes[row][col]]);
          canvas.drawRect(margin + col * cellWidth, margin + row * cellHeight,
                  margin + (col + 1) * cellWidth, margin + (row + 1) * cellHeight, paint);
        }
      }
    }

    // The mark of a box (the poisoned corner) is a dot in its middle.
    byte[][] cells = board.getCells();
    // Cells share the box geometry; each mark is a dot with a radius of a quarter of the shorter
    // cell side, centred in its box.
    for (int row = 0; row < cells.length; row++) {
      for (int col = 0; col < cells[row].length; col++) {
        if (cells[row][col] != 0) {
          paint.setColor(valueColors[cells[row][col]]);
          canvas.drawCircle(margin + (col + 0.5f) * cellWidth, margin + (row + 0.5f) * cellHeight,
                  Math.min(cellWidth, cellHeight) / 4, paint);
        }
      }
    }

    // Edges are three strokes thick; round caps let edges that meet at a lattice point join
    // without gaps.
    paint.setStrokeWidth(strokeWidth * 3);
    paint.setStrokeCap(Paint.Cap.ROUND);
    // Horizontal edges step one column to the right and vertical ones step one row down.
    drawEdges(canvas, board.getHorizontalEdges(), 0, 1, cellWidth, cellHeight);
    drawEdges(canvas, board.getVerticalEdges(), 1, 0, cellWidth, cellHeight);

    // Lattice dots are drawn after the edges, so they cover the edge ends at box corners.
    byte[][] lattice = board.getLattice();
    float radius = strokeWidth * 4;
    for (int row = 0; row < lattice.length; row++) {
      for (int col = 0; col < lattice[row].length; col++) {
        if (lattice[row][col] != 0) {
          paint.setColor(valueColors[lattice[row][col]]);
          canvas.drawCircle(margin + col * cellWidth, margin + row * cellHeight, radius, paint);
        }
      }
    }

    // The latest moves are outlined (boxes) or traced thinner (edges) over what they placed.
    paint.setColor(moveColor);
    // move holds row, column, then kind: 0 outlines the box, 1 traces the horizontal edge from its
    // top-left point, and anything else traces the vertical edge.
    paint.setStrokeWidth(strokeWidth * 2);
    List<byte[]> moves = board.getMoves();
    for (byte[] move : moves) {
      float x = margin + move[1] * cellWidth;
      float y = margin + move[0] * cellHeight;
      if (move[2] == 0) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + cellWidth, y + cellHeight, paint);
      } else if (move[2] == 1) {
        canvas.drawLine(x, y, x + cellWidth, y, paint);
      } else {
        canvas.drawLine(x, y, x, y + cellHeight, paint);
      }
    }

    // The line runs between two box centres, drawn last so it lies over everything. It is skipped
    // unless both the found row and the end row are non-negative.
    if (board.getFoundRow() >= 0 && board.getEndRow() >= 0) {
      paint.setColor(lineColor);
      paint.setStrokeWidth(strokeWidth * 4);
      canvas.drawLine(margin + (board.getFoundCol() + 0.5f) * cellWidth,
              margin + (board.getFoundRow() + 0.5f) * cellHeight,
              margin + (board.getEndCol() + 0.5f) * cellWidth,
              margin + (board.getEndRow() + 0.5f) * cellHeight, paint);
    }
  }

  /**
   * Edge [row][col] runs from lattice point (row, col) one step along (rowStep, colStep).
   */
  private void drawEdges(Canvas canvas, byte[][] edges, int rowStep, int colStep, float cellWidth,
                         float cellHeight) {
    for (int row = 0; row < edges.length; row++) {
      for (int col = 0; col < edges[row].length; col++) {
        if (edges[row][col] != 0) {
          paint.setColor(valueColors[edges[row][col]]);
          // For example, horizontal edge [2][3] with steps (0, 1) runs from lattice point (2, 3)
          // to (2, 4).
          canvas.drawLine(margin + col * cellWidth, margin + row * cellHeight,
                  margin + (col + colStep) * cellWidth, margin + (row + rowStep) * cellHeight, paint);
        }
      }
    }
  }

  public interface TouchListener {
    void onTouch(float x, float y, int width, int height, float margin);
  }

}
