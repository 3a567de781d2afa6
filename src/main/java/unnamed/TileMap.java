package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.util.DataFile;

/**
 * One stage, read from the text table /ms/map&lt;id&gt;.s: "name", "size" (columns, rows),
 * "layers", "box" (the open-box tile) and one entry "r&lt;layer&gt;_&lt;row&gt;" of tile ids per
 * row. Tiles 0-7 are ground, 8 and above block; on layers above 0, tile 0 is empty.
 */
public final class TileMap {

	/** The first tile that blocks. */
	static final int BLOCKING = 8;
	/** Placeholder colours by tile id; tiles from 10 up are objects drawn on grass. */
	static final int[] COLORS = { 0x4a9a3a, 0xc8b070, 0xa08060, 0x5aaa4a, 0, 0, 0, 0, 0x707070,
			0x3060c0, 0x206020, 0x8b5a2b, 0xd8b070 };

	public int rows, columns, pixelWidth, pixelHeight, layerCount = 1;
	public byte[][][] tiles;
	public int boxOpenTile;
	public String name = "";

	final GameScreen screen;
	int viewWidth, viewHeight;
	byte[][] moveMap;
	int ticks;

	public TileMap(String id, GameScreen screen) {
		this.screen = screen;
		try {
			DataFile rs = new DataFile("/ms/map" + id + ".s");
			name = rs.getValue("name", 0);
			columns = Integer.parseInt(rs.getValue("size", 0));
			rows = Integer.parseInt(rs.getValue("size", 1));
			layerCount = Integer.parseInt(rs.getValue("layers", 0));
			boxOpenTile = Integer.parseInt(rs.getValue("box", 0));
			tiles = new byte[layerCount][rows][columns];
			for (int l = 0; l < layerCount; l++) {
				for (int r = 0; r < rows; r++) {
					String[] row = rs.getStrings("r" + l + "_" + r);
					for (int c = 0; c < columns; c++) {
						tiles[l][r][c] = Byte.parseByte(row[c]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		pixelWidth = columns * 24;
		pixelHeight = rows * 24;
	}

	/** True when a tile of any layer at (x, y) blocks, or (x, y) is off the map. */
	static final boolean blocks(byte[][][] tiles, int x, int y) {
		if (y < 0 || x < 0 || y >= tiles[0].length || x >= tiles[0][0].length) {
			return true;
		}
		for (int l = 0; l < tiles.length; l++) {
			if (tiles[l][y][x] >= BLOCKING) {
				return true;
			}
		}
		return false;
	}

	public final void setViewport(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/** Moves the camera (GameScreen's cameraX/cameraY), kept inside the map. */
	public final void scrollTo(int x, int y) {
		int maxX = pixelWidth - viewWidth;
		int maxY = pixelHeight - viewHeight;
		screen.cameraX = x > maxX ? maxX : x;
		screen.cameraY = y > maxY ? maxY : y;
		if (screen.cameraX < 0) {
			screen.cameraX = 0;
		}
		if (screen.cameraY < 0) {
			screen.cameraY = 0;
		}
	}

	public final void draw(Graphics g) {
		int cx = screen.cameraX;
		int cy = screen.cameraY;
		int c0 = cx / 24, r0 = cy / 24;
		int c1 = (cx + viewWidth - 1) / 24, r1 = (cy + viewHeight - 1) / 24;
		if (c1 >= columns) {
			c1 = columns - 1;
		}
		if (r1 >= rows) {
			r1 = rows - 1;
		}
		g.setClip(0, 0, viewWidth, viewHeight);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int x = c * 24 - cx, y = r * 24 - cy;
				for (int l = 0; l < layerCount; l++) {
					drawTile(tiles[l][r][c], l, x, y, g);
				}
				if (moveMap != null && moveMap[r][c] > 0) {
					g.setColor(0xa0d0ff);
					g.drawRect(x + 1, y + 1, 21, 21);
				}
			}
		}
		Actor.drawAll(g, cx, cy);
	}

	private void drawTile(int t, int layer, int x, int y, Graphics g) {
		if (layer > 0 && t == 0) {
			return;
		}
		if (t >= 10 || layer > 0) {
			// objects stand on grass, inset so they read as things
			if (layer == 0) {
				g.setColor(COLORS[0]);
				g.fillRect(x, y, 24, 24);
			}
			g.setColor(COLORS[t < COLORS.length ? t : 8]);
			g.fillRect(x + 3, y + 3, 18, 18);
			return;
		}
		// water shimmers: its colour alternates every 16 frames
		g.setColor(t == 9 && (ticks & 16) != 0 ? 0x4070d0 : COLORS[t]);
		g.fillRect(x, y, 24, 24);
	}

	public final void animate() {
		ticks++;
	}

	public final void setTile(int x, int y, int layer, int tile) {
		tiles[layer][y][x] = (byte) tile;
	}

	/** The highlight overlay: tiles above 0 are drawn outlined; null clears it. */
	public final void setMoveMap(byte[][] moveMap) {
		this.moveMap = moveMap;
	}

	/** Steps from (fromX, fromY) to (toX, toY) over tiles that do not block; empty when none. */
	public final Vector findPath(int fromX, int fromY, int toX, int toY) {
		AiController ai = new AiController((byte) columns, (byte) rows, tiles, screen);
		ai.setMode(2);
		byte[][] reach = new byte[rows][columns];
		ai.search(reach, (byte) fromX, (byte) fromY, 126, 4, 0, new byte[0][]);
		return ai.findPath(reach, (byte) fromX, (byte) fromY, (byte) toX, (byte) toY);
	}

	public final void destroy() {
		tiles = null;
		moveMap = null;
	}
}
