package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameClient;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;

/**
 * The grid of bag entries (cell i is bag slot 18 + i) or shop entries, with the highlighted
 * entry's text below it. Fire opens the sub-menu over the grid; its keys are handled here and
 * passed on as the menu's own, so that the grid and the comparison text for the member the menu
 * highlights stay in view.
 */
public final class IndexPicker extends DialogEvent {

	/** The shop: the highlight wraps round its entries, and their texts stand alone. */
	public boolean wrap;

	final GameScreen screen;
	final ChoiceDialog menu;
	final int cellWidth, cellHeight, columns;
	final Image[] icons;
	final String[] texts;
	final int[] counts;
	int selected;
	boolean menuOpen;
	/** The name removeEntry took last, and dropEntry's line shown until the highlight moves. */
	String removed, note;

	public IndexPicker(GameClient client, int x, int y, int w, int h, int cellWidth, int cellHeight, int capacity, ChoiceDialog menu, GameScreen screen) {
		this.client = client;
		this.screen = screen;
		this.menu = menu;
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		// 11 columns of 20 pixels: the bag's 100 cells fit in its 240 pixels without scrolling
		columns = (w - 8) / cellWidth;
		icons = new Image[capacity];
		texts = new String[capacity];
		counts = new int[capacity];
		// the bag sets no soft keys, yet it must open its menu and close again
		leftKey = 0;
		rightKey = 1;
	}

	public final void addEntry(int index, Image icon, int value, String text, int count, int type) {
		icons[index] = icon;
		texts[index] = text;
		counts[index] = count;
	}

	public final void removeEntry(int index) {
		String t = texts[index];
		removed = t.substring(0, t.indexOf('\n'));
		texts[index] = null;
		icons[index] = null;
	}

	public final void updateCount(int index, int delta) {
		counts[index] += delta;
	}

	/** Tells what was discarded, in place of the emptied cell's text. */
	public final void dropEntry(int slot, int count) {
		note = "\u4e22\u5f03\u4e86" + removed + " x" + count;
	}

	public final int getSelectedIndex() {
		return selected;
	}

	/** Back from the sub-menu to the grid. */
	public final void confirm() {
		menuOpen = false;
		if (client.currentDialog() != this) {
			client.showDialog(this);
		}
	}

	/** Fire on the grid: the sub-menu for the highlighted entry, if there is one. */
	public final void cancel() {
		menuOpen = texts[selected] != null;
	}

	/** Direction keys go through the same handling as the others. */
	public void moveSelection(int key) {
		keyPressed(key);
	}

	public void keyPressed(int key) {
		if (menuOpen) {
			if (key == 32 || key == 16) {
				// The command runs with the picker closed: a potion waits for the shown dialog to
				// close, and where the bag stays open confirm() shows it again.
				client.closeDialog();
				listener.onComponentAction(menu);
			} else if (key == 64) {
				listener.onComponentCancel(menu);
			} else {
				moveMenu(menu, key);
			}
			return;
		}
		if (key == 4 || key == 8) {
			move(key == 4 ? -1 : 1);
		} else if (key == 1 || key == 2) {
			move(key == 1 ? -columns : columns);
		} else {
			super.keyPressed(key);
		}
	}

	final void move(int delta) {
		int limit = texts.length;
		if (wrap) {
			// the shop wraps round the cells up to its last entry
			while (limit > 1 && texts[limit - 1] == null) {
				limit--;
			}
		}
		int n = selected + delta;
		if (wrap) {
			n = (n % limit + limit) % limit;
		} else if (n < 0 || n >= limit) {
			return;
		}
		selected = n;
		note = null;
	}

	public void paint(Graphics g) {
		drawBox(x, y, width, height, g);
		int gx = x + ((width - columns * cellWidth) >> 1);
		for (int i = 0; i < texts.length; i++) {
			int cx = gx + i % columns * cellWidth;
			int cy = y + 4 + i / columns * cellHeight;
			g.setColor(i == selected ? 0xcc0000 : 0x666666);
			g.drawRect(cx, cy, cellWidth - 1, cellHeight - 1);
			if (texts[i] == null) {
				continue;
			}
			if (icons[i] != null) {
				g.drawImage(icons[i], cx + (cellWidth >> 1), cy + (cellHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
			// the bag shows stack sizes, the shop how many the player already has
			if (counts[i] > (wrap ? 0 : 1)) {
				GameClient.drawOutlinedString("" + counts[i], cx + cellWidth - 1, cy + cellHeight, 0xffffff, 0, Graphics.RIGHT | Graphics.BOTTOM, g);
			}
		}
		String text = note;
		if (text == null && texts[selected] != null) {
			text = texts[selected];
			// a used ticket empties its slot while the bag is still drawn
			if (!wrap && screen.getItemAt(selected + 18) != null) {
				String d = screen.getItemDescription(selected, menu.getSelectedCode());
				if (d != null && d.length() > 0) {
					text += "\n" + d;
				}
			}
		}
		int ty = y + height;
		drawBox(x, ty, width, client.screenHeight - ty, g);
		if (text != null) {
			drawLines(text, x + 4, ty + 4, width - 8, (client.screenHeight - ty - 8) / GameClient.fontHeight, g);
		}
		if (menuOpen) {
			drawMenu(menu, x + width - 4, y + 4, g);
		}
	}

	/** Wrapped text in black; '#' and '$' (the shop's highlight marks) are left out. */
	static final void drawLines(String text, int x, int y, int w, int maxLines, Graphics g) {
		Vector lines = new Vector();
		StringBuffer part = new StringBuffer();
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == '\n') {
				GameClient.wrapText(lines, part.toString(), w);
				part.setLength(0);
			} else if (c != '#' && c != '$') {
				part.append(c);
			}
		}
		g.setFont(GameClient.font);
		g.setColor(0);
		for (int i = 0; i < lines.size() && i < maxLines; i++) {
			g.drawString((String) lines.elementAt(i), x, y + i * GameClient.fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A dialog's sub-menu, drawn by the dialog itself with its right edge at right. */
	static final void drawMenu(ChoiceDialog menu, int right, int top, Graphics g) {
		int w = 0;
		for (int i = 0; i < menu.size(); i++) {
			w = Math.max(w, GameClient.font.stringWidth(menu.getLabel(i)));
		}
		w += 12;
		int lh = GameClient.fontHeight + 2;
		drawBox(right - w, top, w, menu.size() * lh + 8, g);
		g.setFont(GameClient.font);
		for (int i = 0; i < menu.size(); i++) {
			boolean on = i == menu.getSelectedIndex();
			if (on) {
				g.setColor(0xcc0000);
				g.fillRect(right - w + 3, top + 4 + i * lh, w - 6, lh);
			}
			g.setColor(on ? 0xffffff : 0);
			g.drawString(menu.getLabel(i), right - w + 6, top + 5 + i * lh, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Up and down move a sub-menu's highlight round its entries. */
	static final void moveMenu(ChoiceDialog menu, int key) {
		int n = menu.size();
		if (key == 1) {
			menu.setSelectedIndex((menu.getSelectedIndex() + n - 1) % n);
		} else if (key == 2) {
			menu.setSelectedIndex((menu.getSelectedIndex() + 1) % n);
		}
	}
}
