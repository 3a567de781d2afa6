package unnamed;

public final class EventQueue {

	public static final boolean process() {
		return false;
	}
}
