package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import quickgame.client.GameClient;

/**
 * Test helper: sets up MicroEmulator's device without its window (a 240x320 screen, record
 * stores in memory), so that Canvas, Image, Font and RecordStore work inside JUnit.
 */
public final class Emulator {

	/**
	 * The device is static, so only the first call sets it up and later calls return at once.
	 */
	static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Headless keeps its Common in a private field. Reflection gets it so the device can be
		// set up without opening the window.
		java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(new Headless());
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--resizableDevice", "240", "320",
				"--rms", "memory" })), null, org.microemu.device.j2se.J2SEDevice.class);
		// the window would set the painted area; without it the device keeps its default size
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
				.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
		started = true;
	}

	/** Latches a game key on the client, as its event thread does. */
	public static void press(GameClient client, int key) {
		try {
			// Writing the private field sets the latch directly, without going through keyPressed.
			java.lang.reflect.Field f = GameClient.class.getDeclaredField("key");
			f.setAccessible(true);
			f.setInt(client, key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs r on this thread while another presses key whenever a dialog takes keys, as a player
	 * answering every question the same way.
	 */
	public static void answering(final GameClient client, final int key, Runnable r) {
		// A one-element array lets the thread read a flag that is set after it starts.
		final boolean[] done = { false };
		Thread t = new Thread() {
			public void run() {
				while (!done[0]) {
					if (client.currentDialog() != null) {
						press(client, key);
					}
					try {
						// While a dialog is shown, the key is pressed again every 30 ms.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.start();
		try {
			r.run();
		} finally {
			// The finally stops the presser even if r throws. The thread ends after its next
			// sleep.
			done[0] = true;
		}
	}
}
