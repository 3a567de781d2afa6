package unnamed;

public final class Enemy extends Actor {

	public byte modelGroup;

	public Enemy(String[] values) {
	}
}
