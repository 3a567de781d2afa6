/*
 * Tests the script engine: EventGroup parses script text into numbered groups of rules, and
 * EventQueue.process() runs the selected group once per call. Each rule's conditions are joined by
 * ';' before a ':' and its actions follow in order. The tests also cover jump points, treasure
 * boxes, NPC spawning and nearby-role selection through GameScreen. For these, the screen's boxes
 * array of packed int records (stage << 24 | x << 16 | y << 8 | tag) stores what has been opened
 * or beaten. setUp gives a fresh screen a one-member party and an empty 20 by 20 actor grid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.BitSet;

import org.junit.Before;
import org.junit.Test;

import quickgame.client.GameClient;
import quickgame.client.util.DataFile;

/** The script engine (EventGroup, EventQueue) and the script conditions that have branches. */
public class EventScriptTest {

	GameScreen screen;
	Hero hero;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		screen = new GameScreen();
		if (ItemTemplate.count() == 0) {
			ItemTemplate.load(screen);
		}
		hero = new Hero((byte) 0, "\u8096\u72d7\u80dc", (byte) 0, new DataFile("/role.s"));
		screen.members = new Hero[6];
		screen.members[0] = hero;
		Actor.clearAll();
		// No TileMap is loaded in this class, so the actor grid is assigned directly for placement
		// and lookup by tile.
		Actor.grid = new Actor[20][20];
	}

	static byte[] utf8(String s) throws Exception {
		return s.getBytes("UTF-8");
	}

	@Test
	public void firstRuleThatHoldsRunsItsActionsInOrder() throws Exception {
		// Lines under a "[group N]" header belong to group N. An empty condition list before ':'
		// always holds.
		EventGroup.load(utf8("# test\n"
				+ "[group 0]\n"
				+ ": setSlotValue 1 5\n"
				+ "hasFlag 1 9: setSlotValue 2 1\n"
				+ "[group 3]\n"
				+ "hasFlag 3 1: addPoints 1000\n"
				+ "hasFlag 1 5; isSlotBelow 4 1: setSlotValue 4 1; setSlotValue 4 2; addPoints 7\n"
				+ ": addPoints 1\n"), screen);
		assertEquals("loading runs nothing", 0, screen.flags[1]);
		EventGroup.select(3);
		// After select(3) and finish(), group 0 has run once: its unconditional first rule set
		// slot 1 to 5, and its second rule did not run.
		EventGroup.finish();
		// group 0 ran once: the rule that held, not the other
		assertEquals(5, screen.flags[1]);
		assertEquals(0, screen.flags[2]);

		// First pass on group 3: flag 3 is 0, so the first rule fails. The second holds because
		// slot 1 is 5 and slot 4 is 0, below 1. Its actions set slot 4 to 1 and then to 2, and add
		// 7 gold.
		assertTrue(EventQueue.process());
		assertEquals("actions in order", 2, screen.flags[4]);
		assertEquals("only the first rule that holds", 7, screen.gold);
		// now its second condition fails and the next rule runs
		assertTrue(EventQueue.process());
		assertEquals(8, screen.gold);

		// With the groups cleared, process() reports false and changes nothing.
		EventGroup.clear();
		assertFalse(EventQueue.process());
		assertEquals(8, screen.gold);
	}

	@Test
	public void quotedTextKeepsSeparatorsAndTypesFollowTheTable() throws Exception {
		// Quoted text keeps ':', ';' and '#'. Each argument's type comes from the action table:
		// Byte for askChoice's second argument, Long for paintAndSleep, Short and Boolean for
		// startWar. A rule with no group header lands in group 3.
		EventGroup.load(utf8("hasFlag 7 0: askChoice 7 10 \"a: b; c\" \"x#y\"; paintAndSleep 5; startWar 200 true\n"), screen);
		EventGroup rule = EventGroup.groups[3][0];
		assertEquals(39, rule.acts[0]);
		assertEquals("a: b; c", rule.actArgs[0].elementAt(2));
		assertEquals(new Byte((byte) 10), rule.actArgs[0].elementAt(1));
		assertEquals(new Long(5), rule.actArgs[1].elementAt(0));
		assertEquals(new Short((short) 200), rule.actArgs[2].elementAt(0));
		assertEquals(Boolean.TRUE, rule.actArgs[2].elementAt(1));
	}

	static byte[] resource(String name) throws Exception {
		InputStream in = EventScriptTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the resource byte by byte until read() returns -1.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void shippedScriptsUseEveryConditionAndAction() throws Exception {
		// Collects every condition and action opcode used by five shipped scripts. The loops below
		// start at 1, so entry 0 of each table is not required.
		BitSet conds = new BitSet(), acts = new BitSet();
		String[] files = { "/ms/s0.dat", "/ms/s1.dat", "/ms/s13.dat", "/ws/ws130.dat", "/ws/ws200.dat" };
		for (int f = 0; f < files.length; f++) {
			EventGroup.load(resource(files[f]), screen);
			// Only the first two scripts are stages with jump points. Those are added to group 3,
			// so group 3 is selected first.
			if (f < 2) {
				// the stage's jump points from /jumper.s
				EventGroup.select(3);
				screen.loadJumpPoints(f);
			}
			for (int g = 0; g < 8; g++) {
				for (int r = 0; r < EventGroup.groups[g].length; r++) {
					EventGroup rule = EventGroup.groups[g][r];
					for (int k = 0; k < rule.conds.length; k++) {
						conds.set(rule.conds[k]);
					}
					for (int k = 0; k < rule.acts.length; k++) {
						acts.set(rule.acts[k]);
					}
				}
			}
		}
		for (int op = 1; op < EventGroup.CONDITIONS.length; op++) {
			assertTrue(EventGroup.CONDITIONS[op], conds.get(op));
		}
		for (int op = 1; op < EventGroup.ACTIONS.length; op++) {
			assertTrue(EventGroup.ACTIONS[op], acts.get(op));
		}
	}

	@Test
	public void jumpPointFiresOnlyWhenTheHeroArrivesOnIt() throws Exception {
		EventGroup.load(null, screen);
		EventGroup.select(3);
		// load(null) leaves the groups empty, so the jump rule for stage 1 becomes groups[3][0].
		// Its first action is opcode 1, with 17 as its second argument.
		screen.loadJumpPoints(1);
		EventGroup jump = EventGroup.groups[3][0];
		assertEquals(1, jump.acts[0]);
		assertEquals(new Byte((byte) 17), jump.actArgs[0].elementAt(1));
		hero.tileX = 1;
		hero.tileY = 10;
		// The rule holds only with the hero on (1,10) and screen.hasTarget set, which marks an
		// arrival.
		assertFalse(jump.holds());
		screen.hasTarget = true;
		assertTrue(jump.holds());
		hero.tileY = 9;
		assertFalse(jump.holds());
	}

	/** True when a box was opened: its record is kept, then the notice is answered. */
	boolean collect(final int x, final int y, final int tag, final int item, final int count) {
		int before = screen.boxes == null ? 0 : screen.boxes.length;
		final boolean[] result = { true };
		// collectTreasure shows a notice, so a helper thread answers it with key 32 while the call
		// blocks. An opened box is detected by the boxes array growing.
		Emulator.answering(screen.canvas, 32, () -> result[0] = screen.collectTreasure(x, y, (byte) tag, (short) item, count));
		assertFalse("collectTreasure always answers false", result[0]);
		return (screen.boxes == null ? 0 : screen.boxes.length) > before;
	}

	@Test
	public void treasureOnlyInFrontAndOncePerBox() throws Exception {
		// The notice dialog needs a real client and its graphics to draw on.
		screen.canvas = new GameClient(null);
		screen.graphics = screen.canvas.getGraphics();
		screen.sideId = 1;
		screen.map = new TileMap("1", screen);
		hero.tileX = 5;
		hero.tileY = 4;
		// Facing up from (5,4), the front tile is (5,3). A box at (4,3) is diagonal and (5,5) is
		// behind, so neither opens and boxes stays null.
		hero.direction = 3; // up: the tile in front is (5,3)
		assertFalse("beside, not in front", collect(4, 3, 2, 0, 100));
		assertFalse(collect(5, 5, 2, 0, 100));
		assertNull(screen.boxes);
		assertTrue(collect(5, 3, 2, 0, 100));
		assertEquals("no item id: gold", 100, screen.gold);
		assertFalse("once per box", collect(5, 3, 2, 0, 100));
		assertEquals(100, screen.gold);

		hero.direction = 1; // left: (4,4)
		// Item id 4 adds 3 to the bag, leaves the gold at 100 and keeps a second record.
		assertTrue(collect(4, 4, 2, 4, 3));
		assertEquals(3, screen.findItemByType(4).count);
		assertEquals(100, screen.gold);
		assertEquals(2, screen.boxes.length);

		// a box opened with the other tag counts as taken too, but only on its own stage
		screen.boxes = new int[] { 2 << 24 | 7 << 16 | 4 << 8 | 1 };
		hero.tileX = 8;
		screen.sideId = 2;
		assertFalse(collect(7, 4, 2, 0, 50));
		screen.sideId = 3;
		assertTrue(collect(7, 4, 2, 0, 50));
		assertEquals(150, screen.gold);
	}

	@Test
	public void beatenNpcStaysAway() {
		screen.sideId = 1;
		// a box on that tile and a beaten NPC of another stage do not count
		screen.boxes = new int[] { 1 << 24 | 10 << 16 | 5 << 8 | 1, 2 << 24 | 10 << 16 | 5 << 8 | 0x11 };
		screen.addNpcOnce("\u6559\u5934", 40, (byte) 4, (byte) 10, (byte) 5, (byte) 2, true);
		assertEquals(1, screen.enemyCount);
		screen.enemyCount = 0;
		Actor.clearAll();
		// the record that playVictoryScene keeps after winning against him
		screen.boxes = new int[] { 1 << 24 | 10 << 16 | 5 << 8 | 0x11 };
		screen.addNpcOnce("\u6559\u5934", 40, (byte) 4, (byte) 10, (byte) 5, (byte) 2, true);
		assertEquals(0, screen.enemyCount);
		assertNull(Actor.findById(40));
		// another NPC of that stage still comes
		screen.addNpcOnce("\u795e\u79d8\u4eba", 41, (byte) 3, (byte) 6, (byte) 7, (byte) 2, true);
		assertEquals(1, screen.enemyCount);
	}

	@Test
	public void nearbyRoleIsOneTileAroundAndRecordsItsHomeTile() {
		// Home (10,5), now at (11,5), with the hero diagonal at (12,6). He is selected, and
		// lastRewardCode packs his home tile, not his current one, as the same record that
		// addNpcOnce checks.
		Npc npc = new Npc("\u6559\u5934", 40, (byte) 4, (byte) 10, (byte) 5, (byte) 2, true);
		Actor.add(npc);
		npc.homeX = 10;
		npc.homeY = 5;
		// he has wandered one step from home
		npc.tileX = 11;
		npc.tileY = 5;
		screen.sideId = 1;
		hero.tileX = 12;
		hero.tileY = 6; // diagonal
		assertTrue(screen.selectNearbyRole((byte) 40));
		assertEquals(1 << 24 | 10 << 16 | 5 << 8 | 0x11, screen.lastRewardCode);
		// At (13,6) the hero is two columns away, so the call fails and leaves lastRewardCode
		// untouched.
		hero.tileX = 13; // two tiles away
		screen.lastRewardCode = 0;
		assertFalse(screen.selectNearbyRole((byte) 40));
		assertEquals(0, screen.lastRewardCode);
		hero.tileX = 11;
		hero.tileY = 4;
		assertTrue(screen.selectNearbyRole((byte) 40));
		// Id 41 was never added, so it cannot be selected.
		assertFalse(screen.selectNearbyRole((byte) 41));
	}
}
