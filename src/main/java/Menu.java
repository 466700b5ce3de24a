import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text screens read from /menu.bin. items[0] is the title, and items[1..count] are the rows.
 */
public class Menu {
	public static boolean classLoaded;
	private final int mode;
	GameCanvas owner;
	Font fonts[];
	int selected;
	public int count;
	int typeA;
	int typeB;
	public String items[];
	int scrollOffset;
	int targetScroll;
	int id;
	int oldID;
	volatile boolean busy;
	public Image cursorImage1;
	public Image cursorImage2;
	int version;
	byte sing[];
	byte pair[];
	char item[];
	public int items2;
	public static final int[] y0 = { 14, 11 };
	public static final int[] y1 = { 15, 10 };

	public Menu(GameCanvas gamecanvas) {
		fonts = new Font[2];
		mode = 1;
		owner = null;
		items = new String[66];
		id = 10;
		busy = false;
		cursorImage1 = null;
		cursorImage2 = null;
		sing = new byte[1];
		pair = new byte[2];
		item = new char[700];
		items2 = 1;
		owner = gamecanvas;
		fonts[0] = GameCanvas.defaultFont;
		fonts[1] = GameCanvas.boldFont;
	}

	public void loadMenu(int menuId) {
		try {
			// Waits until render clears busy, so the items are not cleared while being drawn.
			do {
			} while (busy);
			if (menuId != id) {
				// oldID is the Back target. Menus 1, 45 and 72-75 never become it, and entering
				// 72-75 keeps it, so Back skips them.
				if (id != 1 && id != 45 && id != 72 && id != 73 && id != 74 && id != 75 && menuId != 72 && menuId != 73 && menuId != 74 && menuId != 75) {
					oldID = id;
				}
				id = menuId;
				scrollOffset = 0;
				targetScroll = 0;
				selected = 0;
				for (int j = 0; j < 66; j++) {
					items[j] = null;
				}

				System.gc();
			}
			InputStream stream = null;
			stream = this.getClass().getResourceAsStream("/" + "menu" + ".bin");
			// The 16-bit little-endian offset counts from the byte after the two-byte table entry.
			stream.skip(id * 2);
			stream.skip(stream.read() + (stream.read() << 8));
			// Record: typeA, count, typeB and a string index as ASCII digits, each ended by a
			// backslash (92). A missing separator after typeA or typeB abandons the load.
			typeA = stream.read() - 48;
			stream.read(sing);
			if (sing[0] != 92) {
				stream.close();
				return;
			}
			count = stream.read() - 48;
			stream.read(sing);
			if (sing[0] != 92) {
				// Count has one or two digits, so "12" gives 1*10+2 = 12.
				count *= 10;
				count += sing[0] - 48;
				stream.read(sing);
			}
			typeB = stream.read() - 48;
			stream.read(sing);
			if (sing[0] != 92) {
				stream.close();
				return;
			}
			int stringIndex = stream.read() - 48;
			stream.read(sing);
			if (sing[0] != 92) {
				stringIndex = stringIndex * 10 + (sing[0] - 48);
				stream.read(sing);
			}
			// The string index takes up to three digits, so "121" gives 121.
			if (sing[0] != 92) {
				stringIndex = stringIndex * 10 + (sing[0] - 48);
				stream.read(sing);
			}
			int charPos = 0;
			// Entries are consecutive '/'-terminated segments of one string. A missing '/' throws,
			// and the catch leaves the items filled so far.
			for (int entry = 0; entry < count; entry++) {
				int length = 0;
				String text = GameCanvas.strings[stringIndex];
				// For menu 69, bonus and bonus/10 are spliced in. A bonus of 250 inserts "250",
				// then "25".
				if (id == 69) {
					text = text + GameCanvas.killTallyGain + GameCanvas.strings[stringIndex + 1] + GameCanvas.killTallyGain / 10 + GameCanvas.strings[stringIndex + 2];
				}
				for (char c = text.charAt(charPos++); c != '/'; c = text.charAt(charPos++)) {
					item[length] = c;
					length++;
				}

				// For typeA 4 the second segment becomes a word-wrapped page. count becomes the
				// line count, typeA becomes 2, and entry = count+2 ends the outer loop.
				if (typeA == 4 && entry == 1) {
					// wrap the text into lines at most 156 pixels wide; '&' forces a line break
					boolean wrapping = true;
					int scan = 1;
					int lineStart = 0;
					int lineLength = 0;
					items2 = 1;
					while (wrapping) {
						for (; item[scan + lineStart] != ' ' && item[scan + lineStart] != '&'; scan++) {
						}
						if (fonts[typeB].charsWidth(item, lineStart, scan) > 156 && fonts[typeB].charsWidth(item, lineStart, scan) > 156
								|| item[scan + lineStart] == '&') {
							if (item[scan + lineStart] == '&') {
								lineLength = scan;
							}
							if (item[lineStart] == '&') {
								lineStart++;
								lineLength--;
							}
							items[items2] = new String(item, lineStart, lineLength);
							scan = 1;
							lineStart += lineLength;
							lineLength = 0;
							items2++;
						} else {
							lineLength = scan;
							scan++;
						}
						if (lineStart + scan >= length) {
							if (item[lineStart] == '&') {
								lineStart++;
							}
							items[items2] = new String(item, lineStart, (scan - 1));
							items2++;
							wrapping = false;
							count = items2;
							entry = count + 2;
							typeA = 2;
						}
					}
				} else {
					// Index 0 receives the first segment, which is the title.
					items[entry] = new String(item, 0, length);
				}
				System.gc();
			}

			stream.close();
			stream = null;
			System.gc();
			// After this decrement, count is the number of rows without the title.
			count--;
		} catch (Exception exception) {
		}
	}

	/**
	 * Returns 0 to stay in the menu, or a nonzero code for GameCanvas to act on.
	 */
	public int update() {
		// After one cursor step, version blocks further steps for the next update.
		if (version > 0) {
			version--;
		}
		if (GameCanvas.command == 33 && typeA != 0) {
			if (id != 72 && id != 73 && id != 74 && id != 75) {
				if (id == 4) {
					GameCanvas.command = 0;
					return 11;
				}
				loadMenu(oldID);
				if (oldID == 1 || oldID == 45) {
					return 1;
				}
			} else {
				loadMenu(2);
			}
		}
		if (GameCanvas.state == 3 && GameCanvas.command == 9) {
			GameCanvas.inputPending = false;
			return 20;
		}
		if (GameCanvas.actionPressed && typeA != 2) {
			GameCanvas.actionPressed = false;
			GameCanvas.inputPending = false;
			// Menus 1 and 45 toggle soundSettings[0] (music) and save settings straight away.
			if (id == 1) {
				GameCanvas.soundSettings[0] = false;
				GameCanvas.music.stopPlayback();
				loadMenu(45);
				owner.saveSettings();
				return 0;
			}
			if (id == 45) {
				GameCanvas.soundSettings[0] = true;
				if (BattleEngine.currentTrack != -1) {
					GameCanvas.music.requestTrack(BattleEngine.currentTrack);
				}
				loadMenu(1);
				owner.saveSettings();
				return 0;
			}
			if (id == 42) {
				switch (selected) {
				default:
					break;

				case 0: // '\0'
				case 1: // '\001'
				case 2: // '\002'
					BattleEngine.difficulty = (byte) selected;
					return 10;
				}
			}
			if (id == 2) {
				switch (selected) {
				default:
					break;

				case 0: // '\0'
				case 1: // '\001'
				case 2: // '\002'
				case 3: // '\003'
					// Read before loadMenu clears items, so the chosen row can become the new
					// title.
					String title = items[selected + 1];
					loadMenu(72 + selected);
					items[0] = title;
					break;
				}
			}
			if (id == 0) {
				switch (selected) {
				case 0: // '\0'
					loadMenu(42);
					selected = 1;
					break;

				case 1: // '\001'
					return 30;

				case 2: // '\002'
					if (!GameCanvas.soundSettings[0]) {
						loadMenu(45);
					} else {
						loadMenu(1);
					}
					break;

				case 3: // '\003'
					loadMenu(2);
					break;

				case 4: // '\004'
					loadMenu(3);
					break;

				case 5: // '\005'
					return 50;
				}
			}
			if (id == 4) {
				switch (selected) {
				case 0: // '\0'
					return 20;

				case 1: // '\001'
					if (!GameCanvas.soundSettings[0]) {
						loadMenu(45);
					} else {
						loadMenu(1);
					}
					break;

				case 2: // '\002'
					loadMenu(2);
					break;

				case 3: // '\003'
					loadMenu(3);
					break;

				case 4: // '\004'
					return 30;

				case 5: // '\005'
					GameCanvas.confirmYes = false;
					return 60;
				}
			}
		}
		if (GameCanvas.command == 2 && version == 0) {
			version = 1;
			if (typeA != 2) {
				if (selected < count - 1) {
					selected++;
					// Scrolls when the next row's middle passes y 190. For typeB 0 with selected
					// 10: 14+20+165+0+7 = 206 > 190, so it scrolls up 15.
					if ((y0[typeB] + 20 + (selected + 1) * y1[typeB]) + targetScroll + (y1[typeB] >> 1) > 190) {
						targetScroll -= y1[typeB];
					}
				} else {
					selected = 0;
				}
			} else {
				// Pages of typeA 2 have no cursor. Down advances until one scroll step happens or
				// the last line is reached.
				boolean scrolling = true;
				while (scrolling) {
					if (selected < count - 1) {
						selected++;
						if (y0[typeB] + 20 + (selected + 1) * y1[typeB] + targetScroll + (y1[typeB] >> 1) > 190) {
							targetScroll -= y1[typeB];
							scrolling = false;
						}
					} else {
						scrolling = false;
					}
				}
			}
		}
		if (GameCanvas.command == 1 && version == 0) {
			version = 1;
			if (typeA != 2) {
				if (selected > 0) {
					selected--;
					if ((y0[typeB] + 20 + (selected - 1) * y1[typeB]) + targetScroll + (y1[typeB] >> 1) < 20) {
						targetScroll += y1[typeB];
					}
				} else {
					selected = count - 1;
				}
			} else {
				boolean scrolling = true;
				while (scrolling) {
					if (selected > 0) {
						selected--;
						if (y0[typeB] + 20 + (selected - 1) * y1[typeB] + targetScroll + (y1[typeB] >> 1) < 20) {
							targetScroll += y1[typeB];
							scrolling = false;
						}
					} else {
						scrolling = false;
					}
				}
			}
		}
		return 0;
	}

	public void render(Graphics g) {
		if (busy) {
			return;
		}
		busy = true;
		// The view eases toward targetScroll by 4 pixels per frame and never overshoots.
		if (targetScroll > scrollOffset) {
			scrollOffset += 4;
			if (targetScroll < scrollOffset) {
				scrollOffset = targetScroll;
			}
		} else if (targetScroll < scrollOffset) {
			scrollOffset -= 4;
			if (targetScroll > scrollOffset) {
				scrollOffset = targetScroll;
			}
		}
		g.setColor(0x352a0e);
		g.fillRect(0, 0, 176, 208);
		owner.paintSunburst(g);
		g.setClip(0, 0, 176, 208);
		g.setFont(GameCanvas.boldFont);
		g.setColor(0xccae0b);
		if (typeA != 2) {
			g.drawString(GameCanvas.strings[121], 3, 194, 0);
		}
		if (typeA > 0) {
			g.drawString(GameCanvas.strings[122], 176, 194, Graphics.TOP | Graphics.RIGHT);
		}
		g.setColor(0xffffff);
		if (typeA != 2) {
			g.drawString(GameCanvas.strings[121], 2, 193, 0);
		}
		if (typeA > 0) {
			g.drawString(GameCanvas.strings[122], 175, 193, Graphics.TOP | Graphics.RIGHT);
		}
		g.setFont(GameCanvas.defaultFont);
		g.setColor(0xffffff);
		// The first draw is a one-pixel offset shadow under the title.
		g.drawString(items[0], 89, (20 - y0[0] + 1), Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xbda54a);
		g.drawString(items[0], 88, (20 - y0[0]), Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 20, 176, 208 - 38);
		g.setFont(fonts[typeB]);
		int rowY = 20 + y0[typeB] + scrollOffset;
		int titleBottom = 20 - y0[typeB];
		// Rows start at 20+y0 and step by y1. Rows above the title band are skipped, and drawing
		// stops past y 190.
		for (int row = 0; row < count && rowY <= 190; rowY += y1[typeB], row++) {
			if (rowY <= titleBottom) {
				continue;
			}
			if (row != selected || typeA == 2) {
				g.setColor(0xccae0b);
			} else {
				g.drawImage(cursorImage1, 4, rowY - 1, 0);
				g.drawImage(cursorImage2, 152, rowY - 1, 0);
				g.setColor(0x0);
				g.drawLine(28, rowY + 1, 152, rowY + 1);
				g.setColor(0x6e5416);
				g.fillRect(28, rowY, 124, 2);
				g.setColor(0x886717);
				g.fillRect(28, rowY + 2, 124, 2);
				g.setColor(0x6e5416);
				g.drawLine(28, rowY + 15, 152, rowY + 15);
				g.setColor(0x0);
				g.drawLine(28, rowY + 16, 152, rowY + 16);
			}
			g.setColor(0xccae0b);
			// Text pages are left-aligned, except menus 3 and 72, which are centred.
			if (typeA == 2 && id != 3 && id != 72) {
				g.drawString(items[row + 1], 6, rowY + 1, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(items[row + 1], 89, rowY + 1, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0xffffff);
			if (typeA == 2 && id != 3 && id != 72) {
				g.drawString(items[row + 1], 5, rowY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(items[row + 1], 88, rowY, Graphics.TOP | Graphics.HCENTER);
			}
		}

		busy = false;
	}
}
