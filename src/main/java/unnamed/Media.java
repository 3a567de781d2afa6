package unnamed;

public final class Media {

	public static final void start(int id, int loops) {
	}

	public static final void setMode(int mode) {
	}

	public static final void play() {
	}

	public static final void stop() {
	}
}
