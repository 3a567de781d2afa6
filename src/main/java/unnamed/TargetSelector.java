package unnamed;

import quickgame.client.GameClient;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;

public final class TargetSelector extends DialogEvent {

	public TargetSelector(GameScreen screen, GameClient client, int width, int height, ChoiceDialog menu) {
	}

	public final void setUnit(Hero hero, byte index) {
	}

	public final int getSelection() {
		return 0;
	}

	public final void select() {
	}

	public final void select(int slot) {
	}

	public final void update() {
	}
}
