package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameClient;

/**
 * A speech box across the bottom of the screen, with the speaker's name and portrait. Fire
 * (activate) turns the page; after the last page the dialog closes itself.
 */
public final class MessageDialog extends ActionComponent {

	static final int PAGE_LINES = 3;

	/** Set when the page changed, so the owner repaints. */
	public boolean dirty;
	String name;
	String[] lines = new String[0];
	int page, pageLines = PAGE_LINES, style;
	boolean closed;
	Image image;
	byte side;

	public MessageDialog(GameClient client, boolean modal) {
		this.client = client;
		// The right soft key is off: it gets no label and no cancel.
		rightKey = -1;
		width = client.screenWidth;
		layout();
	}

	final void layout() {
		// One row more than the page for the name, plus 12 pixels. Example: 3 lines of 14-pixel
		// text give 4 * 16 + 12 = 76.
		height = (pageLines + 1) * rowHeight() + 12;
		// setPosition marks the dialog placed, so center never moves it off the bottom.
		setPosition(0, client.screenHeight - height);
	}

	/** A leading "#name:" line names the speaker; paged text shows three lines at a time. */
	public final void setText(String text, int style, boolean paged) {
		this.style = style;
		name = null;
		int nl = text.indexOf('\n');
		// nl > 0 requires a name line before the text; "#x:\nhi" names x and shows "hi".
		if (text.startsWith("#") && nl > 0) {
			// A trailing colon is left out of the name.
			name = text.substring(1, text.charAt(nl - 1) == ':' ? nl - 1 : nl);
			text = text.substring(nl + 1);
		}
		Vector v = new Vector();
		GameClient.wrapText(v, text, width - 12);
		lines = new String[v.size()];
		v.copyInto(lines);
		// Unpaged text is one page of all its lines, and the box grows to fit.
		pageLines = paged ? PAGE_LINES : Math.max(1, lines.length);
		page = 0;
		dirty = true;
		layout();
	}

	/** The portrait above the box: side 0 on the left, else on the right. */
	public final void setImage(Image image, byte side) {
		this.image = image;
		this.side = side;
	}

	public final boolean isClosed() {
		return closed;
	}

	public void activate() {
		// Example: 7 lines at 3 a page show pages 0, 1 and 2; on page 2, 9 >= 7, so the next fire
		// closes.
		if ((page + 1) * pageLines < lines.length) {
			page++;
			dirty = true;
		} else if (!closed) {
			closed = true;
			if (client.currentDialog() == this) {
				client.closeDialog();
			}
		}
	}

	public void paint(Graphics g) {
		if (image != null) {
			// Anchored at the bottom to y, so the portrait sits just above the box, at the left or
			// right screen edge.
			g.drawImage(image, side == 0 ? 0 : width, y, Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
		}
		super.paint(g);
		g.setFont(GameClient.font);
		int ty = y + 6;
		if (name != null) {
			ty = drawTitle(name, style, ty, g);
		} else {
			// Without a name the row stays empty, so the text keeps its height.
			ty += rowHeight();
		}
		g.setColor(0);
		for (int i = page * pageLines; i < lines.length && i < (page + 1) * pageLines; i++, ty += rowHeight()) {
			g.drawString(lines[i], x + 6, ty + 1, Graphics.TOP | Graphics.LEFT);
		}
		// a mark while more pages follow
		if ((page + 1) * pageLines < lines.length) {
			g.fillTriangle(width - 12, y + height - 9, width - 6, y + height - 9, width - 9, y + height - 5);
		}
	}
}
