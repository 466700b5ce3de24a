import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public static boolean preloaded;
	public Image image;
	public short imageDataSize;
	public byte imageData[];
	public short anchorX[];
	public byte offsetX[];
	public byte offsetY[];
	public short width[];
	public short height[];
	public int frame;
	public int frameCount;
	public int x;
	public int y;
	int index;

	/**
	 * Stream layout: a frame-count byte, a little-endian 16-bit anchor X per frame, then offset X,
	 * offset Y, width and height bytes per frame, then a little-endian 16-bit size and that many
	 * PNG-style image bytes. Any exception leaves image null.
	 */
	public Sprite(InputStream inputstream) {
		index = 0;
		try {
			System.gc();
			frameCount = inputstream.read();
			anchorX = new short[frameCount];
			width = new short[frameCount];
			height = new short[frameCount];
			offsetX = new byte[frameCount];
			offsetY = new byte[frameCount];
			index = 0;
			// The do-while runs at least once, so a frame count of 0 throws here and the sprite
			// keeps a null image.
			do {
				anchorX[index] = (short) (inputstream.read() + (inputstream.read() << 8));
			} while (++index < frameCount);

			new DataInputStream(inputstream).readFully(offsetX);
			new DataInputStream(inputstream).readFully(offsetY);
			index = 0;
			do {
				width[index] = (short) inputstream.read();
			} while (++index < frameCount);

			index = 0;
			do {
				height[index] = (short) inputstream.read();
			} while (++index < frameCount);

			// Stored as a short: bytes 0x10, 0x02 give 0x0210 = 528, but sizes above 32767 turn
			// negative and the allocation throws.
			imageDataSize = (short) (inputstream.read() + (inputstream.read() << 8));
			imageData = new byte[imageDataSize];
			new DataInputStream(inputstream).readFully(imageData);
			System.gc();
			image = Image.createImage(imageData, 0, imageData.length);
			imageData = null;
			return;
		} catch (Exception exception) {
			return;
		}
	}

	public void setPosition(int i, int j) {
		x = i;
		y = j;
	}

	/**
	 * The clip exposes one frame of the strip image, which is shifted left by anchorX. Anchor 20
	 * is TOP|LEFT, and the clip is restored to the full 176x208 screen afterwards.
	 */
	public void draw(Graphics g) {
		int i = x + offsetX[frame];
		int j = y + offsetY[frame];
		g.setClip(i, j, width[frame], height[frame]);
		g.drawImage(image, i - anchorX[frame], j, 20);
		g.setClip(0, 0, 176, 208);
	}

	public void drawClipped(Graphics g) {
		try {
			int i = 16;
			int j = x + offsetX[frame];
			int k = y + offsetY[frame];
			// Map y of the sprite's bottom edge, with the same 16-pixel margin as the x samples.
			int l = k + BattleEngine.viewY + height[frame] + i;
			int i1 = j + BattleEngine.viewX + i;
			int j1 = j + BattleEngine.viewX + width[frame] + i;
			// tile types under the sprite's bottom edge: left, right and the inner neighbours
			int k1 = MapView.getTileAt(i1, l);
			int l1 = MapView.getTileAt(j1, l);
			int i2;
			// For sprites narrower than 16 pixels, the inner samples fall back to the edge
			// samples.
			if (j1 < i1 + 16) {
				i2 = MapView.getTileAt(j1, l);
			} else {
				i2 = MapView.getTileAt(i1 + 16, l);
			}
			int j2;
			if (i1 > j1 - 16) {
				j2 = MapView.getTileAt(i1, l);
			} else {
				j2 = MapView.getTileAt(j1 - 16, l);
			}
			MapView.getTileAt(i1, l - 16);
			MapView.getTileAt(j1, l - 16);
			int k2 = -1;
			if (k1 == 2 || l1 == 2 || i2 == 2 || j2 == 2) {
				k2 = 16;
			} else if (k1 == 1 || l1 == 1 || i2 == 1 || j2 == 1) {
				k2 = 0;
			}
			// tiles of type 1 and 2 hide the lower part of the sprite
			if (k2 >= 0) {
				// (bottom & 0xf) is how far the bottom edge sits into its tile row. A bottom at
				// map y 70 gives 6, so a 32-high frame shows 26 rows, or 10 when a type 2 tile
				// hides 16 more.
				g.setClip(j, k, width[frame], height[frame] - k2 - (k + BattleEngine.viewY + height[frame] & 0xf));
				g.drawImage(image, j - anchorX[frame], k, 20);
				// If no sampled tile is of type 0, 3, 4 or 5, the hidden part stays hidden.
				if (k1 != 0 && i2 != 0 && j2 != 0 && l1 != 0 && k1 != 3 && i2 != 3 && j2 != 3 && l1 != 3 && k1 != 4 && i2 != 4 && j2 != 4 && l1 != 4 && k1 != 5 && i2 != 5 && j2 != 5 && l1 != 5) {
					g.setClip(0, 0, 176, 208);
					return;
				}
				// Redraw the lower strip beside the covering tiles. Which side is cut depends on
				// whether the left or the right samples are types 1 and 2.
				if (k1 == 1 || k1 == 2) {
					if (i2 == 1 || i2 == 2) {
						g.setClip(j + i + (i - (j + BattleEngine.viewX & 0xf)), k + height[frame] - (k + BattleEngine.viewY + height[frame] & 0xf) - k2, width[frame] - i * 2 + (j + BattleEngine.viewX & 0xf), (k + BattleEngine.viewY + height[frame] & 0xf) + k2);
						g.drawImage(image, j - anchorX[frame], k, 20);
					} else {
						g.setClip(j + (i - (j + BattleEngine.viewX & 0xf)), k + height[frame] - (k + BattleEngine.viewY + height[frame] & 0xf) - k2, width[frame] - i + (j + BattleEngine.viewX & 0xf), (k + BattleEngine.viewY + height[frame] & 0xf) + k2);
						g.drawImage(image, j - anchorX[frame], k, 20);
					}
				} else if (l1 == 1 || l1 == 2) {
					if (j2 == 1 || j2 == 2) {
						g.setClip(j, k + height[frame] - (k + BattleEngine.viewY + height[frame] & 0xf) - k2, width[frame] - i - (j + BattleEngine.viewX + width[frame] & 0xf), (k + BattleEngine.viewY + height[frame] & 0xf) + k2);
						g.drawImage(image, j - anchorX[frame], k, 20);
					} else {
						g.setClip(j, k + height[frame] - (k + BattleEngine.viewY + height[frame] & 0xf) - k2, width[frame] - (j + BattleEngine.viewX + width[frame] & 0xf), (k + BattleEngine.viewY + height[frame] & 0xf) + k2);
						g.drawImage(image, j - anchorX[frame], k, 20);
					}
				}
				g.setClip(0, 0, 176, 208);
				return;
			}
			g.setClip(j, k, width[frame], height[frame]);
			g.drawImage(image, j - anchorX[frame], k, 20);
			g.setClip(0, 0, 176, 208);
			return;
		} catch (Exception exception) {
			return;
		}
	}
}
