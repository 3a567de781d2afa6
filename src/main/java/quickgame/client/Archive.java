package quickgame.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** One resource folder open at a time: /<name>/ in the jar. */
public final class Archive {

	public static String current;

	public static final void open(String name) {
		current = name;
	}

	/** The bytes of an entry of the open folder, or null when it is missing. */
	public static final byte[] read(String entry) {
		// The path is built from current as it stands, so open must come before read.
		InputStream in = Archive.class.getResourceAsStream("/" + current + "/" + entry);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads until the stream reports no more bytes, so the whole entry is held in memory.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Goes through GameClient.loadImage, so a missing entry gives the shared blank image, not
	 * null.
	 */
	public static final Image loadImage(String entry) {
		return GameClient.loadImage("/" + current + "/" + entry);
	}

	public static final void close() {
		current = null;
	}
}
