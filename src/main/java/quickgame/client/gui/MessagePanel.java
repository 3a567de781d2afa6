package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;

/**
 * Short messages stacked at the top of the screen, each shown for a while from the first time it
 * is drawn. Owners draw it from more than one thread, so every method locks the panel.
 */
public final class MessagePanel {

	static final long SHOWN_MS = 2500;

	GameClient client;
	/** Entries: { title or null, String[] lines, long[] { first drawn, 0 before } }. */
	Vector messages = new Vector();

	public MessagePanel(GameClient client) {
		this.client = client;
	}

	public final synchronized void addMessage(String message, String title) {
		Vector v = new Vector();
		// Text 28 pixels narrower than the screen: the box is 16 narrower and the text sits inside
		// it.
		GameClient.wrapText(v, message, client.screenWidth - 28);
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		// The time starts at 0, meaning not yet drawn; the timer starts on the first draw.
		messages.addElement(new Object[] { title, lines, new long[1] });
	}

	public final void showText(String text, int style) {
		addMessage(text, null);
	}

	public final synchronized void draw(Graphics g) {
		expire();
		g.setFont(GameClient.font);
		int row = GameClient.fontHeight + 2, w = client.screenWidth - 16, ty = 8;
		// Drawing stops below the screen; messages not reached keep time 0 and never expire while
		// they wait.
		for (int i = 0; i < messages.size() && ty < client.screenHeight; i++) {
			Object[] m = (Object[]) messages.elementAt(i);
			String[] lines = (String[]) m[1];
			long[] since = (long[]) m[2];
			if (since[0] == 0) {
				since[0] = System.currentTimeMillis();
			}
			int h = (lines.length + (m[0] == null ? 0 : 1)) * row + 8;
			DialogEvent.drawBox(8, ty, w, h, g);
			int ly = ty + 4;
			if (m[0] != null) {
				g.setColor(DialogEvent.styleColor(0));
				g.fillRect(11, ly, w - 6, row);
				g.setColor(0xffffff);
				g.drawString((String) m[0], 14, ly + 1, Graphics.TOP | Graphics.LEFT);
				ly += row;
			}
			g.setColor(0);
			for (int j = 0; j < lines.length; j++, ly += row) {
				g.drawString(lines[j], 14, ly + 1, Graphics.TOP | Graphics.LEFT);
			}
			ty += h + 4;
		}
	}

	/** Drops the messages whose time is up; true while some are still to be shown. */
	public final synchronized boolean animate() {
		expire();
		return !messages.isEmpty();
	}

	final void expire() {
		long now = System.currentTimeMillis();
		// Walks backwards so that removing an entry does not skip the next one.
		for (int i = messages.size() - 1; i >= 0; i--) {
			long since = ((long[]) ((Object[]) messages.elementAt(i))[2])[0];
			// Example: first drawn at t, dropped by the first expire after t + 2500.
			if (since != 0 && now - since > SHOWN_MS) {
				messages.removeElementAt(i);
			}
		}
	}
}
