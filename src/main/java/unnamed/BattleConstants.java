package unnamed;

/**
 * The guard table: entry i equals the guard field of that index (0 to 7 in GameScreen, 8 to 13
 * in LoginPayFlow). A method runs only while its guard matches.
 */
final class BattleConstants {

	/**
	 * Fourteen entries, one for each guard index 0 to 13.
	 */
	static final int[] CHECKS = { 37339, 60256, 36928, 36630, 40575, 60256, 6085, 54132,
			28196, 12141, 17794, 35839, 40960, 29432 };
}
