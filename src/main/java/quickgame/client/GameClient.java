package quickgame.client;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import quickgame.client.gui.DialogEvent;

public final class GameClient extends Canvas {

	public static Font font = Font.getDefaultFont();
	public static int fontHeight = font.getHeight();
	public static int textOffset;

	public int screenWidth, screenHeight;
	MIDlet midlet;
	Image buffer;
	DialogEvent dialog;

	public GameClient(MIDlet midlet) {
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	public final Graphics getGraphics() {
		return buffer.getGraphics();
	}

	protected final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void setSoftKeys(byte left, byte right) {
	}

	public final void setScreen(byte screen) {
	}

	public final int pollKey() {
		return 0;
	}

	public final void clearKey() {
	}

	public final void showDialog(DialogEvent d) {
		dialog = d;
	}

	public final void closeDialog() {
		dialog = null;
	}

	public final DialogEvent currentDialog() {
		return dialog;
	}

	public final DialogEvent activeDialog() {
		return dialog;
	}

	public final void flush() {
		repaint();
		serviceRepaints();
	}

	public final void refresh() {
	}

	public static final Image loadImage(String name) {
		return null;
	}

	public static final void drawOutlinedString(String s, int x, int y, int color, int outline, int anchor, Graphics g) {
	}

	public static final void wrapText(Vector lines, String text, int width) {
	}

	public static final void openStore() {
	}

	public static final void closeStore() {
	}

	public static final String loadLoginKey() {
		return null;
	}

	public static final String loadUserName() {
		return null;
	}

	public static final String loadPassword() {
		return null;
	}

	public static final byte loadProxySetting() {
		return -1;
	}

	public static final void saveProxySetting(byte setting) {
	}

	public static final void saveAccount(String user, String password) {
	}

	public static final void saveLoginKey(String key) {
	}
}
