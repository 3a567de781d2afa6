package quickgame.client.gui;

public final class SpriteCache {

	public static final void clear() {
	}
}
