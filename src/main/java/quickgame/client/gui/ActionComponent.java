package quickgame.client.gui;

/** A dialog that acts on the fire key itself (GameScreen calls activate from onComponentEvent). */
public class ActionComponent extends DialogEvent {

	/**
	 * Does nothing here; MessageDialog turns its pages in it.
	 */
	public void activate() {
	}
}
