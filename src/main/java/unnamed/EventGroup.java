package unnamed;

import java.util.Vector;

public final class EventGroup {

	public static EventGroup[][] groups = new EventGroup[8][0];

	public EventGroup(int[] conds, Vector[] condArgs, int[] acts, Vector[] actArgs, GameScreen screen) {
	}

	public static final void load(byte[] data, GameScreen screen) {
	}

	public static final void select(int n) {
	}

	public static final void finish() {
	}

	public static final void clear() {
	}
}
