package unnamed;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;

/**
 * A member's status and its three equipment slots (weapon, armour, skill book: slots index*3 to
 * index*3+2). Fire on a filled slot opens the 卸载/装备信息 menu over the view; 装备信息 then
 * shows that item until the next fire or back key.
 */
public final class TargetSelector extends DialogEvent {

	static final String[] SLOT_NAMES = { "\u6b66\u5668", "\u9632\u5177", "\u6280\u80fd" };

	final GameScreen screen;
	final ChoiceDialog menu;
	Hero hero;
	int index, selected;
	boolean menuOpen;
	Item info;

	public TargetSelector(GameScreen screen, GameClient client, int width, int height, ChoiceDialog menu) {
		this.screen = screen;
		this.menu = menu;
		this.width = width;
		this.height = height;
	}

	public final void setUnit(Hero hero, byte index) {
		this.hero = hero;
		this.index = index;
		selected = 0;
	}

	/** The slot index of the highlighted equipment slot. */
	public final int getSelection() {
		return index * 3 + selected;
	}

	/** Fire: the menu, for a slot that holds something to unequip or show. */
	public final void select() {
		menuOpen = screen.getItemAt(getSelection()) != null;
	}

	/** After a change to the slots: highlight slot again, with the menu closed. */
	public final void select(int slot) {
		selected = slot - index * 3;
		menuOpen = false;
	}

	/** After the menu: back to the view. */
	public final void update() {
		menuOpen = false;
	}

	/** Direction keys go through the same handling as the others. */
	public void moveSelection(int key) {
		keyPressed(key);
	}

	public void keyPressed(int key) {
		if (info != null) {
			if (key == 32 || key == 64) {
				info = null;
			}
		} else if (menuOpen) {
			if (key == 32 || key == 16) {
				listener.onComponentAction(menu);
				// 装备信息 has no command of its own: the view shows the item
				if (menu.getSelectedCode() == 46) {
					info = screen.getItemAt(getSelection());
				}
			} else if (key == 64) {
				listener.onComponentCancel(menu);
			} else {
				IndexPicker.moveMenu(menu, key);
			}
		} else if (key == 32) {
			listener.onComponentEvent(this);
		} else if (key == 16 && leftKey != -1) {
			listener.onComponentAction(this);
		} else if (key == 64 && rightKey != -1) {
			listener.onComponentCancel(this);
		} else if (key == 1 || key == 2) {
			selected = (selected + (key == 1 ? 2 : 1)) % 3;
		}
	}

	public void paint(Graphics g) {
		drawBox(x, y, width, height, g);
		int[] s = hero.stats;
		String text = hero.name + "  \u7b49\u7ea7 " + s[0] + "\nHP " + hero.hp + "%  SP " + hero.mp
				+ "%\n\u653b\u51fb " + s[1] + "  \u9632\u5fa1 " + s[2] + "\n\u901f\u5ea6 " + s[3]
				+ "  \u7ecf\u9a8c " + hero.exp + "\n\u6cbb\u7597 " + s[8] + "  \u7528\u6bd2 " + s[9];
		IndexPicker.drawLines(text, x + 8, y + 8, width - 16, 5, g);
		int lh = GameClient.fontHeight + 4;
		int top = y + 16 + 5 * GameClient.fontHeight;
		for (int i = 0; i < 3; i++) {
			Item item = screen.getItemAt(index * 3 + i);
			String line = SLOT_NAMES[i] + ": " + (item == null ? "\u65e0" : item.name);
			if (item != null && i == 2) {
				line += " " + hero.learningLevel + "\u5c42";
			}
			if (i == selected) {
				g.setColor(0xcc0000);
				g.drawRect(x + 4, top + i * lh - 2, width - 9, lh - 1);
			}
			IndexPicker.drawLines(line, x + 8, top + i * lh, width - 16, 1, g);
		}
		if (menuOpen) {
			IndexPicker.drawMenu(menu, x + width - 8, top + selected * lh + lh, g);
		} else if (info != null) {
			int iy = top + 3 * lh + 4;
			drawBox(x + 4, iy, width - 8, y + height - iy - 4, g);
			IndexPicker.drawLines(info.name + (info.attack != 0 ? "\n\u653b\u51fb+" + info.attack : "")
					+ (info.defense != 0 ? "\n\u9632\u5fa1+" + info.defense : "") + "\n" + info.description,
					x + 8, iy + 4, width - 16, (y + height - iy - 8) / GameClient.fontHeight, g);
		}
	}
}
