package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music: /m<id>.mid through MMAPI. A missing or unplayable file stays silent. */
public final class Media {

	static Player player;
	/** The file started last, for play(). */
	static String file;
	static int loops;

	/** Plays /m<id>.mid, loops times (-1 forever). */
	public static final synchronized void start(int id, int loops) {
		stop();
		file = "/m" + id + ".mid";
		Media.loops = loops;
		play();
	}

	public static final void setMode(int mode) {
		stop();
	}

	/** Plays the music started last again. */
	public static final synchronized void play() {
		if (file == null || player != null) {
			return;
		}
		try {
			InputStream in = Media.class.getResourceAsStream(file);
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			// a loop count of 0 is not allowed: it plays once then
			if (loops != 0) {
				player.setLoopCount(loops);
			}
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			stop();
		}
	}

	public static final synchronized void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
				// closed already
			}
			player = null;
		}
	}
}
