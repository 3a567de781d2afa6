package quickgame.client;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Square frames of one image laid left to right; x and y are for the owner's use. */
public final class SpriteAnimation {

	public int x, y, frame, frameCount;
	Image image;
	int size;

	/**
	 * Without an image, draw does nothing and frameCount is 0.
	 */
	public SpriteAnimation() {
	}

	public SpriteAnimation(Image image) {
		this.image = image;
		size = image.getHeight();
		// Example: a 96x24 image gives 24-pixel frames, 4 of them; an image narrower than tall
		// still counts one frame.
		frameCount = Math.max(1, image.getWidth() / size);
	}

	/** Draws the current frame with its top-left at (x, y); a finished one shows its last frame. */
	public final void draw(int x, int y, Graphics g) {
		if (image == null) {
			return;
		}
		// Clamped, so frame == frameCount, the finished state, draws the last frame.
		int f = Math.max(0, Math.min(frame, frameCount - 1));
		g.drawRegion(image, f * size, 0, size, size, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Advances up to frameCount, where callers see the animation as finished. */
	public final void nextFrame() {
		// Stops one past the last frame.
		if (frame < frameCount) {
			frame++;
		}
	}

	/** Advances and starts over after the last frame. */
	public final void nextFrameOnce() {
		// Example: with 4 frames the frame runs 0, 1, 2, 3, 0.
		if (++frame >= frameCount) {
			frame = 0;
		}
	}
}
