import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game loop and the services the scenes call: input, timing, the image archive, dialogs and
 * billing.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * The area every scene draws for.
	 */
	public static final int width = 176;
	public static final int height = 208;
	/**
	 * The key pressed since the last tick: 1 up, 6 down, 2 left, 5 right, 8 fire, 1024 the left
	 * and 1025 the right soft key. heldKey is the key held down, 0 once released.
	 */
	public static int keyAction;
	public static int heldKey;
	public static boolean menuOpen;
	public static boolean menuRequested;
	public static boolean paused;
	public static Random random = new Random();
	public MIDlet midlet;
	public Scene scene;
	public int tickMillis;
	public boolean running;
	/**
	 * The image archive: file name to PNG bytes.
	 */
	public Hashtable cache;

	public GameCanvas(MIDlet midlet, int ticksPerSecond) {
		this.midlet = midlet;
		tickMillis = 1000 / ticksPerSecond;
		setFullScreenMode(true);
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			if (!paused) {
				int action = keyAction;
				scene.update();
				if (menuRequested) {
					menuRequested = false;
					menuOpen = true;
				}
				repaint();
				serviceRepaints();
				// A key pressed during this tick is kept for the next one.
				if (keyAction == action)
					keyAction = 0;
			}
			long rest = tickMillis - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		scene.render(g);
	}

	protected void keyPressed(int keyCode) {
		keyAction = heldKey = code(keyCode);
	}

	protected void keyReleased(int keyCode) {
		heldKey = 0;
	}

	protected void showNotify() {
		paused = false;
	}

	/**
	 * The number keys 2, 8, 4, 6 and 5 move and attack as the arrows and fire do.
	 */
	private int code(int keyCode) {
		switch (keyCode) {
		case -6:
			return 1024;
		case -7:
			return 1025;
		case KEY_NUM2:
			return UP;
		case KEY_NUM8:
			return DOWN;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM5:
			return FIRE;
		}
		return getGameAction(keyCode);
	}

	public static boolean chance(int percent) {
		return (random.nextInt() >>> 1) % 100 < percent;
	}

	public static boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static int toPixel(int x, int y) {
		return x << 16 | y;
	}

	public static int unpackX(int packed) {
		return packed >> 16;
	}

	public static int unpackY(int packed) {
		return packed & 0xFFFF;
	}

	/**
	 * Archive layout: an entry count (unsigned short), then per entry its name (UTF), its length
	 * (int) and its PNG bytes.
	 */
	public void loadGameData(String path) {
		cache = new Hashtable();
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			for (int count = in.readUnsignedShort(); count > 0; count--) {
				String name = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				cache.put(name, data);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clearCache() {
		cache = null;
	}

	public Image createImage(String name) {
		byte[] data = (byte[]) cache.get(name);
		return Image.createImage(data, 0, data.length);
	}

	public Sprite createSprite(String name, int width, int height) {
		return new Sprite(createImage(name), width, height);
	}

	public byte[] readBytes(String path) {
		try {
			InputStream in = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int read = in.read(buffer); read > 0; read = in.read(buffer))
				out.write(buffer, 0, read);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the PNG that starts at offset in bytes with its PLTE chunk replaced by the palette
	 * file, which holds a whole PLTE chunk: length, type, colours and CRC.
	 */
	public Image loadImageFrom(byte[] bytes, int offset, String palettePath) {
		byte[] palette = readBytes(palettePath);
		int start = offset + 8;
		while (!new String(bytes, start + 4, 4).equals("PLTE"))
			start += 12 + readInt(bytes, start);
		int end = start + 12 + readInt(bytes, start);
		byte[] png = new byte[start - offset + palette.length + bytes.length - end];
		System.arraycopy(bytes, offset, png, 0, start - offset);
		System.arraycopy(palette, 0, png, start - offset, palette.length);
		System.arraycopy(bytes, end, png, start - offset + palette.length, bytes.length - end);
		return Image.createImage(png, 0, png.length);
	}

	private static int readInt(byte[] bytes, int at) {
		return (bytes[at] & 0xFF) << 24 | (bytes[at + 1] & 0xFF) << 16 | (bytes[at + 2] & 0xFF) << 8 | bytes[at + 3] & 0xFF;
	}

	/**
	 * Shows the text until it is dismissed, then the canvas again.
	 */
	public void showDialog(String title, String text) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert, this);
	}

	public void quitGame() {
		running = false;
		midlet.notifyDestroyed();
	}

	/**
	 * Buys 1000 gold by SMS; the gold is added only when the answer is paid.
	 */
	public void openCoinShop() {
		Transition.request();
		if (Transition.isFinished())
			GameScreen.gold += 1000;
	}

	/**
	 * Asks for a paid revive; MapScene reads the answer.
	 */
	public void reviveInPlace() {
		Transition.request();
	}
}
