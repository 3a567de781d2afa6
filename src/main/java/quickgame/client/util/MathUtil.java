package quickgame.client.util;

/** Integer helpers that CLDC's Math lacks. */
public final class MathUtil {

	/** Integer square root, rounded down; 0 for values below 1. */
	public static final long sqrt(long value) {
		if (value < 1) {
			return 0;
		}
		// Newton steps from value downward, stopping once the estimate stops falling. Example: 10
		// goes 5, 3, 3 and gives 3.
		long r = value, next = (r + 1) >> 1;
		while (next < r) {
			r = next;
			next = (r + value / r) >> 1;
		}
		return r;
	}
}
