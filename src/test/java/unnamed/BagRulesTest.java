package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The bag rules of the merged GameScreen: slots 18 to 117 hold the bag. */
public class BagRulesTest {

	GameScreen screen;

	@Before
	public void setUp() {
		screen = new GameScreen();
		// The templates are static, so they load once and later tests reuse them.
		if (ItemTemplate.count() == 0) {
			ItemTemplate.load(screen);
		}
	}

	@Test
	public void stacksMergeBelowMaxStackAndEmptyAtZero() {
		// The slot used is returned, and an empty bag starts at slot 18.
		assertEquals(18, screen.addItemToSlot(4, 5));
		// 5 + 4 stays below the stack limit of 10, so it merges
		assertEquals(18, screen.addItemToSlot(4, 4));
		assertEquals(9, screen.getItemAt(18).count);
		// 9 + 1 would reach the limit exactly: a new stack starts
		assertEquals(19, screen.addItemToSlot(4, 1));
		// a negative amount removes, and the slot empties at zero
		screen.addItemToSlot(4, -9);
		assertNull(screen.getItemAt(18));
		// a removal passes the emptied slot to reach the stack after it
		assertEquals(19, screen.addItemToSlot(4, -1));
		assertNull(screen.getItemAt(19));
		// a weapon does not stack
		assertEquals(18, screen.addItemToSlot(1, 1));
		assertEquals(19, screen.addItemToSlot(1, 1));
	}

	@Test
	public void fullBagIsReportedAndRefused() {
		ItemTemplate sword = ItemTemplate.get((byte) 1);
		// canAddItem reports a full bag. It is false while any of the 100 slots is free and true
		// once all are taken.
		assertFalse(screen.canAddItem(sword, 1));
		for (int i = 18; i < 118; i++) {
			assertEquals(i, screen.addItemToSlot(1, 1));
		}
		assertTrue(screen.canAddItem(sword, 1));
		// -1 means no slot was found.
		assertEquals(-1, screen.addItemToSlot(1, 1));
	}

	@Test
	public void movingOntoAnItemPutsTheOtherBackInTheBag() {
		screen.addItemToSlot(1, 1);
		screen.addItemToSlot(4, 2);
		Item sword = screen.getItemAt(18);
		Item potion = screen.getItemAt(19);
		// equip the sword in member 0's weapon slot
		screen.moveItem(18, 0);
		assertSame(sword, screen.getItemAt(0));
		// The item's own slot field follows each move.
		assertEquals(0, sword.slot);
		// moving the potion onto it sends the sword back to the first free bag slot
		screen.moveItem(19, 0);
		assertSame(potion, screen.getItemAt(0));
		assertSame(sword, screen.getItemAt(18));
		assertEquals(18, sword.slot);
		// -1 drops
		screen.moveItem(18, -1);
		assertNull(screen.getItemAt(18));
	}
}
