/*
 * Loads menus and text pages from the menu.bin resource into items, moves a cursor or scroll
 * position from GameCanvas input state, and draws the result. loadMenu parses the record for an
 * id, putting the title in items[0] and the entries or word-wrapped lines after it. update reads
 * GameCanvas.command and actionPressed, may switch menus and returns a code to the caller. render
 * eases scrollOffset toward targetScroll and paints. busy keeps loadMenu from replacing items
 * while render is drawing them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
	public static boolean classLoaded;
	private final int mode;
	GameCanvas owner;
	/**
	 * Index 0 is the default font and 1 the bold one; fontIndex from the record picks the row font
	 * and also indexes firstRowOffset and rowHeight.
	 */
	Font fonts[];
	int selected;
	public int count;
	/**
	 * Set from the record: 0 means Back is ignored and the right label hidden, 2 is a text page
	 * with no cursor, and 4 is a page that loadMenu wraps and turns into 2.
	 */
	int pageType;
	int fontIndex;
	/**
	 * Slot 0 holds the title and slots 1 to count hold the rows; all 66 slots are cleared when a
	 * new menu id loads.
	 */
	public String items[];
	int scrollOffset;
	/**
	 * update moves targetScroll a whole row at a time, and render eases scrollOffset toward it by
	 * 4 pixels per frame.
	 */
	int targetScroll;
	int id;
	int backID;
	/**
	 * Set while render draws; loadMenu spins on it before changing anything, so items are not
	 * replaced mid-draw.
	 */
	volatile boolean busy;
	public Image leftCursor;
	public Image rightCursor;
	int stepCooldown;
	byte oneByte[];
	byte pair[];
	/**
	 * Holds one '/'-terminated segment of a string, up to 700 characters.
	 */
	char segmentChars[];
	public int lineCount;
	/**
	 * Per fontIndex: the gap from y 20 to the first row, and the spacing between rows.
	 */
	public static final int[] firstRowOffset = { 14, 11 };
	public static final int[] rowHeight = { 15, 10 };

	public Menu(GameCanvas gamecanvas) {
		fonts = new Font[2];
		mode = 1;
		owner = null;
		items = new String[66];
		id = 10;
		busy = false;
		leftCursor = null;
		rightCursor = null;
		oneByte = new byte[1];
		pair = new byte[2];
		segmentChars = new char[700];
		lineCount = 1;
		owner = gamecanvas;
		fonts[0] = GameCanvas.defaultFont;
		fonts[1] = GameCanvas.boldFont;
	}

	public void loadMenu(int menuId) {
		// Any exception, such as a string segment with no closing '/', ends the load silently and
		// keeps the items filled so far.
		try {
			do {
			} while (busy);
			// Reloading the current id keeps the cursor, scroll and back target; only a new id
			// resets them and clears items.
			if (menuId != id) {
				// backID is the Back target. Menus 1, 45 and 72-75 never become it, and entering
				// 72-75 keeps it, so Back skips them.
				if (id != 1 && id != 45 && id != 72 && id != 73 && id != 74 && id != 75 && menuId != 72 && menuId != 73 && menuId != 74 && menuId != 75) {
					backID = id;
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
			// menu.bin begins with one two-byte little-endian offset per id; the second skip
			// counts from just after that entry and lands on the record.
			stream = this.getClass().getResourceAsStream("/" + "menu" + ".bin");
			stream.skip(id * 2);
			stream.skip(stream.read() + (stream.read() << 8));
			// Record: pageType, count, fontIndex and a string index as ASCII digits, each ended by a
			// backslash (92). A missing separator after pageType or fontIndex abandons the load.
			pageType = stream.read() - 48;
			stream.read(oneByte);
			if (oneByte[0] != 92) {
				stream.close();
				return;
			}
			count = stream.read() - 48;
			stream.read(oneByte);
			if (oneByte[0] != 92) {
				// A second digit before the separator makes count two digits, e.g. '1','2','\'
				// gives 12.
				count *= 10;
				count += oneByte[0] - 48;
				stream.read(oneByte);
			}
			fontIndex = stream.read() - 48;
			stream.read(oneByte);
			if (oneByte[0] != 92) {
				stream.close();
				return;
			}
			// stringIndex takes up to three digits, e.g. '1','0','5' gives 105; the byte after a
			// third digit is not checked.
			int stringIndex = stream.read() - 48;
			stream.read(oneByte);
			if (oneByte[0] != 92) {
				stringIndex = stringIndex * 10 + (oneByte[0] - 48);
				stream.read(oneByte);
			}
			if (oneByte[0] != 92) {
				stringIndex = stringIndex * 10 + (oneByte[0] - 48);
				stream.read(oneByte);
			}
			// charPos is not reset per entry, so entry n is the n-th '/'-terminated segment of the
			// same string, and entry 0 is the title.
			int charPos = 0;
			for (int entry = 0; entry < count; entry++) {
				int length = 0;
				String text = GameCanvas.strings[stringIndex];
				if (id == 69) {
					// Menu 69 splices killTallyGain and its integer tenth into the text, e.g. 25
					// and 2.
					text = text + GameCanvas.killTallyGain + GameCanvas.strings[stringIndex + 1] + GameCanvas.killTallyGain / 10 + GameCanvas.strings[stringIndex + 2];
				}
				for (char c = text.charAt(charPos++); c != '/'; c = text.charAt(charPos++)) {
					segmentChars[length] = c;
					length++;
				}

				// For pageType 4 the second segment becomes a word-wrapped page. count becomes the
				// line count, pageType becomes 2, and entry = count+2 ends the outer loop.
				if (pageType == 4 && entry == 1) {
					// wrap the text into lines at most 156 pixels wide; '&' forces a line break
					boolean wrapping = true;
					// scan is a candidate line length from lineStart up to the next space or '&';
					// lineLength keeps the longest length that fitted, and an overflow emits a
					// line of that length.
					int scan = 1;
					int lineStart = 0;
					int lineLength = 0;
					lineCount = 1;
					while (wrapping) {
						for (; segmentChars[scan + lineStart] != ' ' && segmentChars[scan + lineStart] != '&'; scan++) {
						}
						if (fonts[fontIndex].charsWidth(segmentChars, lineStart, scan) > 156 && fonts[fontIndex].charsWidth(segmentChars, lineStart, scan) > 156
								|| segmentChars[scan + lineStart] == '&') {
							if (segmentChars[scan + lineStart] == '&') {
								lineLength = scan;
							}
							// A forced break leaves the '&' at the start of the next line, and it
							// is dropped here.
							if (segmentChars[lineStart] == '&') {
								lineStart++;
								lineLength--;
							}
							items[lineCount] = new String(segmentChars, lineStart, lineLength);
							scan = 1;
							lineStart += lineLength;
							lineLength = 0;
							lineCount++;
						} else {
							lineLength = scan;
							scan++;
						}
						// Reaching the end of the segment emits the rest as the final line.
						if (lineStart + scan >= length) {
							if (segmentChars[lineStart] == '&') {
								lineStart++;
							}
							items[lineCount] = new String(segmentChars, lineStart, (scan - 1));
							lineCount++;
							wrapping = false;
							count = lineCount;
							entry = count + 2;
							pageType = 2;
						}
					}
				} else {
					items[entry] = new String(segmentChars, 0, length);
				}
				System.gc();
			}

			stream.close();
			stream = null;
			System.gc();
			// count included the title entry, so this leaves the number of rows; for a wrapped
			// page it is the number of lines.
			count--;
		} catch (Exception exception) {
		}
	}

	/**
	 * Handles one frame of input and returns 0, or a code the caller acts on: 10 after a
	 * difficulty pick, 11 for Back on menu 4, 1 when Back lands on menu 1 or 45, and 20, 30, 50 or
	 * 60 from other inputs.
	 */
	public int update() {
		// After one cursor step, stepCooldown blocks further steps for the next update.
		if (stepCooldown > 0) {
			stepCooldown--;
		}
		// Command 33 is handled as Back except when pageType is 0; pages 72-75 return straight to
		// menu 2.
		if (GameCanvas.command == 33 && pageType != 0) {
			if (id != 72 && id != 73 && id != 74 && id != 75) {
				if (id == 4) {
					GameCanvas.command = 0;
					return 11;
				}
				// loadMenu stores the current id as the new backID unless that id is excluded, so
				// pressing Back again moves between the same two menus.
				loadMenu(backID);
				if (backID == 1 || backID == 45) {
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
		if (GameCanvas.actionPressed && pageType != 2) {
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
					// The chosen row's label is saved before loadMenu clears items, and it becomes
					// the title of page 72+selected, e.g. row 2 opens 74.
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
					// The difficulty menu opens with row 1 selected rather than row 0.
					selected = 1;
					break;

				case 1: // '\001'
					return 30;

				case 2: // '\002'
					// Opens menu 45 when music is off and menu 1 when it is on, to match the
					// toggle handling above.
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
		if (GameCanvas.command == 2 && stepCooldown == 0) {
			stepCooldown = 1;
			if (pageType != 2) {
				// At the last row, Down wraps to row 0.
				if (selected < count - 1) {
					selected++;
					// Scrolls when the next row's middle passes y 190. For fontIndex 0 with selected
					// 10: 14+20+165+0+7 = 206 > 190, so it scrolls up 15.
					if ((firstRowOffset[fontIndex] + 20 + (selected + 1) * rowHeight[fontIndex]) + targetScroll + (rowHeight[fontIndex] >> 1) > 190) {
						targetScroll -= rowHeight[fontIndex];
					}
				} else {
					selected = 0;
				}
			} else {
				// Pages of pageType 2 have no cursor. Down advances until one scroll step happens or
				// the last line is reached.
				boolean scrolling = true;
				while (scrolling) {
					if (selected < count - 1) {
						selected++;
						if (firstRowOffset[fontIndex] + 20 + (selected + 1) * rowHeight[fontIndex] + targetScroll + (rowHeight[fontIndex] >> 1) > 190) {
							targetScroll -= rowHeight[fontIndex];
							scrolling = false;
						}
					} else {
						scrolling = false;
					}
				}
			}
		}
		if (GameCanvas.command == 1 && stepCooldown == 0) {
			stepCooldown = 1;
			if (pageType != 2) {
				if (selected > 0) {
					selected--;
					// Scrolls back when the row above the new one would sit above y 20; e.g. with
					// fontIndex 0 and targetScroll -15, moving to row 0 gives 14+20-15-15+7 = 11 <
					// 20, so targetScroll returns to 0.
					if ((firstRowOffset[fontIndex] + 20 + (selected - 1) * rowHeight[fontIndex]) + targetScroll + (rowHeight[fontIndex] >> 1) < 20) {
						targetScroll += rowHeight[fontIndex];
					}
				} else {
					// At row 0, Up wraps to the last row.
					selected = count - 1;
				}
			} else {
				boolean scrolling = true;
				while (scrolling) {
					if (selected > 0) {
						selected--;
						if (firstRowOffset[fontIndex] + 20 + (selected - 1) * rowHeight[fontIndex] + targetScroll + (rowHeight[fontIndex] >> 1) < 20) {
							targetScroll += rowHeight[fontIndex];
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
		// Skips the frame if a render is already in progress; busy also makes loadMenu wait until
		// drawing ends.
		if (busy) {
			return;
		}
		busy = true;
		// Eases 4 pixels per frame and clamps at the target, e.g. from 0 toward -15 it goes -4,
		// -8, -12, -15.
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
		// Labels and the title are drawn twice, one pixel apart, for a shadow; the left label is
		// hidden on text pages and the right one when pageType is 0.
		if (pageType != 2) {
			g.drawString(GameCanvas.strings[121], 3, 194, 0);
		}
		if (pageType > 0) {
			g.drawString(GameCanvas.strings[122], 176, 194, Graphics.TOP | Graphics.RIGHT);
		}
		g.setColor(0xffffff);
		if (pageType != 2) {
			g.drawString(GameCanvas.strings[121], 2, 193, 0);
		}
		if (pageType > 0) {
			g.drawString(GameCanvas.strings[122], 175, 193, Graphics.TOP | Graphics.RIGHT);
		}
		g.setFont(GameCanvas.defaultFont);
		g.setColor(0xffffff);
		g.drawString(items[0], 89, (20 - firstRowOffset[0] + 1), Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xbda54a);
		g.drawString(items[0], 88, (20 - firstRowOffset[0]), Graphics.TOP | Graphics.HCENTER);
		// Rows are clipped to the band from y 20 to 190, below the title.
		g.setClip(0, 20, 176, 208 - 38);
		g.setFont(fonts[fontIndex]);
		int rowY = 20 + firstRowOffset[fontIndex] + scrollOffset;
		// This is 6 for fontIndex 0 and 9 for fontIndex 1.
		int titleBottom = 20 - firstRowOffset[fontIndex];
		// Rows start at 20+firstRowOffset and step by rowHeight. Rows above the title band are skipped, and drawing
		// stops past y 190.
		for (int row = 0; row < count && rowY <= 190; rowY += rowHeight[fontIndex], row++) {
			if (rowY <= titleBottom) {
				continue;
			}
			// The selected row gets cursor images and a band of lines, except on pageType 2.
			if (row != selected || pageType == 2) {
				g.setColor(0xccae0b);
			} else {
				g.drawImage(leftCursor, 4, rowY - 1, 0);
				g.drawImage(rightCursor, 152, rowY - 1, 0);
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
			// Text pages are left-aligned, except ids 3 and 72, which are centred like menu rows.
			if (pageType == 2 && id != 3 && id != 72) {
				g.drawString(items[row + 1], 6, rowY + 1, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(items[row + 1], 89, rowY + 1, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0xffffff);
			if (pageType == 2 && id != 3 && id != 72) {
				g.drawString(items[row + 1], 5, rowY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(items[row + 1], 88, rowY, Graphics.TOP | Graphics.HCENTER);
			}
		}

		busy = false;
	}
}
