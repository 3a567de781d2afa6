package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quickgame.client.GameClient;
import quickgame.client.SpriteAnimation;
import quickgame.client.gui.DialogEvent;
import quickgame.client.util.DataFile;
import quickgame.client.util.RecordStorage;

/**
 * The field menu's jobs as the player reaches them: keys go to the client's current dialog, as
 * the game thread hands them on.
 */
public class MenuTest {

	/**
	 * Key bits: press sends only these three directions to moveSelection.
	 */
	static final int UP = 1, DOWN = 2, RIGHT = 8, FIRE = 32;

	GameScreen screen;
	GameClient client;
	Hero hero;
	byte[] global;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		GameScreen.currentSlot = -1;
		// globalData is static and saving writes to it, so tearDown puts this copy back.
		global = GameScreen.globalData.clone();
		screen = new GameScreen();
		client = new GameClient(null);
		screen.canvas = client;
		screen.graphics = client.getGraphics();
		screen.screenWidth = client.screenWidth;
		screen.height = client.screenHeight;
		screen.sideId = 13;
		screen.map = new TileMap("13", screen);
		// requirements read the members of the screen that loaded the table
		ItemTemplate.table.clear();
		ItemTemplate.load(screen);
		screen.members = new Hero[6];
		hero = screen.members[0] = new Hero((byte) 0, "\u8096\u72d7\u80dc", (byte) 0, new DataFile("/role.s"));
		hero.stats[0] = 1;
		hero.sprite = new SpriteAnimation();
	}

	@After
	public void tearDown() {
		GameScreen.currentSlot = -1;
		GameScreen.globalData = global;
	}

	/** Runs GameScreen code that asks showConfirm, answering with fire (0, yes). */
	void answerYes(Runnable r) {
		Emulator.answering(client, FIRE, r);
	}

	/**
	 * Sends the keys on the test's own thread. The current dialog is looked up again for each key,
	 * because a fire can open or close one.
	 */
	void press(int... keys) {
		for (int key : keys) {
			DialogEvent d = client.currentDialog();
			if (key == UP || key == DOWN || key == RIGHT) {
				d.moveSelection(key);
			} else {
				d.keyPressed(key);
			}
		}
	}

	void call(String name, Object... args) {
		invoke(screen, name, args);
	}

	/**
	 * Picks the first method declared by o's own class that has this name and argument count, so
	 * inherited methods are not found. Method.invoke unboxes and widens arguments but never
	 * narrows them. Any failure comes back wrapped in a RuntimeException.
	 */
	static void invoke(Object o, String name, Object... args) {
		try {
			for (Method m : o.getClass().getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					m.invoke(o, args);
					return;
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void savedSlotComesBackInANewScreen() {
		// Bag slots start at 18: item 4 lands in 18 and item 1 in 19, and item 1 then moves from
		// 19 to slot 0.
		screen.addItemToSlot(4, 3);
		screen.addItemToSlot(1, 1);
		screen.moveItem(19, 0);
		screen.flags[9] = 1;
		screen.boxes = new int[] { 0x10203, 77 };
		screen.gold = 321;
		// slot 1 was used before, so the overwrite question comes first
		GameScreen.globalData[2] = 1;
		answerYes(() -> screen.saveSlot(1));
		assertEquals(1, GameScreen.currentSlot);
		assertEquals(1, GameScreen.globalData[2]);

		// a new screen loads the slot that is current, as after the load command
		GameScreen loaded = new GameScreen();
		assertEquals(4, loaded.getItemAt(18).id);
		assertEquals(3, loaded.getItemAt(18).count);
		assertEquals(1, loaded.getItemAt(0).id);
		assertNull(loaded.getItemAt(19));
		assertEquals(1, loaded.flags[9]);
		assertArrayEquals(new int[] { 0x10203, 77 }, loaded.boxes);
		assertEquals(321, loaded.gold);
		assertEquals(1, loaded.memberCount);
		assertEquals(0, loaded.memberIds[0]);
	}

	@Test
	public void savingToAnotherSlotCarriesRecordsAfterAnEmptyOne() {
		// slot 0 holds a hero out of the party in record 4, after the empty record 3
		byte[] away = { 7, 8, 9 };
		RecordStorage.create("slot0", 21);
		RecordStorage.writeRecord(away, 4);
		RecordStorage.close();
		GameScreen.currentSlot = 0;
		GameScreen.globalData[3] = 0;
		answerYes(() -> screen.saveSlot(2));
		RecordStorage.open("slot2", 21, null);
		assertNull(RecordStorage.readRecord(3));
		assertArrayEquals(away, RecordStorage.readRecord(4));
		RecordStorage.close();
	}

	@Test
	public void bagUsesEachKindOfItem() {
		// These fill bag slots 18 to 21 in this order, which the RIGHT presses below step through.
		screen.addItemToSlot(1, 1);
		screen.addItemToSlot(-2, 1);
		screen.addItemToSlot(4, 3);
		screen.addItemToSlot(126, 1);
		call("handleCommand", (byte) 1);
		// the sword goes to the weapon slot and the bag stays open
		press(FIRE, FIRE);
		assertEquals(1, screen.getItemAt(0).id);
		assertNull(screen.getItemAt(18));
		assertSame(screen.indexPicker, client.currentDialog());
		// the skill book goes to the skill slot and is being read
		press(RIGHT, FIRE, FIRE);
		assertEquals(-2, screen.getItemAt(2).id);
		assertEquals(-2, hero.learningSkill);
		// a potion heals and closes the bag
		hero.hp = 50;
		press(RIGHT, FIRE, FIRE);
		// One potion gives 30 hp here, from 50 to 80, and the stack of three drops to two.
		assertEquals(80, hero.hp);
		assertEquals(2, screen.getItemAt(20).count);
		assertNull(screen.indexPicker);
		// the bank card gives gold and is used up
		call("handleCommand", (byte) 1);
		// In the reopened bag, three RIGHTs reach the card, the fourth item added.
		answerYes(() -> press(RIGHT, RIGHT, RIGHT, FIRE, FIRE));
		assertEquals(100, screen.gold);
		assertNull(screen.getItemAt(21));
	}

	@Test
	public void everyBundleOpens() {
		for (int id = 93; id <= 99; id++) {
			int slot = screen.addItemToSlot(id, 1);
			answerYes(() -> call("useItem", slot, 0));
			assertNull(screen.findItemByType(id));
		}
		assertEquals(5, screen.findItemByType(124).count);
		assertEquals(-13, screen.findItemByType(-13).id);
	}

	@Test
	public void questItemsStayAndOthersAreDiscarded() {
		screen.addItemToSlot(20, 1);
		screen.addItemToSlot(4, 2);
		call("handleCommand", (byte) 1);
		// the menu is "肖狗胜使用", "丢弃"
		answerYes(() -> press(FIRE, DOWN, FIRE));
		assertEquals(20, screen.getItemAt(18).id);
		answerYes(() -> press(RIGHT, FIRE, FIRE));
		assertNull(screen.getItemAt(19));
		assertSame(screen.indexPicker, client.currentDialog());
	}

	@Test
	public void statusViewUnequips() {
		screen.addItemToSlot(-2, 1);
		screen.moveItem(18, 2);
		hero.learningSkill = -2;
		call("showUnitCommands", (byte) 0);
		// the empty weapon slot opens no menu; the skill slot's 卸载 puts the book back
		press(FIRE, UP, FIRE, FIRE);
		assertNull(screen.getItemAt(2));
		assertEquals(-2, screen.getItemAt(18).id);
		assertEquals(0, hero.learningSkill);
		assertSame(screen.cursor, client.currentDialog());
	}

	@Test
	public void basicSkillIsKeptAndOthersForgotten() {
		hero.skillIds = new byte[] { -1, -2, -3 };
		hero.skillLevels = new byte[] { 1, 2, 3 };
		hero.learningSkill = -3;
		hero.learningLevel = 3;
		call("showForgetDialog", 0);
		// Forgetting the first skill, -1, is confirmed, yet all three skills remain.
		answerYes(() -> press(FIRE, FIRE));
		assertEquals(3, hero.skillIds.length);
		// Two DOWNs reach -3, the skill being learned. Forgetting it removes it from both arrays
		// and resets learningLevel.
		press(DOWN, DOWN, FIRE, FIRE);
		assertArrayEquals(new byte[] { -1, -2 }, hero.skillIds);
		assertArrayEquals(new byte[] { 1, 2 }, hero.skillLevels);
		assertEquals(0, hero.learningLevel);
	}

	@Test
	public void shopSellsForGoldOnly() {
		screen.showItemChoice(1, 0);
		screen.showItemChoice(4, 1);
		screen.closeItemDialog();
		screen.gold = 120;
		press(FIRE, FIRE);
		// Item 1 costs 100 here: 120 gold leaves 20.
		assertEquals(20, screen.gold);
		assertEquals(1, screen.getItemAt(18).id);
		assertEquals(1, screen.indexPicker.counts[0]);
		// short of gold
		answerYes(() -> press(FIRE, FIRE));
		assertEquals(20, screen.gold);
		assertNull(screen.getItemAt(19));
		// a full bag
		screen.gold = 1000;
		// With the bought item in slot 18, adding item 2 for each of slots 19 to 117 fills the
		// bag.
		for (int i = 19; i < 118; i++) {
			screen.addItemToSlot(2, 1);
		}
		answerYes(() -> press(FIRE, FIRE));
		assertEquals(1000, screen.gold);
		assertEquals(1, screen.indexPicker.counts[0]);
	}

	@Test
	public void paidShopListsEveryOffer() {
		call("handleCommand", (byte) 49);
		assertEquals(18, screen.itemList.size());
		assertSame(screen.indexPicker, client.currentDialog());
	}
}
