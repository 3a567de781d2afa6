package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import quickgame.client.util.DataFile;

/** Damage, turn order, level-up and the enemy's choice of target, through GameScreen's own methods. */
public class BattleRulesTest {

	GameScreen screen;
	Hero hero;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		screen = new GameScreen();
		if (ItemTemplate.count() == 0) {
			ItemTemplate.load(screen);
		}
		screen.screenWidth = 240;
		screen.height = 320;
		// Actor state is static; clearing it keeps actors from earlier tests off this map.
		Actor.clearAll();
		Actor.setScreen(screen);
		screen.map = new TileMap("13", screen);
		screen.map.setViewport(240, 320);
		Actor.setMap(screen.map);
		screen.members = new Hero[6];
		hero = new Hero((byte) 19, "柳飞花", (byte) 21, new DataFile("/role.s"));
		screen.members[0] = hero;
		screen.memberCount = 1;
	}

	/**
	 * Reaches GameScreen methods, private ones too, by name and argument count. The first declared
	 * match is used.
	 */
	Object call(String name, Object... args) throws Exception {
		for (Method m : GameScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(screen, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Enemy enemy(int x, int y, int speed) {
		// x, y and speed fill fields 3, 4 and 10 of the record. Every other field is the same for
		// each enemy.
		return new Enemy(("山贼,0,0," + x + "," + y + ",50,1,1,12,4," + speed + ",-20,1,10,1").split(","));
	}

	@Test
	public void damageIsAttackPlusPowerPlusMasteryMinusDefence() throws Exception {
		Skill basic = Skill.get(-1);
		Enemy e = enemy(5, 5, 20);
		// 40 attack + 5 power + 5 * 30% mastery (1) - 4 defence, each side +-1 at random
		int plain = 40 + basic.power[0] + basic.power[0] * 30 / 100 - 4;
		for (int i = 0; i < 20; i++) {
			int d = (Byte) call("computeDamage", hero, basic, (byte) 0, e);
			// The tolerance of 2 allows for the random +-1 on each side.
			assertTrue("" + d, Math.abs(d - plain) <= 2);
		}
		// a sword adds its attack; not being of the fist skill's type, it loses the mastery bonus
		screen.addItemToSlot(1, 1);
		screen.moveItem(18, 0);
		// The mastery term is taken back out and the sword's attack is added in its place.
		int armed = plain - basic.power[0] * 30 / 100 + screen.getItemAt(0).attack;
		int d = (Byte) call("computeDamage", hero, basic, (byte) 0, e);
		assertTrue("" + d, Math.abs(d - armed) <= 2);
		// the enemy cannot get through: at least 1; doubled output stays below 128
		assertEquals(1, (byte) (Byte) call("computeDamage", e, basic, (byte) 0, hero));
		hero.damageFactor = 4;
		// With factor 4 the byte result is 127, the top of its range, not a wrapped negative
		// value.
		assertEquals(127, (byte) (Byte) call("computeDamage", hero, basic, (byte) 0, e));
	}

	@Test
	public void fastestActsFirstMembersWinTiesAndTurnsResetAfterARound() throws Exception {
		Enemy slow = enemy(5, 5, 20), fast = enemy(6, 6, 50), tie = enemy(7, 7, 40);
		// The null entry is skipped; enemyCount counts the three enemies that are present.
		screen.enemies = new Enemy[] { slow, null, fast, tie };
		screen.enemyCount = 3;
		screen.activeFlags = new byte[6];
		screen.activeFlags[0] = 1;
		screen.aliveAllies = 1;
		assertSame(fast, call("findNextActor"));
		// State 3 marks an actor that has already acted this round, so it is passed over.
		fast.actionState = 3;
		screen.fightCount = 1;
		// hero and "tie" both have speed 40: the member wins
		assertSame(hero, call("findNextActor"));
		hero.actionState = 3;
		tie.actionState = 3;
		slow.actionState = 3;
		// Four actors have acted, so the next call starts a new round: fightCount and action
		// states go back to 0 and the fastest acts first again.
		screen.fightCount = 4;
		assertSame(fast, call("findNextActor"));
		assertEquals(0, screen.fightCount);
		assertEquals(0, hero.actionState);
	}

	@Test
	public void levelUpAddsAttributesAndSubtractsTheNewLevelsExp() throws Exception {
		Hero h = new Hero((byte) 0, "肖狗胜", (byte) 0, new DataFile("/role.s"));
		// One point short of level 2. If the first two entries were 100 and 150, exp 249 would
		// level up and leave 99.
		h.exp = GameScreen.expTable[0] - 1;
		assertFalse((Boolean) call("levelUp", h));
		h.exp = GameScreen.expTable[0] + GameScreen.expTable[1] - 1;
		assertTrue((Boolean) call("levelUp", h));
		assertEquals(2, h.stats[0]);
		assertEquals(10 + GameScreen.attributeTable[0][0], h.stats[1]);
		assertEquals(5 + GameScreen.attributeTable[0][1], h.stats[2]);
		assertEquals(30 + GameScreen.attributeTable[0][2], h.stats[3]);
		// the subtraction uses level 2's entry, leaving one point short of the next level
		assertEquals(GameScreen.expTable[0] - 1, h.exp);
	}

	@Test
	public void enemyFindsTheTileBesideAHeroWithinItsReach() throws Exception {
		hero.tileX = 5;
		hero.tileY = 5;
		Actor.add(hero);
		Enemy e = enemy(8, 5, 20);
		Actor.add(e);
		AiController ai = new AiController((byte) 20, (byte) 20, screen.map.tiles, screen);
		ai.setMode(1);
		byte[][] reach = new byte[20][20];
		byte[][] found = new byte[16][2];
		int n = ai.search(reach, (byte) 8, (byte) 5, 2, 4, 0, found);
		assertEquals(13, n);
		// runAiTurn's scan: the first reachable tile with a hero in range of the skill
		byte[] tile = null;
		int i = 0;
		for (; i < n && tile == null; i++) {
			tile = (byte[]) call("findTargetTile", e, found[i][0], found[i][1], (byte) 1);
		}
		assertArrayEquals(new byte[] { 5, 5, -1, 1 }, tile);
		// The loop adds one to i after a hit, so the chosen tile is found[i - 1].
		assertArrayEquals(new byte[] { 6, 5 }, new byte[] { found[i - 1][0], found[i - 1][1] });
		Vector path = ai.findPath(reach, (byte) 8, (byte) 5, (byte) 6, (byte) 5);
		assertEquals(2, path.size());
		// out of reach: nothing
		assertNull(call("findTargetTile", e, (byte) 8, (byte) 5, (byte) 1));
		// the hero blocks the enemy's search but not a hero's
		reach = new byte[20][20];
		ai.search(reach, (byte) 6, (byte) 5, 2, 4, 0, new byte[0][]);
		// reach is indexed [y][x]. In mode 1 the hero's tile stays 0, which is unreachable. In
		// mode 0 it is reached at 2 and the tile beyond it at 3.
		assertEquals(0, reach[5][5]);
		ai.setMode(0);
		reach = new byte[20][20];
		ai.search(reach, (byte) 4, (byte) 5, 2, 4, 0, new byte[0][]);
		assertEquals(2, reach[5][5]);
		assertEquals(3, reach[5][6]);
	}
}
