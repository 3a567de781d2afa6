package quickgame.client.gui;

/** Told about a dialog's keys: fire, the left soft key and the right soft key. */
public interface DialogListener {

	/** The left soft key. */
	void onComponentAction(DialogEvent e);

	/** The right soft key. */
	void onComponentCancel(DialogEvent e);

	/** The fire key. */
	void onComponentEvent(DialogEvent e);
}
