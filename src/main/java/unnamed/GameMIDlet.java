package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import quickgame.client.GameClient;
import quickgame.client.util.RecordStorage;

/** The MIDlet: reads the global record, then runs GameScreen on the GameClient. */
public final class GameMIDlet extends MIDlet {

	Display display;
	GameClient client;

	protected final void startApp() {
		// startApp comes again after a pause; the game is already running then
		if (client != null) {
			return;
		}
		display = Display.getDisplay(this);
		// sound and the used save slots, kept across restarts
		RecordStorage.open("global000", 1, null);
		DataInputStream in = RecordStorage.readStream(1);
		if (in != null) {
			GameScreen.readGlobalData(in);
		} else {
			GameScreen.writeGlobalData();
		}
		RecordStorage.close();
		client = new GameClient(this);
		display.setCurrent(client);
		client.start(new GameScreen());
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		Media.stop();
	}
}
