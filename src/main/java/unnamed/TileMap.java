package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

	public int rows, columns, pixelWidth, pixelHeight, layerCount = 1;
	public byte[][][] tiles;
	public int boxOpenTile;
	public String name = "";

	public TileMap(String id, GameScreen screen) {
	}

	public final void setViewport(int width, int height) {
	}

	public final void scrollTo(int x, int y) {
	}

	public final void draw(Graphics g) {
	}

	public final void animate() {
	}

	public final void setTile(int x, int y, int layer, int tile) {
	}

	public final void setMoveMap(byte[][] moveMap) {
	}

	public final Vector findPath(int fromX, int fromY, int toX, int toY) {
		return new Vector();
	}

	public final void destroy() {
	}
}
