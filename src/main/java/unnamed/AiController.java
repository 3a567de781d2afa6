package unnamed;

import java.util.Vector;

/**
 * Breadth-first search over the map for move and cast ranges. A filled move map holds, for each
 * reached tile, its distance from the start plus 1 (the start holds 1); 0 is out of reach.
 */
public final class AiController {

	/**
	 * Direction d is 0 right, 1 left, 2 down, 3 up, and d ^ 1 is the opposite direction.
	 */
	static final int[] DX = { 1, -1, 0, 0 };
	static final int[] DY = { 0, 0, 1, -1 };

	final int columns, rows;
	final byte[][][] tiles;
	int mode;

	public AiController(byte columns, byte rows, byte[][][] tiles, GameScreen screen) {
		this.columns = columns;
		this.rows = rows;
		this.tiles = tiles;
	}

	/** 0: a hero's move range, 1: an enemy's, 2: a cast range, which units do not stop. */
	public final void setMode(int mode) {
		this.mode = mode;
	}

	/** Whether the search may enter (x, y): units of the other side stop a move. */
	private boolean passable(int x, int y) {
		if (TileMap.blocks(tiles, x, y)) {
			return false;
		}
		if (mode == 2 || Actor.grid == null) {
			return true;
		}
		Actor a = Actor.grid[y][x];
		// Mode 0 passes only side-1 units; mode 1 passes every unit except side 1.
		return a == null || (a.side == 1) == (mode == 0);
	}

	/**
	 * Fills moveMap with the tiles reachable from (x, y) in at most steps moves and records
	 * their coordinates, nearest first, in found from index start while it has room. Returns the
	 * number of tiles reached.
	 */
	public final int search(byte[][] moveMap, byte x, byte y, int steps, int directions, int start, byte[][] found) {
		// A tile is marked before it is queued, so it enters at most once and rows * columns slots
		// suffice.
		int[] queue = new int[rows * columns];
		int head = 0, tail = 0, count = 0;
		// moveMap must arrive cleared to 0, because any nonzero tile counts as visited.
		moveMap[y][x] = 1;
		queue[tail++] = y * columns + x;
		while (head < tail) {
			int cx = queue[head] % columns, cy = queue[head++] / columns;
			// Tiles beyond found's room still count but are not recorded.
			if (start + count < found.length) {
				found[start + count][0] = (byte) cx;
				found[start + count][1] = (byte) cy;
			}
			count++;
			// A tile at distance steps (value steps + 1) is kept but not expanded. With steps 2,
			// values 1, 2 and 3 are reached.
			if (moveMap[cy][cx] > steps) {
				continue;
			}
			for (int d = 0; d < directions; d++) {
				int nx = cx + DX[d], ny = cy + DY[d];
				if (nx >= 0 && ny >= 0 && nx < columns && ny < rows && moveMap[ny][nx] == 0
						&& passable(nx, ny)) {
					moveMap[ny][nx] = (byte) (moveMap[cy][cx] + 1);
					queue[tail++] = ny * columns + nx;
				}
			}
		}
		return count;
	}

	/**
	 * The steps from (fromX, fromY), the start of the search that filled moveMap, to (toX, toY),
	 * each a byte[]{x, y}, the start left out; empty when the target is out of reach.
	 */
	public final Vector findPath(byte[][] moveMap, byte fromX, byte fromY, byte toX, byte toY) {
		Vector path = new Vector();
		if (toX < 0 || toY < 0 || toX >= columns || toY >= rows) {
			return path;
		}
		int x = toX, y = toY;
		// walk back downhill from the target to the start
		while (moveMap[y][x] > 1) {
			path.insertElementAt(new byte[] { (byte) x, (byte) y }, 0);
			int d = 0;
			while (d < 4) {
				int nx = x + DX[d], ny = y + DY[d];
				if (nx >= 0 && ny >= 0 && nx < columns && ny < rows && moveMap[ny][nx] == moveMap[y][x] - 1) {
					x = nx;
					y = ny;
					break;
				}
				d++;
			}
		}
		return path;
	}
}
