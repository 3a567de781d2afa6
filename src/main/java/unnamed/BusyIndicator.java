package unnamed;

import quickgame.client.GameClient;

/**
 * Brackets LoginPayFlow.runFlow, which blocks the game thread while its own dialogs need keys:
 * in between, the event thread hands keys to the current dialog.
 */
public final class BusyIndicator {

	/**
	 * Calls show before runFlow and hide after it, always as a pair.
	 */
	public static final void show() {
		GameClient.setBusy(true);
	}

	public static final void hide() {
		GameClient.setBusy(false);
	}
}
