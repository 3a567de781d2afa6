package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import quickgame.client.ResourcePool;
import quickgame.client.SpriteAnimation;
import quickgame.client.util.DataFile;

/**
 * A skill, one row "s&lt;id&gt;" of /skill.s: name, weapon type, animation name, then ten values
 * each (one per level) of power, mp cost, range and learn rate. A skill hits the line of range
 * tiles in front of its user.
 */
public final class Skill {

	static DataFile table;
	static Hashtable loaded = new Hashtable();

	public String name;
	public byte[] power, mpCost, range, learnRate;
	public int weaponType;
	public SpriteAnimation animation;

	/** The skill with that id, or null when the table has none (0 is no skill). */
	public static final Skill get(int id) {
		Skill s = (Skill) loaded.get(new Integer(id));
		if (s == null) {
			load(id, loadConfig(), true);
			s = (Skill) loaded.get(new Integer(id));
		}
		return s;
	}

	public static final DataFile loadConfig() {
		try {
			if (table == null) {
				table = new DataFile("/skill.s");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return table;
	}

	/** Builds the skill from the table and loads its animation; both sides share them. */
	public static final void load(int id, DataFile config, boolean player) {
		String[] v = config.getStrings("s" + id);
		if (v == null || loaded.containsKey(new Integer(id))) {
			return;
		}
		Skill s = new Skill();
		s.name = v[0];
		s.weaponType = Integer.parseInt(v[1]);
		s.power = row(v, 3);
		s.mpCost = row(v, 13);
		s.range = row(v, 23);
		s.learnRate = row(v, 33);
		s.animation = ResourcePool.load(v[2], false);
		s.animation.frame = 0;
		loaded.put(new Integer(id), s);
	}

	private static byte[] row(String[] v, int from) {
		byte[] b = new byte[10];
		for (int i = 0; i < 10; i++) {
			b[i] = Byte.parseByte(v[from + i]);
		}
		return b;
	}

	/** Forgets the loaded skills; animations shared with them are rewound for their next use. */
	public static final void release() {
		for (java.util.Enumeration e = loaded.elements(); e.hasMoreElements();) {
			((Skill) e.nextElement()).animation.frame = 0;
		}
		loaded.clear();
	}

	/** The tiles hit from (x, y) facing direction at table row level; off-map tiles are -1. */
	public final byte[][] affectedTiles(byte x, byte y, byte direction, byte level, byte columns, byte rows) {
		byte[][] hit = new byte[range[level]][2];
		for (int i = 0; i < hit.length; i++) {
			int tx = x + (i + 1) * AiController.DX[direction];
			int ty = y + (i + 1) * AiController.DY[direction];
			boolean in = tx >= 0 && ty >= 0 && tx < columns && ty < rows;
			hit[i][0] = (byte) (in ? tx : -1);
			hit[i][1] = (byte) (in ? ty : -1);
		}
		return hit;
	}

	/**
	 * Draws the current frame on every hit tile; (x, y) is the bottom centre, on screen, of the
	 * user's tile (tileX, tileY), each tile w by h pixels.
	 */
	public final void draw(byte[][] tiles, int tileX, int tileY, int x, int y, int w, int h, Graphics g) {
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i][0] != -1) {
				animation.draw(x - w / 2 + (tiles[i][0] - tileX) * w, y - h + (tiles[i][1] - tileY) * h, g);
			}
		}
	}

	/** Advances the animation up to frameCount, which ends the effect. */
	public final void nextFrame() {
		animation.nextFrame();
	}
}
