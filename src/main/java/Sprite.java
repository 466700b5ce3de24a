/*
 * Reads a multi-frame sprite sheet from a stream and draws the current frame by clipping one
 * region of a single image. The stream holds a frame count, then per-frame anchor, offset and size
 * tables, then the encoded image. draw clips to the frame. drawClipped asks MapView for tile types
 * under the frame's bottom edge and hides the parts behind tiles of type 1 and 2.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public static boolean classLoaded;
	public Image image;
	public short imageDataSize;
	public byte imageData[];
	/**
	 * For each frame, the x of its region in the image; drawing at left-anchorX brings that region
	 * under the clip.
	 */
	public short anchorX[];
	/**
	 * Signed per-frame offsets of the frame's top-left corner from (x, y).
	 */
	public byte offsetX[];
	public byte offsetY[];
	public short width[];
	public short height[];
	public int frame;
	public int frameCount;
	public int x;
	public int y;
	int index;

	public Sprite(InputStream stream) {
		index = 0;
		try {
			System.gc();
			// Any read error ends the constructor silently and leaves the later fields unset.
			frameCount = stream.read();
			anchorX = new short[frameCount];
			width = new short[frameCount];
			height = new short[frameCount];
			offsetX = new byte[frameCount];
			offsetY = new byte[frameCount];
			index = 0;
			// do-while stores before testing, so a frameCount of 0 throws here and the catch ends
			// the load.
			do {
				// Little-endian, e.g. bytes 0x10 and 0x01 give 272.
				anchorX[index] = (short) (stream.read() + (stream.read() << 8));
			} while (++index < frameCount);

			new DataInputStream(stream).readFully(offsetX);
			new DataInputStream(stream).readFully(offsetY);
			index = 0;
			do {
				width[index] = (short) stream.read();
			} while (++index < frameCount);

			index = 0;
			do {
				height[index] = (short) stream.read();
			} while (++index < frameCount);

			// A two-byte little-endian length comes before the encoded image bytes.
			imageDataSize = (short) (stream.read() + (stream.read() << 8));
			imageData = new byte[imageDataSize];
			new DataInputStream(stream).readFully(imageData);
			System.gc();
			image = Image.createImage(imageData, 0, imageData.length);
			// The raw bytes are dropped once decoded, so they can be collected.
			imageData = null;
			return;
		} catch (Exception exception) {
			return;
		}
	}

	public void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	public void draw(Graphics g) {
		int left = x + offsetX[frame];
		int top = y + offsetY[frame];
		// E.g. anchorX 32 and width 16 show image columns 32 to 47 at left; the clip is then reset
		// to the 176x208 screen.
		g.setClip(left, top, width[frame], height[frame]);
		g.drawImage(image, left - anchorX[frame], top, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 208);
	}

	public void drawClipped(Graphics g) {
		try {
			int margin = 16;
			int left = x + offsetX[frame];
			int top = y + offsetY[frame];
			// Probe points in map space: the frame's bottom edge and side edges, shifted by the
			// view origin plus a margin of 16.
			int bottomY = top + BattleEngine.viewY + height[frame] + margin;
			int leftX = left + BattleEngine.viewX + margin;
			int rightX = left + BattleEngine.viewX + width[frame] + margin;
			// tile types under the sprite's bottom edge: left, right and the inner neighbours
			int tileLeft = MapView.getTileAt(leftX, bottomY);
			int tileRight = MapView.getTileAt(rightX, bottomY);
			int tileInnerLeft;
			// For frames narrower than 16, the inner probes fall back to the opposite corner.
			if (rightX < leftX + 16) {
				tileInnerLeft = MapView.getTileAt(rightX, bottomY);
			} else {
				tileInnerLeft = MapView.getTileAt(leftX + 16, bottomY);
			}
			int tileInnerRight;
			if (leftX > rightX - 16) {
				tileInnerRight = MapView.getTileAt(leftX, bottomY);
			} else {
				tileInnerRight = MapView.getTileAt(rightX - 16, bottomY);
			}
			MapView.getTileAt(leftX, bottomY - 16);
			MapView.getTileAt(rightX, bottomY - 16);
			int extraHidden = -1;
			// A type 2 tile takes precedence over type 1 and hides 16 more pixels; with neither,
			// extraHidden stays -1 and the frame is drawn whole.
			if (tileLeft == 2 || tileRight == 2 || tileInnerLeft == 2 || tileInnerRight == 2) {
				extraHidden = 16;
			} else if (tileLeft == 1 || tileRight == 1 || tileInnerLeft == 1 || tileInnerRight == 1) {
				extraHidden = 0;
			}
			// tiles of type 1 and 2 hide the lower part of the sprite
			if (extraHidden >= 0) {
				// (top+viewY+height)&0xf is how far the bottom edge reaches into its 16-pixel tile
				// row; e.g. a bottom at 37 gives 5, so type 1 cuts the lowest 5 rows and type 2
				// cuts 21.
				g.setClip(left, top, width[frame], height[frame] - extraHidden - (top + BattleEngine.viewY + height[frame] & 0xf));
				g.drawImage(image, left - anchorX[frame], top, Graphics.TOP | Graphics.LEFT);
				// When every probe is a tile type other than 0, 3, 4 and 5, the cut strip stays
				// hidden; otherwise part of it is drawn back below.
				if (tileLeft != 0 && tileInnerLeft != 0 && tileInnerRight != 0 && tileRight != 0 && tileLeft != 3 && tileInnerLeft != 3 && tileInnerRight != 3 && tileRight != 3 && tileLeft != 4 && tileInnerLeft != 4 && tileInnerRight != 4 && tileRight != 4 && tileLeft != 5 && tileInnerLeft != 5 && tileInnerRight != 5 && tileRight != 5) {
					g.setClip(0, 0, 176, 208);
					return;
				}
				// With a hiding left tile, the strip is redrawn from the next 16-pixel column
				// boundary, one column further if the inner-left tile hides too; e.g. left+viewX
				// of 40 starts it 8 pixels in. The right side mirrors this.
				if (tileLeft == 1 || tileLeft == 2) {
					if (tileInnerLeft == 1 || tileInnerLeft == 2) {
						g.setClip(left + margin + (margin - (left + BattleEngine.viewX & 0xf)), top + height[frame] - (top + BattleEngine.viewY + height[frame] & 0xf) - extraHidden, width[frame] - margin * 2 + (left + BattleEngine.viewX & 0xf), (top + BattleEngine.viewY + height[frame] & 0xf) + extraHidden);
						g.drawImage(image, left - anchorX[frame], top, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(left + (margin - (left + BattleEngine.viewX & 0xf)), top + height[frame] - (top + BattleEngine.viewY + height[frame] & 0xf) - extraHidden, width[frame] - margin + (left + BattleEngine.viewX & 0xf), (top + BattleEngine.viewY + height[frame] & 0xf) + extraHidden);
						g.drawImage(image, left - anchorX[frame], top, Graphics.TOP | Graphics.LEFT);
					}
				} else if (tileRight == 1 || tileRight == 2) {
					if (tileInnerRight == 1 || tileInnerRight == 2) {
						g.setClip(left, top + height[frame] - (top + BattleEngine.viewY + height[frame] & 0xf) - extraHidden, width[frame] - margin - (left + BattleEngine.viewX + width[frame] & 0xf), (top + BattleEngine.viewY + height[frame] & 0xf) + extraHidden);
						g.drawImage(image, left - anchorX[frame], top, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(left, top + height[frame] - (top + BattleEngine.viewY + height[frame] & 0xf) - extraHidden, width[frame] - (left + BattleEngine.viewX + width[frame] & 0xf), (top + BattleEngine.viewY + height[frame] & 0xf) + extraHidden);
						g.drawImage(image, left - anchorX[frame], top, Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setClip(0, 0, 176, 208);
				return;
			}
			g.setClip(left, top, width[frame], height[frame]);
			g.drawImage(image, left - anchorX[frame], top, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
			return;
		} catch (Exception exception) {
			return;
		}
	}
}
