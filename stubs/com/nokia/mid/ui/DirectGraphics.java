// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws onto a plain MIDP Graphics: 4444 pixels and flipped images. */
public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Draws w x h pixels of format 4444 (4 bits each of alpha, red, green, blue). */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int w, int h,
			int manipulation, int format) {
		if (format != TYPE_USHORT_4444_ARGB) {
			throw new IllegalArgumentException("format " + format);
		}
		int[] argb = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int p = pixels[offset + row * scanlength + col];
				int a = transparency ? (p >> 12) & 15 : 15;
				argb[row * w + col] = a * 17 << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
			}
		}
		// drawRGB of this emulator drops alpha; an RGB image keeps it.
		drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT, manipulation);
	}

	/** Draws img at (x, y), flipped as manipulation asks. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean v = (manipulation & FLIP_VERTICAL) != 0;
		// lcdui.game.Sprite transforms: 0 none, 2 mirror, 1 mirror + rot180 (vertical flip), 3 rot180 (both).
		int transform = h ? (v ? 3 : 2) : (v ? 1 : 0);
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
