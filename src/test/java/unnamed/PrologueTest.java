package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import quickgame.client.GameClient;
import quickgame.client.gui.DialogEvent;

/** A new game: the prologue war 130 played by keys on the game thread, to "十七年后" and stage 0. */
public class PrologueTest {

	GameClient client;
	GameScreen screen;
	/** The hero walking after 移动, or aiming after the skill list; null otherwise. */
	Hero moving, aiming;
	/**
	 * The dialog the last fire went to, and when. play gives that dialog 300 ms to answer before
	 * firing at it again, so one choice is not taken twice.
	 */
	DialogEvent firedOn;
	long firedAt;

	@Test(timeout = 150000)
	public void thePrologueWarIsWonAndTheStoryGoesOnOnStage0() throws Exception {
		Emulator.start();
		GameScreen.currentSlot = -1;
		client = new GameClient(new GameMIDlet());
		screen = new GameScreen();
		client.start(screen);
		boolean sawBattle = false, sawNewStory = false;
		// The 120 s limit falls inside the 150 s test timeout, so a failure reports the battle
		// state instead of a bare timeout.
		long end = System.currentTimeMillis() + 120000;
		try {
			while (!won()) {
				if (System.currentTimeMillis() > end) {
					fail("the prologue did not end in victory within 120 s (in battle " + screen.inBattle
							+ ", enemies left " + screen.enemyCount + ", stage " + screen.sideId + ")");
				}
				Thread.sleep(20);
				sawBattle |= screen.inBattle;
				// restartLevel drops the whole party while "十七年后" is shown
				sawNewStory |= sawBattle && !screen.inBattle && screen.members == null;
				// A key is pressed only once the client's latched key is back to 0, so no key
				// overwrites one the game thread has not taken.
				if (latched() == 0) {
					play();
				}
			}
		} finally {
			// quit, and let the game thread release the map and units before other tests run
			client.setScreen((byte) 0);
			for (int i = 0; i < 500 && screen.map != null; i++) {
				Thread.sleep(10);
			}
		}
		assertTrue("十七年后", sawNewStory);
		assertEquals(0, screen.members[0].id);
		assertEquals(1, screen.memberCount);
	}

	boolean won() {
		Hero h = screen.members == null ? null : screen.members[0];
		return !screen.inBattle && screen.sideId == 0 && screen.map != null && h != null
				&& "肖狗胜".equals(h.name) && h.tileX == 12 && h.tileY == 5;
	}

	/** One key as a player would press it now, if any. */
	void play() {
		DialogEvent d = client.currentDialog();
		Hero hero = acting();
		if (d != null && d == firedOn && System.currentTimeMillis() - firedAt < 300) {
			return; // the game has not answered the last fire yet
		}
		if (hero == null && d != null && (d == screen.battleMenu || d == screen.skillMenu)) {
			return; // the turn is ending: the menu closes next
		}
		if (d == null) {
			if (hero == null || hero.stepCount > 0) {
				return;
			} else if (hero == aiming && hero.actionState < 3) {
				press(step(hero, true));
			} else if (hero == moving) {
				press(step(hero, false));
			}
		} else if (d == screen.battleMenu) {
			moving = aiming = null;
			// attack a neighbour, else walk up to one, else wait
			int want = distance(hero.tileX, hero.tileY) == 1 && hero.canAttack() ? 39
					: hero.actionState == 0 ? 38 : 44;
			if (screen.battleMenu.getSelectedCode() != want) {
				// Key 2 moves the selection down one entry per call until the wanted code is
				// selected.
				press(2);
			} else {
				moving = want == 38 ? hero : null;
				fire(d);
			}
		} else if (d == screen.skillMenu) {
			// a skill that costs more mp than is left does not take fire
			byte id = screen.skillMenu.getSelectedCode();
			Skill s = Skill.get(id);
			// mpCost is indexed by skill level minus one.
			if (s == null || s.mpCost[hero.getSkillLevel(id) - 1] > hero.mp) {
				press(2);
			} else {
				aiming = hero;
				fire(d);
			}
		} else {
			fire(d);
		}
	}

	void press(int key) {
		Emulator.press(client, key);
	}

	void fire(DialogEvent d) {
		firedOn = d;
		firedAt = System.currentTimeMillis();
		press(32);
	}

	Hero acting() {
		for (int i = 0; screen.members != null && i < screen.members.length; i++) {
			if (screen.members[i] != null && screen.members[i].active) {
				return screen.members[i];
			}
		}
		return null;
	}

	/** Tiles from (x, y) to the nearest enemy. */
	int distance(int x, int y) {
		// Manhattan distance. Enemies in actionState 5 are skipped, and with none left the result
		// is 99.
		int best = 99;
		for (int i = 0; i < screen.enemies.length; i++) {
			Enemy e = screen.enemies[i];
			if (e != null && e.actionState != 5) {
				best = Math.min(best, Math.abs(e.tileX - x) + Math.abs(e.tileY - y));
			}
		}
		return best;
	}

	/**
	 * The direction key towards the nearest enemy: to face it (aim), or a step on a free tile of
	 * the move range that gets nearer; fire where no step does.
	 */
	int step(Hero h, boolean aim) {
		// keys[dir] must name the same direction as AiController.DX[dir] and DY[dir].
		int[] keys = { 8, 4, 2, 1 };
		int best = 32, d = distance(h.tileX, h.tileY);
		for (int dir = 0; dir < 4; dir++) {
			int x = h.tileX + AiController.DX[dir], y = h.tileY + AiController.DY[dir];
			// Aiming only turns to face, so any neighbour counts; a step needs a reachable,
			// unoccupied tile inside moveMap.
			if (aim || h.moveMap != null && y >= 0 && x >= 0 && y < h.moveMap.length && x < h.moveMap[0].length
					&& h.moveMap[y][x] > 0 && Actor.grid[y][x] == null) {
				int n = distance(x, y);
				if (n < d) {
					d = n;
					best = keys[dir];
				}
			}
		}
		return aim && best == 32 ? 8 : best;
	}

	int latched() throws Exception {
		java.lang.reflect.Field f = GameClient.class.getDeclaredField("key");
		f.setAccessible(true);
		return f.getInt(client);
	}
}
