package quickgame.client.gui;

import quickgame.client.GameClient;

public final class NoticeDialog extends DialogEvent {

	public NoticeDialog(String text, String title, int style, GameClient client) {
	}
}
