package quickgame.client.gui;

import javax.microedition.lcdui.Image;

import quickgame.client.GameClient;

public final class MessageDialog extends ActionComponent {

	public boolean dirty;

	public MessageDialog(GameClient client, boolean modal) {
	}

	public final void setText(String text, int style, boolean paged) {
	}

	public final void setImage(Image image, byte side) {
	}

	public final boolean isClosed() {
		return true;
	}
}
