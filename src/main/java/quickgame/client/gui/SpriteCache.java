package quickgame.client.gui;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import quickgame.client.GameClient;

/** Images loaded once by resource name and kept until clear(). */
public final class SpriteCache {

	static final Hashtable images = new Hashtable();

	public static final Image get(String name) {
		Image image = (Image) images.get(name);
		if (image == null) {
			// A missing name caches the blank image, so the file is not tried again until clear.
			image = GameClient.loadImage(name);
			images.put(name, image);
		}
		return image;
	}

	public static final void clear() {
		images.clear();
	}
}
