import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class BattleEngine
{
	public static boolean nbonus;

	public static byte spiral_stairs = 1;

	static short[][] coordTable = {{200,215,342,805},
                                {90,373,224,134},
                                {230,425,25,855},
                                {825,115,55,246},
                                {455,550,247,225},
                                {463,388,71,255}};

	static byte[] iggy = new byte[6];

	static boolean octopus = false;

	static int board[] = {75,100,125};
	static int ultima[] = {50,100,150};

	public static int creep_count = 0;
	public static boolean musicOn = false;

	public static long experience = 0;

	public static short best_time[] = new short[20];

	public static int health = 0;
	public static int health2 = 0;
	public static int coins = 0;
	public static int nbrJ = 0;

	public static int[] stats = new int[5];
	public static byte mode2 = 0;

	public static byte level = 1;

	public static byte frame_sleep = 5;

	public static byte jj = 0;
	public static byte accuracy = 0;
	public static byte armourType = 0;
	public static byte byteMode = 0;

	public static byte baseAttack = 0;

	public static byte armourClass = 2;

	public static byte gameMode = 1;

	public static byte weaponType = 1;

	public static byte armor = 1;

	public static boolean nbonus7 = false;

	public static boolean nbonus6 = false;

	public static boolean finished = false;
	public static boolean canContinue = false;

	public static byte cursorIndex = -1;

	public static short actionTimer = 0;

	public static int creep_delay = 0;

	public Sprite laserGun = null;
	public Sprite staff = null;

	public int[] xp_table = new int[100];

	public boolean flagged = false;

	public byte myType2 = 0;

	public Sprite player = null;
	public Sprite sword = null;

	public Image fog_v = null;
	public Image fog_h = null;

	int mode = 0;
	boolean checked;
	boolean drop;
	boolean wd = false;
	int minutes;

	byte myType = 25;
	int remote_status = 0;
	byte physical_attack = 0;
	byte physical_move = 12;
	byte move2 = 0;

	byte move = 0;

	static boolean canFlip = true;
	public static boolean nbonus5 = false;

	static int viggy[] = {28,49,65,77,86,93,98,102};
	static int silver[] = {40,70,102};
	static int barrage[] = {36,60,76,87,94,99};

	static byte ignar[][] = new byte[8][8];

	static byte reactor[][] = new byte[8][8];

	static short numbers[] = new short[11];

	static int xuehua[] = {4,5,6,5,4,5,4,6};
	static byte bullets2[][] = new byte[4][8];

	static short bullets[] = new short[6];

	int levelUpFlag = 0;
	boolean hasChanged = false;
	boolean attacking2 = false;

	static byte markerIndex = -1;
	static byte targetIndex = -1;

	int[][] slotData = new int[40][15];
	int[] slotValues = new int[40];

	static Random random = new Random();

	Sprite[] sprites = new Sprite[50];
	Sprite[] auxSprites = new Sprite[8];

	boolean visible = true;

	static short demon_x = 0;
	static short demon_y = 0;

	int selectedIndex = -1;

	public short[] entityIds = new short[200];
	public byte[] entityTypes = new byte[200];
	public int[] posX = new int[200];
	public int[] posY = new int[200];
	public int[] targetX = new int[200];
	public int[] targetY = new int[200];
	public byte[] facing = new byte[200];
	public byte[] animFrame = new byte[200];
	public byte[] alive = new byte[200];
	public short[] hitPoints = new short[200];
	public byte[] attackPending = new byte[200];
	public byte[] entityState = new byte[200];
	public int[] entityParam = new int[200];
	public byte[] animTimer = new byte[200];
	public byte[] energy = new byte[200];

	public final byte slotCount;
	public int[] savedCounts;
	public byte[][] savedTypes;
	public int[][] savedPosX;
	public int[][] savedPosY;
	public int[][] savedTargetX;
	public int[][] savedTargetY;
	public byte[][] savedFacing;
	public byte[][] savedAnimFrames;
	public byte[][] savedAlive;
	public short[][] savedHitPoints;
	public byte[][] savedAttackPending;
	public byte[][] savedStates;
	public int[][] savedParams;
	public byte[][] savedAnimTimers;
	public byte[][] savedEnergy;
	public byte[][][] savedItems;
	public byte[][][] savedStats;
	public byte[][] markerX;
	public byte[][] markerY;
	public byte[] markerCounts;
	public boolean[] flags;
	public byte[][] entityItems;
	public byte[][] entityStats;
	public byte[] infoKinds;
	public byte[] infoValues;
	public byte[] infoStates;
	byte[][][] weaponColl;
	byte[] collA;
	byte[] collB;
	public byte[][] itemSlots;
	public byte[][] entryKinds;
	public byte[][] entryLevels;
	public byte currentItem;
	public int selX;
	public int selY;
	public int selItem;
	int scrollX;
	int scrollY;
	int scrollStep;
	byte scrollDir;
	int viewX;
	int viewY;
	int viewW;
	int viewH;
	byte[] animLengths;
	short[][][] animFrames;
	byte[][] animProps;
	byte[] frameCounts;
	byte[] frameDelays;
	byte[] dirX;
	byte[] dirY;
	public byte[][] mapLayers;
	public byte[] mapBytes;
	public byte[] mapExtra;
	public short[][] mapShorts;
	byte[][] pathGrid;
	byte[][] visitGrid;
	byte[][] costGrid;
	byte[][] fogGrid;
	int firstSpawn;
	int lastSpawn;
	int spawnTimer;
	boolean ready;
	boolean paused;
	int entityCount;
	short lastX;
	short lastY;
	short lastValue;
	int elapsed;
	int counter;
	Image hudImage;
	Image frontImage;
	Image backImage;
	byte[] msgTypes;
	String[] messages;
	int[] msgX;
	int[] msgY;
	int[] msgTimers;
	public String[] heroNames;
	int[][] startPositions;
	static final int TAG = 7;
	static final int MIN_KIND = 1;
	static final int ITEM_COUNT = 4;
	static final int BASE_ATTACK = 25;
	static final int BASE_DEFENSE = 30;
	static final int CLASS_TAG = 7;
	static final int ALLY_TAG = 2;
	static final int WEAPON_TAG = 7;
	static final int CHEST_ATTACK = 16;
	static final int CHEST_KIND = 5;
	static final int CHEST_TAG = 3;
	int[] spriteOffsets;
	int scrollOffset;
	int animTick;
	boolean animDone;
	int touchX;
	int touchY;
	int touchDx;
	int touchDy;
	int dragX;
	int dragY;
	int dragState;
	static final int STEP = 4;
	int shakeX;
	int shakeY;
	public static int screenWidth;
	public static int screenHeight;
	int frameCounter;
	byte[] frameBuffer;
	byte[] backupSlot;
	byte[] argList;
	byte[] spareBuffer;

	public void clearEntry()
	{
		// The spawned entry is marked not alive straight away, so it holds an index but stays
		// inactive.
		int index = spawnEntity((byte) 45, (short) 780, (short) 580);
		alive[index] = 0;
	}

	public boolean matchesHeaderOne(byte[] header)
	{
		// Tests the fields that setupHeader writes. resetHeader also writes 1 at index 8 but
		// writes 5 at index 0, so it never matches. The header needs at least 9 entries.
		return header[0] == 0 && header[3] == 7 && header[4] == 2 && header[8] == 1;
	}

	public void setupHeader()
	{
		frameBuffer[0] = 0;
		frameBuffer[2] = (byte) (canFlip ? 5 : 2);
		// frameBuffer[1] indexes xuehua, which has 8 entries, so it must stay in 0..7. It must be
		// set before frameBuffer[7], which reads it.
		frameBuffer[1] = (byte) (canFlip ? randomInt(4) : randomInt(4) + 4);
		frameBuffer[3] = 7;
		frameBuffer[4] = 2;

		frameBuffer[6] = (byte) (25 + randomInt(4));
		frameBuffer[5] = (byte) (17 + randomInt(4));
		frameBuffer[7] = (byte) (randomInt(2) + xuehua[frameBuffer[1]]);
		frameBuffer[8] = 1;
		// Fresh arrays on every call. backupSlot holds kinds 1, 2, 3, 8, and argList holds the
		// matching level at the same index.
		backupSlot = new byte[4];
		argList = new byte[4];
		backupSlot[0] = 1;
		argList[0] = (byte) (1 + randomInt(3));
		backupSlot[1] = 2;
		argList[1] = (byte) (1 + randomInt(3));
		backupSlot[2] = 3;
		argList[2] = (byte) (1 + randomInt(3));
		backupSlot[3] = 8;
		argList[3] = (byte) (1 + randomInt(2));
		frameBuffer[9] = 100;

		placeEntity(lastSpawn, false);
	}

	public void resetHeader()
	{
		frameBuffer[0] = 5;
		frameBuffer[1] = 0;
		frameBuffer[2] = 0;
		frameBuffer[4] = 0;
		frameBuffer[3] = 0;
		frameBuffer[8] = 1;
		frameBuffer[9] = 2;
		placeEntity(0, false);
	}

	public void resetHeaderAlt()
	{
		frameBuffer[0] = 4;
		frameBuffer[2] = 0;
		frameBuffer[1] = 2;
		frameBuffer[4] = 0;
		frameBuffer[3] = 0;
		frameBuffer[8] = 1;
		frameBuffer[9] = 2;
		placeEntity(0, false);
	}

	public boolean matchesHeaderTwo(byte[] header)
	{
		// Matches exactly the values initFreeEntry writes into a slot.
		return header[0] == 0 && header[3] == 7 && header[4] == 2 && header[6] == 30 && header[5] == 25 && header[8] == 2;
	}

	public void initFreeEntry()
	{
		// clearCounts runs even when no free slot is found.
		clearCounts();
		// Only slots 7..21 are searched. Fills the first slot marked -1 and stops. If none is
		// free, nothing else changes.
		for(int i = 7; i < 22; i++)
		{
			if(itemSlots[i][0] == -1)
			{
				itemSlots[i][0] = 0;
				itemSlots[i][2] = (byte) (canFlip ? 5 : 2);
				itemSlots[i][1] = (byte) (canFlip ? 3 : 7);
				itemSlots[i][3] = 7;
				itemSlots[i][4] = 2;
				itemSlots[i][6] = 30;
				itemSlots[i][5] = 25;
				// Reads xuehua through frameBuffer[1], not through this slot's own index 1.
				itemSlots[i][7] = (byte) (randomInt(2) + xuehua[frameBuffer[1]]);
				itemSlots[i][8] = 2;
				itemSlots[i][9] = -6;
				int l = 3;
				entryKinds[i] = new byte[l];
				entryLevels[i] = new byte[l];
				entryKinds[i][0] = 1;
				entryLevels[i][0] = (byte) (1 + randomInt(3));
				entryKinds[i][1] = 2;
				entryLevels[i][1] = (byte) (1 + randomInt(3));
				entryKinds[i][2] = 3;
				entryLevels[i][2] = (byte) (1 + randomInt(3));
				return;
			}
		}
	}

	public boolean matchesHeaderThree(byte[] arr)
	{
		// Matches exactly the values initEntry writes into a slot.
		return (arr[0] == 1 && arr[2] == 5 && arr[3] == 7 && arr[5] == 16 && arr[4] == 3 && arr[8] == 3);
	}

	public void initEntry(int i)
	{
		itemSlots[i][0] = 1;
		itemSlots[i][2] = 5;
		// Stored as a byte, so values of 128 and up wrap. For example, 150 reads back as -106
		// unless masked with 0xFF.
		itemSlots[i][9] = (byte) (150 + randomInt(50));
		itemSlots[i][6] = 0;
		itemSlots[i][3] = 7;
		itemSlots[i][4] = 3;
		itemSlots[i][8] = 3;
		int l = 2;
		entryKinds[i] = new byte[l];
		entryLevels[i] = new byte[l];
		entryKinds[i][0] = 2;
		entryLevels[i][0] = (byte) (2 + randomInt(3));
		entryKinds[i][1] = 4;
		entryLevels[i][1] = (byte) (4 + randomInt(3));

		// Both branches set index 5 to 16; only index 1 differs.
		if(canFlip)
		{
			itemSlots[i][1] = 2;
			itemSlots[i][5] = 16;
		}
		else
		{
			itemSlots[i][1] = 0;
			itemSlots[i][5] = 16;
		}
	}

	public void initPlayerEntry()
	{
		itemSlots[0][0] = 0;
		itemSlots[0][9] = GameCanvas.rollStartCash();
		itemSlots[0][4] = 0;
		itemSlots[0][8] = 1;
		if(canFlip)
		{
			itemSlots[0][1] = 0;
			itemSlots[0][2] = 0;
			itemSlots[0][7] = 5;
			itemSlots[0][5] = 6;
			itemSlots[0][6] = 9;
			itemSlots[0][7] = (byte) (randomInt(2) + xuehua[itemSlots[0][1]]);
		}
		else
		{
			itemSlots[0][1] = 5;
			itemSlots[0][2] = 0;
			itemSlots[0][7] = 6;

			// Index 3 is not set here, so the table lookup uses whatever that slot already holds.
			itemSlots[0][5] = ignar[itemSlots[0][1]][itemSlots[0][3]];
			// Scales by a percentage from numbers. With index 1 = 5 and index 2 = 0 this reads
			// numbers[8], so a base of 20 with numbers[8] = 150 gives 30. The product is computed
			// as int before the byte cast.
			itemSlots[0][5] = (byte) (itemSlots[0][5] * numbers[itemSlots[0][2] + (itemSlots[0][1] < 4 ? 0 : 8)] / 100);
			itemSlots[0][6] = reactor[itemSlots[0][1]][itemSlots[0][3]];
			itemSlots[0][6] = (byte) (itemSlots[0][6] * numbers[itemSlots[0][2] + (itemSlots[0][1] < 4 ? 0 : 8)] / 100);
			itemSlots[0][7] = (byte) (randomInt(2) + xuehua[itemSlots[0][1]]);
		}
	}

	public void loadImages() {
      try
      {
        // Collecting garbage between loads keeps peak heap use lower while large images are
        // decoded.
        System.gc();

        fog_v = Image.createImage("/fog_v.png");
        System.gc();

        fog_h = Image.createImage("/fog_h.png");
        System.gc();

        InputStream stream = this.getClass().getResourceAsStream("/gameobj.res");

        // Sprites are read one after another from a single stream, so this order must match the
        // layout of gameobj.res.
        player = new Sprite(stream);
        sword = new Sprite(stream);

        for(int i=1; i<=13; i++)
        {
            sprites[i] = new Sprite(stream);
        }

        stream.close();
        stream = null;

        System.gc();
      }
      catch (Exception e) {
      }
  	}

	public void loadSprites() {
	      try
	      {
		      InputStream stream = this.getClass().getResourceAsStream("/gameobj2.res");

	        for(int i=14; i<=40; i++)
	        {
                 sprites[i] = new Sprite(stream);
	        }

	        // Slot 41 shares slot 40's sprite and is not read from the stream. Slots 0 and 48 are
	        // never filled here.
	        sprites[41] = sprites[40];
	        sprites[42] = new Sprite(stream);
		    sprites[43] = new Sprite(stream);
		    sprites[44] = new Sprite(stream);
		    sprites[45] = new Sprite(stream);
			sprites[46] = new Sprite(stream);
			sprites[47] = new Sprite(stream);

	        for(int i=0; i<8; i++)
	        {
	         auxSprites[i] = new Sprite(stream);
			}
	        laserGun = new Sprite(stream);
	        staff = new Sprite(stream);
	        sprites[49] = new Sprite(stream);

		     stream.close();
		     stream = null;
		     System.gc();

		     InputStream stream2 = this.getClass().getResourceAsStream("/collweapon.res");

		     // collweapon.res holds 16 records of 4 bytes, followed by collA and then collB.
		     for(int i=0; i < 4; i++)
			 {
		       for(int j=0; j< 4; j++)
		       {
		    	 stream2.read(weaponColl[i][j]);
		       }
			 }

		     stream2.read(collA);
		     stream2.read(collB);

		     stream2.close();
		     stream2 = null;

	 	     System.gc();

	     // -1 in column 0 marks a slot as free, which is what initFreeEntry looks for. Columns 5
	     // to 8 are not reset.
	     for(int x4 = 0 ; x4 < 22; x4++)
	     {
	      itemSlots[x4][0] = -1;
	      itemSlots[x4][1] = 0;
	      itemSlots[x4][2] = 0;
	      itemSlots[x4][4] = 0;
	      itemSlots[x4][3] = 0;
	      itemSlots[x4][9] = 0;
		 }

		 loadResources();
		 System.gc();

        hudImage = Image.createImage("/status.png");
        System.gc();

        frontImage = Image.createImage("/sword.png");
        System.gc();

        backImage = Image.createImage("/staff.png");
	      }
	      catch (Exception e) {
	      }
	  }

	public BattleEngine()
	{
		slotCount = 3;
		savedCounts = new int[3];
		savedTypes = new byte[3][];
		savedPosX = new int[3][];
		savedPosY = new int[3][];
		savedTargetX = new int[3][];
		savedTargetY = new int[3][];
		savedFacing = new byte[3][];
		savedAnimFrames = new byte[3][];
		savedAlive = new byte[3][];
		savedHitPoints = new short[3][];
		savedAttackPending = new byte[3][];
		savedStates = new byte[3][];
		savedParams = new int[3][];
		savedAnimTimers = new byte[3][];
		savedEnergy = new byte[3][];
		savedItems = new byte[3][][];
		savedStats = new byte[3][][];
		markerX = new byte[3][];
		markerY = new byte[3][];
		markerCounts = new byte[3];
		flags = new boolean[5];
		entityItems = new byte[200][];
		entityStats = new byte[200][];
		infoKinds = new byte[20];
		infoValues = new byte[20];
		infoStates = new byte[20];
		weaponColl = new byte[4][4][4];
		collA = new byte[4];
		collB = new byte[4];
		itemSlots = new byte[22][10];
		entryKinds = new byte[22][];
		entryLevels = new byte[22][];
		currentItem = 0;
		selX = -1;
		selY = -1;
		selItem = -1;
		animLengths = new byte[]{6, 4, 3, 4, 3, 7, 4, 5, 5, 5, 8, 4, 4};
		animFrames = new short[13][6][20];
		animProps = new byte[13][7];
		// frameCounts and frameDelays have 14 entries, while animLengths and animFrames cover 13.
		frameCounts = new byte[]{6, 8, 6, 7, 5, 9, 6, 6, 5, 4, 7, 8, 7, 90};
		frameDelays = new byte[]{4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 3, 3, 3, 3};
		// dirX and dirY are parallel 8-direction step tables. Straight steps are 4 and diagonal
		// steps are (3,3), a length of about 4.24.
		dirX = new byte[]{0, 3, 4, 3, 0, -3, -4, -3};
		dirY = new byte[]{4, 3, 0, -3, -4, -3, 0, 3};
		mapLayers = new byte[29][];
		mapBytes = null;
		mapExtra = null;
		mapShorts = null;
		lastX = -1;
		lastY = -1;
		lastValue = 0;
		elapsed = 0;
		counter = 0;
		hudImage = null;
		frontImage = null;
		backImage = null;
		msgTypes = new byte[20];
		messages = new String[20];
		msgX = new int[20];
		msgY = new int[20];
		msgTimers = new int[20];
		heroNames = new String[]{"Darius", "Sam", "Alvena", "Marius", "Elsa", "Gordon", "Ben", "Cyndi", "Ivor", "Luca",
				"Jordon"};
		startPositions = new int[][]{{144, 16}, {0, 320}, {48, 224}, {128, 288}, {224, 272}, {304, 112}, {320, 96}};
		spriteOffsets = new int[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20,
				20, 19, 19, 18, 17, 21, 22, 22, 22, 22, 22, 22, 22, 15, 24, 14, 12, 12, 13, 16, 14, 25, 26, 26, 16, 20,
				30};
		scrollOffset = 0;
		animTick = 0;
		shakeX = 0;
		shakeY = 0;
		frameCounter = 0;
		frameBuffer = new byte[10];
		backupSlot = null;
		argList = null;
		// Runs last, after all arrays exist. loadSprites is not called from here.
		loadImages();
	}

	int findFreeIndex()
	{
		// Only ids below entityCount are scanned. Returns -1 if none of them is 0.
		for(int i = 0; i < entityCount; i++)
		{
			if(entityIds[i] == 0)
			{
				return i;
			}
		}
		return -1;
	}

	// Highest upgrade bought, as a 0-based tier
	int upgradeTier()
	{
		// Later checks override earlier ones, and row 1 is checked last. For example,
		// upgrades[0][3] together with upgrades[1][1] gives 3, not 9. Results are 0, 3, 6 or 9.
		int tier = 1;
		if(GameCanvas.upgrades[0][1])
		{
			tier = 4;
		}
		if(GameCanvas.upgrades[0][2])
		{
			tier = 7;
		}
		if(GameCanvas.upgrades[0][3])
		{
			tier = 10;
		}
		if(GameCanvas.upgrades[1][1])
		{
			tier = 4;
		}
		if(GameCanvas.upgrades[1][2])
		{
			tier = 7;
		}
		if(GameCanvas.upgrades[1][3])
		{
			tier = 10;
		}
		return tier - 1;
	}

	public void resetSavedCounts()
	{
		savedCounts[0] = 0;
		savedCounts[1] = 0;
		savedCounts[2] = 0;
	}

	// Copies the current entities and the positions of type-19 tiles into this level's slot
	public void saveLevelState()
	{
		// Levels share three save slots in turn: levels 1, 4 and 7 all use slot 0, so saving level
		// 4 overwrites what level 1 saved.
		int slot = (GameCanvas.levelNumber - 1) % 3;
		// prepareEntities runs first because every array below is sized from entityCount as it
		// stands afterwards.
		prepareEntities();
		savedTypes[slot] = new byte[entityCount + 1];
		savedPosX[slot] = new int[entityCount + 1];
		savedPosY[slot] = new int[entityCount + 1];
		savedTargetX[slot] = new int[entityCount + 1];
		savedTargetY[slot] = new int[entityCount + 1];
		savedFacing[slot] = new byte[entityCount + 1];
		savedAnimFrames[slot] = new byte[entityCount + 1];
		savedAlive[slot] = new byte[entityCount + 1];
		savedHitPoints[slot] = new short[entityCount + 1];
		savedAttackPending[slot] = new byte[entityCount + 1];
		savedStates[slot] = new byte[entityCount + 1];
		savedParams[slot] = new int[entityCount + 1];
		savedAnimTimers[slot] = new byte[entityCount + 1];
		savedEnergy[slot] = new byte[entityCount + 1];
		savedItems[slot] = new byte[entityCount + 1][];
		savedStats[slot] = new byte[entityCount + 1][];
		// Swaps the first entry whose id is 0 into position 0. findFreeIndex returns -1 when no
		// such entry exists below entityCount.
		int freeIndex = findFreeIndex();
		short first = entityIds[0];
		entityIds[0] = entityIds[freeIndex];
		entityIds[freeIndex] = first;
		savedCounts[slot] = entityCount;
		// Saved entries are packed by position n. The id at entityIds[n] selects which entity's
		// data is read.
		for(int n = 0; n < entityCount; n++)
		{
			short id = entityIds[n];
			savedTypes[slot][n] = entityTypes[id];
			savedPosX[slot][n] = posX[id];
			savedPosY[slot][n] = posY[id];
			savedTargetX[slot][n] = targetX[id];
			savedTargetY[slot][n] = targetY[id];
			savedFacing[slot][n] = facing[id];
			savedAnimFrames[slot][n] = animFrame[id];
			savedAlive[slot][n] = alive[id];
			savedHitPoints[slot][n] = hitPoints[id];
			savedAttackPending[slot][n] = attackPending[id];
			savedStates[slot][n] = entityState[id];
			savedParams[slot][n] = entityParam[id];
			savedAnimTimers[slot][n] = animTimer[id];
			savedEnergy[slot][n] = energy[id];
			savedItems[slot][n] = null;
			savedStats[slot][n] = null;
			// Items and stats are copied element by element, so later changes to the live entity
			// do not alter the saved slot. A null entry stays null.
			if(entityItems[id] != null)
			{
				savedItems[slot][n] = new byte[entityItems[id].length];
				for(int k = 0; k < entityItems[id].length; k++)
				{
					savedItems[slot][n][k] = entityItems[id][k];
				}
			}
			if(entityStats[id] != null)
			{
				savedStats[slot][n] = new byte[entityStats[id].length];
				for(int k = 0; k < entityStats[id].length; k++)
				{
					savedStats[slot][n][k] = entityStats[id][k];
				}
			}
		}
		markerCounts[slot] = 0;
		// Two passes over the map: this one counts type-19 tiles to size the arrays, and the next
		// fills them. Both must test the same condition.
		for(byte col = 0; col < 64; col++)
		{
			for(byte row = 0; row < 64; row++)
			{
				// The map is 64x64 and stored row-major. The low 5 bits hold the tile type, e.g.
				// 0x33 & 0x1f = 19.
				if((byte) (MapData.tiles[row * 64 + col] & 0x1f) == 19)
				{
					markerCounts[slot]++;
				}
			}
		}
		markerX[slot] = new byte[markerCounts[slot] + 1];
		markerY[slot] = new byte[markerCounts[slot] + 1];
		int found = 0;
		// Scans column by column, so markers come out ordered by column, then by row. Coordinates
		// 0..63 fit in a byte.
		for(byte col = 0; col < 64; col++)
		{
			for(byte row = 0; row < 64; row++)
			{
				if((byte) (MapData.tiles[row * 64 + col] & 0x1f) == 19)
				{
					markerX[slot][found] = col;
					markerY[slot][found] = row;
					found++;
				}
			}
		}
	}
}
