package unnamed;

public final class BusyIndicator {

	public static final void show() {
	}

	public static final void hide() {
	}
}
