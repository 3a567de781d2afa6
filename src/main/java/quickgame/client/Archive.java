package quickgame.client;

import javax.microedition.lcdui.Image;

public final class Archive {

	public static String current;

	public static final void open(String name) {
		current = name;
	}

	public static final byte[] read(String entry) {
		return null;
	}

	public static final Image loadImage(String entry) {
		return null;
	}

	public static final void close() {
		current = null;
	}
}
