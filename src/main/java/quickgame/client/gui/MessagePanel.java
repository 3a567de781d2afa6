package quickgame.client.gui;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;

public final class MessagePanel {

	public MessagePanel(GameClient client) {
	}

	public final void addMessage(String message, String title) {
	}

	public final void showText(String text, int style) {
	}

	public final void draw(Graphics g) {
	}

	public final boolean animate() {
		return false;
	}
}
