package quickgame.client;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named animations from /<name>.png, one instance per name: callers rewind a shared animation
 * with frame = 0. Those loaded with keep survive releaseAll.
 */
public final class ResourcePool {

	static Hashtable pool = new Hashtable();
	static final Hashtable kept = new Hashtable();

	/**
	 * Every caller gets the same instance, so frame, x and y are shared among them.
	 */
	public static final SpriteAnimation load(String name, boolean keep) {
		SpriteAnimation anim = (SpriteAnimation) pool.get(name);
		if (anim == null) {
			anim = new SpriteAnimation(GameClient.loadImage("/" + name + ".png"));
			pool.put(name, anim);
		}
		if (keep) {
			// Once kept, a name stays kept even when it is later loaded with keep false.
			kept.put(name, name);
		}
		return anim;
	}

	public static final void releaseAll() {
		// Only kept names that are loaded carry over into the new table; everything else is
		// dropped.
		Hashtable left = new Hashtable();
		for (Enumeration e = kept.keys(); e.hasMoreElements();) {
			Object name = e.nextElement();
			if (pool.get(name) != null) {
				left.put(name, pool.get(name));
			}
		}
		pool = left;
	}
}
