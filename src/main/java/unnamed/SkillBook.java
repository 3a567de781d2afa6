package unnamed;

import quickgame.client.GameClient;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;

public final class SkillBook extends DialogEvent {

	public SkillBook(GameScreen screen, GameClient client, Hero hero, ChoiceDialog menu) {
	}

	public final void use() {
	}

	public final void close() {
	}

	public final int size() {
		return 0;
	}

	public final int getSelectedSkill() {
		return 0;
	}

	public final void cancelSelection() {
	}

	public final void forgetSelectedSkill() {
	}
}
