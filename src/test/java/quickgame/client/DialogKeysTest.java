/*
 * Checks how a game client routes key presses to a dialog it shows, with the test class itself as
 * that dialog's listener, so each callback leaves its name in a string that the assertions
 * compare. setUp starts the headless emulator, builds a client and shows a three-entry choice
 * menu. press() copies the runtime order: the event thread's keyPressed, then one game-thread
 * frame through refresh(). The tests cover soft-key gating, selection movement, the frames a
 * closed dialog lingers, the busy path and paging of a speech box.
 */
package quickgame.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.MessageDialog;

/** Keys reach a dialog's listener only where its soft keys allow; closed dialogs linger a few frames. */
public class DialogKeysTest implements DialogListener {

	GameClient client;
	ChoiceDialog menu;
	/**
	 * Each callback appends its name and a trailing space, so an expected value such as "event
	 * action " also fixes the order of the calls.
	 */
	String heard = "";

	public void onComponentAction(DialogEvent e) {
		heard += "action ";
	}

	public void onComponentCancel(DialogEvent e) {
		heard += "cancel ";
	}

	/**
	 * Hands a message dialog back to its own activate(); the speech-box test reaches its second
	 * page and its close only through this call.
	 */
	public void onComponentEvent(DialogEvent e) {
		heard += "event ";
		if (e instanceof MessageDialog) {
			((MessageDialog) e).activate();
		}
	}

	@Before
	public void setUp() throws Exception {
		unnamed.Emulator.start();
		client = new GameClient(null);
		// The true flag makes the middle entry ("b", code 6) impossible to choose. The byte values
		// are what getSelectedCode() returns for each entry.
		menu = new ChoiceDialog(new String[] { "a", "b", "c" }, new boolean[] { false, true, false }, "t",
				new byte[] { 5, 6, 7 }, client);
		menu.setListener(this);
		client.showDialog(menu);
	}

	@After
	public void tearDown() {
		// The busy flag is static on GameClient, so it is reset after every test; otherwise it
		// would leak into later tests.
		GameClient.setBusy(false);
	}

	// a key as the event thread gets it, then one frame of the game thread
	void press(int code) {
		client.keyPressed(code);
		client.refresh();
	}

	int fire() {
		return client.getKeyCode(Canvas.FIRE);
	}

	@Test
	public void softKeysReachTheListenerOnlyWhereEnabled() {
		// With soft keys (0, -1), fire yields "event" and -6 yields "action", while -7 is ignored.
		// With (-1, 1), fire and -6 are ignored and only -7 arrives, as a cancel.
		menu.setSoftKeys((byte) 0, (byte) -1);
		press(fire());
		press(-6);
		press(-7);
		assertEquals("event action ", heard);

		heard = "";
		menu.setSoftKeys((byte) -1, (byte) 1);
		press(fire());
		press(-6);
		press(-7);
		assertEquals("cancel ", heard);
	}

	@Test
	public void directionsMoveTheSelectionAndDisabledEntriesCannotBeChosen() {
		// No refresh runs here, yet the latched key already reads back as 2 and the selection has
		// moved to code 6.
		client.keyPressed(client.getKeyCode(Canvas.DOWN));
		assertEquals(2, client.pollKey());
		assertEquals(6, menu.getSelectedCode());
		press(fire());
		press(-6);
		assertEquals("", heard);
		// up from the first entry wraps to the last
		press(client.getKeyCode(Canvas.UP));
		press(client.getKeyCode(Canvas.UP));
		assertEquals(7, menu.getSelectedCode());
		// Polling consumes the key: '0' reads back once as 48, then as 0.
		client.keyPressed('0');
		assertEquals(48, client.pollKey());
		assertEquals(0, client.pollKey());
	}

	@Test
	public void aClosedDialogStaysActiveUntilItsFramesAreStepped() {
		client.closeDialog();
		assertNull(client.currentDialog());
		assertSame(menu, client.activeDialog());
		// no keys reach a closing dialog
		press(fire());
		assertEquals("", heard);
		client.refresh();
		assertSame(menu, client.activeDialog());
		client.refresh();
		assertNull(client.activeDialog());
		// showing it again while it closes takes it back
		client.showDialog(menu);
		client.closeDialog();
		client.showDialog(menu);
		assertNull(client.activeDialog());
		assertSame(menu, client.currentDialog());
	}

	@Test
	public void whileBusyTheEventThreadHandsKeysToTheDialog() {
		// While busy, keyPressed alone delivers fire to the listener with no refresh, and no key
		// is left to poll.
		GameClient.setBusy(true);
		client.keyPressed(fire());
		assertEquals("event ", heard);
		assertEquals(0, client.pollKey());
	}

	@Test
	public void aSpeechBoxPagesOnFireAndClosesItselfAfterTheLast() {
		MessageDialog speech = new MessageDialog(client, true);
		speech.setListener(this);
		// Two presses of fire close this box. After the first it is still the current dialog.
		// After the second it is closed but still active, as any closing dialog is.
		speech.setText("#name:\n1\n2\n3\n4", 3, true);
		client.showDialog(speech);
		press(fire());
		assertFalse(speech.isClosed());
		assertSame(speech, client.currentDialog());
		press(fire());
		assertTrue(speech.isClosed());
		assertSame(speech, client.activeDialog());
	}
}
