package quickgame.client.gui;

public class ActionComponent extends DialogEvent {

	public void activate() {
	}
}
