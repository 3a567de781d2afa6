package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameClient;
import quickgame.client.ResourcePool;
import quickgame.client.SpriteAnimation;

/**
 * A unit on the map. The statics hold the units of the current map: their list and the grid of
 * the tiles they stand on. A unit that walks onto a tile another unit holds stays out of the grid
 * and is that unit's link, so a move cannot end there.
 *
 * actionState: 0 idle, 1 walking, 2 moved (battle), 3 turn done, 4 acting, 5 dying.
 */
public class Actor {

	/**
	 * Indexed [row][column], that is grid[tileY][tileX]. It is null until setMap, and while null,
	 * mark and unmark do nothing.
	 */
	public static Actor[][] grid;
	public static int activeIndex;

	static Vector units = new Vector();
	static TileMap map;
	static GameScreen screen;
	static Actor leader;
	static Image faces;

	public byte id;
	public String name;
	public int tileX, tileY;
	public int direction;
	public SpriteAnimation sprite;
	public Image spriteSheet;
	public byte modelId;
	public byte portraitId = -1;
	/**
	 * 24 pixels is one tile. syncPosition uses the same 24, so width and height centre the camera
	 * on the tile.
	 */
	public int offsetX, offsetY, width = 24, height = 24;
	public int homeX, homeY;
	public int moveSpeed = 4;
	public int stepCount;

	/**
	 * hp and mp are bytes, so they hold -128 to 127.
	 */
	public byte hp = 100, mp = 100;
	public int[] stats = new int[10];
	public int exp;
	public int side;
	public int actionState;
	public boolean turnDone, idle = true;
	public boolean freeMove, pursues;
	public int damageFactor = 1;
	public int statusTurns, statusValue;
	public byte[][] moveMap;
	public Actor target;
	public Actor link;

	public byte[] skillIds = new byte[0];
	public byte[] skillLevels = new byte[0];
	public byte selectedSkill;
	public byte learningSkill;
	public int learningLevel, learningProgress;

	/** The model's animation for each direction; sprite holds this unit's own position and frame. */
	SpriteAnimation[] looks;
	SpriteAnimation face;
	int faceTicks, actionTicks, hitTicks;
	boolean active;

	/**
	 * Adding a unit twice keeps one list entry, but the unit is still placed on its tile again.
	 */
	public static final void add(Actor actor) {
		if (!units.contains(actor)) {
			units.addElement(actor);
		}
		place(actor, actor.tileX, actor.tileY);
	}

	public static final void remove(Actor actor) {
		units.removeElement(actor);
		// The unit leaves the grid as well as the list. Any unit linked to it takes its cell.
		actor.unmark();
		if (leader == actor) {
			leader = null;
		}
	}

	public static final void remove(int id) {
		Actor a = findById(id);
		if (a != null) {
			remove(a);
		}
	}

	public static final void place(Actor actor, int x, int y) {
		actor.unmark();
		actor.tileX = x;
		actor.tileY = y;
		// Any walk in progress ends and the sprite jumps to the new tile.
		actor.stepCount = 0;
		actor.syncPosition();
		actor.mark();
	}

	public static final Actor findById(int id) {
		for (int i = 0; i < units.size(); i++) {
			Actor a = (Actor) units.elementAt(i);
			// Ids compare as bytes, so findById(300) finds id 44.
			if (a.id == (byte) id) {
				return a;
			}
		}
		return null;
	}

	public static final void updateAll() {
		for (int i = 0; i < units.size(); i++) {
			((Actor) units.elementAt(i)).update();
		}
	}

	public static final void clearAll() {
		units.removeAllElements();
		// Without a grid, units added before the next setMap are listed but not marked.
		grid = null;
		leader = null;
		faces = null;
	}

	/** A new, empty grid: callers clear the units before they change the map. */
	public static final void setMap(TileMap map) {
		Actor.map = map;
		grid = new Actor[map.rows][map.columns];
	}

	public static final void setScreen(GameScreen screen) {
		Actor.screen = screen;
	}

	/** The unit the keys move on the field; it joins the map's units. */
	public static final void setLeader(Actor leader) {
		Actor.leader = leader;
		if (leader != null) {
			add(leader);
		}
	}

	/** Draws the units, those further down the map last. */
	static final void drawAll(Graphics g, int cameraX, int cameraY) {
		Actor[] sorted = new Actor[units.size()];
		units.copyInto(sorted);
		for (int i = 1; i < sorted.length; i++) {
			Actor a = sorted[i];
			int j = i;
			// A stable insertion sort by sprite.y. Only a strictly greater y moves a unit back, so
			// units on the same row keep list order.
			for (; j > 0 && sorted[j - 1].sprite.y > a.sprite.y; j--) {
				sorted[j] = sorted[j - 1];
			}
			sorted[j] = a;
		}
		for (int i = 0; i < sorted.length; i++) {
			sorted[i].draw(g, sorted[i].sprite.x - cameraX, sorted[i].sprite.y - cameraY);
		}
	}

	private void draw(Graphics g, int x, int y) {
		if (!visible()) {
			return;
		}
		if (hitTicks > 0) {
			// The unit shakes 2 pixels either way, switching every two ticks: hitTicks 8 left, 7
			// and 6 right, 5 and 4 left.
			x += (hitTicks & 2) != 0 ? 2 : -2;
		}
		if (looks != null) {
			SpriteAnimation look = looks[direction];
			// The unit's own walk or action frame is copied into the look before drawing.
			look.frame = sprite.frame;
			look.draw(x, y, g);
		}
		if (active) {
			g.setColor(0xffffff);
			// A width of 23 keeps the 1-pixel outline inside the 24x24 tile.
			g.drawRect(x, y, 23, 23);
		}
		if (face != null) {
			face.draw(x + 6, y - 12, g);
		}
	}

	/** Hidden NPCs are neither drawn nor in the grid. */
	private boolean visible() {
		return !(this instanceof Npc) || ((Npc) this).visible;
	}

	/** Puts this unit into the grid at its tile, or links it to the unit already there. */
	final void mark() {
		// These stay out of the grid: everything while there is no grid, hidden NPCs, and
		// non-blocking NPCs. The move checks ignore all of them.
		if (grid == null || !visible() || this instanceof Npc && !((Npc) this).blocking) {
			return;
		}
		Actor o = grid[tileY][tileX];
		if (o == null) {
			grid[tileY][tileX] = this;
		} else if (o != this) {
			// The holder keeps a single link, so a later arrival on the tile replaces the earlier
			// one.
			o.link = this;
		}
	}

	/** Takes this unit out of the grid wherever it is; a unit linked to it takes its place. */
	final void unmark() {
		// The whole grid is scanned, because the unit's cell need not match tileX/tileY once its
		// tile has changed. The cost is rows * columns.
		if (grid != null) {
			for (int r = 0; r < grid.length; r++) {
				for (int c = 0; c < grid[r].length; c++) {
					Actor o = grid[r][c];
					if (o == this) {
						grid[r][c] = link;
					} else if (o != null && o.link == this) {
						o.link = null;
					}
				}
			}
		}
		// The unit that took over the cell is now held directly and is no longer a link.
		link = null;
	}

	public final void setDirection(int direction) {
		this.direction = direction;
		if (looks != null) {
			// Walk frames wrap at the frame count of the current direction's animation.
			sprite.frameCount = looks[direction].frameCount;
		}
	}

	/** Starts a walk of one tile; the unit takes the tile at once and its sprite follows. */
	public final void step(int direction) {
		setDirection(direction);
		// The unit leaves the old cell before the tile changes and is marked on the new one.
		// Callers check the target tile first, because nothing is tested here.
		unmark();
		tileX += AiController.DX[direction];
		tileY += AiController.DY[direction];
		mark();
		// One tile covered moveSpeed pixels a frame: 6 frames at speed 4.
		stepCount = 24;
		actionState = 1;
		if (this == leader) {
			// hasTarget stays false until update finishes the step.
			screen.hasTarget = false;
			target = null;
		}
	}

	/**
	 * Field: the leader walks, stopped by blocking tiles and units; bumping into an NPC makes it
	 * the target. Battle: the unit walks inside its move map.
	 */
	public final void handleKey(int key) {
		// Key bits 1, 2, 4 and 8 give up, down, left and right (directions 3, 2, 1, 0). Any other
		// value, including two bits at once, is ignored.
		int dir = key == 1 ? 3 : key == 2 ? 2 : key == 4 ? 1 : key == 8 ? 0 : -1;
		if (dir < 0 || stepCount > 0 || actionState == 4) {
			return;
		}
		int nx = tileX + AiController.DX[dir], ny = tileY + AiController.DY[dir];
		// The unit turns even when the move is then refused.
		setDirection(dir);
		if (screen.inBattle) {
			// Only tiles the search reached (value above 0) are entered. moveMap[0].length is the
			// column count.
			if (moveMap != null && nx >= 0 && ny >= 0 && ny < moveMap.length && nx < moveMap[0].length
					&& moveMap[ny][nx] > 0) {
				step(dir);
			}
			return;
		}
		if (TileMap.blocks(map.tiles, nx, ny)) {
			return;
		}
		Actor o = grid[ny][nx];
		if (o != null) {
			if (o instanceof Npc) {
				target = o;
				// dir ^ 1 is the opposite direction, so the NPC turns to face the leader.
				o.setDirection(dir ^ 1);
			}
			return;
		}
		step(dir);
	}

	/** One frame: walking, the action animation, the hit shake and the face icon. */
	public final void update() {
		if (stepCount > 0) {
			// The last move is shortened so that stepCount lands exactly on 0.
			int d = moveSpeed < stepCount ? moveSpeed : stepCount;
			sprite.x += AiController.DX[direction] * d;
			sprite.y += AiController.DY[direction] * d;
			stepCount -= d;
			// At speed 4 with 3 frames, stepCount 20, 16 and 12 show frame 2, then 8 and 4 show
			// frame 1.
			sprite.frame = sprite.frameCount > 1 ? (stepCount / 12 + 1) % sprite.frameCount : 0;
			if (this == leader || screen.inBattle) {
				map.scrollTo(sprite.x - (screen.screenWidth - width) / 2, sprite.y - (screen.height - height) / 2);
			}
			if (stepCount == 0) {
				// a move confirmed mid-step (state 2) keeps its state
				if (actionState == 1) {
					actionState = 0;
				}
				sprite.frame = 0;
				if (this == leader) {
					screen.hasTarget = true;
				}
			}
		}
		if (actionState == 4) {
			// Frames advance every 3 ticks and hold on the last. A 3-frame action reaches frame 2
			// at tick 6 and ends at tick 15.
			int last = sprite.frameCount > 0 ? sprite.frameCount - 1 : 0;
			actionTicks++;
			sprite.frame = actionTicks / 3 < last ? actionTicks / 3 : last;
			if (actionTicks >= 3 * last + 9) {
				actionState = 3;
			}
		}
		if (hitTicks > 0) {
			hitTicks--;
		}
		if (face != null) {
			if (face.frameCount > 0) {
				// The icon's frame counts up from 0 as faceTicks falls from 60, one frame every 4
				// ticks, looping.
				face.frame = (60 - faceTicks) / 4 % face.frameCount;
			}
			if (--faceTicks <= 0) {
				face = null;
			}
		}
	}

	/** Ends a walk at once, on the unit's tile. */
	public final void snapToTile() {
		stepCount = 0;
		sprite.frame = 0;
		syncPosition();
	}

	public final void syncPosition() {
		sprite.x = tileX * 24;
		sprite.y = tileY * 24;
	}

	/** false stops a walk in progress. */
	public final void setMoving(boolean moving) {
		if (!moving) {
			snapToTile();
			if (actionState == 1) {
				actionState = 0;
			}
		}
	}

	public final void resetAnimation() {
		snapToTile();
		actionTicks = 0;
		hitTicks = 0;
	}

	/** Plays the action (attack) animation: state 4, then 3 once it has played. */
	public final void startAction() {
		actionState = 4;
		actionTicks = 0;
		sprite.frame = 0;
	}

	public final void stopAction() {
		actionTicks = 0;
		sprite.frame = 0;
		if (actionState == 4) {
			actionState = 0;
		}
	}

	/** Marks the unit whose turn it is. */
	public final void setActive(boolean active) {
		this.active = active;
		if (!active && actionState != 4) {
			sprite.frame = 0;
		}
	}

	/** Poison: hp drops but not below 1, and a little more each of the next three turns. */
	public final void takeDamage(int damage) {
		// Worked out in int before the cast: hp 10 hit for 30 becomes 1, and damage 7 leaves
		// statusValue 2.
		hp = (byte) (hp - damage < 1 ? 1 : hp - damage);
		statusTurns = 3;
		statusValue = damage / 3;
	}

	/** Shakes the unit for a few frames. */
	public final void onHit(int direction) {
		hitTicks = 8;
	}

	/** The screen position follows from sprite and camera, so these need keep nothing. */
	public final void setScreenX(int x) {
	}

	public final void setScreenY(int y) {
	}

	/**
	 * Loads the model's animations "r&lt;modelId&gt;_&lt;direction&gt;" (an enemy's
	 * "r&lt;modelGroup&gt;_&lt;modelId&gt;_&lt;direction&gt;"); a negative model has none.
	 */
	public final void loadSprites() {
		if (sprite == null) {
			sprite = new SpriteAnimation();
			// Only a new sprite is moved to the tile; an existing sprite keeps its position.
			syncPosition();
		}
		looks = null;
		if (modelId >= 0) {
			String base = this instanceof Enemy ? "r" + ((Enemy) this).modelGroup + "_" + modelId : "r" + modelId;
			looks = new SpriteAnimation[4];
			for (int d = 0; d < 4; d++) {
				// Model 5 loads r5_0 to r5_3; an enemy of group 2 with model 5 loads r2_5_0 to
				// r2_5_3.
				looks[d] = ResourcePool.load(base + "_" + d, false);
			}
		}
		// Refreshes sprite.frameCount from the new looks.
		setDirection(direction);
	}

	/** Shows an icon above the unit for a while. */
	public final void setFace(SpriteAnimation face) {
		this.face = face;
		faceTicks = 60;
	}

	/** The unit's 32x32 cell of /faces.png (eight a row), by portraitId. */
	public final Image getPortrait() {
		if (portraitId < 0) {
			return null;
		}
		if (faces == null) {
			faces = GameClient.loadImage("/faces.png");
		}
		int perRow = faces.getWidth() / 32;
		// portraitId 10 on a 256-pixel-wide sheet (8 a row) takes the cell at x 64, y 32.
		return Image.createImage(faces, portraitId % perRow * 32, portraitId / perRow * 32, 32, 32, 0);
	}

	public final void addSkill(byte skill, byte level) {
		for (int i = 0; i < skillIds.length; i++) {
			if (skillIds[i] == skill) {
				skillLevels[i] = level;
				return;
			}
		}
		// A new skill is appended, and both arrays always keep the same length.
		byte[] ids = new byte[skillIds.length + 1];
		byte[] levels = new byte[ids.length];
		System.arraycopy(skillIds, 0, ids, 0, skillIds.length);
		System.arraycopy(skillLevels, 0, levels, 0, skillLevels.length);
		ids[skillIds.length] = skill;
		levels[skillIds.length] = level;
		skillIds = ids;
		skillLevels = levels;
	}

	/** One level more, up to 10. */
	public final void upgradeSkill(byte skill) {
		for (int i = 0; i < skillIds.length; i++) {
			// Level 10 stays 10, and an unknown skill is ignored.
			if (skillIds[i] == skill && skillLevels[i] < 10) {
				skillLevels[i]++;
			}
		}
	}

	/** Raises the mastery of a weapon type (stats[4 + type]), up to 100. */
	public final void improve(int weaponType, int amount) {
		// stats[4] to stats[9] hold the masteries, so weaponType runs 0 to 5. Only the upper bound
		// is clamped.
		stats[4 + weaponType] += amount;
		if (stats[4 + weaponType] > 100) {
			stats[4 + weaponType] = 100;
		}
	}

	/** The level of a known skill, 0 when unknown. */
	public final byte getSkillLevel(byte skill) {
		for (int i = 0; i < skillIds.length; i++) {
			if (skillIds[i] == skill) {
				return skillLevels[i];
			}
		}
		return 0;
	}
}
