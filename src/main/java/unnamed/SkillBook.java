package unnamed;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;

/**
 * A member's skills with their levels; entry 0 is the basic skill. Fire opens the "忘记该技能吗?"
 * menu over the list.
 */
public final class SkillBook extends DialogEvent {

	final ChoiceDialog menu;
	final Hero hero;
	int selected;
	boolean menuOpen;

	public SkillBook(GameScreen screen, GameClient client, Hero hero, ChoiceDialog menu) {
		this.hero = hero;
		this.menu = menu;
		width = client.screenWidth;
		height = client.screenHeight;
	}

	public final void use() {
		menuOpen = true;
	}

	public final void close() {
		menuOpen = false;
	}

	public final int size() {
		return hero.skillIds.length;
	}

	/** The highlighted entry: 0 is the basic skill, which cannot be forgotten. */
	public final int getSelectedSkill() {
		return selected;
	}

	public final void cancelSelection() {
		menuOpen = false;
	}

	public final void forgetSelectedSkill() {
		byte id = hero.skillIds[selected];
		int n = hero.skillIds.length - 1;
		byte[] ids = new byte[n];
		byte[] levels = new byte[n];
		for (int i = 0, j = 0; i <= n; i++) {
			if (i != selected) {
				ids[j] = hero.skillIds[i];
				levels[j++] = hero.skillLevels[i];
			}
		}
		hero.skillIds = ids;
		hero.skillLevels = levels;
		// a book still being read starts again from level 0, and battle no longer offers the skill
		if (hero.learningSkill == id) {
			hero.learningLevel = 0;
			hero.learningProgress = 0;
		}
		if (hero.selectedSkill == id) {
			hero.selectedSkill = 0;
		}
		if (selected >= n) {
			selected = n - 1;
		}
	}

	/** Direction keys go through the same handling as the others. */
	public void moveSelection(int key) {
		keyPressed(key);
	}

	public void keyPressed(int key) {
		if (menuOpen) {
			if (key == 32 || key == 16) {
				listener.onComponentAction(menu);
			} else if (key == 64) {
				listener.onComponentCancel(menu);
			} else {
				IndexPicker.moveMenu(menu, key);
			}
		} else if ((key == 1 || key == 2) && size() > 0) {
			selected = (selected + (key == 1 ? size() - 1 : 1)) % size();
		} else {
			super.keyPressed(key);
		}
	}

	public void paint(Graphics g) {
		drawBox(x, y, width, height, g);
		int lh = GameClient.fontHeight + 4;
		IndexPicker.drawLines(hero.name + "\u7684\u6280\u80fd", x + 8, y + 6, width - 16, 1, g);
		for (int i = 0; i < size(); i++) {
			Skill skill = Skill.get(hero.skillIds[i]);
			int ty = y + 10 + (i + 1) * lh;
			if (i == selected) {
				g.setColor(0xcc0000);
				g.drawRect(x + 4, ty - 2, width - 9, lh - 1);
			}
			IndexPicker.drawLines((skill == null ? "" + hero.skillIds[i] : skill.name) + "  "
					+ hero.skillLevels[i] + "\u5c42", x + 8, ty, width - 16, 1, g);
		}
		if (menuOpen) {
			IndexPicker.drawMenu(menu, x + width - 8, y + 10 + (selected + 2) * lh, g);
		}
	}
}
