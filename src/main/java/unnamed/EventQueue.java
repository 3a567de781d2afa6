package unnamed;

public final class EventQueue {

	/**
	 * Checks the selected group once: the first rule whose conditions hold runs its actions and
	 * the rest wait for the next frame, since an action may load another script (enterMap, the
	 * end of a war) or start one. Says whether a rule ran; in battle no turn is taken then.
	 */
	public static final boolean process() {
		// Rules are tried in file order, so an earlier rule that holds shadows later ones.
		EventGroup[] rules = EventGroup.groups[EventGroup.selected];
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].holds()) {
				rules[i].run();
				return true;
			}
		}
		return false;
	}
}
