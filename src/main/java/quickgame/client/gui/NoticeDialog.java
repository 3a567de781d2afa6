/*
 * Shows a centred box of word-wrapped text, with an optional coloured title bar above the lines,
 * over the screen.
 */
package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;

/** Wrapped text with an optional title, centred on the screen. */
public final class NoticeDialog extends DialogEvent {

	String title;
	String[] lines;
	int style;

	public NoticeDialog(String text, String title, int style, GameClient client) {
		// The client is set first because center reads its screen size.
		this.client = client;
		this.title = title;
		this.style = style;
		width = client.screenWidth - 16;
		Vector v = new Vector();
		GameClient.wrapText(v, text, width - 12);
		lines = new String[v.size()];
		v.copyInto(lines);
		// Twelve pixels of padding are added to the rows, and a title takes one more row; for
		// example, three lines with a title and rows of 14 give 4 * 14 + 12 = 68.
		height = (lines.length + (title == null ? 0 : 1)) * rowHeight() + 12;
		center();
	}

	public void paint(Graphics g) {
		super.paint(g);
		g.setFont(GameClient.font);
		int ty = y + 6;
		if (title != null) {
			ty = drawTitle(title, style, ty, g);
		}
		g.setColor(0);
		for (int i = 0; i < lines.length; i++, ty += rowHeight()) {
			g.drawString(lines[i], x + 6, ty + 1, Graphics.TOP | Graphics.LEFT);
		}
	}
}
