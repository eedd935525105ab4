/*
 * Holds the state of a turn-based grid game in eight variants, chosen by gameType, as grids of
 * cells, boxes, lattice points and horizontal and vertical edges. It reads and writes that state
 * as a byte array, checks and applies moves with an undo stack, decides whether a game has ended,
 * and chooses a move for the local side. setupGame must run first: it parses the header and then
 * loads a stored board, seeds a fresh one, or leaves newGame to size and clear the grids. Touch
 * input goes through handleTouch, and computer moves through computeMove, which uses minimax
 * (searchMax and searchMin), chain-searching threads or edge scoring. Both apply the move
 * tentatively, so cancelPendingMove can pop it and serialize writes it. During a search, myColor
 * and opponentColor are swapped and then restored, so every helper reads the side that is
 * currently moving.
 */
package com.cyvera.paperduels;

import com.cyvera.paperduels.util.CancelToken;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Stack;

public class BoardSolver {

	/**
	 * Marker written into grids by initLevelLayout and fillEdges. The type 7 pattern checks look
	 * for it at the far end of an edge from a player color.
	 */
	private static final byte BOX = 3;
	/**
	 * Zero means a free cell, box or edge in every grid. fillGrid resets grids to it, and
	 * applyMove and the checks compare against it.
	 */
	private static final byte EMPTY = 0;

	/**
	 * Color of the side whose move is being applied or searched. searchMax and searchMin swap it
	 * with opponentColor around each recursive call and restore it afterwards, so applyMove,
	 * undoMove and evaluateTurn always act for the side to move.
	 */
	public byte myColor;
	public byte opponentColor;

	/**
	 * Colors of the first stored player and of the other player, from header bytes 3 and 4.
	 * resetState sets them to 1 and 2 for a new game.
	 */
	public byte firstColor;

	public byte secondColor;
	// turn flag of the first stored player
	public boolean swapped;
	/**
	 * Turn flag from the local player's view. It equals swapped when the stored name matches the
	 * player name, and is its negation otherwise.
	 */
	boolean movesFirst;

	/**
	 * Points in file order (first stored player, then the other), while scoreMine and scoreTheirs
	 * hold the same values from the local player's view. serialize converts them back before
	 * writing bytes 11 to 18.
	 */
	public int pointsA;
	public int pointsB;

	/**
	 * Result byte 6 in file order. cachedResult holds it from the local player's view and
	 * cachedResultMirror from the other side's, with mirrorResult converting between the two.
	 */
	public byte encodedResult;

	// name of first player in stored board
	public String storedName;
	/**
	 * UTF-8 form of the stored name that serialize writes after the length field. Its length also
	 * fixes dataOffset.
	 */
	public byte[] storedNameBytes;
	public String playerName;
	public byte[] playerNameBytes;
	/**
	 * Index of the first grid byte in the stored array, which is 23 plus the name length. Both
	 * serialize and loadMoves start reading or writing the grids there.
	 */
	private int dataOffset;
	/**
	 * Box counts that evaluateTurn records for type 4 while a move is pending. checkResult adds
	 * them to the scores once the game ends.
	 */
	private int ownCount;
	private int otherCount;
	/**
	 * Move picked by computeMove, either by a heuristic or by searchMax at the root depth. It is
	 * applied at the end of computeMove unless the search was cancelled.
	 */
	private Edge chosenMove;
	/**
	 * Set by the type 1 validation to true when the horizontal placement matched and false when
	 * the vertical one did. applyMove reads it when the swap fallback was allowed.
	 */
	private boolean lastAxis;
	/**
	 * Header bytes 7 to 10. parseHeader adds one when seeding a new game from stored data.
	 */
	public int moveCount;
	public int scoreMine;
	public int scoreTheirs;
	/**
	 * Per-type values set in setLimits and only read through the getters here. An unknown type
	 * leaves the previous values in place.
	 */
	public int baseLimit;
	public int maxLimit;
	public int altLimit;
	public int lowLimit;
	public int midLimit;
	/**
	 * Read by adjustCoords, where modes 1 and 2 replace the row count with a value derived from
	 * the column count before sizing.
	 */
	public int offsetMode;
	public float offsetValue;
	/**
	 * Fraction of the shuffled candidate edges dropped before scoring in type 3. For example, 0.6
	 * with 10 candidates drops 6 and keeps 4.
	 */
	private float dropRatio;
	/**
	 * True while a move has been applied but not confirmed; handleTouch and computeMove set it.
	 * evaluateTurn uses it to decide which side a stalemate or full board counts for, and getMoves
	 * uses it to choose the tentative list.
	 */
	private boolean undoPending = false;
	/**
	 * Type 4 only: set when the last move completed a box while other boxes are still empty. The
	 * searches then let the same side move again, and handleTouch keeps the move instead of
	 * undoing it.
	 */
	private boolean boxesRemain = false;

	/**
	 * Nonzero once checkResult has seen the end of the game. After that, checkResult returns it
	 * without judging the board again, so scores are counted once.
	 */
	public byte cachedResult;
	public byte cachedResultMirror;

	/**
	 * Last box visited by scanForLine, which is the first cell of a found line. endRow and endCol
	 * mark that line's last cell, and setupGame resets all four to -1.
	 */
	public int foundRow;
	public int foundCol;
	public int endRow;
	public int endCol;

	/**
	 * False until a board is set up or loaded, and again after deactivate. handleTouch ignores
	 * input while it is false.
	 */
	private boolean started = false;
	private int difficulty = 0;

	/**
	 * Used only by PathSet.pickRandomPath. The shuffles use the default source of Collections.
	 */
	Random random = new Random();

	/**
	 * Sizes set in allocateGrids: cells and boxes are rows by cols, lattice is rows+1 by cols+1,
	 * horizontalEdges is rows+1 by cols, and verticalEdges is rows by cols+1. Edge (r,c) therefore
	 * joins lattice points (r,c) and (r,c+1) when horizontal, or (r,c) and (r+1,c) when vertical.
	 */
	public byte[][] cells;
	public byte[][] boxes;
	public byte[][] lattice;
	public byte[][] horizontalEdges;
	public byte[][] verticalEdges;

	// Data for undo operations
	public Stack<byte[][]> boxHistory;
	/**
	 * applyMove pushes grid copies onto these stacks and undoMove pops them, each choosing stacks
	 * by game type. A change to one side must be mirrored in the other, or a pop will hit an empty
	 * stack or restore the wrong grid.
	 */
	public Stack<byte[][]> latticeHistory;
	public Stack<byte[][]> horizontalHistory;
	public Stack<byte[][]> verticalHistory;

	/**
	 * Each entry is {row, col, grid}, where grid 0 is boxes, 1 is horizontal edges and 2 is
	 * vertical edges, as applyMove records them. committedMoves come from stored data, while
	 * tentativeMoves collect moves applied since and are the only ones serialize writes.
	 */
	public List<byte[]> committedMoves = new ArrayList<byte[]>(2);
	public List<byte[]> tentativeMoves = new ArrayList<byte[]>(2);

	/**
	 * Set per game type by setSpans and only returned through the getters.
	 */
	public byte spanA;
	public byte spanB;
	/**
	 * Selects the variant for nearly every switch in this class. parseHeader overwrites it only
	 * when it is negative, so the type passed to setupGame normally wins.
	 */
	public byte gameType;
	public int rows;
	public int cols;

	// hold edge data for search function.
	private class Edge {
		/**
		 * A weight of 0 marks an edge as not yet converted by Path.normalizeEdges. The search
		 * methods overwrite it with a depth or a reply score.
		 */
		public Edge(int row, int col, boolean horizontal, int weight) {
			this.row = row;
			this.col = col;
			this.horizontal = horizontal;
			this.weight = weight;
		}

		public void set(int row, int col, boolean horizontal, int weight) {
			this.row = row;
			this.col = col;
			this.horizontal = horizontal;
			this.weight = weight;
		}

		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj == null || !Edge.class.isAssignableFrom(obj.getClass())) return false;
			Edge edge = (Edge)obj;
			if (row == edge.row && col == edge.col && horizontal == edge.horizontal) {
				result = true;
			}
			return result;
		}

		public int row;
		public int col;
		public boolean horizontal;
		public int weight;
	}

	/**
	 * Ordered chain of edges. Its natural order is by length, so Collections.sort puts the
	 * shortest chains first.
	 */
	private class Path implements Comparable {
		public Path() {
			edges = new ArrayList<Edge>();
		}

		public Path(Path other) {
			// ArrayList.clone copies the list but not the Edge objects. Paths built from one
			// another therefore share edges, and normalizeEdges changes every path that holds a
			// given edge.
			edges = (ArrayList<Edge>) other.edges.clone();
		}

		public int compareLength(Path other) {
			return (this.size() - other.size());
		}

		public Edge edgeAt(int index) {
			// Returns null past the end instead of throwing. After pruning, this is what callers
			// get from a path with no edges left.
			if (index < edges.size()) {
				return edges.get(index);
			} else {
				return null;
			}
		}

		public void pruneInvalid() {
			// Keeps only edges still free in the live grids. The index advances only when nothing
			// is removed, because removal shifts the next edge down. For example, [free, taken,
			// free] removes index 1 and then checks the former index 2 at index 1.
			Edge edge;
			int i = 0;
			int size = edges.size();
			while (i < size) {
				edge = edges.get(i);
				if (edge.horizontal) {
					if (horizontalEdges[edge.row][edge.col] != 0) {
						edges.remove(i);
						--size;
					} else {
						i++;
					}
				} else {
					if (verticalEdges[edge.row][edge.col] != 0) {
						edges.remove(i);
						--size;
					} else {
						i++;
					}
				}
			}

			Collections.shuffle(edges); // randomize order in case all are same
		}

		public void addEdge(Edge edge) {
			edges.add(edge);
		}

		public void normalizeEdges() {
			// Each edge with weight 0 becomes the crossing edge of the other orientation. A
			// horizontal edge (r,c) whose lattice point holds a player color becomes vertical
			// (r-1,c+1), and otherwise vertical (r,c). A vertical edge with a colored point
			// becomes horizontal (r+1,c-1), and otherwise horizontal (r,c). Setting weight to 1
			// stops a shared Edge from being converted twice when markAll visits several paths.
			for (Edge edge : edges) {
				if (edge.weight == 0) {
					int row = edge.row;
					int col = edge.col;
					boolean horizontal = edge.horizontal;
					if (horizontal) {
						if (lattice[row][col] == myColor
								|| lattice[row][col] == opponentColor) {
							row--;
							col++;
						}
					} else {
						if (lattice[row][col] == myColor
								|| lattice[row][col] == opponentColor) {
							row++;
							col--;
						}
					}
					horizontal = !horizontal;
					edge.row = row;
					edge.col = col;
					edge.horizontal = horizontal;
					edge.weight = 1;
				}
			}
		}

		public boolean containsEdge(Edge anEdge) {
			for (Edge edge : edges) {
				if (edge.equals(anEdge)) {
					return true;
				}
			}
			return false;
		}

		public int size() {
			return edges.size();
		}

		@Override
		public int compareTo(Object other) {
			return compareLength((Path) other);

		}

		public ArrayList<Edge> edges;
	}

	public class PathSet {

		public PathSet() {

		}

		public PathSet(Path aPath) {
			paths.add(aPath);
		}

		private int shortestThrough(Edge edge) {
			// Size of the shortest path in this set that contains the edge. If none contains it,
			// the result stays Integer.MAX_VALUE, which loses every comparison in pickCandidate.
			int shortest = Integer.MAX_VALUE; // any real path will be shorter
			int pathSize;
			for (Path path : paths) {
				pathSize = path.size();
				if (path.containsEdge(edge) && pathSize < shortest) {
					shortest = pathSize;
				}
			}
			return shortest;
		}

		public Edge pickCandidate(int pathLimit, PathSet other) {
			// Only paths of at most 2 * pathLimit edges count; with pathLimit 3, a 7-edge path is
			// skipped. The first edge seen seeds the result. Later edges from paths no longer than
			// the current result's path replace it when the other set has a strictly shorter path
			// through them. Returns null when no path qualifies.
			int maxSize;
			int pathSize;
			int otherShortest = 0;
			Edge edge;
			Edge result = null;
			boolean hasResult = false;
			maxSize = 0;
			for (Path path : paths) {
				pathSize = path.size();
				if (pathSize > pathLimit * 2) {
					continue;
				}
				for (int index = 0; index < pathSize; index++) {
					edge = path.edgeAt(index);
					if (!hasResult) {
						result = edge;
						otherShortest = other.shortestThrough(edge);
						maxSize = pathSize;
						hasResult = true;
					} else if (pathSize <= maxSize) {
						int shortest = other.shortestThrough(edge);
						if (shortest < otherShortest) {
							result = edge;
							otherShortest = shortest;
							maxSize = pathSize;
						}
					}
				}
			}
			return result;
		}

		public void merge(PathSet other) {
			// Ignores null, which searchChain returns when it finds no chain.
			if (other != null) {
				paths.addAll(other.paths);
			}
		}

		public boolean isEmpty() {
			return (paths.size() == 0);
		}

		public void pruneAll() {
			for (Path aPath : paths) {
				aPath.pruneInvalid();
			}
		}

		public void markAll() {
			for (Path aPath : paths) {
				aPath.normalizeEdges();
			}
		}

		public Edge findTwoEdgePath() {
			// Returns the first edge of the first path that has exactly two edges, or null. After
			// pruneAll, such a path is a chain that two free edges would complete.
			for (Path aPath : paths) {
				if (aPath.size() == 2) {
					return aPath.edgeAt(0);
				}
			}
			return null;
		}

		public Edge pickRandomPath() {
			// Expects sorted, non-empty paths. When the second path is at most one edge longer
			// than the first, for example sizes 3 and 4, a coin picks between them. With sizes 3
			// and 5 the first is taken.
			Edge result;
			if (paths.size() > 1
					&& paths.get(1).size() - paths.get(0).size() <= 1) {
				int pick = random.nextInt(2);
				result = paths.get(pick).edgeAt(0);
			} else {
				result = paths.get(0).edgeAt(0);
			}
			return result;
		}

		public void sortPaths() {
			// Shuffling before the stable sort leaves paths of equal length in random order.
			Collections.shuffle(paths);
			Collections.sort(paths);
		}

		public List<Path> paths = new ArrayList<Path>();
	}

	/**
	 * Runs searchChain from each start point in its index range and merges every chain found into
	 * its own PathSet, which the caller reads after join.
	 */
	private class SearchThread extends Thread {

		public SearchThread(CancelToken token) {
			cancelToken = token;
		}

		public void configure(PathSet aSet, byte aColor, byte[][] horizontalCopy,
				byte[][] verticalCopy, int start, int end) {
			resultSet = aSet;
			color = aColor;
			this.horizontalCopy = horizontalCopy;
			this.verticalCopy = verticalCopy;
			startIndex = start;
			endIndex = end;
		}

		@Override
		public void run() {
			// Color 1 starts from its lattice points on the top row and first follows vertical
			// edges. Any other color starts from the left column and follows horizontal edges.
			// Each start gets fresh grid copies and is skipped when the cancel token has fired.
			if (color == 1) {
				for (int col = startIndex; col < endIndex; col++) {
					if (lattice[0][col] == color) {
						if (cancelToken.isCancelled()) {
							return;
						}
						byte[][] aH = copyGrid(horizontalCopy);
						byte[][] aV = copyGrid(verticalCopy);
						resultSet.merge(searchChain(0, col, aH, aV, false,
								new Path(), new Path()));
					}
				}
			} else {
				for (int row = startIndex; row < endIndex; row++) {
					if (lattice[row][0] == color) {
						if (cancelToken.isCancelled()) {
							return;
						}
						byte[][] aH = copyGrid(horizontalCopy);
						byte[][] aV = copyGrid(verticalCopy);
						resultSet.merge(searchChain(row, 0, aH, aV, true,
								new Path(), new Path()));
					}
				}
			}
		}

		PathSet resultSet;
		byte color;
		byte[][] horizontalCopy;
		byte[][] verticalCopy;
		int startIndex;
		int endIndex;
		CancelToken cancelToken;
	}

	private class Outcome {
		/**
		 * kind uses the codes of searchMax. score is a depth or a move weight passed up the
		 * search.
		 */
		public int kind;
		public int score;

		public Outcome(int aCode, int aScore) {
			this.kind = aCode;
			this.score = aScore;
		}
	}

	// ///////////////////
	// Data for board storage and persistence.
	// ///////////////////

	// Saved board layout, as a byte array:
	// byte 0 game type, bytes 1 and 2 rows and columns,
	// bytes 3 and 4 player colors, byte 5 turn flag, byte 6 result code,
	// bytes 7-10 move count, 11-14 and 15-18 points of the two players,
	// bytes 19-22 name length followed by the UTF-8 name of the first player,
	// then the boxes, lattice, horizontal and vertical edge grids,
	// then a 4 byte count of moves and 3 bytes per move (row, column and grid).
	private int parseHeader(byte[] data, String aPlayerName, boolean advanceTurn) {

		// 23 bytes cover the header up to and including the name length field. The name and the
		// grids are checked later against their own lengths.
		if (data.length < 23) {
			throw new IllegalArgumentException("board data too short");
		}
		if (gameType < 0) {
			gameType = data[0];
		}
		// read board dimensions
		rows = data[1];
		cols = data[2];
		// Bytes are signed in Java, so a stored size above 127 reads as negative and is rejected
		// here.
		if (rows < 0 || cols < 0) {
			throw new IllegalArgumentException("invalid board dimensions");
		}
		moveCount = readInt(data, 7);
		// read player colors
		firstColor = data[3];
		secondColor = data[4];
		// read swap state
		swapped = (data[5] == 1);
		// read points
		pointsA = readInt(data, 11);
		pointsB = readInt(data, 15);
		// Seeding a new game from stored data counts one more move and flips the turn flag.
		if (advanceTurn) {
			moveCount++;
			swapped = !swapped;
		}

		// read names
		int nLen = readInt(data, 19);
		// The name must fit after the 23 header bytes. For example, a 30-byte array allows a name
		// of at most 7 bytes.
		if (nLen < 0 || nLen > data.length - 23) {
			throw new IllegalArgumentException("invalid name length");
		}
		try {
			storedName = new String(data, 23, nLen, "UTF-8");
			storedNameBytes = storedName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uce) {
		}
		// The local player is the first stored player when the names match, and the second
		// otherwise. Colors, scores and the turn flag are taken in that orientation.
		if (storedName.equals(aPlayerName)) {
			myColor = firstColor;
			opponentColor = secondColor;
			scoreMine = pointsA;
			scoreTheirs = pointsB;
			movesFirst = swapped;
		} else {
			opponentColor = firstColor;
			myColor = secondColor;
			scoreTheirs = pointsA;
			scoreMine = pointsB;
			movesFirst = !swapped;
		}
		// Offset of the first grid byte, which becomes dataOffset.
		return 23 + nLen;
	}

	/**
	 * Big-endian, as writeInt stores it; the lower three bytes are masked so that a byte at or
	 * above 0x80 does not set the higher bits, and every int reads back as written.
	 */
	private int readInt(byte array[], int offset) {
		return (array[offset] << 24) | ((array[offset + 1] & 0xFF) << 16)
				| ((array[offset + 2] & 0xFF) << 8) | (array[offset + 3] & 0xFF);

	}

	private void writeInt(int anInt, byte[] buffer, int offset) {
		// Big-endian, the order readInt expects. For example, 300 is written as 0, 0, 1, 44.
		buffer[offset] = (byte) ((anInt >> 24) & 0x000000FF);
		buffer[offset + 1] = (byte) ((anInt >> 16) & 0x000000FF);
		buffer[offset + 2] = (byte) ((anInt >> 8) & 0x000000FF);
		buffer[offset + 3] = (byte) (anInt & 0x000000FF);
	}

	// fill the inner edges of the board, leaving the border free
	private void fillEdges(byte aFill) {
		// Vertical edges skip the first and last column, and horizontal edges the first and last
		// row, so only inner edges are filled.
		for (int row = 0; row < verticalEdges.length; row++) {
			for (int col = 1; col < verticalEdges[row].length - 1; col++) {
				verticalEdges[row][col] = aFill;
			}
		}
		for (int row = 1; row < horizontalEdges.length - 1; row++) {
			for (int col = 0; col < horizontalEdges[row].length; col++) {
				horizontalEdges[row][col] = aFill;
			}
		}
	}

	private void fillGrid(byte[][] array, byte aFill) {
		for (int row = 0; row < array.length; row++) {
			for (int col = 0; col < array[row].length; col++) {
				array[row][col] = aFill;
			}
		}
	}

	private void fillLatticePattern() {
		// Even rows get 1 at odd columns and odd rows get 2 at even columns, leaving the rest
		// untouched. For example, row 0 of width 5 becomes 0 1 0 1 0, and row 1 becomes 2 0 2 0 2.
		for (int row = 0; row < lattice.length; row += 2) {
			for (int col = 1; col < lattice[row].length; col += 2) {
				lattice[row][col] = 1;
			}
		}
		for (int row = 1; row < lattice.length; row += 2) {
			for (int col = 0; col < lattice[row].length; col += 2) {
				lattice[row][col] = 2;
			}
		}
	}

	private void setLimits() {
		switch (gameType) {
		case 1:
			baseLimit = 4;
			maxLimit = 8;
			altLimit = 5;
			midLimit = 5;
			lowLimit = 6;
			offsetMode = 2;
			offsetValue = 1.0F;
			break;
		case 2:
			baseLimit = 3;
			maxLimit = 9;
			altLimit = 7;
			midLimit = 7;
			lowLimit = 4;
			offsetMode = 0;
			offsetValue = 0.0F;
			break;
		case 3:
			baseLimit = 4;
			maxLimit = 8;
			altLimit = 8;
			midLimit = 7;
			lowLimit = 7;
			offsetMode = 0;
			offsetValue = 0.0F;
			break;
		case 4:
			baseLimit = 2;
			maxLimit = 9;
			altLimit = 9;
			midLimit = 4;
			lowLimit = 4;
			offsetMode = 0;
			offsetValue = 0.0F;
			break;
		case 5:
			baseLimit = 9;
			maxLimit = 19;
			altLimit = 19;
			midLimit = 15;
			lowLimit = 15;
			offsetMode = 1;
			offsetValue = 0.0F;
			break;
		case 6:
			baseLimit = 5;
			maxLimit = 9;
			altLimit = 9;
			midLimit = 6;
			lowLimit = 6;
			offsetMode = 0;
			offsetValue = 0.0F;
			break;
		case 7:
			baseLimit = 5;
			maxLimit = 8;
			altLimit = 6;
			midLimit = 6;
			lowLimit = 6;
			offsetMode = 0;
			offsetValue = 0.0F;
			break;
		case 8:
			baseLimit = 3;
			maxLimit = 3;
			altLimit = 3;
			midLimit = 3;
			lowLimit = 3;
			offsetMode = 1;
			offsetValue = 0.0F;
			break;
		default:
			break;
		}
	}

	private void markCells() {
		// Only type 2 writes a cell value, at the top-left cell.
		switch (gameType) {
		case 2:
			cells[0][0] = 6;
			break;
		default:
			break;
		}
	}

	private void initLevelLayout() {
		// Runs after resetState has cleared every grid, so each type starts from zeros plus the
		// markers set here. Type 7 fills the lattice with BOX, then gives color 1 the point one
		// step in from the top-left and color 2 the point one step in from the bottom-right.
		switch (gameType) {
		case 1:
			fillLatticePattern();
			break;
		case 2:
			fillGrid(horizontalEdges, BOX);
			fillGrid(verticalEdges, BOX);
			break;
		case 3:
			fillGrid(lattice, BOX);
			break;
		case 4:
			fillGrid(lattice, BOX);
			break;
		case 5:
			fillGrid(horizontalEdges, BOX);
			fillGrid(verticalEdges, BOX);
			break;
		case 6:
			fillGrid(horizontalEdges, BOX);
			fillGrid(verticalEdges, BOX);
			break;
		case 7: {
			fillGrid(lattice, BOX);
			lattice[1][1] = 1;
			byte[] row = lattice[lattice.length - 2];
			row[row.length - 2] = 2;
			break;
		}
		case 8:
			fillEdges(BOX);
			break;
		default:
			break;
		}
	}

	private void setSpans() {
		// An unknown type leaves the previous spans.
		switch (gameType) {
		case 1:
			spanA = 3;
			spanB = 3;
			break;
		case 2:
			spanA = 3;
			spanB = 3;
			break;
		case 3:
			spanA = 3;
			spanB = 3;
			break;
		case 4:
			spanA = 7;
			spanB = 8;
			break;
		case 5:
		case 8:
			spanA = 5;
			spanB = 6;
			break;
		case 6:
			spanA = 5;
			spanB = 6;
			break;
		case 7:
			spanA = 3;
			spanB = 3;
			break;
		default:
			break;
		}
	}

	// restore the board state saved before the last applied move
	private void undoMove() {
		// Clears every tentative move record, not only the last move's. The stacks popped must
		// match the ones applyMove pushed for the same type. Type 3 chooses by myColor, so colors
		// must be as they were when the move was applied. For type 4, undoPending and boxesRemain
		// stay true while older box states remain on the stack.
		tentativeMoves.clear();
		switch (gameType) {
		case 1:
			horizontalEdges = horizontalHistory.pop();
			verticalEdges = verticalHistory.pop();
			break;
		case 2:
			boxes = boxHistory.pop();
			break;
		case 3:
			if (myColor == 1) {
				verticalEdges = verticalHistory.pop();
			} else {
				horizontalEdges = horizontalHistory.pop();
			}
			break;
		case 4:
			boxes = boxHistory.pop();
			horizontalEdges = horizontalHistory.pop();
			verticalEdges = verticalHistory.pop();
			if (!boxHistory.isEmpty()) {
				undoPending = true;
				boxesRemain = true;
			} else {
				undoPending = false;
				boxesRemain = false;
			}
			break;
		case 5:
		case 8:
			boxes = boxHistory.pop();
			break;
		case 6:
			boxes = boxHistory.pop();
			break;
		case 7:
			lattice = latticeHistory.pop();
			horizontalEdges = horizontalHistory.pop();
			verticalEdges = verticalHistory.pop();
			break;
		default:
			break;
		}
	}

	private void loadState(byte[] data, int startIndex, String name) {
		// The result byte and the points are oriented as in parseHeader, so cachedResult always
		// belongs to the local player.
		encodedResult = data[6];
		if (storedName.equals(name)) {
			cachedResult = encodedResult;
			cachedResultMirror = mirrorResult(cachedResult);
		} else {
			cachedResultMirror = encodedResult;
			cachedResult = mirrorResult(cachedResultMirror);
		}
		pointsA = readInt(data, 11);
		pointsB = readInt(data, 15);
		if (storedName.equals(name)) {
			scoreMine = pointsA;
			scoreTheirs = pointsB;
		} else {
			scoreTheirs = pointsA;
			scoreMine = pointsB;
		}
		int index = startIndex;
		// Grids are read in the order serialize writes them, each sized by allocateGrids, so rows
		// and cols must match the stored data.
		index = readGrid(boxes, data, index);
		index = readGrid(lattice, data, index);
		index = readGrid(horizontalEdges, data, index);
		index = readGrid(verticalEdges, data, index);
		int count = readInt(data, index);
		// Each move takes 3 bytes after the 4-byte count. For example, 10 bytes left after the
		// count allow at most 3 moves.
		if (count < 0 || count > (data.length - index - 4) / 3) {
			throw new IllegalArgumentException("invalid move count");
		}
		// Appends to committedMoves, so callers clear the list first, as loadMoves and setupGame
		// do.
		for (int i = 0; i < count; i++) {
			committedMoves.add(new byte[3]);
		}
		copyIntoLists(committedMoves, data, index + 4);
	}

	private int copyIntoLists(List<byte[]> lists, byte[] array, int offset) {
		// Fills arrays that already exist with the length they have, and returns the index after
		// the last byte read.
		int index = offset;
		for (int moveSet = 0; moveSet < lists.size(); moveSet++) {
			byte[] move = lists.get(moveSet);
			for (int moveIndex = 0; moveIndex < move.length; moveIndex++) {
				move[moveIndex] = array[index];
				index++;
			}
		}
		return index;
	}

	private int readGrid(byte[][] grid, byte[] array, int offset) {
		// Row-major. Returns the index just past the grid, so the four grids can be chained.
		int index = offset;
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				grid[row][col] = array[index];
				index++;
			}
		}
		return index;
	}

	private int writeGrid(byte[] buffer, byte[][] grid, int offset) {
		// Row-major, like readGrid, and returns the next free index.
		int index = offset;
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				buffer[index] = grid[row][col];
				index++;
			}
		}
		return index;
	}

	private int copyBytes(byte[] buffer, byte[] source, int offset) {
		int index = offset;
		for (int i = 0; i < source.length; i++) {
			buffer[index] = source[i];
			index++;
		}
		return index;
	}

	private int writeLists(byte[] buffer, List<byte[]> lists, int offset) {
		int index = offset;
		for (int moveSet = 0; moveSet < lists.size(); moveSet++) {
			byte[] move = lists.get(moveSet);
			for (int moveIndex = 0; moveIndex < move.length; moveIndex++) {
				buffer[index] = move[moveIndex];
				index++;
			}
		}
		return index;
	}

	public byte[] serialize() {
		// Returns null before any grids exist.
		if (boxes == null) {
			return null;
		}

		// Size is dataOffset, plus the four grids, plus a 4-byte count and 3 bytes per tentative
		// move. For example, a 3x3 board with a 4-byte name gives 27 + 9 + 16 + 12 + 12 + 4 = 80,
		// plus 3 per move. Committed moves are not written.
		byte[] result = new byte[dataOffset + boxes.length * boxes[0].length
				+ lattice.length * lattice[0].length
				+ horizontalEdges.length * horizontalEdges[0].length
				+ verticalEdges.length * verticalEdges[0].length + 4
				+ tentativeMoves.size() * 3];
		result[0] = gameType;
		result[3] = firstColor;
		result[4] = secondColor;
		result[5] = (byte) (swapped ? 1 : 0);
		writeInt(moveCount, result, 7);
		// convert results and points to order required by file
		if (storedName.equals(playerName)) {
			encodedResult = cachedResult;
			pointsA = scoreMine;
			pointsB = scoreTheirs;
		} else {
			encodedResult = cachedResultMirror;
			pointsA = scoreTheirs;
			pointsB = scoreMine;
		}
		result[6] = encodedResult;
		writeInt(pointsA, result, 11);
		writeInt(pointsB, result, 15);
		// write names
		int nLen = storedNameBytes.length;
		writeInt(nLen, result, 19);
		copyBytes(result, storedNameBytes, 23);

		// Sizes are cast to bytes and read back signed, so parseHeader rejects values above 127.
		result[1] = (byte) rows;
		result[2] = (byte) cols;

		int index = dataOffset;
		index = writeGrid(result, boxes, index);
		index = writeGrid(result, lattice, index);
		index = writeGrid(result, horizontalEdges, index);
		index = writeGrid(result, verticalEdges, index);
		writeInt(tentativeMoves.size(), result, index);
		index += 4;
		writeLists(result, tentativeMoves, index);

		return result;
	}

	// //////////////
	// Methods for setting grid coordinates to different representations
	// /////////////

	private int[] adjustCoords(int row, int col) {
		// Maps the requested size to grid rows and cols. Modes 1 and 2 first replace row with a
		// value derived from col, type 1 then sets both from col, and types 3 and 7 subtract one
		// from each. For example, newGame(5, 5) in type 3 gives 4 by 4.
		if (offsetMode == 2) { // lattice
			row = col + (int) (offsetValue);
		} else if (offsetMode == 1) { // boxes
			row = col;
		}
		switch (gameType) {
		case 1:
			row = col * 2;
			col = row;
			break;
		case 3:
		case 7:
			row--;
			col--;
			break;
		default:
			break;
		}
		return new int[] { row, col };
	}

	private void setDimensions(int row, int col) {
		// rows and cols set here are what resetState passes to allocateGrids.
		int[] dims = adjustCoords(row, col);
		rows = dims[0];
		cols = dims[1];
	}

	private boolean inRange(int value, int top) {
		boolean result = true;
		// Half-open range: 0 is allowed, and top is not.
		if (value < 0 || value >= top) {
			result = false;
		}
		return result;
	}

	private boolean canPlaceVertical(int row, int col) {
		// Free only when no edge touches it: not the vertical edges above and below in its column,
		// nor the four horizontal edges meeting its two ends. Neighbours outside a grid are
		// ignored, so edges on the border have fewer tests.
		boolean result = true;
		if (verticalEdges[row][col] != 0) {
			result = false;
		}
		int test = row - 1;
		if (inRange(test, verticalEdges.length)) {
			result = result && (verticalEdges[test][col] == 0);
		}
		test = row + 1;
		if (inRange(test, verticalEdges.length)) {
			result = result && (verticalEdges[test][col] == 0);
		}
		if (inRange(row, horizontalEdges.length)
				&& inRange(col, horizontalEdges[0].length)) {
			result = result && (horizontalEdges[row][col] == 0);
		}
		test = row + 1;
		if (inRange(test, horizontalEdges.length)
				&& inRange(col, horizontalEdges[0].length)) {
			result = result && (horizontalEdges[test][col] == 0);
		}
		test = col - 1;
		if (inRange(row, horizontalEdges.length)
				&& inRange(test, horizontalEdges[0].length)) {
			result = result && (horizontalEdges[row][test] == 0);
		}
		test = row + 1;
		int test2 = col - 1;
		if (inRange(test, horizontalEdges.length)
				&& inRange(test2, horizontalEdges[0].length)) {
			result = result && (horizontalEdges[test][test2] == 0);
		}
		return result;
	}

	private boolean canPlaceHorizontal(int row, int col) {
		// Mirror of canPlaceVertical: the horizontal edges left and right in its row and the four
		// vertical edges meeting its ends must all be free.
		boolean result = true;
		if (horizontalEdges[row][col] != 0) {
			result = false;
		}
		int test = col - 1;
		if (inRange(test, horizontalEdges[0].length)) {
			result = result && (horizontalEdges[row][test] == 0);
		}
		test = col + 1;
		if (inRange(test, horizontalEdges[0].length)) {
			result = result && (horizontalEdges[row][test] == 0);
		}
		if (inRange(row, verticalEdges.length)
				&& inRange(col, verticalEdges[0].length)) {
			result = result && (verticalEdges[row][col] == 0);
		}
		test = col + 1;
		if (inRange(row, verticalEdges.length)
				&& inRange(test, verticalEdges[0].length)) {
			result = result && (verticalEdges[row][test] == 0);
		}
		test = row - 1;
		if (inRange(test, verticalEdges.length)
				&& inRange(col, verticalEdges[0].length)) {
			result = result && (verticalEdges[test][col] == 0);
		}
		test = row - 1;
		int test2 = col + 1;
		if (inRange(test, verticalEdges.length)
				&& inRange(test2, verticalEdges[0].length)) {
			result = result && (verticalEdges[test][test2] == 0);
		}
		return result;
	}

	// check for possible two edge fill when vertical
	private boolean isTrapVertical(int row, int col, byte controller,
			byte controlled) {
		// The edge is legal when one end is a controller point and the point two steps along the
		// same column is also the controller's. Neither horizontal edge crossing the middle point
		// may hold the controlled color, and out-of-grid crossings count as clear. If the
		// controller point is at row, the far point is row+2 and the crossing row is row+1. If it
		// is at row+1, the far point is row-1 and the crossing row is row.
		boolean result = false;
		if (verticalEdges[row][col] == EMPTY) {
			if (lattice[row][col] == controller) {
				if (row + 2 < lattice.length
						&& lattice[row + 2][col] == controller) {
					// check for edges set in between
					int test = col - 1;
					int next = row + 1;
					if (test < 0 || test >= horizontalEdges[0].length
							|| horizontalEdges[next][test] != controlled) {
						if (col < 0 || col >= horizontalEdges[0].length
								|| horizontalEdges[next][col] != controlled) {
							result = true;
						}
					}
				}
			} else if (lattice[row + 1][col] == controller) {
				if (row - 1 >= 0 && lattice[row - 1][col] == controller) {
					// check for edges set in between
					int test = col - 1;
					if (test < 0 || test >= horizontalEdges[0].length
							|| horizontalEdges[row][test] != controlled) {
						if (col < 0 || col >= horizontalEdges[0].length
								|| horizontalEdges[row][col] != controlled) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	// check for possible two edge fill when horizontal
	private boolean isTrapHorizontal(int row, int col, byte controller,
			byte controlled) {
		// Same rule along a row: controller points at col and col+2 with the crossing vertical
		// edges at column col+1, or points at col+1 and col-1 with the crossings at column col.
		// The crossings are checked in rows row-1 and row.
		boolean result = false;
		if (horizontalEdges[row][col] == EMPTY) {
			if (lattice[row][col] == controller) {
				if (col + 2 < lattice[0].length
						&& lattice[row][col + 2] == controller) {
					// check for edges set in between
					int test = col + 1;
					int next = row - 1;
					if (next < 0 || next >= verticalEdges.length
							|| verticalEdges[next][test] != controlled) {
						if (row < 0 || row >= verticalEdges.length
								|| verticalEdges[row][test] != controlled) {
							result = true;
						}
					}
				}
			} else if (lattice[row][col + 1] == controller) {
				if (col - 1 >= 0 && lattice[row][col - 1] == controller) {
					// check for edges set in between
					int next = row - 1;
					if (next < 0 || next >= verticalEdges.length
							|| verticalEdges[next][col] != controlled) {
						if (row < 0 || row >= verticalEdges.length
								|| verticalEdges[row][col] != controlled) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/*
	 * Basic move placement validation. True means the move is legal.
	 */
	private boolean isValidPlacement(int boxRow, int boxCol, int hRow,
			int hCol, int vRow, int vCol, boolean horizontal) {
		// Checks for the moving side with no swap fallback.
		return isValidPlacement(boxRow, boxCol, hRow, hCol, vRow, vCol, horizontal,
				false, myColor, opponentColor);
	}

	private boolean isValidPlacement(int boxRow, int boxCol, int hRow,
			int hCol, int vRow, int vCol, boolean horizontal,
			boolean isSwapChoice, byte controller, byte controlled) {
		boolean isIllegal = false;
		switch (gameType) {
		case 1:
			// In type 1 horizontal picks the axis tried first; with isSwapChoice the other axis is
			// tried as a fallback. lastAxis records which one matched so applyMove can place the
			// same one.
			if (horizontal) {
				if (isTrapHorizontal(hRow, hCol, controller, controlled)) {
					lastAxis = true;
				} else if (isSwapChoice
						&& isTrapVertical(vRow, vCol, controller, controlled)) {
					lastAxis = false;
				} else {
					isIllegal = true;
				}
			} else {
				if (isTrapVertical(vRow, vCol, controller, controlled)) {
					lastAxis = false;
				} else if (isSwapChoice
						&& isTrapHorizontal(hRow, hCol, controller, controlled)) {
					lastAxis = true;
				} else {
					isIllegal = true;
				}
			}
			break;
		case 2:
			if ((boxes[boxes.length - 1][boxes[boxes.length - 1].length - 1] == EMPTY)
					&& boxRow == 0 && boxCol == 0) {
				isIllegal = true;
			} else {
				if (boxes[boxRow][boxCol] != EMPTY) {
					isIllegal = true;
				} else {
					isIllegal = false;
				}
			}
			break;
		case 3:
			if (controller == 1) {
				isIllegal = !canPlaceVertical(vRow, vCol);
			} else {
				isIllegal = !canPlaceHorizontal(hRow, hCol);
			}
			break;
		case 4:
			if (horizontal) {
				if (horizontalEdges[hRow][hCol] != EMPTY) {
					isIllegal = true;
				} else {
					isIllegal = false;
				}
			} else {
				if (verticalEdges[vRow][vCol] != EMPTY) {
					isIllegal = true;
				} else {
					isIllegal = false;
				}
			}
			break;
		case 5:
		case 8:
			if (boxes[boxRow][boxCol] != EMPTY) {
				isIllegal = true;
			} else {
				isIllegal = false;
			}
			break;
		case 6:
			if (boxes[boxRow][boxCol] != EMPTY) {
				isIllegal = true;
			} else {
				isIllegal = false;
			}
			break;
		case 7:
			if (horizontal) {
				isIllegal = !isHorizontalPattern(hRow, hCol, controller);
			} else {
				isIllegal = !isVerticalPattern(vRow, vCol, controller);
			}
			break;
		default:
			isIllegal = true;
			break;

		}
		return (!isIllegal);
	}

	private boolean isValidPlacement(int boxRow, int boxCol, int hRow, int hCol,
			int vRow, int vCol, boolean horizontal, boolean swapChoice) {
		return isValidPlacement(boxRow, boxCol, hRow, hCol, vRow, vCol, horizontal,
				swapChoice, myColor, opponentColor);
	}

	private boolean isValidPlacement(int boxRow, int boxCol, int hRow, int hCol,
			int vRow, int vCol, boolean horizontal, byte controller, byte controlled) {
		return isValidPlacement(boxRow, boxCol, hRow, hCol, vRow, vCol, horizontal,
				false, controller, controlled);
	}

	private boolean isValidPlacement(int row, int col, boolean horizontal) {
		// Uses one row and column for box, horizontal and vertical coordinates alike. Each type
		// reads only the pair it needs, so callers pass edge positions or box positions as the
		// type expects.
		return isValidPlacement(row, col, row, col, row, col, horizontal, false,
				myColor, opponentColor);
	}

	private boolean isValidPlacement(int row, int col, boolean horizontal,
			byte controller, byte controlled) {
		return isValidPlacement(row, col, row, col, row, col, horizontal, false,
				controller, controlled);
	}

	private boolean containsEdge(List<Edge> edges, int row, int col,
			boolean horizontal) {
		for (Edge edge : edges) {
			if (edge.row == row && edge.col == col
					&& edge.horizontal == horizontal) {
				return true;
			}
		}
		return false;
	}

	private int scanForLine(int aSpan) {
		// Scans boxes row-major for aSpan equal nonzero boxes in a row, down-right, down or
		// down-left. It returns 1 for myColor, 2 for another color, 3 when no line is found and no
		// box is empty, and 0 otherwise. Diagonals are tried only where the horizontal fits as
		// well.
		int aResult = 0;
		boolean isComplete = true;
		int rows = boxes.length;
		int cols;
		for (int row = 0; row < rows; row++) {
			cols = boxes[row].length;
			for (int col = 0; col < cols; col++) {
				byte aColor = boxes[row][col];
				// Updated for every box visited, so after a miss they hold the last box scanned.
				foundRow = row;
				foundCol = col;
				if (aColor == 0) {
					isComplete = false;
					continue;
				}
				if (col + aSpan <= cols) {
					// check horizontal
					int j = 1;
					while (j < aSpan) {
						if (aColor != boxes[row][col + j]) {
							break;
						}
						if (j == aSpan - 1) {
							// A run whose next box also has the same color is not reported from
							// this start. For example, with aSpan 3, boxes X X X X give no line
							// from the first X.
							if (col + aSpan < cols
									&& aColor == boxes[row][col + aSpan]) {
								break; // avoid (n+1) lines
							}
							endRow = row;
							endCol = col + j;
							aResult = (aColor == myColor ? 1 : 2);
							return aResult;
						}
						j++;
					}
					// check diagonal
					if (row + aSpan <= rows) {
						j = 1;
						while (j < aSpan) {
							if (aColor != boxes[row + j][col + j]) {
								break;
							}
							if (j == aSpan - 1) {
								if (col + aSpan < cols
										&& row + aSpan < rows
										&& aColor == boxes[row + aSpan][col
												+ aSpan]) {
									break; // avoid (n+1) lines
								}
								endRow = row + j;
								endCol = col + j;
								aResult = (aColor == myColor ? 1 : 2);
								return aResult;
							}
							j++;
						}
					}
				}
				if (row + aSpan <= rows) {
					// check vertical
					int j = 1;
					while (j < aSpan) {
						if (aColor != boxes[row + j][col]) {
							break;
						}
						if (j == aSpan - 1) {
							if (row + aSpan < rows
									&& aColor == boxes[row + aSpan][col]) {
								break; // avoid (n+1) lines
							}
							endRow = row + j;
							endCol = col;
							aResult = (aColor == myColor ? 1 : 2);
							return aResult;
						}
						j++;
					}
					// check x to left
					if (col >= aSpan - 1) {
						// Needs aSpan - 1 columns to the left. For example, aSpan 3 needs col >=
						// 2.
						j = 1;
						while (j < aSpan) {
							if (aColor != boxes[row + j][col - j]) {
								break;
							}
							if (j == aSpan - 1) {
								if (row + aSpan < rows && col >= aSpan
										&& aColor == boxes[row + aSpan][col
												- aSpan]) {
									break; // avoid (n+1) lines
								}
								endRow = row + j;
								endCol = col - j;
								aResult = (aColor == myColor ? 1 : 2);
								return aResult;
							}
							j++;
						}
					}
				}
			}
		}
		if (isComplete) {
			aResult = 3; // draw or stalemate
		}
		return aResult;
	}

	private void allocateGrids(int rows, int cols) {
		// Fresh history stacks drop all undo data from any earlier game.
		cells = new byte[rows][cols];
		boxes = new byte[rows][cols];
		lattice = new byte[rows + 1][cols + 1];
		horizontalEdges = new byte[rows + 1][cols];
		verticalEdges = new byte[rows][cols + 1];
		boxHistory = new Stack<byte[][]>();
		latticeHistory = new Stack<byte[][]>();
		horizontalHistory = new Stack<byte[][]>();
		verticalHistory = new Stack<byte[][]>();
	}

	// apply a move to the board, saving the previous state for undo
	private void applyMove(int row, int col, int hRow, int hCol, int vRow,
			int vCol, boolean horizontal) {
		// Plain placement without the swap fallback, as the search and computeMove use it.
		applyMove(row, col, hRow, hCol, vRow, vCol, horizontal, false);
	}

	private void applyMove(int row, int col, int hRow, int hCol, int vRow,
			int vCol, boolean horizontal, boolean swapChoice) {
		// Each branch pushes copies of the grids it will change before changing them, matching the
		// pops in undoMove, and records {row, col, grid} in tentativeMoves.
		switch (gameType) {
		case 1:
			horizontalHistory.push(copyGrid(horizontalEdges));
			verticalHistory.push(copyGrid(verticalEdges));
			// When the swap fallback chose the axis, lastAxis decides instead of horizontal; each
			// placed move also fills the next edge in line, forward from a point of myColor and
			// backward otherwise.
			if (swapChoice ? !lastAxis : !horizontal) {
				// A type 1 move fills two segments in line. For a vertical move, the record holds
				// the upper segment's row; for a horizontal move, the left segment's column.
				verticalEdges[vRow][vCol] = myColor;
				if (lattice[vRow][vCol] == myColor) {
					verticalEdges[vRow + 1][vCol] = myColor;
					tentativeMoves.add(new byte[] { (byte) vRow,
							(byte) vCol, 2 });
				} else {
					verticalEdges[vRow - 1][vCol] = myColor;
					tentativeMoves.add(new byte[] { (byte) (vRow - 1),
							(byte) vCol, 2 });
				}
			} else {
				horizontalEdges[hRow][hCol] = myColor;
				if (lattice[hRow][hCol] == myColor) {
					horizontalEdges[hRow][hCol + 1] = myColor;
					tentativeMoves.add(new byte[] { (byte) hRow, (byte) hCol, 1 });
				} else {
					horizontalEdges[hRow][hCol - 1] = myColor;
					tentativeMoves.add(new byte[] { (byte) hRow, (byte) (hCol - 1), 1 });
				}
			}
			break;
		case 2:
			boxHistory.push(copyGrid(boxes));
			tentativeMoves.add(new byte[] { (byte) row, (byte) col, 0 });
			// Fills every empty box from row,col to the bottom-right corner. For example, on 3x3 a
			// move at (1,1) takes (1,1), (1,2), (2,1) and (2,2) where they are empty.
			for (int i = row; i < boxes.length; i++) {
				for (int j = col; j < boxes[i].length; j++) {
					if (boxes[i][j] == 0) {
						boxes[i][j] = myColor;
					}
				}
			}
			break;
		case 3:
			// Color 1 plays vertical edges and other colors play horizontal ones, matching the
			// type 3 branches of isValidPlacement and undoMove.
			if (myColor == 1) {
				verticalHistory.push(copyGrid(verticalEdges));
				verticalEdges[vRow][vCol] = myColor;
				tentativeMoves.add(new byte[] { (byte) vRow, (byte) vCol, 2 });
			} else {
				horizontalHistory.push(copyGrid(horizontalEdges));
				horizontalEdges[hRow][hCol] = myColor;
				tentativeMoves.add(new byte[] { (byte) hRow, (byte) hCol, 1 });
			}
			break;
		case 4:
			boxHistory.push(copyGrid(boxes));
			horizontalHistory.push(copyGrid(horizontalEdges));
			verticalHistory.push(copyGrid(verticalEdges));
			// Cleared first so that it reflects only the boxes this move completes.
			if (boxesRemain) {
				boxesRemain = false;
			}
			if (horizontal) {
				horizontalEdges[hRow][hCol] = myColor;
				tentativeMoves.add(new byte[] { (byte) hRow, (byte) hCol, 1 });
				// Checks the box above the edge: its top edge and both side edges must be set. A
				// completed box gets the mover's color, and boxesRemain grants another move while
				// empty boxes remain.
				if (hRow > 0 && horizontalEdges[hRow - 1][hCol] != 0
						&& verticalEdges[hRow - 1][hCol] != 0
						&& verticalEdges[hRow - 1][hCol + 1] != 0) {
					boxes[hRow - 1][hCol] = myColor;
					tentativeMoves
							.add(new byte[] { (byte) (hRow - 1), (byte) hCol, 0 });
					boxesRemain = !allBoxesFilled();
				}
				// Checks the box below the edge with its bottom and both side edges.
				if (hRow < horizontalEdges.length - 1
						&& horizontalEdges[hRow + 1][hCol] != 0
						&& verticalEdges[hRow][hCol] != 0
						&& verticalEdges[hRow][hCol + 1] != 0) {
					boxes[hRow][hCol] = myColor;
					tentativeMoves.add(new byte[] { (byte) hRow, (byte) hCol, 0 });
					boxesRemain = !allBoxesFilled();
				}
			} else {
				verticalEdges[vRow][vCol] = myColor;
				tentativeMoves.add(new byte[] { (byte) vRow, (byte) vCol, 2 });
				// Checks the box to the left of the vertical edge, using its left edge and its top
				// and bottom edges.
				if (vCol > 0 && verticalEdges[vRow][vCol - 1] != 0
						&& horizontalEdges[vRow][vCol - 1] != 0
						&& horizontalEdges[vRow + 1][vCol - 1] != 0) {
					boxes[vRow][vCol - 1] = myColor;
					tentativeMoves.add(new byte[] { (byte) vRow,
							(byte) (vCol - 1), 0 });
					boxesRemain = !allBoxesFilled();
				}
				// Checks the box to the right of the vertical edge in the same way.
				if (vCol < verticalEdges[vRow].length - 1
						&& verticalEdges[vRow][vCol + 1] != 0
						&& horizontalEdges[vRow][vCol] != 0
						&& horizontalEdges[vRow + 1][vCol] != 0) {
					boxes[vRow][vCol] = myColor;
					tentativeMoves.add(new byte[] { (byte) vRow,
							(byte) vCol, 0 });
					boxesRemain = !allBoxesFilled();
				}
			}
			break;
		case 5:
		case 8:
			boxHistory.push(copyGrid(boxes));
			boxes[row][col] = myColor;
			tentativeMoves.add(new byte[] { (byte) row, (byte) col, 0 });
			break;
		case 6:
			boxHistory.push(copyGrid(boxes));
			boxes[row][col] = myColor;
			tentativeMoves.add(new byte[] { (byte) row, (byte) col, 0 });
			// After taking the box, each of the up to eight neighbouring boxes inside the grid is
			// set to 4, so none of them counts as empty any more.
			int tRow = row - 1;
			int bRow = row + 1;
			int lCol = col - 1;
			int rCol = col + 1;
			setCellIfInBounds(boxes, tRow, lCol, (byte) 4);
			setCellIfInBounds(boxes, tRow, col, (byte) 4);
			setCellIfInBounds(boxes, tRow, rCol, (byte) 4);
			setCellIfInBounds(boxes, row, lCol, (byte) 4);
			setCellIfInBounds(boxes, row, rCol, (byte) 4);
			setCellIfInBounds(boxes, bRow, lCol, (byte) 4);
			setCellIfInBounds(boxes, bRow, col, (byte) 4);
			setCellIfInBounds(boxes, bRow, rCol, (byte) 4);
			break;
		case 7:
			latticeHistory.push(copyGrid(lattice));
			horizontalHistory.push(copyGrid(horizontalEdges));
			verticalHistory.push(copyGrid(verticalEdges));
			// Places the edge and updates both lattice points it joins. A point already of myColor
			// becomes 4, and any other point becomes myColor.
			if (horizontal) {
				horizontalEdges[hRow][hCol] = myColor;
				tentativeMoves.add(new byte[] { (byte) hRow, (byte) hCol, 1 });
				if (lattice[hRow][hCol] == myColor) {
					lattice[hRow][hCol] = 4;
				} else {
					lattice[hRow][hCol] = myColor;
				}
				if (lattice[hRow][hCol + 1] == myColor) {
					lattice[hRow][hCol + 1] = 4;
				} else {
					lattice[hRow][hCol + 1] = myColor;
				}

			} else {
				verticalEdges[vRow][vCol] = myColor;
				tentativeMoves.add(new byte[] { (byte) vRow, (byte) vCol, 2 });
				if (lattice[vRow][vCol] == myColor) {
					lattice[vRow][vCol] = 4;
				} else {
					lattice[vRow][vCol] = myColor;
				}
				if (lattice[vRow + 1][vCol] == myColor) {
					lattice[vRow + 1][vCol] = 4;
				} else {
					lattice[vRow + 1][vCol] = myColor;
				}
			}
			break;
		default:
			break;
		}
	}

	private boolean allBoxesFilled() {
		// Returns false at the first empty box.
		for (int row = 0; row < boxes.length; row++) {
			for (int col = 0; col < boxes[row].length; col++) {
				if (boxes[row][col] == EMPTY) {
					return false;
				}
			}
		}
		return true;
	}

	private void resetState(boolean seeded) {
		// Clears grids before markCells and initLevelLayout so their markers are not wiped. With
		// seeded true, the header values from parseHeader are kept. With seeded false, the local
		// player becomes the first stored player with color 1, no points and swapped set, which
		// needs playerNameBytes from setupGame.
		started = true;
		undoPending = false;
		boxesRemain = false;
		allocateGrids(rows, cols);

		committedMoves.clear();
		tentativeMoves.clear();
		fillGrid(cells, EMPTY);
		fillGrid(boxes, EMPTY);
		fillGrid(lattice, EMPTY);
		fillGrid(horizontalEdges, EMPTY);
		fillGrid(verticalEdges, EMPTY);
		markCells();
		initLevelLayout();

		if (!seeded) {
			dataOffset = playerNameBytes.length + 23;
			swapped = true;
			firstColor = 1;
			secondColor = 2;
			pointsA = 0;
			pointsB = 0;
			moveCount = 0;
			storedName = playerName;
			storedNameBytes = playerNameBytes;
			movesFirst = swapped;
			myColor = firstColor;
			opponentColor = secondColor;
			scoreMine = pointsA;
			scoreTheirs = pointsB;
		}
	}

	private boolean noFreePattern(byte color) {
		// True only when the color has no free edge matching either pattern.
		for (int row = 0; row < horizontalEdges.length; row++) {
			for (int col = 0; col < horizontalEdges[row].length; col++) {
				if (isHorizontalPattern(row, col, color)) {
					return false;
				}
			}
		}
		// found no free horizontal pattern
		for (int row = 0; row < verticalEdges.length; row++) {
			for (int col = 0; col < verticalEdges[row].length; col++) {
				if (isVerticalPattern(row, col, color)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isHorizontalPattern(int row, int col, byte color) {
		// A free edge with the color at one end and BOX at the other. col + 1 stays inside the
		// lattice, which is one column wider than the horizontal grid.
		return (horizontalEdges[row][col] == EMPTY && ((lattice[row][col] == color && lattice[row][col + 1] == BOX) || (lattice[row][col] == BOX && lattice[row][col + 1] == color)));
	}

	private boolean isVerticalPattern(int row, int col, byte color) {
		// Vertical form of isHorizontalPattern. row + 1 stays inside the lattice, which is one row
		// taller than the vertical grid.
		return (verticalEdges[row][col] == EMPTY && ((lattice[row][col] == color && lattice[row + 1][col] == BOX) || (lattice[row][col] == BOX && lattice[row + 1][col] == color)));
	}

	private boolean noVerticalMovesLeft() {
		// Returns false at the first vertical edge that canPlaceVertical allows.
		for (int row = 0; row < verticalEdges.length; row++) {
			for (int col = 0; col < verticalEdges[row].length; col++) {
				if (canPlaceVertical(row, col)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean noHorizontalMovesLeft() {
		// Horizontal form of noVerticalMovesLeft.
		for (int row = 0; row < horizontalEdges.length; row++) {
			for (int col = 0; col < horizontalEdges[row].length; col++) {
				if (canPlaceHorizontal(row, col)) {
					return false;
				}
			}
		}
		return true;
	}

	// 0 while the game goes on, 1 when this side wins, 2 when the opponent
	// wins, 3 on a draw
	private int evaluateTurn() {
		// Each type reads the board after a move. undoPending tells it whether the side that just
		// moved is the one whose opponent must be checked.
		int result = 0;
		switch (gameType) {
		case 1: {
			// detect a chain of edges crossing the board
			byte[][] horizontalCopy = copyGrid(horizontalEdges);
			byte[][] verticalCopy = copyGrid(verticalEdges);
			for (int col = 0; col < lattice[0].length; col++) {
				byte color = lattice[0][col];
				if (color != myColor && color != opponentColor) {
					continue;
				}
				if (isChainLink(0, col, horizontalCopy, verticalCopy, false)) {
					return color == myColor ? 1 : 2;
				}
			}
			for (int row = 0; row < lattice.length; row++) {
				byte color = lattice[row][0];
				if (color != myColor && color != opponentColor) {
					continue;
				}
				if (isChainLink(row, 0, horizontalCopy, verticalCopy, true)) {
					return color == myColor ? 1 : 2;
				}
			}
			break;
		}
		case 2:
			// Whoever holds the top-left box loses: if the opponent holds it this side wins, and
			// if this side holds it the opponent wins.
			if (boxes[0][0] == opponentColor) {
				return 1;
			}
			if (boxes[0][0] == myColor) {
				return 2;
			}
			break;
		case 3:
			// With a move pending, this side wins when the opponent's orientation has no legal
			// edge left. Otherwise this side loses when its own orientation has none.
			if (myColor == 1) { // using vertical lines in lattice
				if (undoPending) {
					if (noHorizontalMovesLeft()) {
						result = 1;
					}
				} else {
					if (noVerticalMovesLeft()) {
						// opponent wins stalemate
						result = 2;
					}
				}
			} else {
				if (undoPending) {
					if (noVerticalMovesLeft()) {
						result = 1;
					}
				} else {
					if (noHorizontalMovesLeft()) {
						// opponent wins in stalemate
						result = 2;
					}
				}
			}
			break;
		case 4:
			// Returns 0 while any box is empty, then compares counts. Every nonzero box that is
			// not myColor counts for the opponent.
			int meCount = 0;
			int youCount = 0;
			for (int i = 0; i < boxes.length; i++) {
				for (int j = 0; j < boxes[i].length; j++) {
					if (boxes[i][j] == 0) {
						return 0;
					} else if (boxes[i][j] == myColor) { // myColor boxes
						meCount++;
					} else { // opponent boxes
						youCount++;
					}
				}
			}
			// Saved only for a pending move, so checkResult adds the counts seen after a real move
			// rather than during search.
			if (undoPending) {
				ownCount = meCount;
				otherCount = youCount;
			}
			if (meCount == youCount) {
				return 3;
			} else if (meCount < youCount) {
				return 2;
			} else {
				return 1;
			}
		case 5:
			return scanForLine(5);
		case 6:
			// When all boxes are filled, the side with the pending move wins, and otherwise the
			// opponent wins.
			if (undoPending) {
				if (allBoxesFilled()) {
					result = 1;
				}
			} else if (allBoxesFilled()) {
				result = 2;
			}
			break;
		case 7:
			// Same scheme as type 3, but the test is whether a color still has a free pattern
			// edge.
			if (myColor == 1) {
				if (undoPending) {
					if (noFreePattern((byte) 2)) {
						result = 1;
					}
				} else {
					if (noFreePattern((byte) 1)) {
						// opponent wins stalemate
						result = 2;
					}
				}
			} else {
				if (undoPending) {
					if (noFreePattern((byte) 1)) {
						result = 1;
					}
				} else {
					if (noFreePattern((byte) 2)) {
						// opponent wins in stalemate
						result = 2;
					}
				}
			}
			break;
		case 8:
			return scanForLine(3);
		default:
			break;
		}
		return result;
	}

	// /////////////////////
	// Grid helpers
	// /////////////////////

	/**
	 * deep copy of a grid
	 */
	private static byte[][] copyGrid(byte[][] original) {
		// Returns null for null. Each row is copied separately, so edits to the copy never reach
		// the original.
		final byte[][] result;

		if (original == null) {
			result = null;
		} else {
			result = new byte[original.length][];
			for (int i = 0; i < original.length; i++) {
				result[i] = Arrays.copyOf(original[i], original[i].length);
			}
		}

		return result;
	}

	private void setCellIfInBounds(byte[][] array, int firstD, int secondD,
			byte value) {
		if (firstD < 0 || firstD >= array.length) {
			return;
		}
		if (secondD < 0 || secondD >= array[firstD].length) {
			return;
		}
		array[firstD][secondD] = value;
	}

	private int countPairs(byte color) {
		// Counts inner edges of the color, skipping the border rows and columns as fillEdges does,
		// and halves the total. A type 1 move fills two segments, so for example 6 segments give
		// 3.
		byte[][] horizontal = horizontalEdges;
		int count = 0;
		for (int row = 1; row < horizontal.length - 1; row++) {
			for (int col = 0; col < horizontal[row].length; col++) {
				count = horizontal[row][col] == color ? count + 1 : count;
			}
		}
		byte[][] vertical = verticalEdges;
		for (int row = 0; row < vertical.length; row++) {
			for (int col = 1; col < vertical[row].length - 1; col++) {
				count = vertical[row][col] == color ? count + 1 : count;
			}
		}
		return count / 2;
	}

	private int firstUsedRow(byte[][] grid) {
		// Returns grid.length when every cell is zero.
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				if (grid[row][col] != 0) {
					return row;
				}
			}
		}
		return grid.length;
	}

	private int firstUsedCol(byte[][] grid) {
		// Scans column by column and returns grid[0].length when every cell is zero.
		for (int col = 0; col < grid[0].length; col++) {
			for (int row = 0; row < grid.length; row++) {
				if (grid[row][col] != 0) {
					return col;
				}
			}
		}
		return grid[0].length;
	}

	// /////////////////////
	// AI move selection methods
	// ///////////////////

	private boolean addEdgeIfFree(List<Edge> edges, int row, int col,
			boolean horizontal) {
		// Adds a weight-0 edge when it is legal for the current myColor and not already listed.
		// Returns whether it was added.
		if (!(isValidPlacement(row, col, row, col, row, col, horizontal)
				&& !containsEdge(edges, row, col, horizontal))) {
			return false;
		}

		edges.add(new Edge(row, col, horizontal, 0));
		return true;
	}

	// add free edges in the cells around every cell of the given color
	private void collectEdgesAround(List<Edge> edges, byte[][] grid, byte color) {
		// Tries both orientations at each of the up to eight neighbours of every matching cell,
		// using the cell's row and column as edge coordinates.
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				if (grid[row][col] == color) {
					int up = row - 1;
					int down = row + 1;
					int left = col - 1;
					int right = col + 1;
					if (up >= 0) {
						addEdgeIfFree(edges, up, col, true);
						addEdgeIfFree(edges, up, col, false);
						if (left >= 0) {
							addEdgeIfFree(edges, up, left, true);
							addEdgeIfFree(edges, up, left, false);
						}
						if (right < grid[row].length) {
							addEdgeIfFree(edges, up, right, true);
							addEdgeIfFree(edges, up, right, false);
						}
					}
					if (left >= 0) {
						addEdgeIfFree(edges, row, left, true);
						addEdgeIfFree(edges, row, left, false);
					}
					if (right < grid[row].length) {
						addEdgeIfFree(edges, row, right, true);
						addEdgeIfFree(edges, row, right, false);
					}
					if (down < grid.length) {
						addEdgeIfFree(edges, down, col, true);
						addEdgeIfFree(edges, down, col, false);
						if (left >= 0) {
							addEdgeIfFree(edges, down, left, true);
							addEdgeIfFree(edges, down, left, false);
						}
						if (right < grid[row].length) {
							addEdgeIfFree(edges, down, right, true);
							addEdgeIfFree(edges, down, right, false);
						}
					}
				}
			}
		}
	}

	// add free cells from the far corner up to a margin before the used area
	private void collectEdgesFromEnd(List<Edge> edges, byte[][] grid, int margin) {
		// Works from the bottom-right corner back to margin rows and columns before the first used
		// row and column. On an empty grid, firstRow equals its length, so only the last margin
		// rows are scanned. For example, a margin of 2 covers rows length-1 and length-2.
		int firstRow = firstUsedRow(grid);
		int firstCol = firstUsedCol(grid);
		int minRow = Math.max(0, firstRow - margin);
		int minCol = Math.max(0, firstCol - margin);
		for (int row = grid.length - 1; row >= minRow; row--) {
			for (int col = grid[row].length - 1; col >= minCol; col--) {
				addEdgeIfFree(edges, row, col, false);
			}
		}
	}

	private void collectFreeEdges(List<Edge> edges, byte[][] grid, boolean horizontal) {
		// Adds every legal position of the grid as an edge of the given orientation, in row-major
		// order.
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				if (isValidPlacement(row, col, row, col, row, col, horizontal)) {
					edges.add(new Edge(row, col, horizontal, 0));
				}
			}
		}
	}

	private boolean isFreeNeighbour(Edge probe, byte controller, byte controlled) {
		// Bounds are checked against the grid of the probe's orientation before isValidPlacement,
		// which indexes the grids directly.
		byte[][] grid = probe.horizontal ? horizontalEdges : verticalEdges;
		return probe.row >= 0 && probe.row < grid.length && probe.col >= 0
				&& probe.col < grid[0].length
				&& isValidPlacement(probe.row, probe.col, probe.horizontal,
						controller, controlled);
	}

	// score each free edge by the moves it leaves to this side and takes from
	// the opponent, returning the best one
	private Edge pickBestEdge(byte[][] grid, boolean horizontal) {
		// Dropping is done from the end of the shuffled list, so the edges removed are random.
		// Returns null when no candidate is left.
		List<Edge> candidates = new ArrayList<Edge>(grid.length / 2 * grid[0].length / 2);
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[0].length; col++) {
				if (isValidPlacement(row, col, row, col, row, col, horizontal)) {
					candidates.add(new Edge(row, col, horizontal, 0));
				}
			}
		}
		Collections.shuffle(candidates);
		int reduce = (int) (candidates.size() * dropRatio);
		for (int i = 0; i < reduce; i++) {
			candidates.remove(candidates.size() - 1);
		}
		int bestScore = Integer.MIN_VALUE;
		Edge best = null;
		for (Edge edge : candidates) {
			int row = edge.row;
			int col = edge.col;
			int score;
			// A score starts at 0. Each free in-line neighbour for this side subtracts one, since
			// the placed edge blocks it. Each of the four crossing edges the opponent could still
			// take adds one. For example, two free in-line neighbours and two open crossings score
			// 0. Ties keep the first edge in shuffled order.
			if (horizontal) {
				Edge probe = new Edge(row, col - 1, true, 0);
				score = isFreeNeighbour(probe, myColor, opponentColor) ? -1 : 0;
				probe.set(row, col + 1, true, 0);
				if (isFreeNeighbour(probe, myColor, opponentColor)) {
					score--;
				}
				probe.set(row - 1, col, false, 0);
				if (isFreeNeighbour(probe, opponentColor, myColor)) {
					score++;
				}
				probe.set(row, col, false, 0);
				if (isFreeNeighbour(probe, opponentColor, myColor)) {
					score++;
				}
				probe.set(row - 1, col + 1, false, 0);
				if (isFreeNeighbour(probe, opponentColor, myColor)) {
					score++;
				}
				probe.set(row, col + 1, false, 0);
				if (isFreeNeighbour(probe, opponentColor, myColor)) {
					score++;
				}
			} else {
				Edge probe = new Edge(row - 1, col, false, 0);
				score = isFreeNeighbour(probe, myColor, opponentColor) ? -1 : 0;
				probe.set(row + 1, col, false, 0);
				if (isFreeNeighbour(probe, myColor, opponentColor)) {
					score--;
				}
				probe.set(row, col - 1, true, 0);
				if (isFreeNeighbour(probe, opponentColor, myColor)) {
					score++;
				}
				probe.set(row, col, true, 0);
				if (isFreeNeighbour(probe, opponentColor, myColor)) {
					score++;
				}
				probe.set(row + 1, col - 1, true, 0);
				if (isFreeNeighbour(probe, opponentColor, myColor)) {
					score++;
				}
				probe.set(row + 1, col, true, 0);
				if (isFreeNeighbour(probe, opponentColor, myColor)) {
					score++;
				}
			}
			if (score > bestScore) {
				best = edge;
				bestScore = score;
			}
		}
		return best;
	}

	// Depth-first search for chains of filled edges that reach the far side of
	// the board. Returns the complete paths found, or null when there are none.
	private PathSet searchChain(int row, int col, byte[][] horizontalCopy,
			byte[][] verticalCopy, boolean horizontal, Path visited, Path path) {
		// The start edge goes into visited and path before the bounds checks, so a rejected edge
		// is also recorded in this branch's copies. A chain counts only if every edge is nonzero
		// in the copies.
		Edge start = new Edge(row, col, horizontal, 0);
		if (visited.containsEdge(start)) {
			return null;
		}
		visited.addEdge(start);
		path.addEdge(start);
		if (horizontal) {
			if (row < 0 || row >= horizontalCopy.length || col < 0
					|| col >= horizontalCopy[0].length) {
				return null;
			}
			if (horizontalCopy[row][col] == 0) {
				return null;
			}
			// Horizontal chains end at the last horizontal column and vertical chains at the last
			// vertical row.
			if (col == horizontalCopy[0].length - 1) {
				return new PathSet(path);
			}
		} else {
			if (row < 0 || row >= verticalCopy.length || col < 0
					|| col >= verticalCopy[0].length) {
				return null;
			}
			if (verticalCopy[row][col] == 0) {
				return null;
			}
			if (row == verticalCopy.length - 1) {
				return new PathSet(path);
			}
		}
		// Neighbours are the two edges in line and the four edges of the other orientation meeting
		// its ends, the same six that isChainLink follows.
		PathSet aResult = new PathSet();
		Edge[] neighbours;
		if (horizontal) {
			neighbours = new Edge[] { new Edge(row, col - 1, true, 0),
					new Edge(row, col + 1, true, 0),
					new Edge(row - 1, col, false, 0),
					new Edge(row, col, false, 0),
					new Edge(row - 1, col + 1, false, 0),
					new Edge(row, col + 1, false, 0) };
		} else {
			neighbours = new Edge[] { new Edge(row - 1, col, false, 0),
					new Edge(row + 1, col, false, 0),
					new Edge(row, col - 1, true, 0),
					new Edge(row, col, true, 0),
					new Edge(row + 1, col - 1, true, 0),
					new Edge(row + 1, col, true, 0) };
		}
		for (int n = 0; n < neighbours.length; n++) {
			// the other neighbours may not be revisited along this branch
			Path blocked = new Path(visited);
			// Blocking the five siblings keeps a branch from stepping back into edges next to its
			// own chain. Each branch gets its own copies of visited and path, so the work grows
			// with every branching point.
			for (int m = 0; m < neighbours.length; m++) {
				if (m != n) {
					blocked.addEdge(neighbours[m]);
				}
			}
			Edge next = neighbours[n];
			aResult.merge(searchChain(next.row, next.col, horizontalCopy,
					verticalCopy, next.horizontal, blocked, new Path(path)));
		}
		// null rather than an empty set, which PathSet.merge skips.
		return aResult.isEmpty() ? null : aResult;
	}

	// follow filled edges in the given copies until the far side is reached;
	// visited edges are cleared in the copies
	private boolean isChainLink(int row, int col, byte[][] horizontalCopy,
			byte[][] verticalCopy, boolean horizontal) {
		// Clearing a cell before recursing keeps the walk from looping. Because || stops early,
		// the first route to the far side ends the search.
		if (horizontal) {
			if (row < 0 || row >= horizontalCopy.length || col < 0
					|| col >= horizontalCopy[0].length) {
				return false;
			}
			if (horizontalCopy[row][col] == 0) {
				return false;
			}
			if (col == horizontalCopy[0].length - 1) {
				return true;
			}
			horizontalCopy[row][col] = 0;
		} else {
			if (row < 0 || row >= verticalCopy.length || col < 0
					|| col >= verticalCopy[0].length) {
				return false;
			}
			if (verticalCopy[row][col] == 0) {
				return false;
			}
			if (row == verticalCopy.length - 1) {
				return true;
			}
			verticalCopy[row][col] = 0;
		}
		if (horizontal) {
			return isChainLink(row, col - 1, horizontalCopy, verticalCopy, true)
					|| isChainLink(row, col + 1, horizontalCopy, verticalCopy, true)
					|| isChainLink(row - 1, col, horizontalCopy, verticalCopy, false)
					|| isChainLink(row, col, horizontalCopy, verticalCopy, false)
					|| isChainLink(row - 1, col + 1, horizontalCopy, verticalCopy, false)
					|| isChainLink(row, col + 1, horizontalCopy, verticalCopy, false);
		}
		return isChainLink(row - 1, col, horizontalCopy, verticalCopy, false)
				|| isChainLink(row + 1, col, horizontalCopy, verticalCopy, false)
				|| isChainLink(row, col - 1, horizontalCopy, verticalCopy, true)
				|| isChainLink(row, col, horizontalCopy, verticalCopy, true)
				|| isChainLink(row + 1, col - 1, horizontalCopy, verticalCopy, true)
				|| isChainLink(row + 1, col, horizontalCopy, verticalCopy, true);
	}

	private byte mirrorResult(byte code) {
		// Swaps 1 and 2 and keeps 0. Every other code becomes 3.
		byte result;
		if (code == 0) {
			result = 0;
		} else if (code == 1) {
			result = 2;
		} else if (code == 2) {
			result = 1;
		} else {
			result = 3;
		}
		return result;
	}

	private List<Edge> generateMoves(boolean atRoot) {
		// The capacity only presizes the list. The second switch fills it per type, and types
		// without a case there return an empty list.
		int capacity;
		switch (gameType) {
		case 1:
		case 4:
		case 7:
			capacity = horizontalEdges.length * horizontalEdges[0].length;
			capacity += verticalEdges.length * verticalEdges[0].length;
			break;
		case 2:
		case 5:
		case 6:
		case 8:
			capacity = boxes.length * boxes[0].length;
			break;
		case 3:
			if (myColor == 1) {
				capacity = verticalEdges.length * verticalEdges[0].length;
			} else {
				capacity = horizontalEdges.length * horizontalEdges[0].length;
			}
			break;
		default:
			capacity = 10;
			break;
		}
		List<Edge> anEdges = new ArrayList<Edge>(capacity);
		switch (gameType) {
		case 2:
			// Type 2 takes box cells from the bottom-right corner up to two rows and columns
			// before the first used box. They are stored as vertical edges whose row and column
			// are read as box coordinates.
			collectEdgesFromEnd(anEdges, boxes, 2);
			Collections.shuffle(anEdges);
			break;
		case 3:
			if (myColor == 1) {
				collectFreeEdges(anEdges, verticalEdges, false);
			} else {
				collectFreeEdges(anEdges, horizontalEdges, true);
			}
			Collections.shuffle(anEdges);
			// Same trimming as pickBestEdge: for example, a ratio of 0.6 over 10 moves leaves 4.
			int reduce = (int) (anEdges.size() * dropRatio);
			// reduce move set
			for (int i = 0; i < reduce; i++) {
				anEdges.remove(anEdges.size() - 1);
			}
			break;
		case 4:
			// Candidates are the free edges near this side's vertical edges and near the
			// opponent's horizontal edges, both found through collectEdgesAround.
			collectEdgesAround(anEdges, verticalEdges, myColor);
			collectEdgesAround(anEdges, horizontalEdges, opponentColor);
			break;
		case 5:
			collectEdgesAround(anEdges, boxes, myColor);
			break;
		case 6:
			collectFreeEdges(anEdges, boxes, false);
			Collections.shuffle(anEdges);
			break;
		case 7:
			collectFreeEdges(anEdges, verticalEdges, false);
			collectFreeEdges(anEdges, horizontalEdges, true);
			Collections.shuffle(anEdges);
			break;
		case 8:
			// put moves in random sequence
			collectFreeEdges(anEdges, boxes, false);
			Collections.shuffle(anEdges);
			break;
		default:
			break;
		}

		return anEdges;
	}

	// /////////////////////
	// Public interface
	// /////////////////////

	public byte getSpanA() {
		return spanA;
	}

	public byte getSpanB() {
		return spanB;
	}

	public boolean isMovingFirst() {
		return movesFirst;
	}

	public boolean playsFirstColor() {
		// True when the local side has color 1, which plays vertical edges in types 3 and 7.
		return myColor == 1;
	}

	public int getGameType() {
		return gameType;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public int getLimit(boolean alternate) {
		// The maximum limit, or the alternate one when asked.
		return alternate ? altLimit : maxLimit;
	}

	// move search for this side; kind 1 win, 2 loss, 3 draw, 0 open
	public Outcome searchMax(int depth, int rootDepth, byte colorA, byte colorB,
			CancelToken token) {
		// Applies, judges and undoes each move. An immediate win returns at once. An open position
		// recurses into searchMin one level shallower with colors swapped, or into searchMax at
		// the same depth when boxesRemain grants another move. Preference is win, then draw, then
		// open, then loss. Depth counts down, so a win keeps the largest weight, which is the
		// soonest, and draws and open moves keep the smallest. Cancelling returns kind 1 at once.
		// At the root, chosenMove is set, and moves must not be empty if every move loses.
		if (token.isCancelled()) {
			return new Outcome(1, depth);
		}
		List<Edge> moves = generateMoves(depth == rootDepth);
		boolean hasDraw = false;
		boolean hasOpen = false;
		boolean hasWin = false;
		boolean allLost = true;
		Edge bestWin = null;
		Edge bestDraw = null;
		Edge bestOpen = null;
		for (Edge move : moves) {
			applyMove(move.row, move.col, move.row, move.col, move.row, move.col,
					move.horizontal);
			int result = evaluateTurn();
			if (result == 1) {
				undoMove();
				if (depth == rootDepth) {
					chosenMove = move;
				}
				return new Outcome(1, depth);
			}
			if (result == 3) {
				hasDraw = true;
				allLost = false;
				undoMove();
				// A drawn move at this level keeps the current depth as its weight.
				move.weight = depth;
				if (bestDraw == null || move.weight < bestDraw.weight) {
					bestDraw = move;
				}
			} else if (result == 0) {
				boolean extraTurn = boxesRemain;
				if (depth > 0) {
					if (token.isCancelled()) {
						undoMove();
						return new Outcome(1, depth);
					}
					Outcome reply;
					if (!extraTurn) {
						myColor = colorB;
						opponentColor = colorA;
						reply = searchMin(depth - 1, rootDepth, colorB, colorA, token);
						// Colors are restored before undoMove, because type 3 undo picks its stack
						// by myColor.
						myColor = colorA;
						opponentColor = colorB;
					} else {
						reply = searchMax(depth, rootDepth, colorA, colorB, token);
					}
					undoMove();
					move.weight = reply.score;
					if (reply.kind == 1) {
						hasWin = true;
						if (bestWin == null || move.weight > bestWin.weight) {
							bestWin = move;
						}
					} else if (reply.kind == 3) {
						hasDraw = true;
						if (bestDraw == null || move.weight < bestDraw.weight) {
							bestDraw = move;
						}
					} else if (reply.kind == 0) {
						hasOpen = true;
						if (bestOpen == null || move.weight < bestOpen.weight) {
							bestOpen = move;
						}
					}
				} else {
					undoMove();
					move.weight = depth;
					hasOpen = true;
					if (bestOpen == null || move.weight < bestOpen.weight) {
						bestOpen = move;
					}
				}
				allLost = false;
			} else {
				// A move the opponent wins at once keeps the depth as its weight and does not
				// clear allLost.
				move.weight = depth;
				undoMove();
			}
		}
		if (allLost) {
			if (depth == rootDepth) {
				chosenMove = moves.get(0);
			}
			return new Outcome(2, depth);
		}
		if (hasWin) {
			if (depth == rootDepth) {
				chosenMove = bestWin;
			}
			return new Outcome(1, bestWin.weight);
		}
		if (hasDraw) {
			if (depth == rootDepth) {
				chosenMove = bestDraw;
			}
			return new Outcome(3, bestDraw.weight);
		}
		if (hasOpen) {
			if (depth == rootDepth) {
				chosenMove = bestOpen;
			}
			return new Outcome(0, bestOpen.weight);
		}
		// Reached when every move led only to replies of kind 2. The loss with the smallest
		// weight, which is the latest, is kept.
		Edge shortest = moves.get(0);
		for (Edge move : moves) {
			if (move.weight < shortest.weight) {
				shortest = move;
			}
		}
		if (depth == rootDepth) {
			chosenMove = shortest;
		}
		return new Outcome(2, shortest.weight);
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public void newGame(int row, int col) {
		// Needs setupGame first, for playerNameBytes and the limits that adjustCoords reads.
		setDimensions(row, col);
		resetState(false);
	}

	public void computeMove(CancelToken token) {
		// The move applied at the end stays tentative, and evaluateTurn treats it as this side's
		// pending move.
		undoPending = true;
		switch (gameType) {
		case 1: {
			int level = difficulty == 0 ? 2 : 3;
			// With no own pairs on the board, the opening takes a random free edge of this side's
			// orientation whose in-line neighbours two steps away are off the board or still
			// legal. Finding one leaves the switch and applies it.
			if (countPairs(myColor) == 0) {
				// opening move: an edge whose far ends are off the board or
				// still free
				List<Edge> candidates = new ArrayList<Edge>(verticalEdges.length
						* verticalEdges[0].length);
				if (myColor == 1) {
					collectFreeEdges(candidates, verticalEdges, false);
				} else {
					collectFreeEdges(candidates, horizontalEdges, true);
				}
				Collections.shuffle(candidates);
				boolean found = false;
				for (Edge edge : candidates) {
					int beforeRow;
					int beforeCol;
					int afterRow;
					int afterCol;
					byte[][] grid;
					if (edge.horizontal) {
						grid = horizontalEdges;
						beforeRow = edge.row;
						beforeCol = edge.col - 2;
						afterRow = edge.row;
						afterCol = edge.col + 2;
					} else {
						grid = verticalEdges;
						beforeRow = edge.row - 2;
						beforeCol = edge.col;
						afterRow = edge.row + 2;
						afterCol = edge.col;
					}
					boolean beforeOpen = !(beforeRow >= 0 && beforeRow < grid.length
							&& beforeCol >= 0 && beforeCol < grid[0].length)
							|| isValidPlacement(beforeRow, beforeCol, edge.horizontal);
					boolean afterOpen = !(afterRow >= 0 && afterRow < grid.length
							&& afterCol >= 0 && afterCol < grid[0].length)
							|| isValidPlacement(afterRow, afterCol, edge.horizontal);
					if (beforeOpen && afterOpen) {
						chosenMove = edge;
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
			SearchThread ownFirst = new SearchThread(token);
			SearchThread ownSecond = new SearchThread(token);
			SearchThread otherFirst = new SearchThread(token);
			SearchThread otherSecond = new SearchThread(token);
			PathSet ownPaths = new PathSet();
			PathSet ownPathsB = new PathSet();
			// Four threads search in parallel, two per color, each pair over half the start
			// points. The join calls come before the sets are merged and read.
			startSearch(ownPaths, ownPathsB, ownFirst, ownSecond, myColor, opponentColor);
			PathSet otherPaths = new PathSet();
			PathSet otherPathsB = new PathSet();
			startSearch(otherPaths, otherPathsB, otherFirst, otherSecond, opponentColor, myColor);
			try {
				ownFirst.join();
				ownSecond.join();
				ownPaths.merge(ownPathsB);
				otherFirst.join();
				otherSecond.join();
				otherPaths.merge(otherPathsB);
			} catch (InterruptedException ie) {
			}
			// Priority: complete an own chain that needs two edges, then block an opponent chain
			// that needs two. markAll turns that chain's edges into the crossing edges this side
			// can play. Otherwise take a short opponent chain's edge chosen by pickCandidate, and
			// last a short own chain picked by pickRandomPath.
			if (!token.isCancelled()) {
				ownPaths.pruneAll();
				Edge finishing = ownPaths.findTwoEdgePath();
				if (finishing != null) {
					chosenMove = finishing;
					break;
				}
				otherPaths.pruneAll();
				otherPaths.markAll();
				Edge blocking = otherPaths.findTwoEdgePath();
				if (blocking != null) {
					chosenMove = blocking;
					break;
				}
				if (!token.isCancelled()) {
					ownPaths.sortPaths();
					if (level > 2) {
						otherPaths.sortPaths();
					}
					if (level > 1) {
						Edge candidate = otherPaths.pickCandidate(level, ownPaths);
						if (candidate != null) {
							chosenMove = candidate;
							break;
						}
					}
					chosenMove = ownPaths.pickRandomPath();
					break;
				}
			}
			// Type 1 applies its move inside this case, so falling out to the end here means the
			// search was cancelled and no move is played.
			return;
		}
		case 2: {
			// Depth 3 on the lower difficulty and 4 otherwise.
			int level = difficulty == 0 ? 3 : 4;
			searchMax(level, level, myColor, opponentColor, token);
			break;
		}
		case 3: {
			if (difficulty == 0) {
				dropRatio = 0.6F;
			} else {
				dropRatio = 0.0F;
			}
			Edge edge;
			if (myColor == 1) {
				edge = pickBestEdge(verticalEdges, false);
			} else {
				edge = pickBestEdge(horizontalEdges, true);
			}
			if (edge != null) {
				chosenMove = edge;
			}
			break;
		}
		case 6: {
			int level = difficulty == 0 ? 5 : 10;
			searchMax(level, level, myColor, opponentColor, token);
			break;
		}
		case 7: {
			// total is the lattice size minus 2. On an empty board of at least 28 the depth is
			// half of it: for example, total 34 gives 17. Later it is what remains after both
			// sides' pairs, halved on the lower difficulty; total 34 with 5 and 4 pairs gives 25,
			// halved to 12.
			int total = horizontalEdges.length * verticalEdges[0].length - 2;
			int placed = countPairs(myColor);
			int level;
			if (placed == 0 && total >= 28) {
				if (difficulty == 0) {
					level = (int) (total * 0.5);
				} else {
					level = (int) (total * 0.5);
				}
			} else {
				level = total - (placed + countPairs(opponentColor));
				if (difficulty == 0) {
					level = (int) (level * 0.5);
				}
			}
			// At least one level is searched.
			int depth = Math.max(level, 1);
			searchMax(depth, depth, myColor, opponentColor, token);
			break;
		}
		case 8: {
			int level;
			if (difficulty == 0) {
				level = 5;
				List<Edge> moves = generateMoves(true);
				// With 8 or more free boxes, the lower difficulty takes a random free box without
				// searching.
				if (moves.size() >= 8) {
					chosenMove = moves.get(0);
					break;
				}
			} else {
				level = 10;
				// While all four corners and the centre of the top-left 3x3 area are free, one of
				// them is taken at random.
				if (isValidPlacement(0, 0, false) && isValidPlacement(0, 2, false)
						&& isValidPlacement(2, 0, false) && isValidPlacement(2, 2, false)
						&& isValidPlacement(1, 1, false)) {
					List<Edge> corners = new ArrayList<Edge>(5);
					corners.add(new Edge(0, 0, false, 0));
					corners.add(new Edge(0, 2, false, 0));
					corners.add(new Edge(2, 0, false, 0));
					corners.add(new Edge(2, 2, false, 0));
					corners.add(new Edge(1, 1, false, 0));
					Collections.shuffle(corners);
					chosenMove = corners.get(0);
					break;
				}
			}
			searchMax(level, level, myColor, opponentColor, token);
			break;
		}
		default:
			// Types 4 and 5 have no case of their own and are searched three levels deep.
			searchMax(3, 3, myColor, opponentColor, token);
			break;
		}
		if (!token.isCancelled()) {
			Edge move = chosenMove;
			applyMove(move.row, move.col, move.row, move.col, move.row, move.col,
					move.horizontal);
		}
	}

	public void startSearch(PathSet firstSet, PathSet secondSet,
			SearchThread first, SearchThread second, byte color, byte other) {
		// Works on copies, marking every inner edge this color could still take with its color, so
		// chains count placed and playable edges alike. Start points are split in half. For
		// example, a length of 9 gives 0 to 3 and 4 to 8. The caller must join both threads before
		// reading the sets.
		byte[][] horizontalCopy = copyGrid(horizontalEdges);
		byte[][] verticalCopy = copyGrid(verticalEdges);
		markPlayable(horizontalCopy, true, color, other);
		markPlayable(verticalCopy, false, color, other);
		int length;
		if (color == 1) {
			length = lattice[0].length;
		} else {
			length = lattice.length;
		}
		int half = length / 2;
		first.configure(firstSet, color, horizontalCopy, verticalCopy, 0, half);
		first.start();
		second.configure(secondSet, color, horizontalCopy, verticalCopy, half, length);
		second.start();
	}

	public void loadMoves(byte[] data) {
		// Needs dataOffset and grids of the right size from an earlier setupGame. Both lists are
		// cleared so the stored moves replace any present.
		started = true;
		undoPending = false;
		boxesRemain = false;
		committedMoves.clear();
		tentativeMoves.clear();
		loadState(data, dataOffset, playerName);
	}

	// mark inner edges that the given color could still take
	public void markPlayable(byte[][] grid, boolean horizontal, byte controller,
			byte controlled) {
		// Writes into the grid it is given, so callers pass copies. Horizontal grids skip their
		// first and last row, and vertical grids their first and last column, as fillEdges does.
		int colStart;
		int rowStart;
		if (horizontal) {
			colStart = 0;
			rowStart = 1;
		} else {
			colStart = 1;
			rowStart = 0;
		}
		for (int row = rowStart; row < grid.length - rowStart; row++) {
			for (int col = colStart; col < grid[row].length - colStart; col++) {
				if (isValidPlacement(row, col, row, col, row, col, horizontal,
						controller, controlled)) {
					grid[row][col] = controller;
				}
			}
		}
	}

	public boolean hasBoard() {
		// True once grids exist, after setupGame with board or seed data, or after newGame.
		return boxes != null;
	}

	public boolean handleTouch(float x, float y, int width, int height,
			float margin) {
		// A pending move that grants no extra turn is undone before the bounds check, so even a
		// touch outside the board removes it. Each new touch therefore replaces the previous
		// tentative move.
		if (!started) {
			return false;
		}
		if (undoPending && !boxesRemain) {
			cancelPendingMove();
		}
		if (x < 0.0F || y < 0.0F || x >= width || y >= height) {
			return false;
		}
		// The point is shifted by the margin and clamped into the inner area, then scaled to box
		// units. For example, width 100 with margin 10 gives an inner width of 80, and x = 50 on 4
		// columns gives colPos 2.0.
		float inset = 2.0F * margin;
		int innerWidth = (int) (width - inset);
		int innerHeight = (int) (height - inset);
		float px = x - margin;
		float py = y - margin;
		if (px < 0.0F) {
			px = 0.0F;
		}
		if (py < 0.0F) {
			py = 0.0F;
		}
		float clampedY = py >= innerHeight ? innerHeight - 1 : py;
		float colPos = (px >= innerWidth ? innerWidth - 1 : px) / innerWidth
				* boxes[0].length;
		float rowPos = clampedY / innerHeight * boxes.length;
		int col = (int) colPos;
		int row = (int) rowPos;
		// Rounding picks the nearer grid line for the edge row and column, while row and col stay
		// the box the touch falls in.
		int nearRow = (int) (rowPos + 0.5);
		int nearCol = (int) (colPos + 0.5);
		float fracY = rowPos - row;
		float fracX = colPos - col;
		// the touch picks the edge of the cell triangle it falls in
		boolean horizontal = fracY < fracX && fracY < -fracX + 1.0F
				|| fracY > fracX && fracY > -fracX + 1.0F;
		// Validation allows the swap fallback, and applyMove receives the same flag so that
		// lastAxis decides the placed axis.
		if (isValidPlacement(row, col, nearRow, col, row, nearCol, horizontal, true)) {
			undoPending = true;
			applyMove(row, col, nearRow, col, row, nearCol, horizontal, true);
			return true;
		}
		return false;
	}

	// returns true when no board data was given and a new game is needed
	public boolean setupGame(int type, byte[] boardData, byte[] seedData,
			String name) {
		// Resets per-game state before one of three paths. With board data, the header is parsed
		// without advancing the turn and the stored grids are loaded. With seed data only, the
		// header is parsed with the turn advanced and the grids are cleared. With neither, nothing
		// is set up and true tells the caller to start a new game.
		boolean needsNew = false;
		committedMoves.clear();
		tentativeMoves.clear();
		gameType = (byte) type;
		setSpans();
		undoPending = false;
		boxesRemain = false;
		moveCount = 0;
		scoreMine = 0;
		scoreTheirs = 0;
		encodedResult = 0;
		cachedResult = 0;
		cachedResultMirror = 0;
		foundRow = -1;
		foundCol = -1;
		endRow = -1;
		endCol = -1;
		playerName = name;
		try {
			playerNameBytes = playerName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uce) {
		}
		if (boardData == null) {
			setLimits();
			if (seedData != null) {
				dataOffset = parseHeader(seedData, playerName, true);
				resetState(true);
			} else {
				started = false;
				needsNew = true;
			}
		} else {
			started = true;
			dataOffset = parseHeader(boardData, playerName, false);
			setLimits();
			allocateGrids(rows, cols);
			fillGrid(cells, EMPTY);
			markCells();
			loadState(boardData, dataOffset, playerName);
		}
		return needsNew;
	}

	// move search for the opponent; kinds as in searchMax
	public Outcome searchMin(int depth, int rootDepth, byte colorA, byte colorB,
			CancelToken token) {
		// Mirror of searchMax for the opponent, so evaluateTurn's 1 here is a loss for the
		// searching side. It prefers kind 2, keeping the largest weight, then draw and open with
		// the smallest weight. If every move fails it returns kind 1, taken from the move with the
		// largest weight. Cancelling returns kind 2.
		if (token.isCancelled()) {
			return new Outcome(2, depth);
		}
		List<Edge> moves = generateMoves(depth == rootDepth);
		boolean hasDraw = false;
		boolean hasWin = false;
		boolean hasOpen = false;
		boolean allLost = true;
		Edge bestWin = null;
		Edge bestDraw = null;
		Edge bestOpen = null;
		for (Edge move : moves) {
			applyMove(move.row, move.col, move.row, move.col, move.row, move.col,
					move.horizontal);
			int result = evaluateTurn();
			if (result == 1) {
				undoMove();
				return new Outcome(2, depth);
			}
			if (result == 3) {
				hasDraw = true;
				allLost = false;
				undoMove();
				move.weight = depth;
				if (bestDraw == null || move.weight < bestDraw.weight) {
					bestDraw = move;
				}
			} else if (result == 0) {
				boolean extraTurn = boxesRemain;
				if (depth > 0) {
					if (token.isCancelled()) {
						undoMove();
						return new Outcome(2, depth);
					}
					Outcome reply;
					if (!extraTurn) {
						myColor = colorB;
						opponentColor = colorA;
						reply = searchMax(depth - 1, rootDepth, colorB, colorA, token);
						myColor = colorA;
						opponentColor = colorB;
					} else {
						reply = searchMin(depth, rootDepth, colorA, colorB, token);
					}
					undoMove();
					move.weight = reply.score;
					if (reply.kind == 3) {
						hasDraw = true;
						if (bestDraw == null || move.weight < bestDraw.weight) {
							bestDraw = move;
						}
					} else if (reply.kind == 0) {
						hasOpen = true;
						if (bestOpen == null || move.weight < bestOpen.weight) {
							bestOpen = move;
						}
					} else if (reply.kind == 2) {
						hasWin = true;
						if (bestWin == null || move.weight > bestWin.weight) {
							bestWin = move;
						}
					}
				} else {
					undoMove();
					move.weight = depth;
					hasOpen = true;
					if (bestOpen == null || move.weight < bestOpen.weight) {
						bestOpen = move;
					}
				}
				allLost = false;
			} else {
				move.weight = depth;
				undoMove();
			}
		}
		if (allLost) {
			return new Outcome(1, depth);
		}
		if (hasWin) {
			return new Outcome(2, bestWin.weight);
		}
		if (hasDraw) {
			return new Outcome(3, bestDraw.weight);
		}
		if (hasOpen) {
			return new Outcome(0, bestOpen.weight);
		}
		// Reached when every reply was kind 1. The latest loss for this side, which has the
		// largest weight, is reported.
		Edge longest = moves.get(0);
		for (Edge move : moves) {
			if (move.weight > longest.weight) {
				longest = move;
			}
		}
		return new Outcome(1, longest.weight);
	}

	public void deactivate() {
		// handleTouch ignores input until a board is set up or loaded again.
		started = false;
	}

	public boolean isMovePending() {
		// True for a move that awaits confirmation, in a running game, that grants no extra turn.
		return undoPending && !boxesRemain && started;
	}

	public boolean isUndoPending() {
		return undoPending;
	}

	public void cancelPendingMove() {
		// Pops the last applied move and clears the tentative records.
		undoPending = false;
		undoMove();
	}

	public int checkResult() {
		// The board is still judged each time, but once a result is cached it is returned and the
		// scores stay as they were. On the first nonzero result, type 4 adds the box counts saved
		// by evaluateTurn, and other types add one point to the winner.
		int result = evaluateTurn();
		if (cachedResult != 0) {
			result = cachedResult;
		} else if (result != 0) {
			cachedResult = (byte) result;
			cachedResultMirror = mirrorResult(cachedResult);
			if (gameType == 4) {
				scoreMine += ownCount;
				scoreTheirs += otherCount;
			} else if (result == 1) {
				scoreMine++;
			} else if (result == 2) {
				scoreTheirs++;
			}
		}
		return result;
	}

	public int getBaseLimit() {
		return baseLimit;
	}

	public int getOffsetMode() {
		return offsetMode;
	}

	public int getMidLimit() {
		return midLimit;
	}

	public int getLowLimit() {
		return lowLimit;
	}

	public int getMoveCount() {
		return moveCount;
	}

	public int getScoreMine() {
		return scoreMine;
	}

	public int getScoreTheirs() {
		return scoreTheirs;
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	public byte[][] getBoxes() {
		return boxes;
	}

	public byte[][] getCells() {
		return cells;
	}

	public byte[][] getLattice() {
		return lattice;
	}

	public byte[][] getHorizontalEdges() {
		return horizontalEdges;
	}

	public byte[][] getVerticalEdges() {
		return verticalEdges;
	}

	public int getFoundRow() {
		return foundRow;
	}

	public int getFoundCol() {
		return foundCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	public List<byte[]> getMoves() {
		// Tentative moves while one is pending, otherwise the moves loaded from stored data.
		return undoPending ? tentativeMoves : committedMoves;
	}

}
