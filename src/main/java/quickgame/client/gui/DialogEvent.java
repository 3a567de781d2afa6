package quickgame.client.gui;

import javax.microedition.lcdui.Graphics;

import quickgame.client.SpriteAnimation;

public class DialogEvent {

	protected int x, y, width, height;
	protected byte leftKey = -1, rightKey = -1;
	protected DialogListener listener;

	public final void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public final void setSoftKeys(byte left, byte right) {
		leftKey = left;
		rightKey = right;
	}

	public final int getX() {
		return x;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getCenterY() {
		return 0;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public static final void drawBox(int x, int y, int w, int h, Graphics g) {
	}

	public static final SpriteAnimation getDefaultSprite() {
		return new SpriteAnimation();
	}
}
