package quickgame.client;

public final class ResourcePool {

	public static final SpriteAnimation load(String name, boolean keep) {
		return new SpriteAnimation();
	}

	public static final void releaseAll() {
	}
}
