package unnamed;

/** The level that the member being served (GameScreen's state) needs to use an item. */
final class Requirement {

	final GameScreen screen;
	final int level;

	Requirement(GameScreen screen, int level) {
		this.screen = screen;
		this.level = level;
	}

	final boolean isMet() {
		return screen.members[screen.leaderIndex].stats[0] >= level;
	}
}
