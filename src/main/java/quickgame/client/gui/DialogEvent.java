package quickgame.client.gui;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;
import quickgame.client.ResourcePool;
import quickgame.client.SpriteAnimation;

/**
 * Base of every dialog. GameClient calls the public non-final hooks (moveSelection, keyPressed,
 * paint, startClosing, stepClosing); subclasses override them.
 */
public class DialogEvent {

	/** Frames a closed dialog stays on screen. */
	static final int CLOSING_FRAMES = 3;
	/** Title bar colours by style (setStyle; the style argument of the dialogs). */
	static final int[] STYLE_COLORS = { 0x804020, 0x804020, 0x804020, 0x805020, 0x205080, 0x207040, 0xa02020 };

	protected int x, y, width, height;
	// OK and back by default, so that a menu shown without setSoftKeys can be used and left
	protected byte leftKey = 0, rightKey = 1;
	protected DialogListener listener;
	/** Set by the subclasses that know their client; used to centre the dialog. */
	protected GameClient client;
	/** Frames left while closing. */
	protected int closing;
	// until setPosition, the dialog stays centred on the screen whenever its size changes
	boolean placed;

	public final void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public final void setSoftKeys(byte left, byte right) {
		leftKey = left;
		rightKey = right;
	}

	public final byte getLeftKey() {
		return leftKey;
	}

	public final byte getRightKey() {
		return rightKey;
	}

	public final int getX() {
		return x;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/** The y that centres the dialog on the screen. */
	public final int getCenterY() {
		// 0 without a client.
		return client == null ? 0 : (client.screenHeight - height) >> 1;
	}

	public final void setWidth(int width) {
		this.width = width;
		// A new width re-centres the dialog unless it has been placed.
		center();
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		// Placing is permanent: later size changes keep x and y.
		placed = true;
	}

	/** Centres the dialog unless it has been placed. */
	final void center() {
		if (!placed && client != null) {
			// Example: screen 240 wide, dialog 200 gives x 20.
			x = (client.screenWidth - width) >> 1;
			y = getCenterY();
		}
	}

	/** A direction key (1 up, 2 down, 4 left, 8 right) while this dialog takes the keys. */
	public void moveSelection(int key) {
	}

	/**
	 * Any other key while this dialog takes the keys: fire and the left soft key go to the
	 * listener while the left soft key is enabled, the right soft key while it is enabled.
	 */
	public void keyPressed(int key) {
		if (listener == null) {
			return;
		}
		// -1 disables a soft key; fire and the left soft key both need the left one enabled.
		if (key == 32 && leftKey != -1) {
			listener.onComponentEvent(this);
		} else if (key == 16 && leftKey != -1) {
			listener.onComponentAction(this);
		} else if (key == 64 && rightKey != -1) {
			listener.onComponentCancel(this);
		}
	}

	/** Draws the dialog over the screen; also while it is closing. */
	public void paint(Graphics g) {
		drawBox(x, y, width, height, g);
	}

	/** closeDialog took this dialog off: it stays drawn for a few frames. */
	public void startClosing() {
		// Closing again restarts the count.
		closing = CLOSING_FRAMES;
	}

	/** One frame of closing; true when it is done and the dialog leaves the screen. */
	public boolean stepClosing() {
		// Example: from 3, true on the third call.
		return --closing <= 0;
	}

	/** A light framed box; callers draw dark text on it. */
	public static final void drawBox(int x, int y, int w, int h, Graphics g) {
		g.setColor(0xf4e8c8);
		g.fillRect(x, y, w, h);
		g.setColor(0x503010);
		// w - 1 keeps the outline within the w pixels filled.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xa08050);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	static final int styleColor(int style) {
		// An out-of-range style takes the first colour.
		return STYLE_COLORS[style < 0 || style >= STYLE_COLORS.length ? 0 : style];
	}

	/** Height of one text row. */
	static final int rowHeight() {
		// One pixel above and below the text; rows draw text at ty + 1.
		return GameClient.fontHeight + 2;
	}

	/** Draws a title bar across the dialog at ty and gives the y below it. */
	final int drawTitle(String title, int style, int ty, Graphics g) {
		g.setColor(styleColor(style));
		g.fillRect(x + 3, ty, width - 6, rowHeight());
		g.setColor(0xffffff);
		g.drawString(title, x + (width >> 1), ty + 1, Graphics.TOP | Graphics.HCENTER);
		return ty + rowHeight();
	}

	/** The selection cursor: a tile-sized frame that loops with nextFrameOnce. */
	public static final SpriteAnimation getDefaultSprite() {
		// Loaded with keep, so it survives ResourcePool.releaseAll; every caller shares the
		// instance.
		return ResourcePool.load("cursor", true);
	}
}
