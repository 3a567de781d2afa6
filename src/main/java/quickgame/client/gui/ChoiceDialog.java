package quickgame.client.gui;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;

/**
 * A list of labels, one selected, with an optional title row. Disabled entries are drawn grey and
 * cannot be chosen. Centred on the screen until setPosition.
 */
public final class ChoiceDialog extends DialogEvent {

	String[] labels;
	boolean[] disabled;
	String title;
	byte[] codes;
	int selected;
	/** First shown entry and the number of entry rows shown. */
	int top, rows;
	int style;

	public ChoiceDialog(String[] labels, boolean[] disabled, String title, byte[] codes, GameClient client) {
		this.labels = labels;
		this.disabled = disabled;
		this.title = title;
		this.codes = codes;
		this.client = client;
		// Every entry is shown until setVisibleCount.
		rows = labels.length;
		int w = title == null ? 0 : GameClient.font.stringWidth(title);
		for (int i = 0; i < labels.length; i++) {
			w = Math.max(w, GameClient.font.stringWidth(getLabel(i)));
		}
		// The widest of title and labels plus 22 pixels of margin, capped at the screen width.
		width = Math.min(w + 22, client.screenWidth);
		layout();
	}

	final void layout() {
		// Example: 4 rows, a title and 14-pixel text: 5 * 16 + 8 = 88.
		height = (rows + (title == null ? 0 : 1)) * rowHeight() + 8;
		center();
	}

	/** Rows shown at once, the title row included; longer lists scroll. */
	public final void setVisibleCount(int count) {
		// Example: 10 labels, count 5 and a title give 4 entry rows; never fewer than 1 or more
		// than the labels.
		rows = Math.max(1, Math.min(labels.length, count - (title == null ? 0 : 1)));
		// scroll runs before layout so that top fits the new number of rows.
		scroll();
		layout();
	}

	public final int size() {
		return labels.length;
	}

	public final byte getSelectedCode() {
		// Without codes the index itself is the code, cut to a byte.
		return codes == null ? (byte) selected : codes[selected];
	}

	public final int getSelectedIndex() {
		return selected;
	}

	public final void setSelectedIndex(int index) {
		// The index is not checked; scroll brings it into the shown rows.
		selected = index;
		scroll();
	}

	public final String getSelectedLabel() {
		return labels[selected];
	}

	public final String getLabel(int index) {
		return labels[index] == null ? "" : labels[index];
	}

	public final void setLabel(String label, int index) {
		labels[index] = label;
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	// keeps the selected entry among the shown rows
	final void scroll() {
		if (selected < top) {
			top = selected;
		} else if (selected >= top + rows) {
			// Example: 4 rows, top 0 and selected 6 give top 3, so 3 to 6 are shown.
			top = selected - rows + 1;
		}
	}

	/** Up and down move the selection, wrapping at the ends. */
	public void moveSelection(int key) {
		int n = labels.length;
		if (key == 1) {
			// Adding n keeps the value non-negative: up from 0 goes to n - 1.
			selected = (selected + n - 1) % n;
		} else if (key == 2) {
			selected = (selected + 1) % n;
		}
		scroll();
	}

	public void keyPressed(int key) {
		// Fire and the left soft key are ignored on a disabled entry; the right soft key still
		// cancels.
		if ((key == 32 || key == 16) && disabled != null && disabled[selected]) {
			return;
		}
		super.keyPressed(key);
	}

	public void paint(Graphics g) {
		super.paint(g);
		g.setFont(GameClient.font);
		// The clip stays on the box; GameClient.paintDialog restores the full clip afterwards.
		g.setClip(x, y, width, height);
		int row = rowHeight(), ty = y + 4;
		if (title != null) {
			ty = drawTitle(title, style, ty, g);
		}
		for (int i = top; i < top + rows && i < labels.length; i++, ty += row) {
			if (i == selected) {
				g.setColor(0x3060a0);
				g.fillRect(x + 3, ty, width - 6, row);
			}
			g.setColor(disabled != null && disabled[i] ? 0x908070 : i == selected ? 0xffffff : 0);
			g.drawString(getLabel(i), x + 8, ty + 1, Graphics.TOP | Graphics.LEFT);
		}
		// small marks at the right edge when rows are hidden above or below
		int mx = x + width - 8, first = y + height - 4 - rows * row;
		g.setColor(0x503010);
		if (top > 0) {
			g.fillTriangle(mx, first + 5, mx + 4, first + 5, mx + 2, first + 2);
		}
		if (top + rows < labels.length) {
			g.fillTriangle(mx, y + height - 9, mx + 4, y + height - 9, mx + 2, y + height - 6);
		}
	}
}
