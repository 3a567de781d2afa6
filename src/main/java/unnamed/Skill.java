package unnamed;

import javax.microedition.lcdui.Graphics;

import quickgame.client.SpriteAnimation;
import quickgame.client.util.DataFile;

public final class Skill {

	public String name;
	public byte[] power, mpCost, range, learnRate;
	public int weaponType;
	public SpriteAnimation animation;

	public static final Skill get(int id) {
		return null;
	}

	public static final DataFile loadConfig() {
		return null;
	}

	public static final void load(int id, DataFile config, boolean player) {
	}

	public static final void release() {
	}

	public final byte[][] affectedTiles(byte x, byte y, byte direction, byte level, byte columns, byte rows) {
		return new byte[0][];
	}

	public final void draw(byte[][] tiles, int tileX, int tileY, int x, int y, int w, int h, Graphics g) {
	}

	public final void nextFrame() {
	}
}
