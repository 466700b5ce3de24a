/*
 * Runs the whole game screen. A thread started by startThread loads resources behind a logo and a
 * title screen, then loops every 80 ms: it handles input for the current screen, chosen by the
 * static state code, and repaints, while paint draws whatever that code selects. keyPressed and
 * keyReleased run on the event thread and only leave a command code and the inputPending and
 * actionPressed flags, which the loop reads on its next frame. Items live in game.itemSlots (slots
 * 0-6 equipped, 7-21 bag) and the left-hand trade list in handCards, which shop buildings
 * temporarily replace with their own lists. Prices and card details go through the shared
 * cardData, cardEffects and cardValues references, which must point at a card before computeValue
 * or paintCardDetail runs.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so that run is the game thread; the static fields below are shared between that thread,
 * the paint callback and the key callbacks.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	public static boolean classLoaded;
	boolean loadingSprites = false;
	boolean spritesLoaded = false;
	boolean textToggle;
	public static boolean confirmed = false;
	public static boolean loading = true; // tile map pixels are ready to draw
	public static boolean mapMode = false;
	public byte[] stats = new byte[5];
	/**
	 * Prices of kind-6 cards, indexed by the card id in field 1, so those ids must stay within
	 * 0-7.
	 */
	public static int[] gemValues = { 280, 280, 250, 250, 800, 800, 525, 700 };
	/**
	 * Obtained lazily from the Graphics of the first logo or map paint and reused afterwards,
	 * including for the flipped fog images during play.
	 */
	static DirectGraphics directGraphics = null;
	public boolean ready = false;
	/**
	 * All interface texts, read from the "hlp" resource by loadStrings; code throughout indexes
	 * this array by fixed numbers, so the order of the resource matters.
	 */
	public static String[] strings = null;

	// cheat code key sequences
	public static int[] codeSeqA = { '3', '8', '6', '4', '3', '6', '6' };
	/**
	 * Each entry is a digit's character code, which equals the MIDP KEY_NUM code of that key, so
	 * keyPressed compares these arrays directly with raw key codes. codeSeqF must be completed
	 * first; it sets cheatEnabled, which gates the other five.
	 */
	public static int[] codeSeqB = { '9', '3', '5', '5', '3', '6', '6', '3' };
	public static int[] codeSeqC = { '4', '6', '6', '6', '7', '8', '2', '5', '4', '8', '9' };
	public static int[] codeSeqD = { '5', '3', '8', '3', '5', '8', '7' };
	public static int[] codeSeqE = { '3', '9', '8', '7', '2', '6', '6', '6', '3', '9' };
	public static int[] codeSeqF = { '8', '3', '7', '7', '6', '4', '2', '3', '3', '4', '3', '7', '6' };
	/**
	 * How many keys of each sequence have matched in a row; any key that does not match puts the
	 * count back to 0, and a completed sequence also restarts at 0.
	 */
	int codePosA = 0;
	int codePosB = 0;
	int codePosC = 0;
	int codePosD = 0;
	int codePosE = 0;
	int codePosF = 0;
	/**
	 * Flipped each time sequence C is completed.
	 */
	public static boolean cheatToggle = false;
	/**
	 * Set once sequence F has been typed; nothing here clears it.
	 */
	public static boolean cheatEnabled = false;

	/**
	 * Name tables filled by loadStrings in the exact order of the "/hlp_name" resource;
	 * materialNames and classNames get their second halves from the end of that file, so their
	 * sizes are tied to those reads.
	 */
	static final String[] itemNames = new String[5];
	static final String[] partNames = new String[8];
	static final String[] prefixNames = new String[8];
	static final String[] suffixNames = new String[3];
	static final String[] typeNames = new String[4];
	static final String[] modNames = new String[6];
	static final String[] materialNames = new String[16];
	static final String[] sizeNames = new String[5];
	static final String[] classNames = new String[8];
	static final String[] tierNames = new String[5];
	static final String[] weaponNames = new String[8];
	static final String[] effectNames = new String[13];
	static final String[] qualityNames = new String[5];
	/**
	 * Colour per rarity, indexed by card field 4, which therefore has to stay within 0-3.
	 */
	static final int[] rarityColors = { 16777215, 1433864, 16776960, 16761094 };
	public static int cardValue;
	/**
	 * Base prices of card kinds 2 and 3, indexed by kind minus 2.
	 */
	static final int[] baseValues = { 600, 600 };
	/**
	 * Screen positions of the seven equipped slots; entry n belongs to game.itemSlots row n, and
	 * handleEquipmentInput moves between them as a grid of rows 0-2, 3-4 and 5-6.
	 */
	static final int[] slotX = { 10, 75, 140, 10, 140, 10, 140 };
	static final int[] slotY = { 7, 13, 7, 65, 65, 103, 103 };
	/**
	 * Only element 0 is persisted, as one byte by saveSettings.
	 */
	static boolean[] soundSettings = { true, true };
	/**
	 * Set by the key callbacks and cleared by the game thread; volatile so the wait loop in run
	 * sees a key press made on the other thread.
	 */
	static volatile boolean inputPending;
	/**
	 * Command code left by keyPressed: 1 up, 2 down, 3 left, 4 right, 16 fire, 32 and 33 the two
	 * soft keys, 10 pound, 11 star, 9 the zero key and 5-8 the corner digits.
	 */
	static int command;
	public int lastCommand = 0;
	public int holdCounter = 0;
	static boolean hidden = false;
	static boolean actionPressed = false;
	/**
	 * Frames during which repeated input is ignored. The loop counts it down once per frame and
	 * most handlers reset it to 4, so a held key acts about every fourth frame, roughly 320 ms at
	 * 80 ms frames.
	 */
	static int inputDelay = 4;
	/**
	 * Cycles through 0-99; its low bits make texts blink.
	 */
	static int frameCounter = 0;
	static boolean running;
	/**
	 * Holds the frame's start time, and at the end of the frame the sleep time derived from it.
	 */
	static long frameStart;
	static int chapter = 1;
	static int level = 1;
	/**
	 * Screen code read by run and paint: 0 play, 2 and 3 menus, 4 status, 5 class choice, 6 name
	 * entry, 7 level load, 8 game over, 9 equipment, 10, 16 and 17 trade lists, 11 title loader,
	 * 12 and 26 text pages, 14 save slots, 15 load slots, 18 and 19 questions, 20-22 notices, 23
	 * map, 24 level choice, 25 message box, 27 countdown, 29 quit question, 30 and 31 rank
	 * purchase, 32 merging, 33 repair, 34 credits, 35 logo.
	 */
	static int state;
	static boolean newGame = true;
	static Image bgImage = null;
	static Image tileImage = null;
	static Image tileShadowImage = null;
	/**
	 * Shared by two screens. On the title it is the loading bar width in pixels, up to 90. On the
	 * game over screen (state 8) paint adds 10 to it every frame as the curtain edge, and the loop
	 * waits for it to pass 188.
	 */
	public static int loadProgress = 0;
	/**
	 * Story progress flags, one row per building or event as used by handleAction; resetGame
	 * clears them all.
	 */
	public static boolean[][] achievements = { { false, false, false, false, false, false }, { false, false, false, false, false },
		{ false, false, false, false, false }, { false, false, false }, { false, false, false, false },
		{ false, false, false }, { false, false, false, false }, { false, false }, { false, false }, { false },
		{ false, false, false } };
	static byte trainCount = 0;
	/**
	 * Tally reached and the part of it already rewarded, compared by the building 5 branch of
	 * handleAction.
	 */
	static short killTally = 0;
	static short lastKillTally = 0;
	static int killTallyGain;
	/**
	 * Stat 4 points gained from the tally reward; sumEffect counts them as an equipment bonus.
	 */
	static int bonusHp;
	static boolean guildNotice = false;
	static byte lastDungeonMode = 0;
	/**
	 * One flag per level, indexed (chapter - 1) * 10 + level - 1, marking that its special chest
	 * drop has been given.
	 */
	public static boolean[] levelCleared = new boolean[20];
	boolean reopenAction = false;
	static MapView mapView = null;
	static Menu menu = null;
	static BattleEngine game = null;
	static MusicPlayer music = null;
	static Particles particles = new Particles();
	Sprite spriteWeapon = null;
	public static Sprite spriteGem = null;
	Sprite spriteShield = null;
	Sprite spriteTreasure = null;
	Sprite spritePotion = null;
	public static Sprite spriteItem = null;
	Sprite spriteArrow = null;
	Sprite spriteSlot = null;
	/**
	 * Shared by the equipment and trade screens. handScroll is the first visible row of the bag or
	 * list, and listCursor the highlighted one of the three visible rows, or on the equipment grid
	 * the slot 0-6.
	 */
	static int handScroll = 0;
	static int listCursor = 0;
	/**
	 * Reused vertical position. Paint routines restart it at 45 and move it down per text line,
	 * the message box (state 25) scrolls by it between 42 and lineCount * 14, and state 27 counts
	 * it down to 0.
	 */
	static int messageY = 45;
	static String itemTitle = null;
	/**
	 * On the equipment screen, true while the cursor is on the bag row rather than on the equipped
	 * slots.
	 */
	static boolean onBagRow = true;
	/**
	 * Frames left to show the pressed image of the left or right scroll arrow; a move sets it to 3
	 * and the loop counts it down.
	 */
	static byte repeatLeft = 3;
	static byte repeatRight = 3;
	/**
	 * On trade screens, true while the cursor is on the left list; it also makes computeValue
	 * price a purchase instead of a sale.
	 */
	static boolean onListSide = true;
	/**
	 * Inventory cursor on trade screens: storeCol is the first of three visible itemSlots rows and
	 * storeRow the offset 0-2 within them, so the selected row is storeCol + storeRow.
	 */
	static int storeCol = 0;
	static int storeRow = 0;
	public static boolean confirmYes = false;
	/**
	 * Screen to go back to when a notice or question closes.
	 */
	static byte returnState = -1;
	/**
	 * The card being shown or priced. Each holds a row of itemSlots or handCards, or its effect
	 * arrays, not a copy, so writes through cardData change the item itself, as the repair screen
	 * does.
	 */
	static byte[] cardData;
	static byte[] cardEffects;
	static byte[] cardValues;
	/**
	 * Cards of the left-hand list, 10 bytes each: 0 kind (-1 empty), 1 id, 2 and 3 name parts, 4
	 * rarity (0 means no effects), 5 and 6 damage or defense, 7 attack delay and quality, 8
	 * required level, 9 durability or stack count minus one. handEffects and handValues hold the
	 * effect kinds and levels of the same rows. The stock, saved and backup sets hold the shop
	 * list, the storage list and the player's own list while a shop or storage is on screen.
	 */
	public static byte[][] handCards = new byte[20][10];
	public static byte[][] handEffects = new byte[20][];
	public static byte[][] handValues = new byte[20][];
	/**
	 * Filled rows in handCards after compactHand, never less than 3, so that handCount - 3 is a
	 * valid scroll limit.
	 */
	public static byte handCount = 0;
	public static byte[][] stockCards = new byte[20][10];
	public static byte[][] stockEffects = new byte[20][];
	public static byte[][] stockValues = new byte[20][];
	public static byte[][] savedCards = new byte[20][10];
	public static byte[][] savedEffects = new byte[20][];
	public static byte[][] savedValues = new byte[20][];
	public static byte[][] backupCards = new byte[20][10];
	public static byte[][] backupEffects = new byte[20][];
	public static byte[][] backupValues = new byte[20][];
	Image spare = null;
	/**
	 * Map positions of the chapter markers; only the first two rows are drawn.
	 */
	public static int[][] buttonCenters = { { 130, 184 }, { 27, 157 }, { 109, 146 }, { 142, 57 } };
	/**
	 * Level groups open per chapter: unlocked[c][g] opens level 3g + 1 of chapter c + 1. Any true
	 * entry in row 1 means the second chapter has been reached, which handleAction checks in many
	 * branches.
	 */
	public static boolean[][] unlocked = { { true, false, false, false }, { false, false, false, false } };
	/**
	 * Level-select cursor: 0-3 pick a level group, 4 is the back entry.
	 */
	public static int cursor = 0;
	public static Image buttonImage = null;
	Image cornerLeft = null;
	Image cornerRight = null;
	Image titleImage = null;
	Image mapImage = null;
	Image introImage = null;
	Image welldoneImage = null;
	Sprite uiSheet = null;
	static Font defaultFont = null;
	static Font boldFont = null;
	static Font plainFont = null;
	static String nameInput = "";
	/**
	 * Summaries of the two save slots shown on the slot screens; a level above 0 marks a slot as
	 * used.
	 */
	public static boolean[] saveSwordsman = new boolean[2];
	public static int[] saveLevels = new int[2];
	public static String[] saveNames = new String[2];
	public byte selected = 0;
	/**
	 * Frame countdowns for short notices during play; paint lowers each by one per frame while
	 * state is 0 and shows the notice while it is above 0.
	 */
	public int savedTimer = 0;
	public static int itemFoundTimer = 0;
	public static int notHereTimer = 0;
	public static int weaponWornTimer = 0;
	public static int shieldWornTimer = 0;
	public static int cheatsOnTimer = 0;
	/**
	 * Save code letters written by encodeSave: nine data letters plus one check letter.
	 */
	static char[] saveChars = new char[10];
	static int saveLen = 0;
	/**
	 * Status screen cursor, a stat index 0-4.
	 */
	public byte statIndex = 0;
	/**
	 * Name entry grid position; row * 7 + col gives 0-25 for A-Z, 26 for delete and 27 for
	 * confirm.
	 */
	public byte keyRow = 0;
	public byte keyCol = 0;
	/**
	 * Stats on entering the status screen; points can be given back only down to these values.
	 */
	public int[] baseStats = new int[5];
	static Sprite menuSheetB = null;
	static Sprite menuSheetN = null;
	int cursorX;
	int cursorY;
	int scrollSteps;
	Dungeon app;
	static final int PANEL_MARGIN = 25;
	byte[] buff;
	/**
	 * Merge screen row 0-3, whose ingredients are the kind-7 ids 2 * row and 2 * row + 1.
	 */
	int storeTab = 0;
	static final int MAX_PANEL = 5;
	static final int SLOT_SPACING = 106;
	static final int CARD_CAPACITY = 20;
	/**
	 * Durability to add on the repair screen, kept between 0 and 255 minus the current durability.
	 */
	int repairAmount;
	int colorPhase = 0;
	int sunPhase = 0;
	/**
	 * Field 3 of the card last found by takeCard.
	 */
	public static byte takenValue;
	/**
	 * Decoded tile image: tileMap holds two bytes per cell, tilePixels 32 bytes per 8 by 8 tile,
	 * tilePalette one palette index per tile, and pixels the finished 16 bit image.
	 */
	static byte[] tileMap;
	private static short[][] palettes = null;
	private static byte[] tilePixels;
	private static byte[] tilePalette;
	private static short[] pixels;

	/**
	 * Fonts and strings are set up here, before any other method can run, because the loader
	 * screens already draw text.
	 */
	public GameCanvas(Dungeon app)
	{
		this.app = app;
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		loadStrings();
	}

	// skill points needed to raise a stat from its current value
	public int upgradeCost(int value, int stat)
	{
		// Equipment bonuses are taken off first, so the price depends only on the points bought; a
		// stat 1 value of 25 with a bonus of 6 is priced as 19.
		switch (stat)
		{
			case 0:
				value -= sumEffect(0);
				break;
			case 1:
				value -= sumEffect(1);
				break;
			case 2:
				value -= sumEffect(2);
				break;
			case 3:
				value -= sumEffect(3);
				break;
			case 4:
				value -= sumEffect(4);
				break;
			default:
				break;
		}
		// One point more for each threshold passed. Stat 4 has doubled thresholds because it moves
		// by 2 per point bought. Stat 0 at 35 costs 3 (past 20 and 30); stat 4 at 64 costs 3 (past
		// 40 and 60).
		int cost = 1;
		if (stat != 4)
		{
			if (value >= 20)
			{
				cost++;
			}
			if (value >= 30)
			{
				cost++;
			}
			if (value >= 40)
			{
				cost++;
			}
			if (value >= 50)
			{
				cost++;
			}
		}
		else
		{
			if (value >= 40)
			{
				cost++;
			}
			if (value >= 60)
			{
				cost++;
			}
			if (value >= 80)
			{
				cost++;
			}
			if (value >= 100)
			{
				cost++;
			}
		}
		return cost;
	}

	/**
	 * Screen rows of the status screen; from top to bottom the order is stat 1, 2, 3, 0, then 4
	 * further down.
	 */
	public int statRowY(int stat)
	{
		switch (stat)
		{
			case 0:
				return 80;
			case 1:
				return 35;
			case 2:
				return 50;
			case 3:
				return 65;
			case 4:
				return 100;
			default:
				return 0;
		}
	}

	/**
	 * Steps in that screen order (1, 2, 3, 0, 4); moving up from 1 or down from 4 stays put.
	 */
	public byte moveStatCursor(byte stat, boolean up)
	{
		if (up)
		{
			switch (stat)
			{
				case 0:
					stat = 3;
					break;
				case 1:
					stat = 1;
					break;
				case 2:
					stat = 1;
					break;
				case 3:
					stat = 2;
					break;
				case 4:
					stat = 0;
					break;
				default:
					break;
			}
		}
		else
		{
			switch (stat)
			{
				case 0:
					stat = 4;
					break;
				case 1:
					stat = 2;
					break;
				case 2:
					stat = 3;
					break;
				case 3:
					stat = 0;
					break;
				case 4:
					stat = 4;
					break;
				default:
					break;
			}
		}
		return stat;
	}

	/**
	 * Slot 0 holds the weapon. With it empty, field 5 is zeroed so a leftover value does not
	 * count, and the minimum is half of stat 1. A weapon with minimum 3 and stat 1 at 10 gives 3 +
	 * 5 = 8.
	 */
	static byte computeMinDamage()
	{
		if (game.itemSlots[0][0] == -1)
		{
			game.itemSlots[0][5] = 0;
		}
		return (byte) (game.itemSlots[0][5] + BattleEngine.stats[1] / 2);
	}

	/**
	 * Spread is the weapon's maximum minus its minimum. With no weapon the fields are set to 0 and
	 * 2, giving 2, the value resetGame also uses.
	 */
	static byte computeDamageSpread()
	{
		if (game.itemSlots[0][0] == -1)
		{
			game.itemSlots[0][5] = 0;
			game.itemSlots[0][6] = 2;
		}
		return (byte) (game.itemSlots[0][6] - game.itemSlots[0][5]);
	}

	/**
	 * Slot 1 holds the shield, whose field 5 is its defense; an empty slot gives 0.
	 */
	static byte computeDefense()
	{
		if (game.itemSlots[1][0] == -1)
		{
			game.itemSlots[1][5] = 0;
		}
		return game.itemSlots[1][5];
	}

	/**
	 * Stored as a byte, so values above 127 wrap negative; readers mask durability with 0xff and
	 * still see the full number.
	 */
	static byte rollDurability()
	{
		return (byte) (50 + BattleEngine.randomInt(200));
	}

	static int rankUpCost()
	{
		// Rank bonuses from equipment lower the price. netRank 9 costs 10 * 200 = 2000, netRank
		// 10 costs 11 * 300 = 3300, netRank 30 costs 31 * 400 = 12400.
		int netRank = BattleEngine.rank - sumEffect(9);
		if (netRank < 10)
		{
			return (netRank + 1) * 200;
		}
		if (netRank < 30)
		{
			return (netRank + 1) * 300;
		}
		return (netRank + 1) * 400;
	}

	/**
	 * Power in percent used to scale weapon, shield and kind 2-3 prices. Field 4 of 0 means no
	 * effects, so the result is 100. Otherwise each effect adds to the base of 100; effects 0 at
	 * level 2 and 7 give 100 + 50 + 150 = 300.
	 */
	static int valuePercent()
	{
		if (cardData[4] == 0)
		{
			return 100;
		}
		int power = 100;
		for (int n = 0; n < cardEffects.length; n++)
		{
			switch (cardEffects[n])
			{
				case 0:
				case 1:
				case 2:
				case 3:
					power += cardValues[n] * 25;
					break;
				case 4:
					// Effect 4 is weighed against stat 4, with integer division at each step:
					// level 5 with stat 4 at 20 gives 500 / 20 = 25, / 10 = 2, * 25 = 50.
					power += 100 * cardValues[n] / BattleEngine.stats[4] / 10 * 25;
					break;
				case 5:
					power += cardValues[n] * 25;
					break;
				case 6:
					power += 50;
					break;
				case 7:
					power += 150;
					break;
				case 8:
					power += cardValues[n] * 25;
					break;
				case 9:
					// Levels below 2 lower the price: level 1 gives -25.
					power += (cardValues[n] - 2) * 25;
					break;
				case 10:
					// Level 15 gives 10 / 5 * 25 = 50; levels 1-9 add nothing because the division
					// truncates toward zero, and level 0 gives -25.
					power += (cardValues[n] - 5) / 5 * 25;
					break;
				default:
					break;
			}
		}
		return power;
	}

	/**
	 * The town always uses track 1. In a dungeon, a track already chosen for the area is reused;
	 * otherwise chapter 1 takes 5 and any other chapter 6, and the choice is kept in areaTrack,
	 * which resetGame sets back to -1.
	 */
	static void playAreaTrack()
	{
		if (BattleEngine.inTown)
		{
			music.requestTrack(1);
			BattleEngine.currentTrack = 1;
		}
		else if (BattleEngine.areaTrack != -1)
		{
			music.requestTrack(BattleEngine.areaTrack);
			BattleEngine.currentTrack = BattleEngine.areaTrack;
		}
		else
		{
			int track;
			if (chapter == 1)
			{
				track = 5;
			}
			else
			{
				track = 6;
			}
			music.requestTrack(track);
			BattleEngine.areaTrack = (byte) track;
			BattleEngine.currentTrack = (byte) track;
		}
	}

	/**
	 * Writes the sound flag as one byte to record 1 of store "BQsett". setRecord throws while that
	 * record does not exist yet; addRecord then appends it, and since record ids start at 1 in a
	 * new store, later saves find record 1. Every failure is swallowed, including a close on a
	 * store that never opened.
	 */
	public void saveSettings()
	{
		RecordStore rs = null;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		try
		{
			ds.writeByte(soundSettings[0] ? 1 : 0);
		}
		catch (Exception e)
		{
		}
		buff = bs.toByteArray();
		try
		{
			rs = RecordStore.openRecordStore("BQsett", true);
			rs.setRecord(1, buff, 0, buff.length);
		}
		catch (Exception e)
		{
			try
			{
				rs.addRecord(buff, 0, buff.length);
			}
			catch (Exception f)
			{
			}
		}
		try
		{
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		buff = null;
		System.gc();
	}

	/**
	 * Reads the flag back; if the store or the record is missing, the exception leaves
	 * soundSettings at its current value.
	 */
	public void loadSettings()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("BQsett", false);
			buff = rs.getRecord(1);
			ByteArrayInputStream bs = new ByteArrayInputStream(buff);
			DataInputStream ds = new DataInputStream(bs);
			soundSettings[0] = ds.readByte() != 0;
		}
		catch (Exception e)
		{
		}
		try
		{
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		buff = null;
		System.gc();
	}

	// sum of an effect over the equipped items
	static int sumEffect(int kind)
	{
		int sum = 0;
		// Only filled slots whose field 4 is above 0 and that have an effect array count, and each
		// matching effect adds its level; two items with effect 2 at levels 3 and 4 give 7.
		for (int slot = 0; slot < BattleEngine.SLOT_COUNT; slot++)
		{
			if (game.itemSlots[slot][0] != -1 && game.itemSlots[slot][4] > 0 && game.entryKinds[slot] != null)
			{
				for (int j = 0; j < game.entryKinds[slot].length; j++)
				{
					if (game.entryKinds[slot][j] == (byte) kind)
					{
						sum += game.entryLevels[slot][j];
					}
				}
			}
		}
		if (kind == 4)
		{
			// Health points earned from killTally rewards count as a bonus here, so upgradeCost
			// leaves them out of the price.
			sum += bonusHp;
		}
		return sum;
	}

	/**
	 * Left column: the four merge results (gem frames 5-8), with a frame around row storeTab.
	 * Right: a two by four grid of kind-7 ingredients with ids 0-7, row r holding ids 2r and 2r +
	 * 1; owned ones show their count, and those outside the selected row are hatched. The result
	 * name is red unless both ingredients are owned, and each ingredient name is red when missing.
	 */
	public void paintMergeScreen(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.setColor(3484174);
		g.fillRect(0, 0, 176, 208);
		g.setColor(13413899);
		g.setFont(boldFont);
		drawShadowText(g, strings[137], 88, 2, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[60], 175, 207, Graphics.RIGHT | Graphics.BOTTOM, 13413899, 0);
		for (int row = 0; row < 4; row++)
		{
			spriteSlot.setPosition(5, 20 + 39 * row);
			spriteSlot.frame = 1;
			spriteSlot.draw(g);
			spriteGem.setPosition(5, 20 + 39 * row);
			spriteGem.frame = row + 1 + 4;
			spriteGem.draw(g);
		}
		g.drawRect(spriteGem.x - 2, 17 + storeTab * 39, 33, 35);
		for (int n = 0; n < 8; n++)
		{
			spriteSlot.setPosition(106 + 35 * (n % 2), 20 + 39 * (n / 2));
			spriteSlot.frame = 1;
			spriteSlot.draw(g);
			int slot = indexOfCard(7, n);
			if (slot != -1)
			{
				spriteItem.setPosition(106 + 35 * (n % 2), 20 + 39 * (n / 2));
				spriteItem.frame = 1;
				spriteItem.draw(g);
				g.setColor(13413899);
				g.drawString("" + (game.itemSlots[slot][9] + 1), spriteItem.x, spriteItem.y, Graphics.LEFT | Graphics.TOP);
				if (n != storeTab * 2 && n != storeTab * 2 + 1)
				{
					// hatch items that are not part of the selected recipe
					g.setColor(0);
					for (int j = 0; j < 15; j++)
					{
						g.drawLine(spriteItem.x, spriteItem.y + j * 2, spriteItem.x - 2 + 29, spriteItem.y + j * 2);
						g.drawLine(spriteItem.x + j * 2, spriteItem.y, spriteItem.x + j * 2, spriteItem.y + 31);
					}
				}
			}
		}
		int firstSlot = indexOfCard(7, storeTab * 2);
		int secondSlot = indexOfCard(7, storeTab * 2 + 1);
		if (firstSlot != -1 && secondSlot != -1)
		{
			g.setColor(16777215);
		}
		else
		{
			g.setColor(16711680);
		}
		g.drawString(classNames[storeTab + 4], 10, 180, Graphics.LEFT | Graphics.TOP);
		g.setFont(plainFont);
		if (firstSlot != -1)
		{
			g.setColor(16777215);
		}
		else
		{
			g.setColor(16711680);
		}
		g.drawString(weaponNames[storeTab * 2], 103, 23 + storeTab * 39, Graphics.RIGHT | Graphics.TOP);
		if (secondSlot != -1)
		{
			g.setColor(16777215);
		}
		else
		{
			g.setColor(16711680);
		}
		g.drawString(weaponNames[storeTab * 2 + 1], 103, 38 + storeTab * 39, Graphics.RIGHT | Graphics.TOP);
	}

	// price of repairing the current card by repairAmount
	public int repairCost()
	{
		// Prices the card, raises its durability by repairAmount, prices it again and lowers the
		// durability back, so the difference is the repair cost. Sale pricing applies because the
		// repair screen opens only with the cursor on the inventory side. A 5-9 weapon with no
		// effects goes from 14 * 100 / 4 = 350 at durability 100 to 525 at 150, so 50 points cost
		// 175 before the stat 0 surcharge.
		computeValue();
		int before = cardValue;
		// The byte may pass 127 on the way; the masked read in computeValue still sees the true
		// sum, which the repair screen keeps at 255 or less.
		cardData[9] += repairAmount;
		computeValue();
		cardData[9] -= repairAmount;
		return cardValue - before;
	}

	public void paintRepairScreen(Graphics g)
	{
		// paintTradeScreen reads state, so it is set to 16 for the background and restored to 33
		// afterwards.
		state = 16;
		paintTradeScreen(g);
		state = 33;
		g.setClip(0, 0, 176, 208);
		g.setColor(3484174);
		g.fillRect(0, 0, 176, 63);
		g.fillRect(0, 63, 136, 145);
		g.fillRect(136, 171, 40, 37);
		g.setFont(boldFont);
		drawShadowText(g, strings[144], 88, 10, Graphics.HCENTER | Graphics.TOP, 5308240, 0);
		int barX = 22;
		int barY = 68;
		int barHeight = 100;
		int barWidth = 10;
		// The green part of the 100 pixel bar is the durability scaled from 0-255: durability 153
		// fills 60 pixels.
		int filled = barHeight * (cardData[9] & 0xff) / 255;
		int empty = barHeight - filled;
		g.setColor(16711680);
		g.fillRect(barX, barY, barWidth, empty);
		g.setColor(65280);
		g.fillRect(barX, barY + empty, barWidth, filled);
		g.setColor(0);
		g.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
		g.setColor(16777215);
		// The marker sits repairAmount worth of pixels above the top of the green part, showing
		// where durability would reach after the repair.
		int markY = barY + empty - barHeight * repairAmount / 255 - 1;
		g.drawLine(barX - 6, markY - 5, barX - 1, markY);
		g.drawLine(barX - 6, markY - 5, barX - 6, markY + 5);
		g.drawLine(barX - 6, markY + 5, barX - 1, markY);
		g.drawLine(barX + barWidth + 5, markY - 5, barX + barWidth, markY);
		g.drawLine(barX + barWidth + 5, markY - 5, barX + barWidth + 5, markY + 5);
		g.drawLine(barX + barWidth + 5, markY + 5, barX + barWidth, markY);
		g.drawLine(barX, markY, barX + barWidth, markY);
		for (int tick = 0; tick < 20; tick++)
		{
			int tickY = barY + barHeight * tick / 20;
			// (tick + 3) % 4 / 3 is 1 only for ticks 0, 4, 8 and so on, so every fourth tick is 2
			// pixels longer.
			g.drawLine(barX, tickY, barX + 2 + (tick + 3) % 4 / 3 * 2, tickY);
		}
		int cost = repairCost();
		drawShadowText(g, strings[92] + ":", 88, 40, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
		drawShadowText(g, "+" + repairAmount + " " + strings[127], 88, 60, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
		drawShadowText(g, cost + " " + strings[49], 88, 80, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
		drawShadowText(g, strings[91] + BattleEngine.coins, 88, 190, Graphics.HCENTER | Graphics.BOTTOM, 13413899, 0);
		drawShadowText(g, strings[145], 174, 206, Graphics.RIGHT | Graphics.BOTTOM, 13413899, 0);
		drawShadowText(g, strings[146], 2, 206, Graphics.LEFT | Graphics.BOTTOM, 13413899, 0);
		spriteItem.setPosition(73, 115);
		spriteItem.frame = 0;
		spriteItem.draw(g);
		g.setFont(plainFont);
		drawShadowText(g, "" + (cardData[9] & 0xff), barX + barWidth / 2, barY + barHeight + 5, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
	}

	public void startThread()
	{
		new Thread(this).start();
	}

	/**
	 * Puts all progress counters back to new-game values; items are set separately by
	 * initStartingCards. Only the first level group of chapter 1 stays open.
	 */
	public void resetGame()
	{
		newGame = true;
		chapter = 1;
		level = 1;
		BattleEngine.areaTrack = -1;
		game.attacking = false;
		BattleEngine.experience = 0L;
		for (int n = 0; n < BattleEngine.counters.length; n++)
		{
			BattleEngine.counters[n] = 0;
		}
		game.walking = false;
		BattleEngine.level = 1;
		BattleEngine.skillPoints = 0;
		BattleEngine.rank = 0;
		BattleEngine.coins = 0;
		BattleEngine.healthPerHit = 0;
		BattleEngine.comboCount = 0;
		BattleEngine.attackDelay = 5;
		BattleEngine.slowTimer = 0;
		BattleEngine.defense = 0;
		BattleEngine.defenseBonus = 0;
		BattleEngine.minDamage = 0;
		BattleEngine.damageSpread = 2;
		BattleEngine.highestChapter = 1;
		BattleEngine.highestLevel = 1;
		game.chargeTimer = 0;
		game.chargeLevel = 0;
		game.regenInterval = 25;
		game.regenTimer = 0;
		game.regenAmount = 0;
		game.levelUpShown = false;
		game.levelUpDelay = 0;
		game.targetIndex = -1;
		for (int n = 0; n < achievements.length; n++)
		{
			for (int j = 0; j < achievements[n].length; j++)
			{
				achievements[n][j] = false;
			}
		}
		for (int n = 0; n < 20; n++)
		{
			levelCleared[n] = false;
			game.enemiesLeftPercent[n] = 100;
		}
		for (int n = 0; n < 4; n++)
		{
			unlocked[0][n] = false;
			unlocked[1][n] = false;
		}
		unlocked[0][0] = true;
		for (int n = 0; n < 3; n++)
		{
			game.checkpoints[n] = 0;
		}
		for (int n = 0; n < 5; n++)
		{
			game.unlocks[n] = false;
		}
		BattleEngine.returnX = -1;
		BattleEngine.returnY = -1;
		game.escapeTimer = 0;
		killTally = 0;
		lastKillTally = 0;
		lastDungeonMode = 0;
		BattleEngine.exitTriggered = false;
		trainCount = 0;
		for (int n = 0; n < BattleEngine.captureCounts.length; n++)
		{
			BattleEngine.captureCounts[n] = 0;
		}
		BattleEngine.finalBattle = false;
		bonusHp = 0;
	}

	/**
	 * Clears all 22 item slots (0-6 equipped, 7-21 bag) and the list, then gives a shield, a
	 * kind-4 stack in slot 5 and a kind-5 item in the first bag slot. No weapon is set, so the
	 * combat values computed here are the unarmed ones.
	 */
	public void initStartingCards()
	{
		for (int n = 0; n < 22; n++)
		{
			game.itemSlots[n][0] = -1;
			game.itemSlots[n][1] = 0;
			game.itemSlots[n][2] = 0;
			game.itemSlots[n][4] = 0;
			game.itemSlots[n][3] = 0;
			game.itemSlots[n][9] = 0;
		}
		for (int n = 0; n < CARD_CAPACITY; n++)
		{
			handCards[n][0] = -1;
		}
		game.itemSlots[1][0] = 1;
		// The two characters start with different shields. The swordsman uses shield ids above 1 and
		// the mage ids 0-1, the same rule placeCard applies.
		if (BattleEngine.swordsman)
		{
			game.itemSlots[1][1] = 2;
			game.itemSlots[1][2] = 0;
			game.itemSlots[1][5] = 5;
		}
		else
		{
			game.itemSlots[1][1] = 0;
			game.itemSlots[1][2] = 0;
			game.itemSlots[1][5] = 3;
		}
		game.itemSlots[1][6] = 0;
		game.itemSlots[1][8] = 1;
		game.itemSlots[1][9] = rollDurability();
		game.itemSlots[1][4] = 0;
		game.itemSlots[5][0] = 4;
		game.itemSlots[5][1] = 1;
		// Field 9 is the count minus one, so this is a stack of two.
		game.itemSlots[5][9] = 1;
		BattleEngine.minDamage = computeMinDamage();
		BattleEngine.damageSpread = computeDamageSpread();
		BattleEngine.defense = computeDefense();
		game.itemSlots[7][0] = 5;
		game.itemSlots[7][1] = 0;
		game.itemSlots[7][2] = 0;
		game.itemSlots[7][3] = 0;
		game.itemSlots[7][4] = 0;
		game.itemSlots[7][5] = 0;
		game.itemSlots[7][6] = 0;
		game.itemSlots[7][7] = 0;
		game.itemSlots[7][8] = 1;
		game.itemSlots[7][9] = 0;
		// bagSize counts the items in the bag slots, here only slot 7.
		game.bagSize = 1;
	}

	/**
	 * Clears all 200 entity entries to type 100 and id 0.
	 */
	public void startLevel()
	{
		for (int n = 0; n < 200; n++)
		{
			game.entityTypes[n] = 100;
			game.entityIds[n] = 0;
		}
		game.fromEntrance = true;
		// A new game always starts in town.
		if (newGame)
		{
			BattleEngine.inTown = true;
		}
		if (BattleEngine.inTown)
		{
			// The return point is copied before the town loads and put back afterwards, so it
			// keeps its value from before those calls; when one is set, an entity of type 45 is
			// placed at (190, 50).
			short returnX = BattleEngine.returnX;
			short returnY = BattleEngine.returnY;
			mapView.loadTownMap();
			game.resetLevel(true);
			mapView.initView(2, 2);
			BattleEngine.returnX = returnX;
			BattleEngine.returnY = returnY;
			if (BattleEngine.returnX != -1 || BattleEngine.returnY != -1)
			{
				int entity = game.addEntity((byte) 45, (short) 190, (short) 50);
				game.entityStates[entity] = 0;
			}
		}
		else
		{
			mapView.loadLevel(level);
			game.loadLevel(level, true);
			game.updateStage(false);
			// Dungeons start at the first start point of the row for the level's position within
			// its group of three.
			game.setPosition(game.startX[(level - 1) % 3][0], game.startY[(level - 1) % 3][0]);
		}
		// The hero gets its own copy of its character's data array, so changes to actorData[0]
		// leave the template untouched.
		if (BattleEngine.swordsman)
		{
			game.actorSlots[0] = game.heroSpriteA;
			game.actorData[0] = new byte[game.heroDataA.length];
			System.arraycopy(game.heroDataA, 0, game.actorData[0], 0, game.heroDataA.length);
		}
		else
		{
			game.actorSlots[0] = game.heroSpriteB;
			game.actorData[0] = new byte[game.heroDataB.length];
			System.arraycopy(game.heroDataB, 0, game.actorData[0], 0, game.heroDataB.length);
		}
		System.gc();
	}

	public void run()
	{
		try
		{
			// Loader first, then the main loop. Any exception ends the thread and the MIDlet.
			running = true;
			inputPending = false;
			actionPressed = false;
			state = 35;
			loading = false;
			// The logo is decoded into pixels, which paint draws while state is 35.
			loadTileMap("/tbg_logo.tbg");
			ready = true;
			// fade the logo in and out through the pixel alpha
			for (int fade = -14; fade < 16; fade += 2)
			{
				for (int p = 0; p < pixels.length; p++)
				{
					// The top nibble of each 4444 pixel is its alpha. fade runs from -14 to 14 in
					// steps of 2, so alpha goes 1, 3 and so on up to 15 and back to 1. At the peak
					// (fade 0) the BattleEngine is built while the logo is fully shown.
					pixels[p] = (short) ((pixels[p] & 0xfff) | ((15 - Math.abs(fade)) << 12));
				}
				if (fade == 0)
				{
					game = new BattleEngine();
				}
				repaint(0, 0, 176, 208);
				serviceRepaints();
				try
				{
					Thread.sleep(50L);
				}
				catch (Exception e)
				{
				}
			}
			// Painting stops while the title images load, then state 11 shows the title with its
			// loading bar.
			ready = false;
			cornerLeft = Image.createImage("/cornerleft.png");
			System.gc();
			cornerRight = Image.createImage("/cornerright.png");
			System.gc();
			titleImage = Image.createImage("/t_title.png");
			System.gc();
			mapImage = Image.createImage("/t_map.png");
			System.gc();
			welldoneImage = Image.createImage("/t_welldone.png");
			System.gc();
			introImage = Image.createImage("/t_intro.png");
			state = 11;
			loading = false;
			running = true;
			loadSettings();
			System.gc();
			loadProgress = 5;
			ready = true;
			repaint(0, 0, 176, 208);
			serviceRepaints();
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception e)
			{
			}
			loadProgress = 15;
			repaint(0, 0, 176, 208);
			serviceRepaints();
			// The logo buffers are dropped to free memory for the next loads.
			pixels = null;
			palettes = null;
			tilePixels = null;
			tileMap = null;
			System.gc();
			loadProgress = 25;
			mapView = new MapView();
			repaint(0, 0, 176, 208);
			serviceRepaints();
			loadProgress = 35;
			repaint(0, 0, 176, 208);
			serviceRepaints();
			System.gc();
			InputStream is = getClass().getResourceAsStream("/interface2.res");
			// These sprites are read one after another from the same stream, so their order must
			// match the resource file; the same holds for interface.res below.
			uiSheet = new Sprite(is);
			menuSheetB = new Sprite(is);
			menuSheetN = new Sprite(is);
			is.close();
			System.gc();
			loadProgress = 45;
			repaint(0, 0, 176, 208);
			serviceRepaints();
			System.gc();
			menu = new Menu(this);
			loadProgress = 65;
			repaint(0, 0, 176, 208);
			serviceRepaints();
			System.gc();
			is = getClass().getResourceAsStream("/interface.res");
			spriteArrow = new Sprite(is);
			spriteSlot = new Sprite(is);
			spriteWeapon = new Sprite(is);
			spriteShield = new Sprite(is);
			spriteTreasure = new Sprite(is);
			spriteGem = new Sprite(is);
			spritePotion = new Sprite(is);
			spriteItem = new Sprite(is);
			is.close();
			System.gc();
			loadProgress = 80;
			repaint(0, 0, 176, 208);
			serviceRepaints();
			System.gc();
			buttonImage = Image.createImage("/button.png");
			System.gc();
			menu.leftCursor = Image.createImage("/menuleft.png");
			System.gc();
			menu.rightCursor = Image.createImage("/menuright.png");
			loadProgress = 90;
			repaint(0, 0, 176, 208);
			serviceRepaints();
			System.gc();
			// wait for a key press on the title screen
			while (!inputPending)
			{
			}
			// Music starts only after the first key press on the title screen.
			music = new MusicPlayer();
			music.requestTrack(0);
			BattleEngine.currentTrack = 0;
			menu.loadMenu(0);
			state = 2;
			inputPending = false;
			inputDelay = 4;
			frameCounter = 0;
			// Each pass handles one frame: pending music, counters, the current state's input,
			// then a repaint and a sleep. A continue inside the switch skips the repaint and the
			// sleep and starts the next pass at once.
			while (running)
			{
				frameStart = System.currentTimeMillis();
				music.playPending();
				frameCounter++;
				if (frameCounter >= 100)
				{
					frameCounter = 0;
				}
				if (inputDelay > 0)
				{
					inputDelay--;
				}
				switch (state)
				{
					case 0:
					{
						if (game == null)
						{
							continue;
						}
						// The escape countdown runs only in a dungeon while the player is above y
						// 730; when it reaches 1 it opens message 55 and sets exitTriggered.
						if (!BattleEngine.inTown && game.escapeTimer > 0 && game.posY[0] < 730)
						{
							game.escapeTimer--;
							if (game.escapeTimer == 1)
							{
								menu.loadMenu(55);
								messageY = 42;
								inputPending = false;
								state = 25;
								game.activeBuilding = -2;
								game.escapeTimer = 0;
								BattleEngine.exitTriggered = true;
								continue;
							}
						}
						game.updateEntities();
						int frame = game.getFrameOffset(0);
						// The first usable entity (types 29, 30 and 50) whose box contains a point
						// near the player's middle becomes the target. The box reaches 6 pixels
						// left and up and 16 right and down of the entity, or -4 and 29 across and
						// -2 and 29 down for the larger type 50.
						for (int n = 0; n < game.entityCount; n++)
						{
							short entity = game.entityIds[n];
							int left = 6;
							int right = 16;
							int top = 6;
							int bottom = 16;
							if (game.entityTypes[entity] == 50)
							{
								left = -4;
								right = 29;
								top = -2;
								bottom = 29;
							}
							// the player stands in front of an entity that can be used
							if ((game.entityTypes[entity] == 30 || game.entityTypes[entity] == 29 || game.entityTypes[entity] == 50)
								&& game.posX[0] + game.actorSlots[0].offsetX[frame] + (game.actorSlots[0].width[frame] >> 1) + 2 > game.posX[entity] - left
								&& game.posX[0] + game.actorSlots[0].offsetX[frame] + (game.actorSlots[0].width[frame] >> 1) - 2 < game.posX[entity] + right
								&& game.posY[0] + game.actorSlots[0].offsetY[frame] + 10 > game.posY[entity] - top
								&& game.posY[0] + game.actorSlots[0].offsetY[frame] + 10 < game.posY[entity] + bottom)
							{
								game.targetEntity = entity;
								game.targetSlot = (short) n;
								break;
							}
						}
						// holdCounter counts frames while a key is held, up to 5; keyReleased sets
						// it back to 0.
						if (holdCounter < 5)
						{
							holdCounter++;
						}
						// Walking is cleared every frame and set again only while a direction key
						// is still pending, so releasing the key stops the hero.
						game.walking = false;
						if (inputPending)
						{
							if (command == 10)
							{
								inputDelay = 4;
								command = 0;
								// Keeps the stats on entry so the status screen can hand back only
								// points bought there.
								baseStats = new int[5];
								for (int n = 0; n < 5; n++)
								{
									baseStats[n] = BattleEngine.stats[n];
								}
								state = 4;
								continue;
							}
							if (command == 11)
							{
								inputDelay = 4;
								listCursor = 0;
								handScroll = 0;
								command = 0;
								game.compactBag();
								returnState = 9;
								state = 9;
								continue;
							}
							if (command == 32)
							{
								inputDelay = 4;
								command = 0;
								game.useItem(true);
							}
							if (command == 33)
							{
								inputDelay = 4;
								command = 0;
								game.useItem(false);
							}
							if (command == 9)
							{
								game.activeBuilding = -1;
								menu.loadMenu(4);
								state = 3;
								inputPending = false;
							}
							// Directions set facing 2 for up, 0 for down, 3 for left and 1 for
							// right, and walk unless an attack is running; a special attack blocks
							// turning.
							if (command == 1 && !BattleEngine.specialAttack)
							{
								game.facing[0] = 2;
								if (!game.attacking)
								{
									game.walking = true;
								}
							}
							if (command == 6)
							{
							}
							if (command == 4 && !BattleEngine.specialAttack)
							{
								game.facing[0] = 1;
								if (!game.attacking)
								{
									game.walking = true;
								}
							}
							if (command == 8)
							{
							}
							if (command == 2 && !BattleEngine.specialAttack)
							{
								game.facing[0] = 0;
								if (!game.attacking)
								{
									game.walking = true;
								}
							}
							if (command == 7)
							{
							}
							if (command == 3 && !BattleEngine.specialAttack)
							{
								game.facing[0] = 3;
								if (!game.attacking)
								{
									game.walking = true;
								}
							}
							// Fire tries, in order, the targeted entity, a door with a chest, a
							// switch, a pickup, and otherwise an attack in a dungeon; the
							// swordsman's attack becomes special once chargeLevel reaches 20.
							if (command == 16)
							{
								inputDelay = 4;
								game.walking = false;
								if (game.targetEntity > -1)
								{
									if (!game.pickUpItem())
									{
										game.addLabel(0, strings[55], 16776960);
										if (!BattleEngine.inTown)
										{
											if (BattleEngine.swordsman && game.chargeLevel >= 20 && !game.attacking)
											{
												BattleEngine.specialAttack = true;
											}
											game.attacking = true;
										}
									}
									inputPending = false;
									command = 0;
									// This break leaves the state switch, so the camera step below
									// is skipped for this frame.
									break;
								}
								if (game.doorIndex > -1)
								{
									inputPending = false;
									command = 0;
									game.animFrame[game.doorIndex] = 1;
									game.entityStates[game.doorIndex] = 1;
									// A chest gives its special drop (contents + 2) only once per
									// level; an empty chest or a level already marked cleared
									// gives an ordinary roll.
									if (game.chestContents[game.doorIndex] == 0)
									{
										game.rollItem((byte) 0);
									}
									else if (levelCleared[(chapter - 1) * 10 + level - 1])
									{
										game.rollItem((byte) 0);
									}
									else
									{
										game.rollItem((byte) (game.chestContents[game.doorIndex] + 2));
										levelCleared[(chapter - 1) * 10 + level - 1] = true;
									}
									game.dropItem(game.doorIndex, false);
									game.doorIndex = -1;
									game.activeBuilding = -1;
								}
								else if (game.switchIndex > -1)
								{
									game.stepTowardTarget();
									game.switchIndex = -1;
									inputPending = false;
									command = 0;
								}
								else if (game.pickupIndex > -1)
								{
									game.animFrame[game.pickupIndex] = 1;
									game.rollItem((byte) 0);
									game.dropItem(game.pickupIndex, false);
									game.pickupIndex = -1;
									command = 0;
									inputPending = false;
								}
								else if (!BattleEngine.inTown && game.activeBuilding <= -1)
								{
									if (BattleEngine.swordsman && game.chargeLevel >= 20 && !game.attacking)
									{
										BattleEngine.specialAttack = true;
									}
									game.attacking = true;
								}
								if (game.activeBuilding > -1)
								{
									handleAction();
								}
							}
						}
						// keep the camera near the player
						int actor = 0;
						// cursorX and cursorY are the middle of the hero's collision box on
						// screen. The aim point is moved 30 pixels against the facing direction so
						// the view leads the hero, and each frame scrolls (distance >> 3) + 1
						// steps, at most 8: 34 pixels below the aim gives 5 scrollDown calls.
						cursorX = game.posX[0] + (game.getCollisionByte(actor, game.animFrame[0], 0) + game.getCollisionByte(actor, game.animFrame[0], 2) >> 1) - mapView.scrollX;
						cursorY = game.posY[0] + (game.getCollisionByte(actor, game.animFrame[0], 1) + game.getCollisionByte(actor, game.animFrame[0], 3) >> 1) - mapView.scrollY;
						if (!game.attacking)
						{
							int offsetX = 0;
							int offsetY = 0;
							if (game.dirX[actor][game.facing[0]] > 0)
							{
								offsetX = -30;
							}
							else if (game.dirX[actor][game.facing[0]] < 0)
							{
								offsetX = 30;
							}
							if (game.dirY[actor][game.facing[0]] > 0)
							{
								offsetY = -30;
							}
							else if (game.dirY[actor][game.facing[0]] < 0)
							{
								offsetY = 30;
							}
							if (cursorY > 96 + offsetY)
							{
								scrollSteps = cursorY - 96 - offsetY;
								scrollSteps = (scrollSteps >> 3) + 1;
								if (scrollSteps > 8)
								{
									scrollSteps = 8;
								}
								for (int n = 0; n < scrollSteps; n++)
								{
									mapView.scrollDown();
								}
							}
							else if (cursorY < 96 + offsetY)
							{
								scrollSteps = 96 + offsetY - cursorY;
								scrollSteps = (scrollSteps >> 3) + 1;
								if (scrollSteps > 8)
								{
									scrollSteps = 8;
								}
								for (int n = 0; n < scrollSteps; n++)
								{
									mapView.scrollUp();
								}
							}
							if (cursorX > 78 + offsetX)
							{
								// Right scrolling starts past 78 + offset but measures from 98 +
								// offset, so for positions 79 to 97 the count is 0 or less and
								// nothing scrolls.
								scrollSteps = cursorX - 88 - 10 - offsetX;
								scrollSteps = (scrollSteps >> 3) + 1;
								if (scrollSteps > 8)
								{
									scrollSteps = 8;
								}
								for (int n = 0; n < scrollSteps; n++)
								{
									mapView.scrollRight();
								}
								// The break leaves the switch, so the left check is not reached
								// once the right branch was taken.
								break;
							}
							if (cursorX < 88 + offsetX)
							{
								scrollSteps = (88 + offsetX - cursorX >> 3) + 1;
								if (scrollSteps > 8)
								{
									scrollSteps = 8;
								}
								for (int n = 0; n < scrollSteps; n++)
								{
									mapView.scrollLeft();
								}
							}
						}
						break;
					}
					case 2:
					case 3:
						if (inputPending && inputDelay == 0)
						{
							inputDelay = 4;
							// menu.update returns an action code: 10 shows the intro page before a
							// new character, 20 resumes play, 30 opens a slot screen, 40 returns
							// to the main menu, 50 ends the loop and 60 asks before quitting.
							switch (menu.update())
							{
								case 10:
									// Sprites load only once, and the loading text (loadingSprites) is
									// painted before the blocking load.
									if (!spritesLoaded)
									{
										loadingSprites = true;
										repaint();
										serviceRepaints();
										repaint();
										serviceRepaints();
										game.loadSprites();
										loadingSprites = false;
										spritesLoaded = true;
									}
									// The intro page (state 12) starts at its first line over the
									// intro image.
									messageY = -150;
									cursorY = 0;
									menu.loadMenu(5);
									state = 12;
									loading = false;
									loadTileMap("/tbg_i.tbg");
									inputDelay = 4;
									break;
								case 20:
									state = 0;
									break;
								case 30:
									if (!spritesLoaded)
									{
										loadingSprites = true;
										repaint();
										serviceRepaints();
										repaint();
										serviceRepaints();
										game.loadSprites();
										loadingSprites = false;
										spritesLoaded = true;
									}
									// Both slots go through transferRecord with the same flags
									// before the slot screen, which shows saveLevels, saveNames
									// and saveSwordsman.
									game.transferRecord(0, true, true);
									game.transferRecord(1, true, true);
									// From the main menu (state 2) the slots are for loading (15);
									// from the in-game menu (3) they are for saving (14).
									if (state == 2)
									{
										state = 15;
										break;
									}
									state = 14;
									break;
								case 40:
									menu.loadMenu(0);
									state = 2;
									break;
								case 50:
									running = false;
									continue;
								case 60:
									state = 29;
									break;
								default:
									break;
							}
						}
						break;
					case 4:
						if (inputPending && inputDelay == 0)
						{
							// A key first closes the level-up box; while levelUpDelay runs, that
							// key only ends the delay.
							if (game.levelUpShown)
							{
								game.levelUpSeen = true;
							}
							game.levelUpShown = false;
							if (game.levelUpDelay > 0)
							{
								game.levelUpDelay = 0;
								inputDelay = 4;
								continue;
							}
							inputDelay = 4;
							if (command == 1)
							{
								statIndex = moveStatCursor(statIndex, true);
							}
							if (command == 2)
							{
								statIndex = moveStatCursor(statIndex, false);
							}
							// Left gives a point back, only after character creation and only
							// above the value on entry. The refund is the price at the lowered
							// value, the same amount that was paid to raise it: stat 1 lowered
							// from 21 to 20 returns upgradeCost(20) = 2.
							if (command == 3 && !newGame && baseStats[statIndex] < BattleEngine.stats[statIndex])
							{
								BattleEngine.stats[statIndex]--;
								BattleEngine.skillPoints += upgradeCost(BattleEngine.stats[statIndex], statIndex);
								switch (statIndex)
								{
									case 1:
										BattleEngine.minDamage = computeMinDamage();
										BattleEngine.damageSpread = computeDamageSpread();
										break;
									case 2:
										BattleEngine.defense = computeDefense();
										break;
									case 4:
										// Stat 4 moves by 2 per point, and health follows by 2.
										BattleEngine.stats[4]--;
										BattleEngine.health -= 2;
										break;
									default:
										break;
								}
							}
							// Right buys a point at the current price; the derived values are
							// refreshed for stats 1, 2 and 4.
							if (command == 4 && BattleEngine.skillPoints >= upgradeCost(BattleEngine.stats[statIndex], statIndex))
							{
								BattleEngine.skillPoints -= upgradeCost(BattleEngine.stats[statIndex], statIndex);
								BattleEngine.stats[statIndex]++;
								switch (statIndex)
								{
									case 1:
										BattleEngine.minDamage = computeMinDamage();
										BattleEngine.damageSpread = computeDamageSpread();
										break;
									case 2:
										if (game.itemSlots[1][0] != -1)
										{
											BattleEngine.defense = computeDefense();
										}
										break;
									case 4:
										BattleEngine.stats[4]++;
										BattleEngine.health += 2;
										break;
									default:
										break;
								}
							}
							// For a new character, fire rerolls the stats; the continue skips the
							// pound check for this frame.
							if (actionPressed)
							{
								if (newGame)
								{
									randomizeStats();
									BattleEngine.defense = computeDefense();
								}
								continue;
							}
							// Pound leaves the screen; for a new character it loads the town
							// first.
							if (command == 10)
							{
								statIndex = 0;
								if (newGame)
								{
									startLevel();
								}
								newGame = false;
								state = 0;
								command = 0;
							}
						}
						break;
					case 5:
					case 14:
					case 15:
						if (inputPending && inputDelay == 0)
						{
							// The right soft key goes back to the menu that opened this screen.
							if (command == 33)
							{
								if (state == 14)
								{
									menu.loadMenu(4);
									state = 3;
								}
								else
								{
									menu.loadMenu(0);
									state = 2;
								}
							}
							if (command == 3)
							{
								// On the start screen, left selects the swordsman and right the
								// mage; on the slot screens they pick slot 0 or 1.
								if (state == 5 && !BattleEngine.swordsman)
								{
									BattleEngine.swordsman = true;
								}
								else
								{
									selected = 0;
								}
								inputDelay = 4;
							}
							if (command == 4)
							{
								if (state == 5 && BattleEngine.swordsman)
								{
									BattleEngine.swordsman = false;
								}
								else
								{
									selected = 1;
								}
								inputDelay = 4;
							}
							// Fire on the class screen opens name entry. On the load screen a used
							// slot is read and play starts. On the save screen a used slot asks
							// first (state 19), and an empty one is written at once with an 18
							// frame notice.
							if (actionPressed)
							{
								inputDelay = 4;
								if (state == 5)
								{
									state = 6;
									continue;
								}
								if (state == 15 && saveLevels[selected] > 0)
								{
									// Loading resets progress first, then transferRecord fills it
									// from the slot, and the damage values are recomputed from the
									// loaded weapon.
									resetGame();
									newGame = false;
									game.transferRecord(selected, true, false);
									BattleEngine.minDamage = computeMinDamage();
									BattleEngine.damageSpread = computeDamageSpread();
									startLevel();
									state = 0;
									inputPending = false;
								}
								if (state == 14)
								{
									if (saveLevels[selected] > 0)
									{
										confirmYes = false;
										state = 19;
										continue;
									}
									game.transferRecord(selected, false, false);
									savedTimer = 18;
									state = 0;
									inputPending = false;
									inputDelay = 4;
									actionPressed = false;
								}
								continue;
							}
						}
						break;
					case 6:
						if (inputPending && inputDelay == 0)
						{
							inputDelay = 4;
							if (command == 33)
							{
								state = 5;
							}
							// Up and down wrap over the four rows, left and right over the seven
							// columns.
							if (command == 1)
							{
								if (keyRow > 0)
								{
									keyRow--;
								}
								else
								{
									keyRow = 3;
								}
							}
							if (command == 2)
							{
								if (keyRow < 3)
								{
									keyRow++;
								}
								else
								{
									keyRow = 0;
								}
							}
							if (command == 3)
							{
								if (keyCol > 0)
								{
									keyCol--;
								}
								else
								{
									keyCol = 6;
								}
							}
							if (command == 4)
							{
								if (keyCol < 6)
								{
									keyCol++;
								}
								else
								{
									keyCol = 0;
								}
							}
							if (actionPressed)
							{
								// Cell 27 confirms a non-empty name and builds the character, then
								// the status screen shows it so the stats can be rerolled.
								if (keyRow * 7 + keyCol == 27)
								{
									// confirm the entered name
									if (nameInput.length() > 0)
									{
										resetGame();
										randomizeStats();
										initStartingCards();
										BattleEngine.minDamage = computeMinDamage();
										BattleEngine.damageSpread = computeDamageSpread();
										BattleEngine.defense = computeDefense();
										state = 4;
									}
									break;
								}
								if (keyRow * 7 + keyCol == 26)
								{
									// delete the last letter
									if (nameInput.length() > 0)
									{
										nameInput = nameInput.substring(0, nameInput.length() - 1);
									}
									break;
								}
								// Letters are 'A' plus the cell index, and names stop at 8
								// letters.
								if (nameInput.length() < 8)
								{
									nameInput = nameInput + (char) (65 + keyRow * 7 + keyCol);
								}
							}
						}
						break;
					case 7:
						// Loads the current level. A hero arriving through the entrance stands 48
						// pixels below the entrance point, otherwise just below the map mark.
						mapView.loadLevel(level);
						game.loadLevel(level, true);
						state = 0;
						game.updateStage(true);
						if (game.fromEntrance)
						{
							game.setPosition(MapView.entranceX, MapView.entranceY + 3 + 45);
							break;
						}
						game.setPosition(MapView.markX - game.getCollisionByte(0, 0, 0), MapView.markY + 2 + 10);
						break;
					case 8:
						// Game over curtain: the loop waits while paint moves loadProgress down
						// the screen, then saves the level state, restores full health and returns
						// to town at (60, 310). Dying clears the checkpoint of the level's
						// position within its group of three.
						Thread.sleep(50L);
						if (loadProgress > 188)
						{
							game.saveLevelState();
							if (BattleEngine.health <= 0)
							{
								game.checkpoints[(level - 1) % 3] = 0;
							}
							BattleEngine.health = BattleEngine.stats[4];
							BattleEngine.inTown = true;
							mapView.loadTownMap();
							game.posX[0] = 60;
							game.posY[0] = 310;
							game.resetState(false);
							mapView.initView(1, 6);
							state = 0;
						}
						break;
					case 9:
						// The arrow highlight counters run down every frame, even without input.
						if (repeatLeft > 0)
						{
							repeatLeft--;
						}
						if (repeatRight > 0)
						{
							repeatRight--;
						}
						if (inputPending && inputDelay == 0)
						{
							handleEquipmentInput();
							continue;
						}
						break;
					case 10:
					case 16:
					case 17:
						if (repeatLeft > 0)
						{
							repeatLeft--;
						}
						if (repeatRight > 0)
						{
							repeatRight--;
						}
						if (inputPending && inputDelay == 0)
						{
							handleCardInput();
							continue;
						}
						break;
					case 12:
					case 26:
						// Text pages scroll five lines per key. Fire on the intro opens the class
						// screen; on the ending page it starts the credits (state 34) with track 5
						// and cursorY at -100, so the text rises in from below.
						if (inputPending)
						{
							if (actionPressed)
							{
								if (state == 12)
								{
									state = 5;
								}
								else
								{
									state = 34;
									inputPending = false;
									menu.loadMenu(71);
									music.requestTrack(5);
									cursorY = -100;
								}
								actionPressed = false;
							}
							if (command == 1 && cursorY > 0)
							{
								cursorY -= 5;
							}
							if (command == 2 && cursorY < menu.lineCount - 5)
							{
								cursorY += 5;
							}
							command = 0;
							inputPending = false;
							inputDelay = 4;
						}
						break;
					case 18:
						if (inputPending && inputDelay == 0)
						{
							// Left means yes and right no. On fire the state goes back to the
							// trade screen before placeCard runs, because placeCard branches on
							// which trade screen is open.
							if (command == 3)
							{
								inputDelay = 4;
								confirmYes = true;
							}
							if (command == 4)
							{
								inputDelay = 4;
								confirmYes = false;
							}
							if (actionPressed)
							{
								inputDelay = 4;
								inputPending = false;
								actionPressed = false;
								state = returnState;
								if (confirmYes)
								{
									placeCard();
								}
							}
						}
						break;
					case 19:
						// Yes overwrites the slot and returns to play; no goes back to the slot
						// choice.
						if (inputPending && inputDelay == 0)
						{
							if (command == 3)
							{
								inputDelay = 4;
								confirmYes = true;
							}
							if (command == 4)
							{
								inputDelay = 4;
								confirmYes = false;
							}
							if (actionPressed)
							{
								inputDelay = 4;
								actionPressed = false;
								inputPending = false;
								if (confirmYes)
								{
									game.transferRecord(selected, false, false);
									savedTimer = 18;
									state = 0;
									break;
								}
								state = 14;
							}
						}
						break;
					case 20:
					case 21:
					case 22:
						// Notices close only with a key that sets actionPressed.
						if (inputPending && actionPressed)
						{
							inputDelay = 4;
							actionPressed = false;
							state = returnState;
						}
						break;
					case 23:
						if (inputPending && inputDelay == 0)
						{
							// Left moves to chapter 2 once any of its groups is open; right
							// returns to chapter 1 only while none is open. Fire or the left soft
							// key opens the level list; the right soft key goes back to town at
							// (160, 50).
							switch (command)
							{
								case 3:
									if (chapter < 2 && (unlocked[1][0] || unlocked[1][1] || unlocked[1][2] || unlocked[1][3]))
									{
										inputDelay = 4;
										chapter++;
									}
									break;
								case 4:
									if (chapter > 1 && !unlocked[1][0] && !unlocked[1][1] && !unlocked[1][2] && !unlocked[1][3])
									{
										inputDelay = 4;
										chapter--;
									}
									break;
								case 16:
								case 32:
									inputDelay = 4;
									command = 0;
									state = 24;
									break;
								case 33:
									inputDelay = 4;
									command = 0;
									BattleEngine.inTown = true;
									game.setPosition(160, 50);
									music.requestTrack(1);
									BattleEngine.currentTrack = 1;
									state = 0;
									break;
								default:
									break;
							}
						}
						break;
					case 24:
						if (inputPending && inputDelay == 0)
						{
							switch (command)
							{
								case 1:
									// The list starts at the highest open group, so up stops
									// there; 4 is the back entry.
									if (cursor > maxUnlockedIndex())
									{
										inputDelay = 4;
										cursor--;
									}
									break;
								case 2:
									if (cursor < 4)
									{
										inputDelay = 4;
										cursor++;
									}
									break;
								case 16:
								case 32:
									if (cursor == 4)
									{
										inputDelay = 4;
										confirmed = false;
										state = 23;
										music.requestTrack(2);
										BattleEngine.currentTrack = 2;
										break;
									}
									if (unlocked[chapter - 1][cursor])
									{
										// Group g starts at level 3g + 1, so the cursor on 2 loads
										// level 7; the highest chapter and level reached are
										// updated.
										level = cursor * 3 + 1;
										if (BattleEngine.highestChapter < chapter)
										{
											BattleEngine.highestChapter = (byte) chapter;
											BattleEngine.highestLevel = (byte) level;
										}
										else if (BattleEngine.highestLevel < level)
										{
											BattleEngine.highestLevel = (byte) level;
										}
										mapView.loadLevel(level);
										game.loadLevel(level, true);
										game.updateStage(false);
										game.posX[0] = MapView.entranceX;
										// Pixel positions are turned into 16 pixel tiles for
										// initView, kept within 1-40 across and 1-45 down.
										int tileX = game.posX[0] >> 4;
										if (tileX <= 0)
										{
											tileX = 1;
										}
										if (tileX > 40)
										{
											tileX = 40;
										}
										game.posY[0] = MapView.entranceY + 10;
										int tileY = game.posY[0] >> 4;
										if (tileY <= 0)
										{
											tileY = 1;
										}
										if (tileY > 45)
										{
											tileY = 45;
										}
										mapView.initView(tileX, tileY);
										inputPending = false;
										state = 0;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 25:
						if (inputPending && inputDelay == 0)
						{
							// The message box scrolls one pixel per frame between 42 and lineCount
							// * 14.
							if (command == 2 && messageY < menu.lineCount * 14)
							{
								messageY++;
							}
							if (command == 1 && messageY > 42)
							{
								messageY--;
							}
						}
						if (actionPressed)
						{
							inputDelay = 4;
							inputPending = false;
							actionPressed = false;
							game.activeBuilding = -1;
							state = 0;
							// reopenAction lets a building run its action again once its text
							// closes.
							if (reopenAction)
							{
								handleAction();
							}
						}
						break;
					case 27:
						// Counts messageY down one per frame from 42. If sequence B set
						// achievements[8][1], the ending page opens with the coin total and the
						// code from saveChars appended to its text, over the "/tbg_w.tbg" image;
						// otherwise the hero returns to town.
						messageY--;
						if (messageY == 0)
						{
							if (achievements[8][1])
							{
								inputPending = false;
								unlocked[1][0] = false;
								unlocked[1][1] = false;
								unlocked[1][2] = false;
								unlocked[1][3] = false;
								menu.loadMenu(39);
								menu.items[menu.lineCount] = Integer.toString(BattleEngine.coins) + strings[91];
								menu.lineCount++;
								menu.items[menu.lineCount] = " ";
								menu.lineCount++;
								menu.items[menu.lineCount] = new String(saveChars);
								menu.lineCount++;
								cursorY = 0;
								loading = false;
								loadTileMap("/tbg_w.tbg");
								state = 26;
								break;
							}
							BattleEngine.inTown = true;
							mapView.loadTownMap();
							game.resetState(false);
							game.setPosition(160, 50);
							state = 0;
						}
						break;
					case 29:
						if (inputPending && inputDelay == 0)
						{
							if (command == 3)
							{
								inputDelay = 4;
								confirmYes = true;
							}
							if (command == 4)
							{
								inputDelay = 4;
								confirmYes = false;
							}
							if (actionPressed)
							{
								inputDelay = 4;
								actionPressed = false;
								inputPending = false;
								if (confirmYes)
								{
									menu.loadMenu(0);
									state = 2;
									break;
								}
								state = 3;
							}
						}
						break;
					case 30:
						if (inputPending && inputDelay == 0)
						{
							if (command == 33)
							{
								state = 0;
								inputPending = false;
							}
							if (command == 32)
							{
								// Buys one rank for rankUpCost coins; too few coins shows the
								// notice of state 31.
								int cost = rankUpCost();
								if (BattleEngine.coins >= cost)
								{
									BattleEngine.coins -= cost;
									BattleEngine.rank++;
									state = 0;
									game.addLabel(0, strings[134], 16776960);
								}
								else
								{
									state = 31;
								}
								inputPending = false;
							}
						}
						break;
					case 31:
						if (inputPending && inputDelay == 0)
						{
							state = 0;
							inputPending = false;
						}
						break;
					case 32:
						if (inputPending && inputDelay == 0)
						{
							// Up and down wrap storeTab over the four rows; star or either soft
							// key leaves the screen.
							switch (command)
							{
								case 1:
									if (storeTab > 0)
									{
										storeTab--;
										break;
									}
									storeTab = 3;
									break;
								case 2:
									if (storeTab < 3)
									{
										storeTab++;
										break;
									}
									storeTab = 0;
									break;
								case 11:
								case 32:
								case 33:
									state = 0;
									break;
								case 16:
								{
									// merge the two ingredients of the selected row
									int firstSlot = indexOfCard(7, storeTab * 2);
									int secondSlot = indexOfCard(7, storeTab * 2 + 1);
									// A full bag with no stack of the result and no ingredient
									// used up shows the full notice, and nothing is merged.
									if (firstSlot != -1 && secondSlot != -1 && game.itemSlots[21][0] != -1 && game.itemSlots[firstSlot][9] > 0
										&& game.itemSlots[secondSlot][9] > 0 && indexOfCard(6, storeTab + 4) == -1)
									{
										returnState = 32;
										state = 20;
									}
									else if (firstSlot != -1 && secondSlot != -1)
									{
										// The result id is half of the first ingredient id plus 8:
										// row 1 uses ids 2 and 3, so (2 + 8) >> 1 = 5, which is
										// storeTab + 4.
										int doubledResultId = game.itemSlots[firstSlot][1] + 8;
										// Field 9 is the count minus one, so a single item empties
										// its slot and a stack loses one.
										if (game.itemSlots[firstSlot][9] == 0)
										{
											game.itemSlots[firstSlot][0] = -1;
										}
										else
										{
											game.itemSlots[firstSlot][9]--;
										}
										if (game.itemSlots[secondSlot][9] == 0)
										{
											game.itemSlots[secondSlot][0] = -1;
										}
										else
										{
											game.itemSlots[secondSlot][9]--;
										}
										game.compactBag();
										// In slot order the first of two cases wins. At an empty
										// bag slot the bag is shifted one place right from slot 7
										// and the new gem goes into slot 7; at an existing kind-6
										// stack of that id the stack grows by one. Equipped slots
										// 0-6 are only checked for a stack.
										for (int slot = 0; slot < 22; slot++)
										{
											if (slot >= 7 && game.itemSlots[slot][0] == -1)
											{
												for (int k = slot; k > 7; k--)
												{
													System.arraycopy(game.itemSlots[k - 1], 0, game.itemSlots[k], 0, game.itemSlots[k - 1].length);
													game.entryKinds[k] = game.entryKinds[k - 1];
													game.entryLevels[k] = game.entryLevels[k - 1];
													game.itemSlots[k - 1][0] = -1;
												}
												// The gem takes the shop's kind-6 fields, none
												// of the shifted item's.
												for (int k = 2; k < 10; k++)
												{
													game.itemSlots[7][k] = 0;
												}
												game.itemSlots[7][0] = 6;
												game.itemSlots[7][1] = (byte) (doubledResultId >> 1);
												game.itemSlots[7][8] = 1;
												game.entryKinds[7] = null;
												game.entryLevels[7] = null;
												break;
											}
											if (game.itemSlots[slot][0] == 6 && game.itemSlots[slot][1] == (byte) (doubledResultId >> 1))
											{
												game.itemSlots[slot][9]++;
												break;
											}
										}
									}
									break;
								}
								default:
									break;
							}
							inputPending = false;
						}
						break;
					case 33:
						if (inputPending && inputDelay == 0)
						{
							// Pound returns to the shop with the card priced again.
							if (command == 10)
							{
								returnState = 16;
								state = 16;
								computeValue();
								inputPending = false;
							}
							if (command == 1)
							{
								// Up adds 5 while the total stays under 250, otherwise it fills to
								// exactly 255: at durability 240 the amount goes 5, 10, then 15.
								if (repairAmount + (cardData[9] & 0xff) < 250)
								{
									repairAmount += 5;
								}
								else
								{
									repairAmount = 255 - (cardData[9] & 0xff);
								}
							}
							if (command == 2)
							{
								if (repairAmount > 5)
								{
									repairAmount -= 5;
								}
								else
								{
									repairAmount = 0;
								}
							}
							if (command == 16)
							{
								// Fire pays the repair cost and adds the durability, or opens the
								// too-poor notice (22), which comes back here.
								if (BattleEngine.coins >= repairCost())
								{
									BattleEngine.coins -= repairCost();
									cardData[9] += repairAmount;
									repairAmount = 0;
								}
								else
								{
									state = 22;
									returnState = 33;
								}
								inputPending = false;
							}
						}
						break;
					case 34:
						// Credits rise 2 pixels a frame and end on fire or once every line has
						// passed.
						cursorY += 2;
						if (inputPending && actionPressed || cursorY > (menu.count + 2) * 14)
						{
							menu.loadMenu(0);
							state = 2;
							actionPressed = false;
							command = 0;
							inputPending = false;
							inputDelay = 4;
							music.stopPlayback();
						}
						break;
					default:
						break;
				}
				repaint(0, 0, 176, 208);
				serviceRepaints();
				// Frames aim at 80 ms; a frame that overruns still sleeps 25 ms.
				frameStart = 80 - (System.currentTimeMillis() - frameStart);
				if (frameStart < 0)
				{
					frameStart = 25L;
				}
				Thread.sleep(frameStart);
			}
			// The loop ends when menu action 50 clears running.
			Dungeon.quit();
		}
		catch (Exception e)
		{
			Dungeon.quit();
		}
	}

	/**
	 * Draws the screen picked by state; the loader keeps ready false while it swaps images, so
	 * nothing half loaded is drawn.
	 */
	protected void paint(Graphics g)
	{
		if (!ready)
		{
			return;
		}
		if (state == 35)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(16777215);
			g.fillRect(0, 0, 176, 208);
			if (directGraphics == null)
			{
				directGraphics = DirectUtils.getDirectGraphics(g);
			}
			// loading is true only after loadTileMap has finished; the logo buffer is drawn as 96
			// by 40 pixels at (40, 84) using its 4444 alpha.
			if (pixels != null && loading)
			{
				directGraphics.drawPixels(pixels, true, 0, 96, 40, 84, 96, 40, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
		}
		if (state == 11)
		{
			if (titleImage != null)
			{
				g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(cornerLeft, 15, 180, 0);
				g.drawImage(cornerRight, 134, 180, 0);
			}
			g.setColor(0);
			g.drawLine(47, 184, 133, 184);
			g.setColor(13743471);
			g.drawLine(47, 185, 133, 185);
			g.setColor(3747351);
			g.fillRect(47, 186, 86, 2);
			g.setColor(6573076);
			g.fillRect(47, 188, loadProgress, 15);
			g.setColor(3747351);
			g.drawLine(47, 203, 133, 203);
			g.setColor(8939287);
			g.drawLine(47, 204, 133, 204);
			g.setColor(0);
			g.drawLine(47, 205, 133, 205);
			g.setColor(13743471);
			g.drawLine(47, 206, 133, 206);
			g.setColor(0);
			g.drawLine(47, 207, 133, 207);
			g.setColor(13413899);
			// The first text shows once loading has reached 90, the point where the loader waits
			// for a key.
			if (loadProgress > 86)
			{
				g.drawString(strings[56], 88, 187, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				g.drawString(strings[57], 88, 187, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (state == 2 || state == 3)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			menu.render(g);
			if (loadingSprites)
			{
				g.setClip(0, 0, 176, 208);
				g.setColor(16777215);
				g.setFont(defaultFont);
				g.drawString(strings[57], 88, 168, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (state == 8)
		{
			// game over curtain falling down the screen
			g.setClip(0, 0, 176, 208);
			g.setColor(15744796);
			// 90 columns of 2 pixels; each column's height changes by randomInt(3) - 1 from the
			// one before, starting at loadProgress, and loadProgress grows by 10 per paint so the
			// curtain falls.
			int edge = loadProgress;
			for (int n = 0; n < 90; n++)
			{
				g.setColor(15744796);
				int height = edge + BattleEngine.randomInt(3) - 1;
				g.fillRect(n * 2, 0, 2, height);
				g.setColor(13176091);
				g.fillRect(n * 2, height - 3, 2, 3);
				edge = height;
			}
			loadProgress += 10;
			g.setColor(255);
			g.setFont(defaultFont);
			drawShadowText(g, strings[58], 87, 103, Graphics.HCENTER | Graphics.TOP, 0, 65535);
			game.paintHud(g);
		}
		if (state == 7)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
		}
		if (state == 12 || state == 26)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			// The upper 110 pixels hold the picture; below is a framed box with five text lines
			// from cursorY and arrows when more lines lie above or below.
			g.setClip(0, 0, 176, 110);
			if (introImage != null && state == 12)
			{
				g.drawImage(introImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			if (welldoneImage != null && state == 26)
			{
				g.drawImage(welldoneImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 110, 176, 83);
			g.setColor(16711680);
			int x0 = 0;
			int y0 = 110;
			int w = 175;
			int h = 82;
			g.drawLine(x0, y0 + 10, x0, y0 + h - 10);
			g.drawLine(x0 + w, y0 + 10, x0 + w, y0 + h - 10);
			g.drawLine(x0 + 10, y0, x0 + w - 10, y0);
			g.drawLine(x0 + 10, y0 + h, x0 + w - 10, y0 + h);
			g.drawLine(x0, y0 + 10, x0 + 10, y0);
			g.drawLine(x0, y0 + h - 10, x0 + 10, y0 + h);
			g.drawLine(x0 + w - 10, y0 + h, x0 + w, y0 + h - 10);
			g.drawLine(x0 + w - 10, y0, x0 + w, y0 + 10);
			g.setFont(defaultFont);
			g.setColor(16776960);
			for (int n = 0; n < 5; n++)
			{
				if (n + cursorY < menu.lineCount)
				{
					g.drawString(menu.items[n + cursorY], 88, 208 - y0 + 20 + n * 14, Graphics.HCENTER | Graphics.TOP);
				}
			}
			int arrowY = 168;
			g.setColor(16711680);
			if (cursorY < menu.lineCount - 5)
			{
				g.drawLine(172, arrowY - 10, 168, arrowY - 3);
				g.drawLine(164, arrowY - 10, 168, arrowY - 3);
				g.drawLine(164, arrowY - 10, 172, arrowY - 10);
			}
			if (cursorY > 0)
			{
				g.drawLine(172, arrowY - 16, 168, arrowY - 23);
				g.drawLine(164, arrowY - 16, 168, arrowY - 23);
				g.drawLine(164, arrowY - 16, 172, arrowY - 16);
			}
			g.setClip(0, 0, 176, 208);
			// Red one frame in four, yellow otherwise.
			g.setColor((frameCounter & 3) == 0 ? 16711680 : 16776960);
			g.drawString(strings[119], 88, 207, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (state == 34)
		{
			g.setClip(0, 0, 176, 208);
			if (welldoneImage != null)
			{
				g.drawImage(welldoneImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(welldoneImage, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
			}
			// A 100 pixel black band in the middle shows the scrolling lines. The first three
			// visible lines get brighter one by one, the fourth and fifth are white, and lines
			// from the sixth on get darker, fading the text in and out.
			int height = 100;
			g.setColor(0);
			g.fillRect(0, (208 - height) / 2, 176, height);
			int top = (208 - height) / 2;
			int bottom = top + height;
			g.setClip(0, top, 176, bottom - top);
			g.setFont(defaultFont);
			int shown = 0;
			for (int n = 0; n <= menu.count; n++)
			{
				int lineY = top - cursorY + n * 14;
				if (lineY >= top - 14 && lineY <= bottom)
				{
					if (++shown <= 3)
					{
						g.setColor(10066431 + shown * 2105344);
					}
					else if (shown >= 5)
					{
						g.setColor(16777215 - (shown - 5) * 2105344);
					}
					else
					{
						g.setColor(16777215);
					}
					g.drawString(menu.items[n], 88, lineY, Graphics.HCENTER | Graphics.TOP);
				}
			}
			g.setFont(boldFont);
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.drawString(strings[119], 89, 207, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor((frameCounter & 2) == 0 ? 7829471 : 13421823);
			g.drawString(strings[119], 88, 206, Graphics.HCENTER | Graphics.BOTTOM);
			g.setClip(0, 0, 176, 208);
			g.setColor(8912896);
			int lineTop = top - 1;
			int right = 175;
			g.drawLine(10, lineTop, right - 10, lineTop);
			g.drawLine(0, lineTop + 10, 10, lineTop);
			g.drawLine(right - 10, lineTop, right, lineTop + 10);
			g.drawLine(10, bottom + 1, right - 10, bottom + 1);
			g.setColor(0);
			int barCount = 20;
			int upperY = top - barCount;
			int lowerY = bottom - barCount;
			for (int n = 0; n < barCount; n++)
			{
				g.drawLine(0, upperY + n * 2, 176, upperY + n * 2);
				g.drawLine(0, lowerY + n * 2, 176, lowerY + n * 2);
			}
		}
		if (state == 0)
		{
			if (g == null || mapView == null)
			{
				return;
			}
			mapView.paintView(g);
			game.render(g);
			if (!BattleEngine.inTown)
			{
				// directGraphics was obtained while painting the logo, which always comes before
				// play. The DirectGraphics vertical and horizontal flips are used
				// to place the fog images at the four edges.
				directGraphics.drawImage(game.fogVertImage, 0, 0, 0, DirectGraphics.FLIP_VERTICAL);
				directGraphics.drawImage(game.fogHorizImage, 0, game.fogVertImage.getHeight(), 0, DirectGraphics.FLIP_HORIZONTAL);
				g.drawImage(game.fogVertImage, 0, game.fogVertImage.getHeight() + game.fogHorizImage.getHeight(), 0);
				g.drawImage(game.fogHorizImage, 176 - game.fogHorizImage.getWidth(), game.fogVertImage.getHeight(), 0);
				g.setColor(16777215);
				g.setFont(boldFont);
				g.drawString(strings[54] + level, 171, 10, Graphics.RIGHT | Graphics.TOP);
			}
			game.paintHud(g);
			// The notice timers are counted down here, once per paint of the play screen.
			if (savedTimer > 0)
			{
				savedTimer--;
			}
			if (itemFoundTimer > 0)
			{
				itemFoundTimer--;
			}
			if (notHereTimer > 0)
			{
				notHereTimer--;
			}
			if (weaponWornTimer > 0)
			{
				weaponWornTimer--;
			}
			if (shieldWornTimer > 0)
			{
				shieldWornTimer--;
			}
			if (cheatsOnTimer > 0)
			{
				cheatsOnTimer--;
			}
			g.setClip(0, 0, 176, 208);
			g.setColor((frameCounter & 3) == 0 ? 16711680 : 16776960);
			if (savedTimer > 0)
			{
				g.setFont(defaultFont);
				g.drawString(strings[118], 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if (itemFoundTimer > 0)
			{
				g.setFont(defaultFont);
				g.drawString(strings[124], 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if (notHereTimer > 0)
			{
				g.setFont(boldFont);
				g.drawString(strings[125], 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if (shieldWornTimer > 0)
			{
				g.setFont(boldFont);
				g.drawString(strings[141], 88, 23, Graphics.HCENTER | Graphics.TOP);
			}
			if (weaponWornTimer > 0)
			{
				g.setFont(boldFont);
				g.drawString(strings[142], 88, 40, Graphics.HCENTER | Graphics.TOP);
			}
			if (cheatsOnTimer > 0)
			{
				g.setFont(defaultFont);
				g.drawString(strings[184], 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		if (state == 27)
		{
			mapView.paintView(g);
			game.render(g);
			game.paintHud(g);
		}
		if (state == 25)
		{
			game.paintHud(g);
			g.setClip(0, 166, 176, 42);
			g.setColor(0);
			g.fillRect(0, 166, 176, 42);
			g.setColor(16711680);
			g.setFont(boldFont);
			for (int n = 1; n < menu.lineCount; n++)
			{
				g.drawString(menu.items[n], 5, 208 - messageY + n * 14, Graphics.LEFT | Graphics.BOTTOM);
			}
			g.setColor(16776960);
			if (messageY < menu.lineCount * 14)
			{
				g.drawLine(172, 198, 168, 205);
				g.drawLine(164, 198, 168, 205);
				g.drawLine(164, 198, 172, 198);
			}
			if (messageY > 42)
			{
				g.drawLine(172, 174, 168, 167);
				g.drawLine(164, 174, 168, 167);
				g.drawLine(164, 174, 172, 174);
			}
			// The portrait beside the message: -1 shows the chapter picture (frame 11 or 12), a
			// building its own frame (id + 2), and building 99 frame 13.
			if (game.activeBuilding == -1)
			{
				menuSheetB.setPosition(3, 151);
				menuSheetB.frame = 10 + chapter;
				menuSheetB.draw(g);
			}
			else if (game.activeBuilding > -1)
			{
				menuSheetB.setPosition(3, 151);
				if (game.activeBuilding != 99)
				{
					menuSheetB.frame = game.activeBuilding + 2;
				}
				else
				{
					menuSheetB.frame = 13;
				}
				menuSheetB.draw(g);
			}
		}
		if (state == 23)
		{
			if (directGraphics == null)
			{
				directGraphics = DirectUtils.getDirectGraphics(g);
			}
			try
			{
				g.setClip(0, 0, 176, 208);
				if (mapImage != null)
				{
					g.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				g.setColor(255);
				// The current chapter's marker is filled; the second chapter's cross is drawn only
				// once one of its groups is open.
				g.fillArc(buttonCenters[chapter - 1][0] - 8, buttonCenters[chapter - 1][1] - 8, 16, 16, 0, 360);
				g.setFont(defaultFont);
				if (chapter == 1)
				{
					drawShadowText(g, strings[138], buttonCenters[0][0] - 15, buttonCenters[0][1] - 25, Graphics.HCENTER | Graphics.TOP, 5299200, 0);
				}
				else
				{
					drawShadowText(g, strings[139], buttonCenters[1][0] - 15, buttonCenters[1][1] - 25, Graphics.LEFT | Graphics.TOP, 16732160, 0);
				}
				g.setColor(16711680);
				g.drawArc(buttonCenters[0][0] - 8, buttonCenters[0][1] - 8, 16, 16, 0, 360);
				g.drawLine(buttonCenters[0][0], buttonCenters[0][1] - 8, buttonCenters[0][0], buttonCenters[0][1] + 8);
				g.drawLine(buttonCenters[0][0] - 8, buttonCenters[0][1], buttonCenters[0][0] + 8, buttonCenters[0][1]);
				if (unlocked[1][0] || unlocked[1][1] || unlocked[1][2] || unlocked[1][3])
				{
					g.drawArc(buttonCenters[1][0] - 8, buttonCenters[1][1] - 8, 16, 16, 0, 360);
					g.drawLine(buttonCenters[1][0], buttonCenters[1][1] - 8, buttonCenters[1][0], buttonCenters[1][1] + 8);
					g.drawLine(buttonCenters[1][0] - 8, buttonCenters[1][1], buttonCenters[1][0] + 8, buttonCenters[1][1]);
				}
				g.setFont(boldFont);
				drawShadowText(g, strings[122], 176, 208, Graphics.RIGHT | Graphics.BOTTOM, 255, 16777215);
			}
			catch (Exception e)
			{
			}
		}
		if (state == 24)
		{
			paintLevelSelect(g);
		}
		if (state == 9)
		{
			paintEquipment(g);
		}
		if (state == 10 || state == 16 || state == 17)
		{
			paintTradeScreen(g);
		}
		if (state == 33)
		{
			paintRepairScreen(g);
		}
		if (state == 18)
		{
			paintTradeScreen(g);
			paintDialog(g);
		}
		if (state == 20 || state == 21 || state == 22)
		{
			paintDialog(g);
		}
		if (state == 19)
		{
			paintDialog(g);
		}
		if (state == 29)
		{
			paintDialog(g);
		}
		if (state == 5)
		{
			paintStartScreen(g);
		}
		if (state == 15 || state == 14)
		{
			paintCharSelect(g);
		}
		if (state == 6)
		{
			paintNameEntry(g);
		}
		if (state == 4)
		{
			paintStatus(g);
		}
		if (state == 30 || state == 31)
		{
			if (state == 30)
			{
				g.setColor(0);
				g.fillRect(0, 158, 176, 50);
				g.setColor(16773087);
				g.setFont(plainFont);
				// The rank offer shows the price from rankUpCost; state 31 is the notice for too
				// few coins.
				g.drawString(strings[129] + rankUpCost(), 88, 161, Graphics.HCENTER | Graphics.TOP);
				g.drawString(strings[130], 88, 174, Graphics.HCENTER | Graphics.TOP);
				g.drawString(strings[131], 88, 187, Graphics.HCENTER | Graphics.TOP);
				g.setColor(16777215);
				g.setFont(defaultFont);
				g.drawString(strings[106], 5, 193, Graphics.LEFT | Graphics.TOP);
				g.drawString(strings[107], 171, 193, Graphics.RIGHT | Graphics.TOP);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 158, 176, 50);
				g.setColor(16724016);
				g.setFont(defaultFont);
				g.drawString(strings[132], 88, 168, Graphics.HCENTER | Graphics.TOP);
				g.drawString(strings[133], 88, 183, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (state == 32)
		{
			paintMergeScreen(g);
		}
	}

	/**
	 * Draws the text twice, first in shadowColor 2 pixels right and down, then in color at the
	 * given position.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor)
	{
		g.setColor(shadowColor);
		g.drawString(text, x + 2, y + 2, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * First kind-10 stack whose field 9 is at least 9, that is 10 or more pieces; -1 if none.
	 */
	public static int findMergeable()
	{
		for (int n = 0; n < 22; n++)
		{
			if (game.itemSlots[n][0] == 10 && game.itemSlots[n][9] >= 9)
			{
				return n;
			}
		}
		return -1;
	}

	/**
	 * Pieces in the first kind-10 stack (field 9 + 1), or 0 when there is none.
	 */
	public static int countPieces()
	{
		for (int n = 0; n < 22; n++)
		{
			if (game.itemSlots[n][0] == 10)
			{
				return game.itemSlots[n][9] + 1;
			}
		}
		return 0;
	}

	// talk to or use the building the player is standing at
	public void handleAction()
	{
		// activeBuilding picks the building. Most branches load a text and open the message box (state
		// 25).
		switch (game.activeBuilding)
		{
			// Building 0. Handing in kind-8 card 0 sets flag [0][1]. In a dungeon it shows text 62
			// and removes the first entity of type 15. In town the text depends on the flags, and
			// the first visit after reaching chapter 2 pays 10000 coins once, guarded by [0][3].
			case 0:
				if (takeCard(8, 0, true))
				{
					achievements[0][1] = true;
					game.initFreeEntry();
				}
				if (!BattleEngine.inTown)
				{
					menu.loadMenu(62);
					game.removeFirstOfType(15);
				}
				else if (!achievements[0][1])
				{
					if (!achievements[0][0])
					{
						menu.loadMenu(43);
					}
					else if (!unlocked[1][0] && !unlocked[1][1] && !unlocked[1][2] && !unlocked[1][3] || achievements[0][3])
					{
						if (!achievements[0][3])
						{
							menu.loadMenu(6);
							achievements[0][4] = true;
						}
						else
						{
							menu.loadMenu(7);
							achievements[0][5] = true;
						}
					}
					else
					{
						achievements[0][3] = true;
						achievements[0][4] = true;
						menu.loadMenu(46);
						BattleEngine.coins += 10000;
						game.addLabel(0, strings[148] + "10000", 16777215);
					}
				}
				else if (!achievements[0][2])
				{
					menu.loadMenu(47);
					achievements[0][2] = true;
					achievements[0][5] = true;
				}
				else
				{
					menu.loadMenu(52);
				}
				// The very first visit also sets [0][0] and [1][0] and runs initPlayerEntry, after
				// which the damage values are recomputed.
				if (!achievements[0][0])
				{
					achievements[0][0] = true;
					achievements[1][0] = true;
					game.initPlayerEntry();
					BattleEngine.minDamage = computeMinDamage();
					BattleEngine.damageSpread = computeDamageSpread();
				}
				messageY = 42;
				inputPending = false;
				state = 25;
				break;
			// Building 1. Its first visit shows text 53, and with 10 or more pieces it runs
			// initEntry on that stack. Before chapter 2 it opens the shop at once; after that,
			// texts 54 and 64 come first, one per visit.
			case 1:
			{
				int mergeSlot = findMergeable();
				if (!achievements[10][0])
				{
					menu.loadMenu(53);
					achievements[10][0] = true;
					messageY = 42;
					inputPending = false;
					state = 25;
					break;
				}
				if (mergeSlot != -1)
				{
					game.initEntry(mergeSlot);
					menu.loadMenu(61);
					messageY = 42;
					inputPending = false;
					state = 25;
					break;
				}
				if (!unlocked[1][0] && !unlocked[1][1] && !unlocked[1][2] && !unlocked[1][3] || achievements[10][1])
				{
					if (!unlocked[1][0] && !unlocked[1][1] && !unlocked[1][2] && !unlocked[1][3] || achievements[10][2])
					{
						// The shop list takes the place of the player's list: arraycopy moves the
						// row references into backupCards, then handCards and the effect arrays
						// point at the stock set. handleCardInput undoes this when the screen
						// closes.
						System.arraycopy(handCards, 0, backupCards, 0, handCards.length);
						handCards = stockCards;
						backupEffects = handEffects;
						handEffects = stockEffects;
						backupValues = handValues;
						handValues = stockValues;
						game.compactBag();
						compactHand();
						// Opens on the first list entry, showing the buy price (onListSide).
						cardData = handCards[0];
						cardEffects = handEffects[0];
						cardValues = handValues[0];
						storeRow = 0;
						storeCol = 0;
						handScroll = 0;
						listCursor = 0;
						onListSide = true;
						computeValue();
						returnState = 16;
						state = 16;
						break;
					}
					menu.loadMenu(64);
					achievements[10][2] = true;
					messageY = 42;
					inputPending = false;
					state = 25;
					break;
				}
				menu.loadMenu(54);
				achievements[10][1] = true;
				messageY = 42;
				inputPending = false;
				state = 25;
				break;
			}
			// Building 2 opens the storage list the same way as the shop, on the saved set, with
			// state 17.
			case 2:
				System.arraycopy(handCards, 0, backupCards, 0, handCards.length);
				handCards = savedCards;
				backupEffects = handEffects;
				handEffects = savedEffects;
				backupValues = handValues;
				handValues = savedValues;
				game.compactBag();
				compactHand();
				cardData = handCards[0];
				cardEffects = handEffects[0];
				cardValues = handValues[0];
				storeRow = 0;
				storeCol = 0;
				handScroll = 0;
				listCursor = 0;
				onListSide = true;
				computeValue();
				returnState = 17;
				state = 17;
				break;
			// Building 3 picks a text by flags. Kind-8 card 4 is only looked up at first (remove
			// false) and taken in a later branch; taking kind-8 card 1 fills experience to the
			// current level's table value.
			case 3:
				if (!BattleEngine.inTown)
				{
					menu.loadMenu(63);
					game.removeFirstOfType(18);
				}
				else if (guildNotice)
				{
					guildNotice = false;
					menu.loadMenu(58);
				}
				else if (achievements[6][0] && !achievements[1][3])
				{
					menu.loadMenu(59);
					achievements[1][3] = true;
				}
				else if (!achievements[1][0])
				{
					achievements[1][0] = true;
					menu.loadMenu(15);
				}
				else
				{
					if (takeCard(8, 4, false))
					{
						achievements[1][1] = true;
						achievements[1][4] = true;
						achievements[1][2] = true;
					}
					if (takeCard(8, 1, true))
					{
						BattleEngine.experience = game.experienceTable[BattleEngine.level - 1];
						achievements[1][1] = true;
						achievements[1][4] = true;
					}
					if (!achievements[1][1])
					{
						menu.loadMenu(16);
						achievements[1][4] = true;
					}
					else
					{
						achievements[1][4] = true;
						if (!achievements[1][2])
						{
							menu.loadMenu(17);
							achievements[1][2] = true;
						}
						else if (takeCard(8, 4, true))
						{
							menu.loadMenu(18);
							achievements[6][2] = true;
						}
						else if (!unlocked[1][0] && !unlocked[1][1] && !unlocked[1][2] && !unlocked[1][3])
						{
							menu.loadMenu(51);
						}
						else
						{
							menu.loadMenu(48);
						}
					}
				}
				messageY = 42;
				inputPending = false;
				state = 25;
				break;
			// Building 4. After kind-8 card 2 is handed in, trainCount is compared with 10: below
			// it text 11 shows and the first such visit zeroes trainCount; at 10 or more
			// resetHeaderAlt runs once and text 12 or 10 shows.
			case 4:
				if (!achievements[2][0])
				{
					menu.loadMenu(8);
					achievements[2][0] = true;
				}
				else
				{
					if (takeCard(8, 2, true))
					{
						achievements[2][1] = true;
						achievements[2][4] = true;
						game.resetHeader();
					}
					if (!achievements[2][1])
					{
						menu.loadMenu(9);
						achievements[2][4] = true;
					}
					else
					{
						achievements[2][4] = true;
						if (trainCount < 10)
						{
							menu.loadMenu(11);
							if (!achievements[2][3])
							{
								achievements[2][3] = true;
								trainCount = 0;
							}
						}
						else
						{
							if (achievements[2][3])
							{
								game.resetHeaderAlt();
								achievements[2][3] = false;
							}
							if (!unlocked[1][0] && !unlocked[1][1] && !unlocked[1][2] && !unlocked[1][3] || !achievements[2][2])
							{
								menu.loadMenu(12);
								achievements[2][2] = true;
							}
							else
							{
								menu.loadMenu(10);
							}
						}
					}
				}
				messageY = 42;
				inputPending = false;
				state = 25;
				break;
			// Building 5. In a dungeon the first talk on a level shows a text picked by level (1,
			// 4, 7 or 10), remembered in lastDungeonMode; later talks give the tally reward below.
			case 5:
				if (!BattleEngine.inTown)
				{
					if (lastDungeonMode != level)
					{
						switch (level)
						{
							case 1:
								menu.loadMenu(66);
								break;
							case 4:
								menu.loadMenu(67);
								break;
							case 7:
								menu.loadMenu(68);
								break;
							case 10:
								menu.loadMenu(65);
								break;
							default:
								break;
						}
						lastDungeonMode = (byte) level;
						messageY = 42;
						inputPending = false;
						state = 25;
						break;
					}
					// Gives one point of stat 4 and bonusHp per 10 ticks since lastKillTally, which is
					// rounded down to a multiple of 10 so the rest carries over. Ticks 57 with
					// lastKillTally 30 give +2 and set lastKillTally to 50. At exactly 200 the count moves
					// to 201, so later visits get the closing text.
					if (killTally <= 200)
					{
						killTallyGain = killTally - lastKillTally;
						BattleEngine.stats[4] += killTallyGain / 10;
						bonusHp += killTallyGain / 10;
						menu.loadMenu(69);
						if (killTallyGain / 10 > 0)
						{
							lastKillTally = (short) (killTally - killTally % 10);
						}
						if (killTally == 200)
						{
							killTally = 201;
						}
					}
					else
					{
						menu.loadMenu(70);
					}
				}
				else if (!achievements[3][0])
				{
					menu.loadMenu(21);
					achievements[3][0] = true;
				}
				else if (takeCard(8, 3, false))
				{
					// In town every kind-8 card 3 is taken in turn, each paying 400 times its
					// field 3: two cards with values 2 and 5 pay 2800.
					int reward = 0;
					while (takeCard(8, 3, true))
					{
						reward += takenValue * 400;
					}
					BattleEngine.coins += reward;
					menu.loadMenu(23);
					game.addLabel(0, strings[148] + reward, 16777215);
				}
				else if (!unlocked[1][0] && !unlocked[1][1] && !unlocked[1][2] && !unlocked[1][3] || achievements[3][1])
				{
					// textToggle alternates between texts 22 and 44 on each visit.
					textToggle = !textToggle;
					if (textToggle)
					{
						menu.loadMenu(22);
					}
					else
					{
						menu.loadMenu(44);
					}
					achievements[3][2] = true;
				}
				else
				{
					achievements[3][1] = true;
					menu.loadMenu(49);
				}
				messageY = 42;
				inputPending = false;
				state = 25;
				break;
			case 6:
				if (!achievements[4][0])
				{
					achievements[4][0] = true;
					menu.loadMenu(24);
				}
				else if (!achievements[4][1])
				{
					menu.loadMenu(26);
					achievements[4][3] = true;
				}
				else
				{
					achievements[4][3] = true;
					if (!achievements[4][2])
					{
						menu.loadMenu(25);
						achievements[4][2] = true;
					}
					else if (!unlocked[1][0] && !unlocked[1][1] && !unlocked[1][2] && !unlocked[1][3])
					{
						menu.loadMenu(28);
					}
					else
					{
						menu.loadMenu(27);
					}
				}
				messageY = 42;
				inputPending = false;
				state = 25;
				break;
			// Building 7. In a chapter 2 dungeon it starts the final battle and drops a kind-6
			// id-5 item at entity 0. Otherwise two texts come first, one per visit, then the merge
			// screen opens.
			case 7:
			{
				boolean showText = false;
				achievements[4][0] = true;
				achievements[4][1] = true;
				if (!BattleEngine.inTown && chapter == 2)
				{
					BattleEngine.finalBattle = true;
					game.rolledItem[0] = 6;
					game.rolledItem[1] = 5;
					game.rolledItem[2] = 0;
					game.rolledItem[3] = 0;
					game.rolledItem[4] = 0;
					game.rolledItem[6] = 0;
					game.rolledItem[5] = 0;
					game.rolledItem[9] = 0;
					game.dropItem(0, false);
					menu.loadMenu(32);
					showText = true;
					game.removeFirstOfType(22);
				}
				else if (!achievements[5][0])
				{
					menu.loadMenu(30);
					achievements[5][0] = true;
					showText = true;
					game.removeFirstOfType(22);
				}
				else if (!achievements[5][1])
				{
					menu.loadMenu(31);
					achievements[5][1] = true;
					showText = true;
				}
				else
				{
					reopenAction = false;
					state = 32;
					inputPending = false;
				}
				if (showText)
				{
					messageY = 42;
					inputPending = false;
					state = 25;
				}
				break;
			}
			// Building 8. Once flag [6][2] is set, it drops six rolled items at the first type-23
			// entity and then removes that entity.
			case 8:
				if (!achievements[6][1])
				{
					menu.loadMenu(50);
					achievements[6][1] = true;
				}
				else if (achievements[6][2])
				{
					menu.loadMenu(20);
					int n = 0;
					while (n < game.entityCount)
					{
						if (game.entityTypes[game.entityIds[n]] != 23)
						{
							n++;
							continue;
						}
						short id = game.entityIds[n];
						for (int j = 0; j < 6; j++)
						{
							game.rollItem((byte) 1);
							game.dropItem(id, false);
						}
						break;
					}
					int k = 0;
					while (true)
					{
						if (k >= game.entityCount)
						{
							break;
						}
						if (game.entityTypes[game.entityIds[k]] == 23)
						{
							game.removeEntity(k);
							break;
						}
						k++;
					}
				}
				else
				{
					if (takeCard(8, 4, false))
					{
						menu.loadMenu(60);
					}
					else
					{
						menu.loadMenu(19);
					}
					achievements[6][3] = true;
				}
				messageY = 42;
				inputPending = false;
				state = 25;
				break;
			// Building 9 opens list screen 10 in town, where cards move without coins.
			case 9:
				if (BattleEngine.inTown)
				{
					storeRow = 0;
					storeCol = 0;
					handScroll = 0;
					listCursor = 0;
					game.compactBag();
					compactHand();
					returnState = 10;
					state = 10;
				}
				break;
			// Building 99 shows text 40 once, then the rank offer (state 30).
			case 99:
				if (!achievements[9][0])
				{
					menu.loadMenu(40);
					messageY = 42;
					inputPending = false;
					state = 25;
					achievements[9][0] = true;
					break;
				}
				state = 30;
				break;
			default:
				break;
		}
		// Input is cleared after every branch so the same key does not act again on the new
		// screen.
		inputPending = false;
		command = 0;
		actionPressed = false;
		inputDelay = 4;
	}

	// input on the equipment screen
	public void handleEquipmentInput()
	{
		// Fire on the bag row equips the item. On an equipped slot it moves the item to the bag if
		// fewer than 15 are there; otherwise the bag-full notice opens.
		if (actionPressed)
		{
			inputDelay = 4;
			actionPressed = false;
			if (onBagRow)
			{
				game.equipSelectedItem();
			}
			else if (game.bagSize < 15)
			{
				game.unequipSlot(listCursor);
			}
			else
			{
				state = 20;
				inputPending = false;
			}
		}
		// Zero drops the selected bag item.
		if (command == 9)
		{
			inputDelay = 4;
			if (onBagRow)
			{
				game.dropItem(0, true);
				inputPending = false;
			}
			game.compactBag();
		}
		// Left and right on the bag row move the cursor within 0-2 and then scroll; on the grid
		// they move within rows 0-2, 3-4 and 5-6.
		if (command == 3)
		{
			inputDelay = 4;
			if (onBagRow)
			{
				repeatLeft = 3;
				if (listCursor > 0)
				{
					listCursor--;
				}
				else if (handScroll > 0)
				{
					handScroll--;
				}
			}
			else if (listCursor == 1 || listCursor == 2 || listCursor == 4 || listCursor == 6)
			{
				listCursor--;
			}
		}
		if (command == 4)
		{
			inputDelay = 4;
			if (onBagRow)
			{
				repeatRight = 3;
				if (listCursor < 2)
				{
					listCursor++;
				}
				else if (handScroll < game.bagSize - 3)
				{
					handScroll++;
				}
			}
			else if (listCursor == 0 || listCursor == 1 || listCursor == 3 || listCursor == 5)
			{
				listCursor++;
			}
		}
		// Up from the bag enters the bottom grid row (5 from the left cells, 6 from the right
		// one); inside the grid 5 and 6 go to 3 and 4, 3 to 0 and 4 to 2.
		if (command == 1)
		{
			inputDelay = 4;
			if (onBagRow)
			{
				onBagRow = false;
				if (listCursor < 2)
				{
					listCursor = 5;
				}
				else
				{
					listCursor = 6;
				}
			}
			else if (listCursor >= 5)
			{
				listCursor -= 2;
			}
			else if (listCursor == 3)
			{
				listCursor = 0;
			}
			else if (listCursor == 4)
			{
				listCursor = 2;
			}
		}
		// Down mirrors it: 5 and 6 return to bag cells 0 and 2, 3 and 4 go to 5 and 6, 0 and 1 go
		// to 3, and 2 goes to 4.
		if (command == 2)
		{
			inputDelay = 4;
			if (!onBagRow)
			{
				if (listCursor >= 5)
				{
					onBagRow = true;
					if (listCursor == 5)
					{
						listCursor = 0;
					}
					else
					{
						listCursor = 2;
					}
				}
				else if (listCursor >= 3)
				{
					listCursor += 2;
				}
				else if (listCursor < 2)
				{
					listCursor = 3;
				}
				else
				{
					listCursor = 4;
				}
			}
		}
		// Star closes the screen.
		if (command == 11)
		{
			inputDelay = 4;
			state = 0;
			command = 0;
		}
	}

	// input on the shop and trade screens
	public void handleCardInput()
	{
		// Star closes the list. The shop (16) and storage (17) copy their rows back into their own
		// sets and restore the player's list from the backup references; screen 10 never swapped
		// lists.
		if (command == 11)
		{
			inputDelay = 4;
			if (state == 16)
			{
				System.arraycopy(handCards, 0, stockCards, 0, handCards.length);
				handCards = backupCards;
				stockEffects = handEffects;
				handEffects = backupEffects;
				stockValues = handValues;
				handValues = backupValues;
			}
			if (state == 17)
			{
				System.arraycopy(handCards, 0, savedCards, 0, handCards.length);
				handCards = backupCards;
				savedEffects = handEffects;
				handEffects = backupEffects;
				savedValues = handValues;
				handValues = backupValues;
			}
			System.gc();
			state = 0;
			command = 0;
		}
		// Left and right switch sides and point cardData at the newly selected card; screen 10
		// shows no prices, so nothing is priced there.
		if (command == 3)
		{
			inputDelay = 4;
			if (!onListSide)
			{
				onListSide = true;
				if (state != 10)
				{
					cardData = handCards[handScroll + listCursor];
					cardEffects = handEffects[handScroll + listCursor];
					cardValues = handValues[handScroll + listCursor];
					computeValue();
				}
			}
		}
		if (command == 4)
		{
			inputDelay = 4;
			if (onListSide)
			{
				onListSide = false;
				if (state != 10)
				{
					cardData = game.itemSlots[storeCol + storeRow];
					cardEffects = game.entryKinds[storeCol + storeRow];
					cardValues = game.entryLevels[storeCol + storeRow];
					computeValue();
				}
			}
		}
		if (command == 2)
		{
			inputDelay = 4;
			repeatRight = 3;
			if (!onListSide)
			{
				// Down steps storeRow through 0-2, then moves the window (storeCol) one row on,
				// until a filled slot is found. The window stops at bagSize + 4, whose last row,
				// bagSize + 6, is the last bag slot when the bag fills slots from 7. If no filled
				// slot is reached, the cursor returns to where it was.
				int oldCol = storeCol;
				int oldRow = storeRow;
				// move to the next non-empty inventory slot
				do
				{
					if (storeRow < 2)
					{
						storeRow++;
					}
					else
					{
						if (storeCol >= game.bagSize + 4)
						{
							break;
						}
						storeCol++;
					}
				}
				while (game.itemSlots[storeCol + storeRow][0] == -1);
				if (game.itemSlots[storeCol + storeRow][0] == -1)
				{
					storeCol = oldCol;
					storeRow = oldRow;
				}
				if (state != 10)
				{
					cardData = game.itemSlots[storeCol + storeRow];
					cardEffects = game.entryKinds[storeCol + storeRow];
					cardValues = game.entryLevels[storeCol + storeRow];
					computeValue();
				}
			}
			else
			{
				// On the list side the cursor moves within the three rows, then scrolls, up to
				// handCount - 3.
				if (listCursor < 2)
				{
					listCursor++;
				}
				else if (handScroll < handCount - 3)
				{
					handScroll++;
				}
				if (state != 10)
				{
					cardData = handCards[handScroll + listCursor];
					cardEffects = handEffects[handScroll + listCursor];
					cardValues = handValues[handScroll + listCursor];
					computeValue();
				}
			}
		}
		if (command == 1)
		{
			inputDelay = 4;
			repeatLeft = 3;
			// Up mirrors down and stops at slot 0.
			if (!onListSide)
			{
				int oldCol = storeCol;
				int oldRow = storeRow;
				// move to the previous non-empty inventory slot
				do
				{
					if (storeRow > 0)
					{
						storeRow--;
					}
					else
					{
						if (storeCol <= 0)
						{
							break;
						}
						storeCol--;
					}
				}
				while (game.itemSlots[storeCol + storeRow][0] == -1);
				if (game.itemSlots[storeCol + storeRow][0] == -1)
				{
					storeCol = oldCol;
					storeRow = oldRow;
				}
				if (state != 10)
				{
					cardData = game.itemSlots[storeCol + storeRow];
					cardEffects = game.entryKinds[storeCol + storeRow];
					cardValues = game.entryLevels[storeCol + storeRow];
					computeValue();
				}
			}
			else
			{
				if (listCursor > 0)
				{
					listCursor--;
				}
				else if (handScroll > 0)
				{
					handScroll--;
				}
				if (state != 10)
				{
					cardData = handCards[handScroll + listCursor];
					cardEffects = handEffects[handScroll + listCursor];
					cardValues = handValues[handScroll + listCursor];
					computeValue();
				}
			}
		}
		// Fire on screen 10 moves the card at once. Elsewhere it opens the yes/no question (state
		// 18), for inventory cards only when they are below kind 7 and do not match
		// matchesHeaderTwo.
		if (command == 16)
		{
			inputDelay = 4;
			if (state == 10)
			{
				placeCard();
			}
			else if (onListSide)
			{
				if (handCards[handScroll + listCursor][0] != -1)
				{
					confirmYes = false;
					state = 18;
				}
			}
			else if (game.itemSlots[storeCol + storeRow][0] != -1 && !game.matchesHeaderTwo(game.itemSlots[storeCol + storeRow])
				&& game.itemSlots[storeCol + storeRow][0] < 7)
			{
				confirmYes = false;
				state = 18;
			}
		}
		// the selected inventory slot became empty: step down and back up
		if (command != 1 && command != 2 && !onListSide && game.itemSlots[storeCol + storeRow][0] == -1 && !isInventoryEmpty())
		{
			// Setting command to 2 and then 1 for the nested calls also keeps them from reaching
			// this block again.
			int oldCommand = command;
			command = 2;
			handleCardInput();
			command = 1;
			handleCardInput();
			command = oldCommand;
		}
		// Pound in the shop, on an own weapon or shield that does not match matchesHeaderOne,
		// opens the repair screen.
		if (command == 10 && cardData[0] <= 1 && !onListSide && cardData[0] != -1 && !game.matchesHeaderOne(cardData) && state == 16)
		{
			repairAmount = 0;
			state = 33;
			inputPending = false;
		}
	}

	// move the selected card between the player's inventory and the list on the left
	public void placeCard()
	{
		// target 0 sends a list card to the bag, 1 equips it.
		int target = 0;
		// From the inventory to the list; screen 10 refuses once 20 cards are listed (notice 21).
		if (!onListSide)
		{
			if (state == 10 && handCount >= 20)
			{
				inputPending = false;
				actionPressed = false;
				state = 21;
				return;
			}
			int from = storeCol + storeRow;
			int slot = 0;
			while (slot < 20)
			{
				byte kind = game.itemSlots[from][0];
				// On screen 10 the stackable kinds (4, 5, 6, 7, 10) join a listed stack of the
				// same kind and id. With counts stored minus one, both are added: a listed stack
				// of 3 (field 2) and a bag stack of 2 (field 1) give field 2 + 1 + 1 = 4, five
				// items.
				if ((kind == 5 || kind == 6 || kind == 4 || kind == 7 || kind == 10) && kind == handCards[slot][0]
					&& game.itemSlots[from][1] == handCards[slot][1] && state == 10)
				{
					int count = handCards[slot][9] + 1;
					System.arraycopy(game.itemSlots[from], 0, handCards[slot], 0, game.itemSlots[from].length);
					handCards[slot][9] = (byte) (count + game.itemSlots[from][9]);
					game.itemSlots[from][0] = -1;
					break;
				}
				if (handCards[slot][0] != -1)
				{
					slot++;
					continue;
				}
				// An equipped card loses its effects through applyEffects(-1), and a shield or
				// weapon resets defense or attack delay.
				if (from < 7)
				{
					if (game.itemSlots[from][0] == -1)
					{
						return;
					}
					System.arraycopy(game.itemSlots[from], 0, handCards[slot], 0, game.itemSlots[from].length);
					if (game.itemSlots[from][4] > 0 && game.entryKinds[from] != null)
					{
						handEffects[slot] = new byte[game.entryKinds[from].length];
						System.arraycopy(game.entryKinds[from], 0, handEffects[slot], 0, game.entryKinds[from].length);
						handValues[slot] = new byte[game.entryLevels[from].length];
						System.arraycopy(game.entryLevels[from], 0, handValues[slot], 0, game.entryLevels[from].length);
						game.effectKinds = game.entryKinds[from];
						game.effectLevels = game.entryLevels[from];
						game.applyEffects(-1);
					}
					if (game.itemSlots[from][0] == 1)
					{
						BattleEngine.defense = 0;
					}
					if (game.itemSlots[from][0] == 0)
					{
						BattleEngine.attackDelay = 5;
					}
					byte moved = game.itemSlots[from][0];
					// Outside screen 10 a stack hands over one item: the list card gets count 1
					// (field 0) and the slot keeps the rest; anything else empties the slot.
					if (moved != 5 && moved != 6 && moved != 4 && moved != 7 && moved != 10 || game.itemSlots[from][9] <= 0 || state == 10)
					{
						game.itemSlots[from][0] = -1;
					}
					else
					{
						game.itemSlots[from][9]--;
						handCards[slot][9] = 0;
					}
				}
				else
				{
					if (game.itemSlots[from][0] == -1)
					{
						return;
					}
					System.arraycopy(game.itemSlots[from], 0, handCards[slot], 0, game.itemSlots[from].length);
					if (game.itemSlots[from][4] > 0 && game.entryKinds[from] != null)
					{
						handEffects[slot] = new byte[game.entryKinds[from].length];
						System.arraycopy(game.entryKinds[from], 0, handEffects[slot], 0, game.entryKinds[from].length);
						handValues[slot] = new byte[game.entryLevels[from].length];
						System.arraycopy(game.entryLevels[from], 0, handValues[slot], 0, game.entryLevels[from].length);
					}
					byte moved = game.itemSlots[from][0];
					if (moved != 5 && moved != 6 && moved != 4 && moved != 7 && moved != 10 || game.itemSlots[from][9] <= 0 || state == 10)
					{
						game.itemSlots[from][0] = -1;
					}
					else
					{
						game.itemSlots[from][9]--;
						handCards[slot][9] = 0;
					}
					game.compactBag();
				}
				compactHand();
				// Trades outside screen 10 pay cardValue, the sale price computed when the card
				// was selected.
				if (state != 10)
				{
					BattleEngine.coins += cardValue;
				}
				break;
			}
			// With all 20 list rows full, a shop still buys the card: it is removed and paid for
			// without entering the list.
			if (slot == 20 && state != 10)
			{
				game.itemSlots[storeCol + storeRow][0] = -1;
				game.compactBag();
				BattleEngine.coins += cardValue;
			}
			// The cursor stays on the same inventory position, which after compacting may hold
			// another card.
			cardData = game.itemSlots[storeCol + storeRow];
			cardEffects = game.entryKinds[storeCol + storeRow];
			cardValues = game.entryLevels[storeCol + storeRow];
			computeValue();
			return;
		}
		// From the list to the player.
		int index = handScroll + listCursor;
		if (handCards[index][0] == -1)
		{
			return;
		}
		// A purchase dearer than the coins shows notice 22.
		if (state != 10 && cardValue > BattleEngine.coins)
		{
			state = 22;
			return;
		}
		// card kind, later reused as the equipment slot it goes to
		byte slot = handCards[index][0];
		byte id = handCards[index][1];
		// The card goes to the bag instead of being equipped in three cases. It may be gear for
		// the other character (the swordsman uses weapon ids below 4 and shield ids above 1), its
		// required level (field 8) may be above the player's, or it may be a weapon or shield with
		// durability 0.
		if (BattleEngine.swordsman && slot == 0 && id >= 4 || BattleEngine.swordsman && slot == 1 && id <= 1 || !BattleEngine.swordsman && slot == 0 && id < 4
			|| !BattleEngine.swordsman && slot == 1 && id > 1 || handCards[index][8] > BattleEngine.level
			|| (slot == 0 || slot == 1) && handCards[index][9] == 0)
		{
			target = 0;
		}
		else if (slot < 4 && game.itemSlots[slot][0] == -1)
		{
			// Kinds 0-3 equip into the slot of their own number when it is empty.
			target = 1;
		}
		else if (slot == 3 && game.itemSlots[4][0] == -1)
		{
			// Kind 3 also uses slot 4 when slot 3 is taken.
			slot = 4;
			target = 1;
		}
		else if (slot == 4 || slot == 6 || slot == 5)
		{
			// Stackable kinds 4-6 equip only onto a matching stack already in slot 5 or 6;
			// otherwise they go to the bag.
			if (game.itemSlots[5][0] == slot && game.itemSlots[5][1] == id)
			{
				slot = 5;
				target = 1;
			}
			else if (game.itemSlots[6][0] == slot && game.itemSlots[6][1] == id)
			{
				slot = 6;
				target = 1;
			}
		}
		if (target == 0)
		{
			// Bag path: 15 items fill the bag (notice 20). Scanning slots 7-21, the first empty
			// slot takes a copy with its effects, or a matching stack of a stackable kind takes
			// all its items, whichever comes first.
			if (game.bagSize >= 15)
			{
				state = 20;
				inputPending = false;
				actionPressed = false;
				return;
			}
			for (int bag = 7; bag < 22; bag++)
			{
				if (game.itemSlots[bag][0] == -1)
				{
					System.arraycopy(handCards[index], 0, game.itemSlots[bag], 0, handCards[index].length);
					if (handCards[index][4] > 0 && handEffects[index] != null)
					{
						game.entryKinds[bag] = new byte[handEffects[index].length];
						System.arraycopy(handEffects[index], 0, game.entryKinds[bag], 0, handEffects[index].length);
						game.entryLevels[bag] = new byte[handValues[index].length];
						System.arraycopy(handValues[index], 0, game.entryLevels[bag], 0, handValues[index].length);
					}
					if (state != 10)
					{
						BattleEngine.coins -= cardValue;
					}
					// In storage (17) rows 0-11 are not cleared, so taking from them leaves the
					// card listed; other rows and other screens clear and compact the list.
					if (state != 17 || index >= 12)
					{
						handCards[index][0] = -1;
						compactHand();
					}
					game.compactBag();
					cardData = handCards[index];
					cardEffects = handEffects[index];
					cardValues = handValues[index];
					computeValue();
					return;
				}
				if (game.itemSlots[bag][0] == handCards[index][0] && game.itemSlots[bag][1] == handCards[index][1] && (game.itemSlots[bag][0] == 5
					|| game.itemSlots[bag][0] == 6 || game.itemSlots[bag][0] == 4 || game.itemSlots[bag][0] == 7 || game.itemSlots[bag][0] == 10))
				{
					game.itemSlots[bag][9] += 1 + handCards[index][9];
					if (state != 10)
					{
						BattleEngine.coins -= cardValue;
					}
					// The same rule for stacks; here the early return also skips pricing the next
					// card.
					if (state == 17 && index < 12)
					{
						return;
					}
					handCards[index][0] = -1;
					compactHand();
					cardData = handCards[index];
					cardEffects = handEffects[index];
					cardValues = handValues[index];
					computeValue();
					return;
				}
			}
			return;
		}
		// Equip path: an empty slot receives the card and its effects are applied with
		// applyEffects(1); an occupied slot 5 or 6 is a stack instead.
		if (game.itemSlots[slot][0] == -1)
		{
			System.arraycopy(handCards[index], 0, game.itemSlots[slot], 0, handCards[index].length);
			if (handCards[index][4] > 0 && handEffects[index] != null)
			{
				game.entryKinds[slot] = new byte[handEffects[index].length];
				System.arraycopy(handEffects[index], 0, game.entryKinds[slot], 0, handEffects[index].length);
				game.entryLevels[slot] = new byte[handValues[index].length];
				System.arraycopy(handValues[index], 0, game.entryLevels[slot], 0, handValues[index].length);
				game.effectKinds = game.entryKinds[slot];
				game.effectLevels = game.entryLevels[slot];
				game.applyEffects(1);
			}
		}
		else
		{
			// Joins the stack already in slot 5 or 6, adding 1 plus the incoming count field.
			game.itemSlots[slot][9] += 1 + handCards[index][9];
		}
		if (state != 10)
		{
			BattleEngine.coins -= cardValue;
		}
		// Equipping a shield or weapon refreshes the derived combat values; the attack delay is
		// field 7, one less while slowTimer runs.
		if (game.itemSlots[slot][0] == 1)
		{
			BattleEngine.defense = computeDefense();
		}
		if (game.itemSlots[slot][0] == 0)
		{
			BattleEngine.minDamage = computeMinDamage();
			BattleEngine.damageSpread = computeDamageSpread();
			BattleEngine.attackDelay = game.itemSlots[slot][7];
			if (BattleEngine.slowTimer > 0)
			{
				BattleEngine.attackDelay--;
			}
		}
		if (state != 17 || index >= 12)
		{
			handCards[index][0] = -1;
			compactHand();
			cardData = handCards[index];
			cardEffects = handEffects[index];
			cardValues = handValues[index];
			computeValue();
		}
	}

	// price of the current card: buying from the list costs more than selling
	public static void computeValue()
	{
		// An empty card leaves cardValue as it was.
		if (cardData[0] == -1)
		{
			return;
		}
		switch (cardData[0])
		{
			case 0:
				// Weapon: (min + max) * durability / 4, scaled by valuePercent. A 5-9 weapon at
				// durability 200 with power 150 gives 14 * 200 / 4 = 700, then 1050.
				cardValue = (cardData[5] + cardData[6]) * (cardData[9] & 0xff) / 4 * valuePercent() / 100;
				break;
			case 1:
				// Shield: defense times durability, scaled by valuePercent.
				cardValue = cardData[5] * (cardData[9] & 0xff) * valuePercent() / 100;
				break;
			case 2:
			case 3:
				cardValue = baseValues[cardData[0] - 2] * valuePercent() / 100;
				break;
			case 4:
				// Kind 4 costs 100 per id step, so id 2 costs 300.
				cardValue = 100 * (cardData[1] + 1);
				break;
			case 5:
				cardValue = 600;
				break;
			case 6:
				// gemValues has one entry per kind-6 id, 0-7.
				cardValue = gemValues[cardData[1]];
				break;
			default:
				// Kinds 7, 8 and 10 have no price.
				cardValue = 0;
				break;
		}
		if (onListSide)
		{
			// Buying costs three times the base less stat 0 percent; selling pays the base plus
			// stat 0 percent. A 700 card with stat 0 at 10 costs 2100 - 210 = 1890 and sells for
			// 770.
			cardValue *= 3;
			cardValue -= cardValue * BattleEngine.stats[0] / 100;
		}
		else
		{
			cardValue += cardValue * BattleEngine.stats[0] / 100;
		}
	}

	// sell everything the player owns
	public static void addAllSellValues()
	{
		// Sale pricing is forced, then every inventory card and every list card adds its price to
		// coins; the cards themselves stay. cardData is left on the last card priced.
		onListSide = false;
		for (int n = 0; n < 22; n++)
		{
			if (game.itemSlots[n][0] != -1)
			{
				cardData = game.itemSlots[n];
				cardEffects = game.entryKinds[n];
				cardValues = game.entryLevels[n];
				computeValue();
				BattleEngine.coins += cardValue;
			}
		}
		for (int n = 0; n < CARD_CAPACITY; n++)
		{
			if (handCards[n][0] != -1)
			{
				cardData = handCards[n];
				cardEffects = handEffects[n];
				cardValues = handValues[n];
				computeValue();
				BattleEngine.coins += cardValue;
			}
		}
	}

	public void paintEquipment(Graphics g)
	{
		// Resets the text position used by paintCardDetail.
		messageY = 45;
		g.setColor(3484174);
		g.fillRect(0, 0, 176, 208);
		g.setColor(13413899);
		g.setFont(boldFont);
		drawShadowText(g, strings[59], 88, 1, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[60], 175, 207, Graphics.RIGHT | Graphics.BOTTOM, 13413899, 0);
		g.setFont(plainFont);
		g.drawString(BattleEngine.coins + "$", 171, 135, Graphics.RIGHT | Graphics.TOP);
		// The seven equipped slots are drawn at slotX/slotY, then three bag slots starting from
		// handScroll.
		for (int n = 0; n < 7; n++)
		{
			int x = slotX[n];
			int y = slotY[n];
			spriteSlot.setPosition(x, y);
			if (game.itemSlots[n][0] != -1)
			{
				// The slot frame comes from the card's field 4, its rarity.
				spriteSlot.frame = game.itemSlots[n][4];
			}
			else
			{
				spriteSlot.frame = 0;
			}
			spriteSlot.draw(g);
			byte kind = game.itemSlots[n][0];
			g.setFont(plainFont);
			switch (kind)
			{
				case 0:
					spriteWeapon.setPosition(x, y);
					spriteWeapon.frame = game.itemSlots[n][1];
					spriteWeapon.draw(g);
					break;
				case 1:
					spriteShield.setPosition(x, y + 2);
					spriteShield.frame = game.itemSlots[n][1];
					spriteShield.draw(g);
					break;
				case 2:
					spriteTreasure.setPosition(x, y);
					spriteTreasure.frame = 1;
					spriteTreasure.draw(g);
					break;
				case 3:
					spriteTreasure.setPosition(x, y);
					spriteTreasure.frame = 0;
					spriteTreasure.draw(g);
					break;
				case 4:
					spriteGem.setPosition(x, y);
					spriteGem.frame = 0;
					spriteGem.draw(g);
					// Stack counts are shown as field 9 plus 1.
					g.drawString("" + (game.itemSlots[n][9] + 1), spriteGem.x + 2, spriteGem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 5:
					spriteItem.setPosition(x, y);
					spriteItem.frame = 2;
					spriteItem.draw(g);
					g.drawString("" + (game.itemSlots[n][9] + 1), spriteItem.x + 2, spriteItem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 6:
					spriteGem.setPosition(x, y);
					spriteGem.frame = game.itemSlots[n][1] + 1;
					spriteGem.draw(g);
					g.drawString("" + (game.itemSlots[n][9] + 1), spriteGem.x + 2, spriteGem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 7:
					spriteItem.setPosition(x, y);
					spriteItem.frame = 1;
					spriteItem.draw(g);
					break;
				case 8:
					spritePotion.setPosition(x, y);
					spritePotion.frame = game.itemSlots[n][1];
					spritePotion.draw(g);
					break;
				default:
					break;
			}
		}
		for (int n = 0; n < 3; n++)
		{
			// The bag row shows the three bag slots starting at 7 + handScroll.
			int slot = handScroll + n + 7;
			int x = 35 + 39 * n;
			spriteSlot.setPosition(x, 161);
			if (game.itemSlots[slot][0] == -1)
			{
				spriteSlot.frame = 0;
			}
			else
			{
				spriteSlot.frame = game.itemSlots[slot][4];
			}
			spriteSlot.draw(g);
			switch (game.itemSlots[slot][0])
			{
				case 0:
					spriteWeapon.setPosition(x, 161);
					spriteWeapon.frame = game.itemSlots[slot][1];
					spriteWeapon.draw(g);
					break;
				case 1:
					spriteShield.setPosition(x, 161);
					spriteShield.frame = game.itemSlots[slot][1];
					spriteShield.draw(g);
					break;
				case 2:
					spriteTreasure.setPosition(x, 161);
					spriteTreasure.frame = 1;
					spriteTreasure.draw(g);
					break;
				case 3:
					spriteTreasure.setPosition(x, 161);
					spriteTreasure.frame = 0;
					spriteTreasure.draw(g);
					break;
				case 4:
					spriteGem.setPosition(x, 161);
					spriteGem.frame = 0;
					spriteGem.draw(g);
					g.drawString("" + (game.itemSlots[slot][9] + 1), spriteGem.x, spriteGem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 5:
					spriteItem.setPosition(x, 161);
					spriteItem.frame = 2;
					spriteItem.draw(g);
					g.drawString("" + (game.itemSlots[slot][9] + 1), spriteItem.x, spriteItem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 6:
					spriteGem.setPosition(x, 161);
					spriteGem.frame = game.itemSlots[slot][1] + 1;
					spriteGem.draw(g);
					g.drawString("" + (game.itemSlots[slot][9] + 1), spriteGem.x, spriteGem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 7:
					spriteItem.setPosition(x, 161);
					spriteItem.frame = 1;
					spriteItem.draw(g);
					g.drawString("" + (game.itemSlots[slot][9] + 1), spriteItem.x, spriteItem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 8:
					spritePotion.setPosition(x, 161);
					spritePotion.frame = game.itemSlots[slot][1];
					spritePotion.draw(g);
					break;
				case 10:
					spriteItem.setPosition(x, 161);
					spriteItem.frame = 3;
					spriteItem.draw(g);
					g.drawString("" + (game.itemSlots[slot][9] + 1), spriteItem.x, spriteItem.y, Graphics.LEFT | Graphics.TOP);
					break;
				default:
					break;
			}
		}
		g.setColor(13413899);
		int selectedSlot;
		if (onBagRow)
		{
			selectedSlot = handScroll + listCursor + 7;
			g.drawRect(33 + 39 * listCursor, 159, 33, 35);
		}
		else
		{
			selectedSlot = listCursor;
			g.drawRect(slotX[listCursor], slotY[listCursor], 29, 31);
		}
		// Details of the selected card are drawn through the shared cardData.
		if (game.itemSlots[selectedSlot][0] != -1)
		{
			itemTitle = null;
			cardData = game.itemSlots[selectedSlot];
			cardEffects = game.entryKinds[selectedSlot];
			cardValues = game.entryLevels[selectedSlot];
			paintCardDetail(g);
		}
		g.setColor(13413899);
		g.setFont(plainFont);
		if (onBagRow)
		{
			int slot = handScroll + listCursor + 7;
			if (game.itemSlots[slot][0] != -1)
			{
				// item the character cannot equip
				if (BattleEngine.swordsman && game.itemSlots[slot][0] == 0 && game.itemSlots[slot][1] >= 4
					|| !BattleEngine.swordsman && game.itemSlots[slot][0] == 0 && game.itemSlots[slot][1] < 4
					|| BattleEngine.swordsman && game.itemSlots[slot][0] == 1 && game.itemSlots[slot][1] <= 1
					|| !BattleEngine.swordsman && game.itemSlots[slot][0] == 1 && game.itemSlots[slot][1] > 1
					|| game.itemSlots[slot][8] > BattleEngine.level || game.itemSlots[slot][0] > 6)
				{
					// Cards the hero cannot use get text 61, except kind 10, which gets no hint;
					// usable ones get text 62.
					if (game.itemSlots[slot][0] != 10)
					{
						g.drawString(strings[61], 5, 208, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
				else
				{
					g.drawString(strings[62], 5, 208, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}
		else if (game.itemSlots[listCursor][0] != -1)
		{
			g.drawString(strings[63], 5, 208, Graphics.LEFT | Graphics.BOTTOM);
		}
		// Arrows appear while the bag row can scroll, in their pressed image while the repeat
		// counters run.
		if (handScroll > 0)
		{
			spriteArrow.setPosition(19, 167);
			if (repeatLeft > 0)
			{
				spriteArrow.frame = 2;
			}
			else
			{
				spriteArrow.frame = 0;
			}
			spriteArrow.draw(g);
		}
		if (handScroll < game.bagSize - 3)
		{
			spriteArrow.setPosition(147, 167);
			if (repeatRight > 0)
			{
				spriteArrow.frame = 3;
			}
			else
			{
				spriteArrow.frame = 1;
			}
			spriteArrow.draw(g);
		}
	}

	public void paintStartScreen(Graphics g)
	{
		g.setColor(3484174);
		g.fillRect(0, 0, 176, 208);
		g.setFont(defaultFont);
		drawShadowText(g, strings[64], 88, 10, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[65], 44, 155, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[66], 132, 155, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[44], 2, 188, Graphics.LEFT | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[122], 176, 188, Graphics.RIGHT | Graphics.TOP, 13413899, 0);
		uiSheet.setPosition(9, 35);
		uiSheet.frame = 0;
		uiSheet.draw(g);
		uiSheet.setPosition(92, 35);
		uiSheet.frame = 1;
		uiSheet.draw(g);
		// darken the portrait that is not selected
		short[] shade = new short[uiSheet.image.getHeight() * uiSheet.image.getWidth() >> 1];
		for (int n = 0; n < shade.length; n++)
		{
			// -32768 is 0x8000 in 4444 ARGB, alpha 8 over black, which half darkens what lies
			// below. The shade covers half the sheet width, one portrait, placed over the class
			// not chosen.
			shade[n] = -32768;
		}
		DirectUtils.getDirectGraphics(g).drawPixels(shade, true, 0, uiSheet.image.getWidth() / 2, BattleEngine.swordsman ? 92 : 9, 35,
			uiSheet.image.getWidth() / 2, uiSheet.image.getHeight(), 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		System.gc();
	}

	public void paintCharSelect(Graphics g)
	{
		g.setColor(3484174);
		g.fillRect(0, 0, 176, 208);
		g.setFont(defaultFont);
		drawShadowText(g, strings[67], 88, 10, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		for (int n = 0; n < 2; n++)
		{
			// Used slots show the saved class portrait, darkened unless selected, with class, name
			// and level; empty slots show a frame, red when selected.
			if (saveLevels[n] > 0)
			{
				if (selected == n)
				{
					uiSheet.setPosition(9 + 81 * n, 35);
					uiSheet.frame = saveSwordsman[n] ? 0 : 1;
					uiSheet.draw(g);
				}
				else
				{
					uiSheet.setPosition(9 + 81 * n, 35);
					uiSheet.frame = saveSwordsman[n] ? 0 : 1;
					uiSheet.draw(g);
					short[] shade = new short[uiSheet.image.getHeight() * uiSheet.image.getWidth() >> 1];
					for (int j = 0; j < shade.length; j++)
					{
						shade[j] = -32768;
					}
					DirectUtils.getDirectGraphics(g).drawPixels(shade, true, 0, uiSheet.image.getWidth() / 2, 9 + 81 * n, 35,
						uiSheet.image.getWidth() / 2, uiSheet.image.getHeight(), 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
					System.gc();
				}
				drawShadowText(g, saveSwordsman[n] ? strings[65] : strings[66], 44 + 88 * n, 145, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
				drawShadowText(g, saveNames[n], 44 + 88 * n, 160, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
				drawShadowText(g, strings[54] + saveLevels[n], 44 + 88 * n, 175, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
			}
			else
			{
				g.setColor(13413899);
				g.drawString(strings[68], 46 + 81 * n, 80, Graphics.HCENTER | Graphics.TOP);
				g.setColor(13413899);
				g.drawRect(10 + 81 * n, 36, 74, 105);
				if (selected == n)
				{
					g.setColor(16711680);
					g.drawRect(9 + 81 * n, 35, 76, 107);
				}
			}
		}
		// The action hint shows only for a used slot when loading, and always when saving.
		if (state == 15 && saveLevels[selected] > 0)
		{
			drawShadowText(g, strings[69], 2, 190, Graphics.LEFT | Graphics.TOP, 13413899, 0);
		}
		if (state == 14)
		{
			drawShadowText(g, strings[70], 2, 190, Graphics.LEFT | Graphics.TOP, 13413899, 0);
		}
		drawShadowText(g, strings[122], 176, 190, Graphics.RIGHT | Graphics.TOP, 13413899, 0);
	}

	public void paintStatus(Graphics g)
	{
		g.setColor(3484174);
		g.fillRect(0, 0, 176, 208);
		g.setFont(defaultFont);
		if (newGame)
		{
			drawShadowText(g, strings[71], 88, 5, Graphics.HCENTER | Graphics.TOP, 16733184, 0);
		}
		else
		{
			drawShadowText(g, (BattleEngine.swordsman ? strings[65] : strings[66]).concat(nameInput), 89, 6, Graphics.HCENTER | Graphics.TOP, 16733184, 0);
		}
		uiSheet.setPosition(9, 22);
		uiSheet.frame = BattleEngine.swordsman ? 0 : 1;
		uiSheet.draw(g);
		drawShadowText(g, strings[72] + BattleEngine.level, 100, 20, Graphics.LEFT | Graphics.TOP, 16760832, 0);
		int normalColor = 16760832;
		int boostedColor = 16744480;
		// Each stat shows its value and, when equipment adds to it, the bonus in brackets in
		// another colour.
		int bonus = sumEffect(0);
		String text = strings[73] + BattleEngine.stats[0];
		int color = normalColor;
		if (bonus != 0)
		{
			text = text + "(" + bonus + ")";
			color = boostedColor;
		}
		drawShadowText(g, text, 100, statRowY(0), Graphics.LEFT | Graphics.TOP, color, 0);
		bonus = sumEffect(1);
		text = (BattleEngine.swordsman ? strings[74] : strings[75]) + BattleEngine.stats[1];
		color = normalColor;
		if (bonus != 0)
		{
			text = text + "(" + bonus + ")";
			color = boostedColor;
		}
		drawShadowText(g, text, 100, statRowY(1), Graphics.LEFT | Graphics.TOP, color, 0);
		bonus = sumEffect(2);
		text = strings[76] + BattleEngine.stats[2];
		color = normalColor;
		if (bonus != 0)
		{
			text = text + "(" + bonus + ")";
			color = boostedColor;
		}
		drawShadowText(g, text, 100, statRowY(2), Graphics.LEFT | Graphics.TOP, color, 0);
		bonus = sumEffect(3);
		text = strings[77] + BattleEngine.stats[3];
		color = normalColor;
		if (bonus != 0)
		{
			text = text + "(" + bonus + ")";
			color = boostedColor;
		}
		drawShadowText(g, text, 100, statRowY(3), Graphics.LEFT | Graphics.TOP, color, 0);
		if (!newGame)
		{
			// points raised since entering the screen
			g.setColor(16733184);
			for (int n = 0; n < 5; n++)
			{
				if (BattleEngine.stats[n] > baseStats[n])
				{
					int raised = BattleEngine.stats[n] - baseStats[n];
					// Stat 4 moves by 2 per point, so its count of raised points is halved.
					if (n == 4)
					{
						raised /= 2;
					}
					g.drawString(String.valueOf(raised), 174, statRowY(n), Graphics.RIGHT | Graphics.TOP);
				}
			}
		}
		bonus = sumEffect(4);
		text = BattleEngine.health + "/" + BattleEngine.stats[4];
		color = normalColor;
		if (bonus != 0)
		{
			text = text + "(" + bonus + ")";
			color = boostedColor;
		}
		// Stat 4 is shown as current health over the maximum.
		drawShadowText(g, strings[78], 100, statRowY(4), Graphics.LEFT | Graphics.TOP, color, 0);
		drawShadowText(g, text, 101, statRowY(4) + 16, Graphics.LEFT | Graphics.TOP, color, 0);
		g.setFont(defaultFont);
		if (newGame)
		{
			drawShadowText(g, strings[79], 10, 145, Graphics.LEFT | Graphics.TOP, 16760832, 0);
		}
		else
		{
			drawShadowText(g, strings[80] + BattleEngine.experience + "/" + game.experienceTable[BattleEngine.level - 1], 10, 130, Graphics.LEFT | Graphics.TOP, 16760832, 0);
			drawShadowText(g, strings[81] + BattleEngine.minDamage + " - " + (BattleEngine.minDamage + BattleEngine.damageSpread), 40, 145, Graphics.LEFT | Graphics.TOP, 16760832, 0);
			bonus = sumEffect(5);
			text = strings[82] + (BattleEngine.defense + BattleEngine.defenseBonus);
			color = normalColor;
			if (bonus != 0)
			{
				text = text + "(" + bonus + ")";
				color = boostedColor;
			}
			drawShadowText(g, text, 40, 160, Graphics.LEFT | Graphics.TOP, color, 0);
			bonus = sumEffect(9);
			text = strings[83] + BattleEngine.rank;
			color = normalColor;
			if (bonus != 0)
			{
				text = text + "(" + bonus + ")";
				color = boostedColor;
			}
			drawShadowText(g, text, 40, 175, Graphics.LEFT | Graphics.TOP, color, 0);
			g.setColor(13413899);
			if (BattleEngine.skillPoints > 0)
			{
				g.setFont(plainFont);
				g.drawString(strings[84] + BattleEngine.skillPoints, 2, 193, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setFont(plainFont);
		g.drawString(strings[85], 174, 193, Graphics.RIGHT | Graphics.TOP);
		// A cross marks the stat under the cursor while skill points remain.
		if (BattleEngine.skillPoints > 0)
		{
			g.setColor(16733184);
			g.setStrokeStyle(Graphics.SOLID);
			g.drawLine(92, statRowY(statIndex), 98, 10 + statRowY(statIndex));
			g.drawLine(92, 10 + statRowY(statIndex), 98, statRowY(statIndex));
		}
		if (game.levelUpShown)
		{
			g.setColor(0);
			g.fillRect(40, 70, 100, 100);
			g.setColor(16733184);
			g.drawRect(40, 70, 100, 100);
			g.setFont(boldFont);
			g.drawString(strings[53], 88, 80, Graphics.HCENTER | Graphics.TOP);
			g.drawString(strings[86], 88, 100, Graphics.HCENTER | Graphics.TOP);
			g.drawString("" + BattleEngine.skillPoints + strings[87], 88, 120, Graphics.HCENTER | Graphics.TOP);
			g.drawString(strings[88], 88, 140, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// draws up to three non-empty cards of a list starting at the given index
	public void paintCardRow(byte[][] cards, int start, int x, boolean markEquipped, Graphics g)
	{
		// Three empty frames are drawn first as the background.
		for (int n = 0; n < 3; n++)
		{
			spriteSlot.setPosition(x, 65 + 37 * n);
			spriteSlot.frame = 0;
			spriteSlot.draw(g);
		}
		// row counts the drawn cards; an empty card is drawn and then undone (row--) so the next
		// card takes its place. Drawing stops after three cards, at the end of the array or at
		// index 22.
		int row = -1;
		for (int n = 0; start + n < 22 && row < 2 && start + n < cards.length; n++)
		{
			row++;
			byte kind = cards[start + n][0];
			spriteSlot.setPosition(x, 65 + 37 * row);
			if (kind != -1)
			{
				spriteSlot.frame = cards[start + n][4];
			}
			else
			{
				spriteSlot.frame = 0;
			}
			spriteSlot.draw(g);
			g.setFont(plainFont);
			switch (kind)
			{
				case -1:
					row--;
					break;
				case 0:
					spriteWeapon.setPosition(x, 65 + 37 * row);
					spriteWeapon.frame = cards[start + n][1];
					spriteWeapon.draw(g);
					break;
				case 1:
					spriteShield.setPosition(x, 65 + 37 * row);
					spriteShield.frame = cards[start + n][1];
					spriteShield.draw(g);
					break;
				case 2:
					spriteTreasure.setPosition(x, 65 + 37 * row);
					spriteTreasure.frame = 1;
					spriteTreasure.draw(g);
					break;
				case 3:
					spriteTreasure.setPosition(x, 65 + 37 * row);
					spriteTreasure.frame = 0;
					spriteTreasure.draw(g);
					break;
				case 4:
					spriteGem.setPosition(x, 65 + 37 * row);
					spriteGem.frame = 0;
					spriteGem.draw(g);
					g.drawString("" + (cards[start + n][9] + 1), spriteGem.x, spriteGem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 5:
					spriteItem.setPosition(x, 65 + 37 * row);
					spriteItem.frame = 2;
					spriteItem.draw(g);
					g.drawString("" + (cards[start + n][9] + 1), spriteItem.x, spriteItem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 6:
					spriteGem.setPosition(x, 65 + 37 * row);
					spriteGem.frame = cards[start + n][1] + 1;
					spriteGem.draw(g);
					g.drawString("" + (cards[start + n][9] + 1), spriteGem.x, spriteGem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 7:
					spriteItem.setPosition(x, 65 + 37 * row);
					spriteItem.frame = 1;
					spriteItem.draw(g);
					g.drawString("" + (cards[start + n][9] + 1), spriteItem.x, spriteItem.y, Graphics.LEFT | Graphics.TOP);
					break;
				case 8:
					spritePotion.setPosition(x, 65 + 37 * row);
					spritePotion.frame = cards[start + n][1];
					spritePotion.draw(g);
					break;
				case 10:
					spriteItem.setPosition(x, 65 + 37 * row);
					spriteItem.frame = 3;
					spriteItem.draw(g);
					g.drawString("" + (cards[start + n][9] + 1), spriteItem.x, spriteItem.y, Graphics.LEFT | Graphics.TOP);
					break;
				default:
					break;
			}
			// Rows below 7 of itemSlots are equipped and get an E.
			if (markEquipped && start + n < 7 && kind != -1)
			{
				g.drawString("E", 140, 95 + 37 * row, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

	public void paintTradeScreen(Graphics g)
	{
		messageY = 45;
		itemTitle = null;
		g.setColor(3484174);
		g.fillRect(0, 0, 176, 208);
		g.setFont(boldFont);
		menuSheetB.setPosition(142, 10);
		if (BattleEngine.swordsman)
		{
			menuSheetB.frame = 0;
		}
		else
		{
			menuSheetB.frame = 1;
		}
		menuSheetB.draw(g);
		// Screen 10 shows an actor sprite; the shop and the storage show their own pictures, told
		// apart by returnState.
		if (state == 10)
		{
			game.actorSlots[24].frame = 0;
			game.actorSlots[24].setPosition(10, 5);
			game.actorSlots[24].draw(g);
		}
		else if (state == 16 || state == 17 || state == 18)
		{
			if (returnState == 16)
			{
				menuSheetB.setPosition(10, 10);
				menuSheetB.frame = 3;
				menuSheetB.draw(g);
			}
			else
			{
				menuSheetB.setPosition(10, 10);
				menuSheetB.frame = 4;
				menuSheetB.draw(g);
			}
		}
		drawShadowText(g, state == 10 ? strings[89] : strings[90], 89, 11, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[91] + BattleEngine.coins, 89, 190, Graphics.HCENTER | Graphics.BOTTOM, 13413899, 0);
		drawShadowText(g, strings[60], 177, 208, Graphics.RIGHT | Graphics.BOTTOM, 13413899, 0);
		// The list is drawn from handScroll on the left, the inventory from storeCol on the right.
		paintCardRow(handCards, handScroll, 10, false, g);
		paintCardRow(game.itemSlots, storeCol, 140, true, g);
		// cardData is pointed at the selected card again on every paint.
		if (onListSide)
		{
			cardData = handCards[handScroll + listCursor];
			cardEffects = handEffects[handScroll + listCursor];
			cardValues = handValues[handScroll + listCursor];
		}
		else
		{
			cardData = game.itemSlots[storeCol + storeRow];
			cardEffects = game.entryKinds[storeCol + storeRow];
			cardValues = game.entryLevels[storeCol + storeRow];
		}
		if (cardData[0] != -1)
		{
			paintCardDetail(g);
			// The price line appears on the shop and storage screens for tradeable cards, using
			// cardValue as last computed.
			if (state != 10 && cardData[0] < 7 && !game.matchesHeaderTwo(cardData))
			{
				messageY += 11;
				g.drawString(strings[92] + cardValue, 88, messageY, Graphics.HCENTER | Graphics.TOP);
			}
			if (state == 10)
			{
				drawShadowText(g, strings[93], 1, 208, Graphics.LEFT | Graphics.BOTTOM, 13413899, 0);
			}
			else if (cardData[0] <= 6 && !game.matchesHeaderTwo(cardData))
			{
				drawShadowText(g, strings[94], 1, 208, Graphics.LEFT | Graphics.BOTTOM, 13413899, 0);
				if (cardData[0] <= 1 && !onListSide && state == 16)
				{
					drawShadowText(g, strings[143], 88, 30, Graphics.HCENTER | Graphics.TOP, 5308240, 0);
				}
			}
		}
		g.setColor(13413899);
		if (onListSide)
		{
			g.drawRect(8, 63 + 37 * listCursor, 33, 34);
		}
		else
		{
			// empty slots are skipped when the row is drawn
			int row = storeRow;
			// The drawn row is storeRow less the empty slots above it in the window, since
			// paintCardRow skips them.
			if (storeRow > 0 && game.itemSlots[storeCol][0] == -1)
			{
				row--;
			}
			if (storeRow > 1 && game.itemSlots[storeCol + 1][0] == -1)
			{
				row--;
			}
			g.drawRect(138, 63 + 37 * row, 33, 34);
		}
		if (onListSide)
		{
			if (handScroll > 0)
			{
				spriteArrow.setPosition(20, 50);
				if (repeatLeft > 0)
				{
					spriteArrow.frame = 6;
				}
				else
				{
					spriteArrow.frame = 4;
				}
				spriteArrow.draw(g);
			}
			if (handScroll < handCount - 3)
			{
				spriteArrow.setPosition(20, 173);
				if (repeatRight > 0)
				{
					spriteArrow.frame = 7;
				}
				else
				{
					spriteArrow.frame = 5;
				}
				spriteArrow.draw(g);
			}
		}
		else
		{
			if (storeCol > 0)
			{
				spriteArrow.setPosition(150, 50);
				if (repeatLeft > 0)
				{
					spriteArrow.frame = 6;
				}
				else
				{
					spriteArrow.frame = 4;
				}
				spriteArrow.draw(g);
			}
			// The down arrow shows while the window can still move, the same limit handleCardInput
			// uses.
			if (storeCol < game.bagSize + 4)
			{
				spriteArrow.setPosition(150, 173);
				if (repeatRight > 0)
				{
					spriteArrow.frame = 7;
				}
				else
				{
					spriteArrow.frame = 5;
				}
				spriteArrow.draw(g);
			}
		}
	}

	// draws a '/' separated text, one line per part
	public void paintDescription(Graphics g, String description)
	{
		int index = 0;
		messageY += 6;
		do
		{
			// Each pass collects characters up to a '/' or the end, so "ab/cd" gives "ab" and then
			// "cd".
			char c = description.charAt(index++);
			String line = "";
			for (; c != '/'; c = description.charAt(index++))
			{
				line = line + c;
				if (index >= description.length())
				{
					break;
				}
			}
			// Lines are 11 pixels apart, with 6 extra pixels before and after the block.
			messageY += 11;
			g.drawString(line, 89, messageY, Graphics.HCENTER | Graphics.TOP);
		}
		while (index < description.length());
		messageY += 6;
	}

	public void paintCardDetail(Graphics g)
	{
		// Writes the card's lines from messageY downwards, moving it for each line; callers set
		// messageY first.
		itemTitle = null;
		switch (cardData[0])
		{
			case 0:
				g.setColor(rarityColors[cardData[4]]);
				// Weapon name: ids below 4 take a prefix and materials 0-7, other ids a suffix and
				// materials 8-15, then the part name.
				g.drawString((cardData[1] < 4 ? prefixNames[cardData[2]] : suffixNames[cardData[2]]) + " "
					+ (cardData[1] < 4 ? materialNames[cardData[3]] : materialNames[cardData[3] + 8]) + " " + partNames[cardData[1]],
					88, messageY, Graphics.HCENTER | Graphics.TOP);
				if (game.matchesHeaderTwo(cardData))
				{
					// colorPhase is stepped on every paint, so this label changes colour from
					// frame to frame; such a weapon shows only its name and this label.
					g.setColor(colorPhase);
					colorPhase += 0x60000;
					colorPhase |= 0x90b000;
					messageY += 15;
					g.drawString(strings[160], 88, messageY, Graphics.HCENTER | Graphics.TOP);
					return;
				}
				if (game.matchesHeaderOne(cardData))
				{
					g.setColor(colorPhase);
					colorPhase += 0x60000;
					colorPhase |= 0x90b000;
					messageY += 15;
					g.drawString(strings[167], 88, messageY, Graphics.HCENTER | Graphics.TOP);
					messageY += 4;
					g.setColor(rarityColors[cardData[4]]);
				}
				messageY += 11;
				g.drawString(strings[95] + cardData[5] + " - " + cardData[6], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				messageY += 11;
				// Quality names start at field 7 equal to 3.
				g.drawString(strings[96] + qualityNames[cardData[7] - 3], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				// A durability of 0 is shown in red.
				if (cardData[9] == 0)
				{
					g.setColor(16711680);
				}
				messageY += 11;
				g.drawString(strings[127] + (cardData[9] & 0xff), 88, messageY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 1:
				g.setColor(rarityColors[cardData[4]]);
				itemTitle = modNames[cardData[2]];
				// Shield ids below 2 with field 3 under 5 take a size name, others a material
				// name.
				if (cardData[1] < 2 && cardData[3] < 5)
				{
					itemTitle = itemTitle + " " + sizeNames[cardData[3]];
				}
				else
				{
					itemTitle = itemTitle + " " + materialNames[cardData[3]];
				}
				g.drawString(itemTitle + " " + typeNames[cardData[1]], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				if (game.matchesHeaderThree(cardData))
				{
					g.setColor(colorPhase);
					colorPhase += 0x60000;
					colorPhase |= 0x90b000;
					messageY += 15;
					g.drawString(strings[183], 88, messageY, Graphics.HCENTER | Graphics.TOP);
					messageY += 4;
					g.setColor(rarityColors[cardData[4]]);
				}
				messageY += 11;
				g.drawString(strings[128] + cardData[5], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				if (cardData[9] == 0)
				{
					g.setColor(16711680);
				}
				messageY += 11;
				g.drawString(strings[127] + (cardData[9] & 0xff), 88, messageY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 2:
				g.setColor(rarityColors[cardData[4]]);
				g.drawString(strings[50], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 3:
				g.setColor(rarityColors[cardData[4]]);
				g.drawString(strings[51], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 4:
				g.setColor(rarityColors[0]);
				g.drawString(tierNames[cardData[1]] + strings[46], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				// Kind 4 descriptions are strings 189 onwards, one per id; kind 6 ones start at
				// 192.
				paintDescription(g, strings[189 + cardData[1]]);
				break;
			case 5:
				g.setColor(rarityColors[0]);
				g.drawString(strings[52], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				paintDescription(g, strings[201]);
				break;
			case 6:
			{
				g.setColor(rarityColors[0]);
				g.drawString(classNames[cardData[1]] + strings[47], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				int textIndex = 192 + cardData[1];
				// Id 4 has its own text for the mage.
				if (cardData[1] == 4 && !BattleEngine.swordsman)
				{
					textIndex = 200;
				}
				paintDescription(g, strings[textIndex]);
				break;
			}
			case 7:
				g.setColor(rarityColors[1]);
				g.drawString(weaponNames[cardData[1]], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 8:
				g.setColor(rarityColors[3]);
				g.drawString(itemNames[cardData[1]], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 10:
				g.setColor(rarityColors[3]);
				g.drawString(strings[168], 88, messageY, Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				break;
		}
		// gear that only one of the two characters can use
		if (cardData[0] == 0 && cardData[1] >= 4 || cardData[0] == 1 && cardData[1] <= 1)
		{
			messageY += 11;
			// Text 115 marks gear only the mage uses, red for the swordsman; text 116 marks the
			// reverse, red for the mage.
			g.setColor(BattleEngine.swordsman ? 16711680 : rarityColors[cardData[4]]);
			g.drawString(strings[115], 88, messageY, Graphics.HCENTER | Graphics.TOP);
		}
		else if ((cardData[0] == 0 && cardData[1] < 4 || cardData[0] == 1 && cardData[1] > 1) && !game.matchesHeaderOne(cardData))
		{
			messageY += 11;
			g.setColor(!BattleEngine.swordsman ? 16711680 : rarityColors[cardData[4]]);
			g.drawString(strings[116], 88, messageY, Graphics.HCENTER | Graphics.TOP);
		}
		// Kinds below 4 list the required level, red if above the hero's, for weapons and shields
		// without special headers, then every effect with its level.
		if (cardData[0] < 4)
		{
			if (cardData[0] < 2 && !game.matchesHeaderOne(cardData) && !game.matchesHeaderTwo(cardData) && !game.matchesHeaderThree(cardData))
			{
				messageY += 11;
				if (cardData[8] > BattleEngine.level)
				{
					g.setColor(16711680);
				}
				else
				{
					g.setColor(rarityColors[cardData[4]]);
				}
				g.drawString(strings[98] + cardData[8], 88, messageY, Graphics.HCENTER | Graphics.TOP);
			}
			g.setColor(rarityColors[cardData[4]]);
			if (cardData[4] > 0)
			{
				for (int n = 0; n < cardEffects.length; n++)
				{
					messageY += 11;
					// For the mage, effect 1 uses the last effect name,
					// matching that character's different stat 1 label on the status screen.
					if (cardEffects[n] == 1 && !BattleEngine.swordsman)
					{
						g.drawString(effectNames[effectNames.length - 1] + cardValues[n], 88, messageY, Graphics.HCENTER | Graphics.TOP);
					}
					else
					{
						g.drawString(effectNames[cardEffects[n]] + cardValues[n], 88, messageY, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		}
	}

	public void paintSunburst(Graphics g)
	{
		this.sunPhase++;
		if (this.sunPhase > 200)
		{
			this.sunPhase = 0;
		}
		int radius = this.sunPhase;
		for (int n = 0; n < 4; n++)
		{
			radius -= 50;
			if (radius < 0)
			{
				radius = 200 + radius;
			}
			g.setColor(255, 155 - (radius >> 1), 0);
			g.drawArc(-radius, -radius, radius << 1, radius << 1, 270, 360);
			g.drawArc(176 - radius, -radius, radius << 1, radius << 1, 180, 270);
			g.drawArc(-radius, 208 - radius, radius << 1, radius << 1, 0, 90);
			g.drawArc(176 - radius, 208 - radius, radius << 1, radius << 1, 90, 180);
			if ((n & 1) == 0)
			{
				g.drawArc(88 - radius, 104 - radius, radius << 1, radius << 1, 0, 360);
			}
			else if (n == 1)
			{
				g.drawLine(88 + radius * 8 / 10, 104 - (radius >> 1), 88 - radius * 8 / 10, 104 - (radius >> 1));
				g.drawLine(88 + radius * 8 / 10, 104 - (radius >> 1), 88, 104 + radius);
				g.drawLine(88 - radius * 8 / 10, 104 - (radius >> 1), 88, 104 + radius);
			}
			else
			{
				g.drawLine(88 + radius * 8 / 10, 104 + (radius >> 1), 88 - radius * 8 / 10, 104 + (radius >> 1));
				g.drawLine(88 + radius * 8 / 10, 104 + (radius >> 1), 88, 104 - radius);
				g.drawLine(88 - radius * 8 / 10, 104 + (radius >> 1), 88, 104 - radius);
			}
		}
	}

	public void paintDialog(Graphics g)
	{
		// The text depends on the state: 18 is the trade question with its price, 19 the overwrite
		// question, 20 and 21 full notices, 22 too few coins and 29 the quit question. Questions
		// show yes and no with the chosen one in white; notices show a single button.
		g.setColor(4535825);
		g.fillRect(35, 70, 110, 100);
		g.setColor(16733184);
		g.drawRect(35, 70, 110, 100);
		g.setFont(boldFont);
		if (state == 18)
		{
			g.drawString(onListSide ? strings[99] : strings[100], 88, 100, Graphics.HCENTER | Graphics.TOP);
			g.drawString(cardValue + strings[91], 88, 120, Graphics.HCENTER | Graphics.TOP);
		}
		else if (state == 19)
		{
			g.drawString(strings[101], 88, 100, Graphics.HCENTER | Graphics.TOP);
		}
		else if (state != 20 && state != 21)
		{
			if (state == 22)
			{
				g.drawString(strings[104], 88, 100, Graphics.HCENTER | Graphics.TOP);
			}
			else if (state == 29)
			{
				g.drawString(strings[123], 88, 100, Graphics.HCENTER | Graphics.TOP);
			}
		}
		else
		{
			itemTitle = "";
			g.drawString(state == 20 ? strings[59] : strings[102], 88, 100, Graphics.HCENTER | Graphics.TOP);
			g.drawString(strings[103], 88, 120, Graphics.HCENTER | Graphics.TOP);
		}
		if (state != 20 && state != 21 && state != 22)
		{
			if (state == 29)
			{
				g.setColor(confirmYes ? 16777215 : 13413899);
				g.drawString(strings[106], 50, 150, Graphics.LEFT | Graphics.TOP);
				g.setColor(confirmYes ? 13413899 : 16777215);
				g.drawString(strings[107], 130, 150, Graphics.RIGHT | Graphics.TOP);
			}
			else
			{
				g.setColor(confirmYes ? 16777215 : 13413899);
				g.drawString(strings[106], 50, 150, Graphics.LEFT | Graphics.TOP);
				g.setColor(confirmYes ? 13413899 : 16777215);
				g.drawString(strings[107], 130, 150, Graphics.RIGHT | Graphics.TOP);
			}
		}
		else
		{
			g.setColor(16777215);
			g.drawString(strings[105], 88, 150, Graphics.HCENTER | Graphics.TOP);
		}
	}

	int maxUnlockedIndex()
	{
		// Highest open group of the current chapter, or 0 when none is open.
		int highest = 0;
		for (int n = 0; n < 4; n++)
		{
			if (unlocked[chapter - 1][n])
			{
				highest = n;
			}
		}
		return highest;
	}

	public void paintLevelSelect(Graphics g)
	{
		g.setColor(4535825);
		g.fillRect(40, 80, 100, 90);
		g.setColor(16733184);
		g.drawRect(40, 80, 100, 90);
		g.setFont(boldFont);
		// Only groups from the highest open one are listed, and the cursor is pulled up to it;
		// each entry sits lowest * 15 / 2 pixels above its usual place, centring the shorter list.
		int lowest = maxUnlockedIndex();
		if (cursor < lowest)
		{
			cursor = lowest;
		}
		for (int n = lowest; n < 4; n++)
		{
			// Rows off the cursor are grey; the cursor row is light when open and dim when closed.
			if (cursor != n)
			{
				g.setColor(7894302);
			}
			else if (unlocked[chapter - 1][n])
			{
				g.setColor(13413899);
			}
			else
			{
				g.setColor(9473626);
			}
			g.drawString(strings[54] + (n * 3 + 1), 90, 90 + n * 15 - lowest * 15 / 2, Graphics.HCENTER | Graphics.TOP);
		}
		if (cursor != 4)
		{
			g.setColor(7894302);
		}
		else
		{
			g.setColor(13413899);
		}
		g.drawString(strings[122], 90, 150, Graphics.HCENTER | Graphics.TOP);
	}

	public void paintNameEntry(Graphics g)
	{
		g.setColor(3484174);
		g.fillRect(0, 0, 176, 208);
		g.setColor(13413899);
		g.setFont(defaultFont);
		drawShadowText(g, strings[111], 88, 10, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[112], 88, 168, Graphics.HCENTER | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[113], 2, 188, Graphics.LEFT | Graphics.TOP, 13413899, 0);
		drawShadowText(g, strings[122], 175, 188, Graphics.RIGHT | Graphics.TOP, 13413899, 0);
		g.drawImage(cornerLeft, 15, 29, 0);
		g.drawImage(cornerRight, 134, 29, 0);
		g.setColor(0);
		g.drawLine(47, 33, 133, 33);
		g.setColor(13743471);
		g.drawLine(47, 34, 133, 34);
		g.setColor(3747351);
		g.fillRect(47, 35, 99, 2);
		g.setColor(6573076);
		g.fillRect(47, 37, 99, 15);
		g.setColor(3747351);
		g.drawLine(47, 52, 133, 52);
		g.setColor(8939287);
		g.drawLine(47, 53, 133, 53);
		g.setColor(0);
		g.drawLine(47, 54, 133, 54);
		g.setColor(13743471);
		g.drawLine(47, 55, 133, 55);
		g.setColor(0);
		g.drawLine(47, 56, 133, 56);
		g.setColor(13413899);
		g.drawString(nameInput, 50, 53, Graphics.LEFT | Graphics.BOTTOM);
		// The 4 by 7 key grid matches state 6: cells 0-25 are letters, 26 deletes and 27 confirms.
		for (int row = 0; row < 4; row++)
		{
			for (int col = 0; col < 7; col++)
			{
				g.drawImage(buttonImage, 11 + 22 * col, 72 + row * 22, 0);
				g.setColor(13413899);
				g.setFont(boldFont);
				if (row == keyRow && col == keyCol)
				{
					g.setColor(16777215);
				}
				else
				{
					g.setColor(13413899);
				}
				if (row * 7 + col < 26)
				{
					g.drawChar((char) (65 + row * 7 + col), 22 + 22 * col, 76 + 22 * row, Graphics.HCENTER | Graphics.TOP);
				}
				else
				{
					if (row * 7 + col == 26)
					{
						g.drawString("<-", 22 + 22 * col, 76 + 22 * row, Graphics.HCENTER | Graphics.TOP);
					}
					if (row * 7 + col == 27)
					{
						g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						g.drawString(strings[105], 22 + 22 * col, 76 + 22 * row, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		}
	}

	// moves the cards of the list to the front and counts them
	public void compactHand()
	{
		handCount = 0;
		for (int dst = 0; dst < CARD_CAPACITY; dst++)
		{
			// An empty row takes the next filled row after it; the bytes are copied, the effect
			// arrays shared, and the source row marked empty.
			if (handCards[dst][0] == -1)
			{
				for (int src = dst + 1; src < CARD_CAPACITY; src++)
				{
					if (handCards[src][0] != -1)
					{
						System.arraycopy(handCards[src], 0, handCards[dst], 0, handCards[src].length);
						handEffects[dst] = handEffects[src];
						handValues[dst] = handValues[src];
						handCards[src][0] = -1;
						handCount++;
						break;
					}
				}
			}
			else
			{
				handCount++;
			}
		}
		// Kept at 3 or more so the scroll limit handCount - 3 never goes negative.
		if (handCount < 3)
		{
			handCount = 3;
		}
	}

	public static boolean takeCard(int kind, int id, boolean remove)
	{
		// Finds the first slot with that kind and id, records its field 3 in takenValue and, when
		// remove is set, empties it by marking field 0 only; handleAction calls it in a loop to
		// take every copy.
		for (int n = 0; n < 22; n++)
		{
			if (game.itemSlots[n][0] == kind && game.itemSlots[n][1] == id)
			{
				takenValue = game.itemSlots[n][3];
				if (remove)
				{
					game.itemSlots[n][0] = -1;
				}
				return true;
			}
		}
		return false;
	}

	public int indexOfCard(int kind, int id)
	{
		// Index of the first slot with that kind and id, or -1.
		for (int n = 0; n < 22; n++)
		{
			if (game.itemSlots[n][0] == kind && game.itemSlots[n][1] == id)
			{
				return n;
			}
		}
		return -1;
	}

	public boolean isInventoryEmpty()
	{
		// True only when all 22 slots are empty; handleCardInput checks it so its step down and
		// back up has a card to land on.
		for (int n = 0; n < 22; n++)
		{
			if (game.itemSlots[n][0] != -1)
			{
				return false;
			}
		}
		return true;
	}

	protected void hideNotify()
	{
		// When the canvas is hidden during play, the in-game menu (menu 4, state 3) opens, so play
		// waits there.
		if (state == 0)
		{
			game.activeBuilding = -1;
			menu.loadMenu(4);
			state = 3;
		}
		hidden = true;
	}

	protected void showNotify()
	{
		hidden = false;
	}

	/**
	 * Runs on the event thread and only records the key for the game thread. The negative device
	 * codes map like the digit keys that share each command. Fire and the left soft key also set
	 * actionPressed; the right soft key does so only on the equipment screen.
	 */
	protected void keyPressed(int key)
	{
		inputPending = true;
		command = 0;
		switch (key)
		{
			case -7:
				command = 33;
				if (state == 9)
				{
					actionPressed = true;
				}
				break;
			case -6:
				command = 32;
				actionPressed = true;
				break;
			case -5:
			case KEY_NUM5:
				command = 16;
				actionPressed = true;
				break;
			case -4:
			case KEY_NUM6:
				command = 4;
				break;
			case -3:
			case KEY_NUM4:
				command = 3;
				break;
			case -2:
			case KEY_NUM8:
				command = 2;
				break;
			case -1:
			case KEY_NUM2:
				command = 1;
				break;
			case KEY_POUND:
				command = 10;
				break;
			case KEY_STAR:
				command = 11;
				break;
			case KEY_NUM0:
				command = 9;
				break;
			case KEY_NUM1:
				command = 5;
				break;
			case KEY_NUM3:
				command = 6;
				break;
			case KEY_NUM7:
				command = 7;
				break;
			case KEY_NUM9:
				command = 8;
				break;
			default:
				break;
		}
		// the unlock sequence enables the other cheat codes
		if (key == codeSeqF[codePosF])
		{
			codePosF++;
			if (codePosF >= codeSeqF.length)
			{
				codePosF = 0;
				cheatEnabled = true;
				cheatsOnTimer = 20;
			}
		}
		else
		{
			codePosF = 0;
		}
		if (cheatEnabled)
		{
			// Sequence A, only in a dungeon, advances to the next level while level is below 10,
			// through the load state 7.
			if (state == 0 && !BattleEngine.inTown)
			{
				if (key == codeSeqA[codePosA])
				{
					codePosA++;
					if (codePosA >= codeSeqA.length)
					{
						codePosA = 0;
						if (level < 10)
						{
							game.fromEntrance = true;
							game.saveLevelState();
							game.nextLevel();
							state = 7;
						}
					}
				}
				else
				{
					codePosA = 0;
				}
			}
			// Sequence B, during play, sells everything, encodes the save code and starts the
			// countdown that leads to the ending page.
			if (state == 0)
			{
				if (key == codeSeqB[codePosB])
				{
					codePosB++;
					if (codePosB >= codeSeqB.length && cheatEnabled)
					{
						codePosB = 0;
						addAllSellValues();
						encodeSave();
						messageY = 42;
						state = 27;
						inputPending = false;
						achievements[8][1] = true;
					}
				}
				else
				{
					codePosB = 0;
				}
			}
			// Sequence C toggles cheatToggle, D fills experience up to the current level's table
			// value, and E adds 100000 coins.
			if (key == codeSeqC[codePosC])
			{
				codePosC++;
				if (codePosC >= codeSeqC.length)
				{
					codePosC = 0;
					cheatToggle = !cheatToggle;
				}
			}
			else
			{
				codePosC = 0;
			}
			if (key == codeSeqD[codePosD])
			{
				codePosD++;
				if (codePosD >= codeSeqD.length)
				{
					codePosD = 0;
					BattleEngine.experience = game.experienceTable[BattleEngine.level - 1];
				}
			}
			else
			{
				codePosD = 0;
			}
			if (key == codeSeqE[codePosE])
			{
				codePosE++;
				if (codePosE >= codeSeqE.length)
				{
					codePosE = 0;
					BattleEngine.coins += 100000;
				}
			}
			else
			{
				codePosE = 0;
			}
		}
		// A direction key during play moves moveMode from 1 to 2; keyReleased puts it back.
		if (state == 0 && command >= 1 && command <= 8 && BattleEngine.moveMode == 1)
		{
			BattleEngine.moveMode++;
		}
	}

	protected void keyReleased(int key)
	{
		// During play a release either ends moveMode 2 or resets holdCounter and records the last
		// command.
		if (state == 0)
		{
			if (BattleEngine.moveMode == 2)
			{
				BattleEngine.moveMode = 1;
			}
			else
			{
				holdCounter = 0;
				lastCommand = command;
			}
		}
		// Only fire keys clear actionPressed, while any release clears inputPending.
		if (key == KEY_NUM5 || key == -6 || key == -5)
		{
			actionPressed = false;
		}
		inputPending = false;
	}

	public void randomizeStats()
	{
		// All five stats start at 6 and ten points go to random stats still below 10, so they
		// total 40; the loop ends because five stats can hold up to 50. Stat 4 is then doubled and
		// health set to it, so 8 becomes 16.
		BattleEngine.stats[0] = 6;
		BattleEngine.stats[1] = 6;
		BattleEngine.stats[2] = 6;
		BattleEngine.stats[3] = 6;
		BattleEngine.stats[4] = 6;
		int pointsLeft = 10;
		while (pointsLeft > 0)
		{
			int stat = BattleEngine.randomInt(5);
			if (BattleEngine.stats[stat] < 10)
			{
				BattleEngine.stats[stat]++;
				pointsLeft--;
			}
		}
		BattleEngine.stats[4] *= 2;
		BattleEngine.health = BattleEngine.stats[4];
	}

	private void loadStrings()
	{
		// Any failure ends reading silently and leaves the remaining entries null.
		try
		{
			// "hlp" has no leading slash, so Class.getResourceAsStream resolves it against this
			// class's package; its first byte, read unsigned, is the number of strings.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("hlp"));
			int count = in.readByte() & 0xff;
			strings = new String[count];
			int n = 0;
			do
			{
				strings[n] = in.readUTF();
			}
			while (++n < count);
			in.close();
			System.gc();
			in = new DataInputStream(getClass().getResourceAsStream("/hlp_name"));
			// The first byte of the name file is skipped; the names follow in the order of these
			// loops.
			in.readByte();
			for (n = 0; n < 5; n++)
			{
				itemNames[n] = in.readUTF();
			}
			for (n = 0; n < 8; n++)
			{
				partNames[n] = in.readUTF();
			}
			for (n = 0; n < 8; n++)
			{
				prefixNames[n] = in.readUTF();
			}
			for (n = 0; n < 3; n++)
			{
				suffixNames[n] = in.readUTF();
			}
			for (n = 0; n < 4; n++)
			{
				typeNames[n] = in.readUTF();
			}
			for (n = 0; n < 6; n++)
			{
				modNames[n] = in.readUTF();
			}
			for (n = 0; n < 8; n++)
			{
				materialNames[n] = in.readUTF();
			}
			for (n = 0; n < 5; n++)
			{
				sizeNames[n] = in.readUTF();
			}
			for (n = 0; n < 4; n++)
			{
				classNames[n] = in.readUTF();
			}
			for (n = 0; n < 5; n++)
			{
				tierNames[n] = in.readUTF();
			}
			for (n = 0; n < 8; n++)
			{
				weaponNames[n] = in.readUTF();
			}
			// four unused entries
			for (n = 0; n < 4; n++)
			{
				in.readUTF();
			}
			for (n = 0; n < 13; n++)
			{
				effectNames[n] = in.readUTF();
			}
			for (n = 0; n < 5; n++)
			{
				qualityNames[n] = in.readUTF();
			}
			// The second halves of classNames and materialNames come last in the file.
			classNames[4] = in.readUTF();
			classNames[5] = in.readUTF();
			classNames[6] = in.readUTF();
			classNames[7] = in.readUTF();
			for (n = 8; n < 16; n++)
			{
				materialNames[n] = in.readUTF();
			}
			in.close();
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	// maps a 6 bit value, xored with a key, to a letter of the save code
	public static char encodeChar(int value, int key)
	{
		// value xor key picks one of 64 letters: 0-25 'A'-'Z', 26-51 'a'-'z', 52-61 '0'-'9', then
		// 62 '#' and 63 '$'. Inputs below 64 keep the code in that range.
		int code = value ^ key;
		char letter;
		if (code <= 25)
		{
			letter = (char) (65 + code);
		}
		else if (code <= 51)
		{
			letter = (char) (97 + code - 26);
		}
		else if (code <= 61)
		{
			letter = (char) (48 + code - 52);
		}
		else
		{
			letter = (char) (35 + code - 62);
		}
		return letter;
	}

	public static void encodeSave()
	{
		// Nine bytes: level, the five stats and rank halved, and coins in hundreds split into two
		// base-64 digits. Coins are capped at 400000 in BattleEngine itself, so the high digit
		// stays at most 62; 123456 coins become 1234 hundreds, stored as 19 and 18.
		byte[] data = new byte[9];
		int checksum = 0;
		data[0] = BattleEngine.level;
		data[1] = (byte) (BattleEngine.stats[0] / 2);
		data[2] = (byte) (BattleEngine.stats[1] / 2);
		data[3] = (byte) (BattleEngine.stats[2] / 2);
		data[4] = (byte) (BattleEngine.stats[3] / 2);
		data[5] = (byte) (BattleEngine.stats[4] / 2);
		data[6] = (byte) (BattleEngine.rank / 2);
		if (BattleEngine.coins > 400000)
		{
			BattleEngine.coins = 400000;
		}
		data[7] = (byte) (BattleEngine.coins / 100 / 64);
		data[8] = (byte) (BattleEngine.coins / 100 % 64);
		saveLen = 0;
		for (int n = 0; n < data.length; n++)
		{
			checksum += data[n];
		}
		// each letter is keyed with the previous one
		for (int n = 0; n < data.length; n++)
		{
			// The first letter uses key 22 and each later one the previous letter's code modulo
			// 64, so a decoder has to follow the same chain; level 5 gives 5 ^ 22 = 19, the letter
			// 'T'.
			saveChars[saveLen] = encodeChar(data[n], n > 0 ? saveChars[saveLen - 1] % 64 : 22);
			saveLen++;
		}
		// The check letter is the plain byte sum modulo 64, keyed with 22.
		saveChars[saveLen] = encodeChar(checksum % 64, 22);
		saveLen++;
	}

	// decodes a tiled 4 bit image into the pixel buffer
	public void loadTileMap(String fileName)
	{
		if (fileName == "/tbg_m.tbg")
		{
			mapMode = true;
		}
		else
		{
			mapMode = false;
		}
		// loading stays false while the buffers are rebuilt, so paint skips the half-built image;
		// it is set true at the end even when reading fails.
		loading = false;
		try
		{
			pixels = null;
			palettes = null;
			tilePixels = null;
			tileMap = null;
			System.gc();
			InputStream in = getClass().getResourceAsStream(fileName);
			// Header: one skipped byte, then the width and height in tiles as big-endian 16 bit
			// values, a skipped byte, the palette count, a skipped byte, the tile count and one
			// more skipped byte.
			in.read();
			int tilesWide = (in.read() << 8) + in.read();
			int tilesHigh = (in.read() << 8) + in.read();
			tileMap = new byte[tilesWide * tilesHigh * 2];
			in.read();
			int paletteCount = (in.read() << 8) + in.read();
			in.read();
			int tileCount = (in.read() << 8) + in.read();
			tilePixels = new byte[tileCount << 5];
			tilePalette = new byte[tileCount];
			in.read();
			// Each palette holds 16 colours of two bytes, high byte first.
			palettes = new short[paletteCount][16];
			for (int p = 0; p < paletteCount; p++)
			{
				for (int c = 0; c < 16; c++)
				{
					palettes[p][c] = (short) ((in.read() << 8) + in.read());
				}
			}
			System.gc();
			// Then come one palette index per tile, 32 bytes per tile (8 rows of 4 bytes, two 4
			// bit pixels per byte) and two bytes per map cell.
			new DataInputStream(in).readFully(tilePalette, 0, tileCount);
			new DataInputStream(in).readFully(tilePixels, 0, tileCount << 5);
			new DataInputStream(in).readFully(tileMap);
			in.close();
			System.gc();
			// The image is built line by line: for each tile row and each of its 8 pixel lines,
			// every tile across adds 8 pixels, so a map 12 tiles wide gives 96 pixels per line.
			pixels = new short[tilesWide * 8 * tilesHigh * 8];
			int pixelIndex = 0;
			for (int ty = 0; ty < tilesHigh; ty++)
			{
				for (int line = 0; line < 8; line++)
				{
					for (int tx = 0; tx < tilesWide; tx++)
					{
						int cell = ty * tilesWide + tx;
						int tile = ((tileMap[cell * 2] & 0xff) << 8) + (tileMap[2 * cell + 1] & 0xff);
						for (int pair = 0; pair < 4; pair++)
						{
							// The high nibble is the left pixel of each pair; both are looked up
							// in the tile's own palette.
							pixels[pixelIndex++] = palettes[tilePalette[tile]][(tilePixels[tile * 32 + 4 * line + pair] & 0xff) >> 4];
							pixels[pixelIndex++] = palettes[tilePalette[tile]][tilePixels[tile * 32 + 4 * line + pair] & 0xf];
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		loading = true;
		System.gc();
	}
}
