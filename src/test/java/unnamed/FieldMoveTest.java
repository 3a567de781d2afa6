/*
 * Drives the party leader on the map of stage 0 through key presses and frames of
 * Actor.updateAll(), checking tile and sprite positions, the camera, blocking tiles and actors,
 * and NPC targeting. It also round-trips a hero through its save stream. Key 8 steps right, 2 down
 * and 1 up, each step taking the frames that walk() runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

import quickgame.client.util.DataFile;

/** The leader on stage 0: walking, walls, units, arrival and bumping into an NPC. */
public class FieldMoveTest {

	GameScreen screen;
	Hero hero;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		screen = new GameScreen();
		screen.screenWidth = 240;
		screen.height = 320;
		Actor.clearAll();
		Actor.setScreen(screen);
		screen.map = new TileMap("0", screen);
		screen.map.setViewport(240, 320);
		Actor.setMap(screen.map);
		screen.members = new Hero[6];
		hero = new Hero((byte) 0, "肖狗胜", (byte) 0, new DataFile("/role.s"));
		screen.members[0] = hero;
		hero.tileX = 12;
		hero.tileY = 5;
		Actor.setLeader(hero);
	}

	/** The frames of one step: keyPressed every frame, as the game thread runs it. */
	void walk(int key) {
		// A key starts a step and eight frames complete it, leaving actionState at 0.
		hero.handleKey(key);
		for (int i = 0; i < 8; i++) {
			Actor.updateAll();
		}
	}

	@Test
	public void leaderWalksAndArrivesOnAJumpPoint() {
		walk(8);
		assertEquals(13, hero.tileX);
		assertEquals(13 * 24, hero.sprite.x);
		assertEquals(0, hero.actionState);
		// the camera follows, inside the map: 13 * 24 - 108
		assertEquals(204, screen.cameraX);
		for (int i = 0; i < 5; i++) {
			walk(2);
		}
		for (int i = 0; i < 5; i++) {
			walk(8);
		}
		assertTrue(screen.isTargetAt(18, 10));
		// At column 18 the same formula gives 324, but the camera stops at 240 at the edge of the
		// map.
		assertEquals(240, screen.cameraX);
		// a step clears it until the next arrival
		hero.handleKey(1);
		assertFalse(screen.isTargetAt(18, 9));
		Actor.updateAll();
		assertFalse(screen.hasTarget);
	}

	@Test
	public void wallsAndUnitsStopTheLeaderAndAnNpcBecomesTheTarget() {
		Actor.place(hero, 5, 9);
		walk(2);
		// The wall keeps the hero on row 9, but the press still turns him to direction 2.
		assertEquals(9, hero.tileY);
		assertEquals(2, hero.direction);
		// the closed box at (5,3) blocks too
		Actor.place(hero, 5, 4);
		walk(1);
		assertEquals(4, hero.tileY);
		Npc npc = new Npc("老村长", 7, (byte) 5, (byte) 6, (byte) 4, (byte) 2, true);
		Actor.add(npc);
		// The NPC at (6,4) blocks the step right, becomes the hero's target and turns to direction
		// 1.
		walk(8);
		assertEquals(5, hero.tileX);
		assertSame(npc, hero.target);
		assertEquals(1, npc.direction);
		// a hidden NPC neither blocks nor is drawn in the grid
		Actor.remove(npc);
		Npc ghost = new Npc("鬼", 8, (byte) -1, (byte) 5, (byte) 5, (byte) 0, true);
		ghost.visible = false;
		Actor.add(ghost);
		// The hidden NPC at (5,5) lets the hero step onto its tile and does not become the target,
		// yet it can still be found by id.
		walk(2);
		assertEquals(5, hero.tileY);
		assertNull(hero.target);
		assertSame(ghost, Actor.findById(8));
	}

	@Test
	public void aSavedHeroReadsBackAndShowsItsNameAfterTwoBytes() throws Exception {
		hero.exp = 77;
		hero.addSkill((byte) -3, (byte) 2);
		hero.learningSkill = -4;
		hero.basicProgress = 9;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		hero.write(new DataOutputStream(bout));
		byte[] data = bout.toByteArray();
		// The header stands before the name: after the first two bytes, the name is read as a
		// modified-UTF string.
		assertTrue(data[0] <= -11);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		in.skipBytes(2);
		assertEquals("肖狗胜", in.readUTF());
		// Reading the stream back restores experience, skill levels, learning state, tile position
		// and stats.
		Hero back = new Hero(new DataInputStream(new ByteArrayInputStream(data)));
		assertEquals(77, back.exp);
		assertEquals(2, back.getSkillLevel((byte) -3));
		assertEquals(-4, back.learningSkill);
		assertEquals(9, back.basicProgress);
		assertEquals(12, back.tileX);
		assertEquals(hero.stats[3], back.stats[3]);
	}
}
