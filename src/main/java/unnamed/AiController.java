package unnamed;

import java.util.Vector;

public final class AiController {

	public AiController(byte columns, byte rows, byte[][][] tiles, GameScreen screen) {
	}

	public final void setMode(int mode) {
	}

	public final int search(byte[][] moveMap, byte x, byte y, int steps, int directions, int start, byte[][] found) {
		return 0;
	}

	public final Vector findPath(byte[][] moveMap, byte fromX, byte fromY, byte toX, byte toY) {
		return new Vector();
	}
}
