package quickgame.client;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import quickgame.client.gui.DialogEvent;
import quickgame.client.util.RecordStorage;

/**
 * The canvas and the game thread that runs the Screen. Each frame the latched key goes to the
 * dialog that takes keys, or else to screen.keyPressed (also with 0), and the screen is
 * repainted. The MIDP event thread only latches keys (game codes: up 1, down 2, left 4, right 8,
 * left soft key 16, fire 32, right soft key 64, digits as characters), except while busy.
 */
public final class GameClient extends Canvas implements Runnable {

	public static Font font = Font.getDefaultFont();
	public static int fontHeight = font.getHeight();
	/** Half a line: text drawn with TOP at y - textOffset is centred on y. */
	public static int textOffset = fontHeight >> 1;
	/** Labels of the soft key codes: 0 OK, 1 back, 3 menu. */
	static final String[] SOFT_LABELS = { "\u786e\u5b9a", "\u8fd4\u56de", "", "\u83dc\u5355" };
	/** Shortest frame of the game thread, in milliseconds. */
	static final int FRAME_MS = 40;
	static Image blank;
	/**
	 * Set while the game thread is blocked in a flow whose own dialogs still need keys: the event
	 * thread then hands keys to the dialog itself.
	 */
	static volatile boolean busy;

	public int screenWidth, screenHeight;
	MIDlet midlet;
	Image buffer;
	Screen screen;
	volatile boolean running, ready;
	/** The latched key, 0 when none. */
	volatile int key;
	byte leftKey = -1, rightKey = -1;
	/** The dialog that takes the keys; the lock of closing guards both. */
	volatile DialogEvent dialog;
	/** Closed dialogs still drawn for their closing frames. */
	final Vector closing = new Vector();

	public GameClient(MIDlet midlet) {
		this.midlet = midlet;
		// Full-screen mode is set before the size is read, so the sizes and the buffer are those
		// of the full screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		// a new image is white; the game draws on black
		getGraphics().fillRect(0, 0, screenWidth, screenHeight);
	}

	/** Starts the game thread, which first calls screen.initScreen(this). */
	public final void start(Screen screen) {
		this.screen = screen;
		running = true;
		new Thread(this).start();
	}

	public final void run() {
		// initScreen runs on the game thread before ready is set, so showNotify and hideNotify
		// never reach a screen that is not yet initialised.
		screen.initScreen(this);
		ready = true;
		while (running) {
			long start = System.currentTimeMillis();
			try {
				// refresh hands the key to the dialog when one takes keys
				if (currentDialog() == null) {
					// With no dialog the screen gets a key every frame, 0 when none was latched.
					screen.keyPressed(pollKey());
				}
			} catch (Exception e) {
				// An exception from the screen is printed and the frame still repaints, so the
				// loop keeps running.
				e.printStackTrace();
			}
			refresh();
			// Example: a frame whose work took 25 ms sleeps 15; one that took 35 ms still sleeps
			// 10, the floor.
			long rest = start + FRAME_MS - System.currentTimeMillis();
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
				// next frame
			}
		}
		try {
			screen.releaseResources();
			screen.destroy();
		} finally {
			midlet.notifyDestroyed();
		}
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	/** Graphics of the off-screen buffer that paint shows. */
	public final Graphics getGraphics() {
		// Each call gives a new Graphics, so clip, colour and font set on one do not carry over to
		// the next.
		return buffer.getGraphics();
	}

	protected final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		DialogEvent shown;
		DialogEvent[] closed;
		// The shown dialog and the closing list are taken together under the lock and drawn
		// outside it, so the game thread can show or close dialogs meanwhile.
		synchronized (closing) {
			shown = dialog;
			closed = new DialogEvent[closing.size()];
			closing.copyInto(closed);
		}
		// Closing dialogs are drawn first, under the shown one.
		for (int i = 0; i < closed.length; i++) {
			paintDialog(closed[i], g);
		}
		// A shown dialog's soft keys replace the client's own.
		int left = leftKey, right = rightKey;
		if (shown != null) {
			paintDialog(shown, g);
			left = shown.getLeftKey();
			right = shown.getRightKey();
		}
		// -1 and codes past the table draw no label; code 2 is an empty label.
		if (left >= 0 && left < SOFT_LABELS.length) {
			drawOutlinedString(SOFT_LABELS[left], 2, screenHeight - 1, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT, g);
		}
		if (right >= 0 && right < SOFT_LABELS.length) {
			drawOutlinedString(SOFT_LABELS[right], screenWidth - 2, screenHeight - 1, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT, g);
		}
		// closing frames also pass where the game only repaints
		stepClosing();
	}

	final void paintDialog(DialogEvent d, Graphics g) {
		d.paint(g);
		// Dialogs clip to their own box; the full clip is restored for whatever is drawn next.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	protected final void showNotify() {
		if (ready) {
			screen.refreshGraphics();
		}
	}

	protected final void hideNotify() {
		if (ready) {
			screen.releaseResources();
		}
	}

	protected final void keyPressed(int code) {
		// -6 and -7 are taken as the left and right soft keys; digits keep their character code.
		int k = code == -6 ? 16 : code == -7 ? 64 : code >= '0' && code <= '9' ? code : 0;
		if (k == 0) {
			try {
				// getGameAction throws on a code the device does not know; such keys, and keys
				// with no game action, are dropped.
				switch (getGameAction(code)) {
				case UP: k = 1; break;
				case DOWN: k = 2; break;
				case LEFT: k = 4; break;
				case RIGHT: k = 8; break;
				case FIRE: k = 32; break;
				default: return;
				}
			} catch (Exception e) {
				return;
			}
		}
		// While busy the event thread delivers the key itself; with no dialog shown the key is
		// dropped, not latched.
		if (busy) {
			DialogEvent d = currentDialog();
			if (d != null) {
				handleKey(d, k);
				repaint();
			}
		} else {
			// A newer key replaces one not yet polled, so at most one key is seen per frame.
			synchronized (closing) {
				key = k;
			}
		}
	}

	static final boolean isDirection(int k) {
		return k == 1 || k == 2 || k == 4 || k == 8;
	}

	// directions move the dialog's selection, other keys go to its listener
	static final void handleKey(DialogEvent d, int k) {
		if (isDirection(k)) {
			d.moveSelection(k);
		} else {
			d.keyPressed(k);
		}
	}

	/** The soft key labels drawn while no dialog is shown: 0 OK, 1 back, 3 menu, -1 none. */
	public final void setSoftKeys(byte left, byte right) {
		leftKey = left;
		rightKey = right;
	}

	/** 0 leaves the game: the game thread ends and the MIDlet with it. */
	public final void setScreen(byte screen) {
		// Other values leave the game running.
		if (screen == 0) {
			running = false;
		}
	}

	/** The latched key (0 when none), cleared; a direction also moves the current dialog's selection. */
	public final int pollKey() {
		int k;
		// Read and cleared under the same lock that keyPressed latches with, so a key arriving in
		// between is not lost.
		synchronized (closing) {
			k = key;
			key = 0;
		}
		DialogEvent d = currentDialog();
		if (d != null && isDirection(k)) {
			d.moveSelection(k);
		}
		return k;
	}

	public final void clearKey() {
		key = 0;
	}

	/** Shows d in place of the shown dialog; d takes the keys. */
	public final void showDialog(DialogEvent d) {
		synchronized (closing) {
			dialog = d;
			// A dialog shown again during its closing frames is taken off the closing list so it
			// is not drawn twice.
			closing.removeElement(d);
		}
	}

	/** The shown dialog stops taking keys at once and stays drawn for its closing frames. */
	public final void closeDialog() {
		synchronized (closing) {
			if (dialog != null) {
				// The counter is set before the dialog joins the list, so it is never stepped
				// without being started.
				dialog.startClosing();
				closing.addElement(dialog);
				dialog = null;
			}
		}
	}

	/** The dialog that takes the keys, or null. */
	public final DialogEvent currentDialog() {
		return dialog;
	}

	/** The dialog closed last while it is still closing, or null. */
	public final DialogEvent activeDialog() {
		synchronized (closing) {
			// The last element is the dialog closed most recently.
			return closing.isEmpty() ? null : (DialogEvent) closing.lastElement();
		}
	}

	/**
	 * Called from paint and from refresh alike; each call uses up one closing frame.
	 */
	final void stepClosing() {
		synchronized (closing) {
			// Walks backwards so that removing an entry does not skip the next one.
			for (int i = closing.size() - 1; i >= 0; i--) {
				if (((DialogEvent) closing.elementAt(i)).stepClosing()) {
					closing.removeElementAt(i);
				}
			}
		}
	}

	/** Repaints and waits until the screen shows the buffer and the dialogs. */
	public final void flush() {
		repaint();
		// serviceRepaints blocks until paint has run.
		serviceRepaints();
	}

	/**
	 * One frame of the dialogs: the dialog that takes keys gets the latched key (modal loops such
	 * as the speech box only call this), closing dialogs step, and the screen is repainted.
	 */
	public final void refresh() {
		DialogEvent d = currentDialog();
		// While busy, the event thread delivers keys, so nothing is polled here.
		if (d != null && !busy) {
			int k = pollKey();
			// pollKey has already moved the selection for a direction; only the other keys reach
			// keyPressed.
			if (k != 0 && !isDirection(k)) {
				d.keyPressed(k);
			}
		}
		stepClosing();
		repaint();
	}

	public static final void setBusy(boolean on) {
		busy = on;
	}

	/** A resource image, or a blank 24x24 one when it is missing. */
	public static final Image loadImage(String name) {
		try {
			// through the class, as DataFile reads its tables
			return Image.createImage(GameClient.class.getResourceAsStream(name));
		} catch (Exception e) {
			System.out.println("no image " + name);
			if (blank == null) {
				// All pixels are 0 with alpha on, so the image is fully transparent; one instance
				// serves every missing image.
				blank = Image.createRGBImage(new int[24 * 24], 24, 24, true);
			}
			return blank;
		}
	}

	public static final void drawOutlinedString(String s, int x, int y, int color, int outline, int anchor, Graphics g) {
		g.setFont(font);
		g.setColor(outline);
		// The outline colour is drawn at all nine offsets of a 3x3 block, then the text on top,
		// giving a one-pixel rim.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				g.drawString(s, x + dx, y + dy, anchor);
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Adds the lines of text to lines: split at '\n' and wherever the font passes width. */
	public static final void wrapText(Vector lines, String text, int width) {
		int start = 0, w = 0, n = text.length();
		// i runs to n with a '\n' assumed at the end, so the last line is added; empty text gives
		// one empty line.
		for (int i = 0; i <= n; i++) {
			char c = i < n ? text.charAt(i) : '\n';
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				w = 0;
				continue;
			}
			int cw = font.charWidth(c);
			// i > start keeps at least one character on a line even when it alone is wider than
			// width. Example: width 20, characters 8 wide: "abcd" gives "ab" and "cd".
			if (w + cw > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				w = 0;
			}
			w += cw;
		}
	}

	// The account of the portal: record 1 login key, 2 user name, 3 password, 4 proxy setting.

	public static final void openStore() {
		// Four records, created empty; this closes whatever store RecordStorage had open.
		RecordStorage.open("account", 4, null);
	}

	public static final void closeStore() {
		RecordStorage.close();
	}

	public static final String loadLoginKey() {
		return loadString(1);
	}

	public static final String loadUserName() {
		return loadString(2);
	}

	/** Null when never saved. */
	public static final String loadPassword() {
		return loadString(3);
	}

	/** -1 when never set. */
	public static final byte loadProxySetting() {
		byte[] data = RecordStorage.readRecord(4);
		// readRecord gives null for an empty record, so the setting is the first byte only once
		// written.
		return data == null ? -1 : data[0];
	}

	public static final void saveProxySetting(byte setting) {
		RecordStorage.writeRecord(new byte[] { setting }, 4);
	}

	public static final void saveAccount(String user, String password) {
		saveString(user, 2);
		saveString(password, 3);
	}

	public static final void saveLoginKey(String key) {
		saveString(key, 1);
	}

	static final String loadString(int id) {
		byte[] data = RecordStorage.readRecord(id);
		try {
			// Empty records read as null, so a saved empty string loads as null.
			return data == null ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static final void saveString(String s, int id) {
		try {
			// null is stored as an empty record, which loads back as null.
			RecordStorage.writeRecord(s == null ? new byte[0] : s.getBytes("UTF-8"), id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
