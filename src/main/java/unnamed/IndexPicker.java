package unnamed;

import javax.microedition.lcdui.Image;

import quickgame.client.GameClient;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;

public final class IndexPicker extends DialogEvent {

	public boolean wrap;

	public IndexPicker(GameClient client, int x, int y, int w, int h, int cellWidth, int cellHeight, int capacity, ChoiceDialog menu, GameScreen screen) {
	}

	public final void addEntry(int index, Image icon, int value, String text, int count, int type) {
	}

	public final void removeEntry(int index) {
	}

	public final void updateCount(int index, int delta) {
	}

	public final void dropEntry(int slot, int count) {
	}

	public final int getSelectedIndex() {
		return 0;
	}

	public final void confirm() {
	}

	public final void cancel() {
	}
}
