package quickgame.client;

import javax.microedition.lcdui.Graphics;

/** What GameClient runs: one screen at a time, called from its game thread. */
public interface Screen {

	/**
	 * Called once on the game thread, before the first frame.
	 */
	void initScreen(GameClient client);

	/**
	 * Called every frame while no dialog takes keys, with 0 when no key was pressed.
	 */
	void keyPressed(int key);

	void paint(Graphics g);

	void destroy();

	/** The screen is shown again. */
	void refreshGraphics();

	/** The screen is hidden. */
	void releaseResources();
}
