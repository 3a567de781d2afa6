package quickgame.client;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {

	public int x, y, frame, frameCount;

	public final void draw(int x, int y, Graphics g) {
	}

	public final void nextFrame() {
		frame++;
	}

	public final void nextFrameOnce() {
	}
}
