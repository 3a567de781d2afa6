package unnamed;

import javax.microedition.lcdui.Image;

import quickgame.client.SpriteAnimation;

public class Actor {

	public static Actor[][] grid;
	public static int activeIndex;

	public byte id;
	public String name;
	public int tileX, tileY;
	public int direction;
	public SpriteAnimation sprite;
	public Image spriteSheet;
	public byte modelId;
	public byte portraitId = -1;
	public int offsetX, offsetY, width = 24, height = 24;
	public int homeX, homeY;
	public int moveSpeed = 4;
	public int stepCount;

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

	public static final void add(Actor actor) {
	}

	public static final void remove(Actor actor) {
	}

	public static final void remove(int id) {
	}

	public static final void place(Actor actor, int x, int y) {
	}

	public static final Actor findById(int id) {
		return null;
	}

	public static final void updateAll() {
	}

	public static final void clearAll() {
	}

	public static final void setMap(TileMap map) {
	}

	public static final void setScreen(GameScreen screen) {
	}

	public static final void setLeader(Actor leader) {
	}

	public final void setDirection(int direction) {
		this.direction = direction;
	}

	public final void step(int direction) {
	}

	public final void handleKey(int key) {
	}

	public final void update() {
	}

	public final void snapToTile() {
	}

	public final void syncPosition() {
	}

	public final void setMoving(boolean moving) {
	}

	public final void resetAnimation() {
	}

	public final void startAction() {
	}

	public final void stopAction() {
	}

	public final void setActive(boolean active) {
	}

	public final void takeDamage(int damage) {
	}

	public final void onHit(int direction) {
	}

	public final void setScreenX(int x) {
	}

	public final void setScreenY(int y) {
	}

	public final void loadSprites() {
	}

	public final void setFace(SpriteAnimation face) {
	}

	public final Image getPortrait() {
		return null;
	}

	public final void addSkill(byte skill, byte level) {
	}

	public final void upgradeSkill(byte skill) {
	}

	public final void improve(int weaponType, int amount) {
	}

	public final byte getSkillLevel(byte skill) {
		return 0;
	}
}
