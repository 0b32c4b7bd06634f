import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, counted left to right and then top to bottom.
 */
public final class Sprite {
	public Image image;
	public int width;
	public int height;
	/**
	 * Ticks each frame of an effect stays up; LevelMap sets and reads them.
	 */
	public byte[] frameDelays;
	/**
	 * One flag per tileset frame; LevelMap sets them and reads them through tileFlag.
	 */
	public byte[] tileFlags;

	public Sprite(String path, int width, int height) {
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.width = width;
		this.height = height;
	}

	public Sprite(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	/**
	 * Draws one frame with its top-left at x, y, clipped to the frame; the clip is put back after.
	 */
	public final void draw(Graphics g, int frame, int x, int y) {
		int columns = image.getWidth() / width;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - frame % columns * width, y - frame / columns * height, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The flag of a frame inside tileFlags, and 0 for any other frame (an empty cell or off the
	 * map).
	 */
	public final int tileFlag(int frame) {
		return frame >= 0 && frame < tileFlags.length ? tileFlags[frame] : 0;
	}
}
