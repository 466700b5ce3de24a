import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Player progress (stats, health, level, coins, experience) is held in static fields, while the
 * field itself (entity arrays, item slots, level snapshots, sprites) belongs to the instance;
 * transferRecord saves and loads both kinds.
 */
public class BattleEngine
{
	public static boolean classLoaded;

	/**
	 * This is used as an index into damagePercent, so only 0 to 2 are valid.
	 */
	public static byte difficulty = 1;

	/**
	 * Two spawn points per row, as x, y, x, y in pixels, for the type-50 entities loadLevel adds
	 * in chapter 2; the row is level - 1, and only levels 1 to 5 read it.
	 */
	static short[][] coordTable = {{200,215,342,805},
                                {90,373,224,134},
                                {230,425,25,855},
                                {825,115,55,246},
                                {455,550,247,225},
                                {463,388,71,255}};

	/**
	 * Per level of chapter 2, how many type-10 items have been picked up, counted by pickUpItem at
	 * index level - 1. loadLevel spawns the first type-50 entity while the count is below 2 and
	 * the second while it is below 1.
	 */
	static byte[] captureCounts = new byte[6];

	/**
	 * While false, loadLevel adds a type-22 entity at chapter 2 level 10; the flag is saved and
	 * loaded with the record.
	 */
	static boolean finalBattle = false;

	// Enemy damage multiplier (percent) per difficulty
	static int damagePercent[] = {75,100,125};
	/**
	 * Life percentages indexed by difficulty, which must stay in 0..2.
	 */
	static int healthTiers[] = {50,100,150};

	/**
	 * Frame counter for the type-9 enemy's burst: updateEnemy raises it to 250, then fires eight
	 * shots and resets it. It is static, so several type-9 enemies would share one timer, and
	 * render fills a bar with it.
	 */
	public static int bossAttackTimer = 0;
	/**
	 * updateStage only sets escapeTimer while this is false; it round-trips through
	 * transferRecord.
	 */
	public static boolean exitTriggered = false;

	/**
	 * Total experience, compared each frame in updatePlayer with experienceTable[level - 1]. Kills
	 * add row 5 of enemyStats for the stage while the stage's entry in counters is below 3.
	 */
	public static long experience = 0;

	/**
	 * One entry per stage, indexed (chapter - 1) * 10 + level - 1, counting the level-ups gained
	 * there; once an entry reaches 3, kills in that stage give no experience.
	 */
	public static short counters[] = new short[20];

	/**
	 * Current health. The code that changes it keeps it between 0 and stats[4], and paintHud draws
	 * it as a 90-pixel bar.
	 */
	public static int health = 0;
	/**
	 * Added to health on every hit that deals damage, then clamped to stats[4]; effect code 8
	 * raises or lowers it.
	 */
	public static int healthPerHit = 0;
	public static int coins = 0;
	/**
	 * Raised by effect code 10 and never allowed below zero. wearItem wears an item only when
	 * randomInt(100) exceeds 30 + comboCount, so from 69 on no item wears at all.
	 */
	public static int comboCount = 0;

	/**
	 * Player stats changed by effect codes 0 to 3 at the same index. stats[2] lowers the enemy hit
	 * chance in monsterAttack, stats[3] raises the player's in attackTarget, and stats[4] is
	 * maximum health, raised by effect code 4.
	 */
	public static int[] stats = new int[5];
	/**
	 * Gains 5 on each level-up in updatePlayer; saved as one byte.
	 */
	public static byte skillPoints = 0;

	/**
	 * Player level. It picks the experienceTable entry, caps which items can be equipped or picked
	 * up through item byte 8, and sets the level of rolled weapons and armour.
	 */
	public static byte level = 1;

	/**
	 * Ticks of wind-up before a player attack lands in updatePlayerAttack. Equipping a weapon
	 * copies its byte 7 here, unequipping restores 5, and it stays one lower while slowTimer is
	 * above zero.
	 */
	public static byte attackDelay = 5;

	/**
	 * How many equipped effects of code 6 are active; only the change from 0 to 1 and back moves
	 * attackDelay.
	 */
	public static byte slowTimer = 0;
	// Percentage bonus applied to hit chance and damage
	public static byte rank = 0;
	/**
	 * Armour value from GameCanvas.computeDefense; monsterAttack subtracts it, together with
	 * defenseBonus from effect code 5, from every landed hit.
	 */
	public static byte defense = 0;
	public static byte defenseBonus = 0;

	/**
	 * Lowest weapon damage. attackTarget rolls minDamage + randomInt(damageSpread + 1), so 4 and 2
	 * give 4 to 6 before bonuses.
	 */
	public static byte minDamage = 0;

	public static byte damageSpread = 2;

	public static byte moveMode = 1;

	public static byte highestChapter = 1;

	public static byte highestLevel = 1;

	public static boolean onHazardTile = false;

	public static boolean specialAttack = false;

	public static boolean finished = false;
	public static boolean canContinue = false;

	public static byte activeBuff = -1;

	public static short buffTimer = 0;

	public static int poisonTimer = 0;

	public Sprite extraSprite = null;
	public Sprite cursorSprite = null;

	public int[] experienceTable = new int[100];

	public boolean flagged = false;

	public byte playerType = 0;

	public Sprite heroSpriteA = null;
	public Sprite heroSpriteB = null;

	public Image fogVertImage = null;
	public Image fogHorizImage = null;

	int escapeTimer = 0;
	boolean walking;
	boolean attacking;
	boolean attackActive = false;
	int barWidth;

	byte regenInterval = 25;
	int regenTimer = 0;
	byte regenAmount = 0;
	byte chargeInterval = 12;
	byte chargeTimer = 0;

	byte chargeLevel = 0;

	static boolean swordsman = true;
	public static boolean inTown = false;

	// Item generation tables
	static int itemDrainTable[] = {28,49,65,77,86,93,98,102};
	static int itemRestoreTable[] = {40,70,102};
	static int itemStatModTable[] = {36,60,76,87,94,99};

	static byte baseDamage[][] = new byte[8][8];

	static byte maxDamageTable[][] = new byte[8][8];

	static short itemTierMod[] = new short[11];

	static int itemTierDepth[] = {4,5,6,5,4,5,4,6};
	static byte armourData[][] = new byte[4][8];

	static short bonusTable[] = new short[6];

	int levelUpDelay = 0;
	boolean levelUpShown = false;
	boolean levelUpSeen = false;

	static byte areaTrack = -1;
	static byte currentTrack = -1;

	/**
	 * There are 40 cells of up to 15 entity indices each; cellActorCounts holds how many slots of each
	 * cell are in use.
	 */
	int[][] cellActors = new int[40][15];
	/**
	 * Fill count of each cellActors row, and the next free slot in it.
	 */
	int[] cellActorCounts = new int[40];

	static Random random = new Random();

	Sprite[] actorSlots = new Sprite[50];
	Sprite[] auxSprites = new Sprite[8];

	boolean fromEntrance = true;

	static short returnX = 0;
	static short returnY = 0;

	int targetIndex = -1;

	public short[] entityIds = new short[200];
	public byte[] entityTypes = new byte[200];
	public int[] posX = new int[200];
	public int[] posY = new int[200];
	public int[] chestContents = new int[200];
	public int[] targetY = new int[200];
	public byte[] animFrame = new byte[200];
	public byte[] facing = new byte[200];
	public byte[] alive = new byte[200];
	public short[] hitPoints = new short[200];
	public byte[] attackPending = new byte[200];
	public byte[] entityState = new byte[200];
	public int[] entityParam = new int[200];
	public byte[] entityStates = new byte[200];
	public byte[] quality = new byte[200];

	public final byte slotCount;
	public int[] checkpoints;
	public byte[][] savedTypes;
	public int[][] startX;
	public int[][] startY;
	public int[][] savedTargetX;
	public int[][] savedTargetY;
	public byte[][] savedAnimFrames;
	public byte[][] savedFacing;
	public byte[][] savedAlive;
	public short[][] savedHitPoints;
	public byte[][] savedAttackPending;
	public byte[][] savedStates;
	public int[][] savedParams;
	public byte[][] savedEntityStates;
	public byte[][] savedQuality;
	public byte[][][] savedItems;
	public byte[][][] savedStats;
	public byte[][] markerX;
	public byte[][] markerY;
	public byte[] markerCounts;
	public boolean[] unlocks;
	public byte[][] entityItems;
	public byte[][] entityStats;
	public byte[] enemyTotals;
	public byte[] enemiesLeft;
	public byte[] enemiesLeftPercent;
	byte[][][] weaponColl;
	byte[] muzzleOffsetX;
	byte[] muzzleOffsetY;
	/**
	 * Slots 0 to 6 are equipped and 7 to 21 the backpack; byte 0 of -1 marks a slot empty. Bytes:
	 * 0 kind, 1 and 2 the low and high nibble of targetY, 3 alive, 4 effect flag, 5 and 6
	 * hitPoints low and high byte, 7 attackPending, 8 entityState, 9 count.
	 */
	public byte[][] itemSlots;
	public byte[][] entryKinds;
	public byte[][] entryLevels;
	public byte bagSize;
	public int activeBuilding;
	public int doorIndex;
	public int pickupIndex;
	int scrollX;
	int scrollY;
	int scrollStep;
	byte scrollDir;
	int shotOriginX;
	int shotOriginY;
	int viewW;
	int viewH;
	byte[] moveSpeeds;
	short[][][] enemyStats;
	byte[][] weaponDamagePercent;
	byte[] attackCooldowns;
	byte[] frameDelays;
	byte[] burstDx;
	byte[] burstDy;
	public byte[][] actorData;
	public byte[] heroDataA;
	public byte[] heroDataB;
	public short[][] spawnOffsets;
	byte[][] dirX;
	byte[][] dirY;
	byte[][] strikeOffsetX;
	byte[][] strikeOffsetY;
	int currentType;
	int currentEntity;
	int entityListPos;
	boolean ready;
	boolean paused;
	int entityCount;
	short targetEntity;
	short switchIndex;
	short targetSlot;
	int elapsed;
	int counter;
	Image hudImage;
	Image frontImage;
	Image backImage;
	byte[] msgTimeLeft;
	String[] messages;
	int[] msgX;
	int[] msgY;
	int[] msgColors;
	public String[] npcNames;
	int[][] startPositions;
	static final int SLOT_COUNT = 7;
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
	int velocityX;
	int velocityY;
	public static int viewX;
	public static int viewY;
	int frameCounter;
	byte[] rolledItem;
	byte[] effectKinds;
	byte[] effectLevels;
	byte[] recordBuffer;

	public void clearEntry()
	{
		int index = addEntity((byte) 45, (short) 780, (short) 580);
		alive[index] = 0;
	}

	public boolean matchesHeaderOne(byte[] header)
	{
		return header[0] == 0 && header[3] == 7 && header[4] == 2 && header[8] == 1;
	}

	public void setupHeader()
	{
		rolledItem[0] = 0;
		rolledItem[2] = (byte) (swordsman ? 5 : 2);
		// rolledItem[1] indexes itemTierDepth, which has 8 entries, so it must stay in 0..7. It must be
		// set before rolledItem[7], which reads it.
		rolledItem[1] = (byte) (swordsman ? randomInt(4) : randomInt(4) + 4);
		rolledItem[3] = 7;
		rolledItem[4] = 2;

		rolledItem[6] = (byte) (25 + randomInt(4));
		rolledItem[5] = (byte) (17 + randomInt(4));
		rolledItem[7] = (byte) (randomInt(2) + itemTierDepth[rolledItem[1]]);
		rolledItem[8] = 1;
		// Fresh arrays on every call. effectKinds holds kinds 1, 2, 3, 8, and effectLevels holds the
		// matching level at the same index.
		effectKinds = new byte[4];
		effectLevels = new byte[4];
		effectKinds[0] = 1;
		effectLevels[0] = (byte) (1 + randomInt(3));
		effectKinds[1] = 2;
		effectLevels[1] = (byte) (1 + randomInt(3));
		effectKinds[2] = 3;
		effectLevels[2] = (byte) (1 + randomInt(3));
		effectKinds[3] = 8;
		effectLevels[3] = (byte) (1 + randomInt(2));
		rolledItem[9] = 100;

		dropItem(currentEntity, false);
	}

	public void resetHeader()
	{
		rolledItem[0] = 5;
		rolledItem[1] = 0;
		rolledItem[2] = 0;
		rolledItem[4] = 0;
		rolledItem[3] = 0;
		rolledItem[8] = 1;
		rolledItem[9] = 2;
		dropItem(0, false);
	}

	public void resetHeaderAlt()
	{
		rolledItem[0] = 4;
		rolledItem[2] = 0;
		rolledItem[1] = 2;
		rolledItem[4] = 0;
		rolledItem[3] = 0;
		rolledItem[8] = 1;
		rolledItem[9] = 2;
		dropItem(0, false);
	}

	public boolean matchesHeaderTwo(byte[] header)
	{
		return header[0] == 0 && header[3] == 7 && header[4] == 2 && header[6] == 30 && header[5] == 25 && header[8] == 2;
	}

	public void initFreeEntry()
	{
		// resetSavedCounts runs even when no free slot is found.
		resetSavedCounts();
		for(int i = 7; i < 22; i++)
		{
			if(itemSlots[i][0] == -1)
			{
				itemSlots[i][0] = 0;
				itemSlots[i][2] = (byte) (swordsman ? 5 : 2);
				itemSlots[i][1] = (byte) (swordsman ? 3 : 7);
				itemSlots[i][3] = 7;
				itemSlots[i][4] = 2;
				itemSlots[i][6] = 30;
				itemSlots[i][5] = 25;
				// Reads itemTierDepth through rolledItem[1], not through this slot's own index 1.
				itemSlots[i][7] = (byte) (randomInt(2) + itemTierDepth[rolledItem[1]]);
				itemSlots[i][8] = 2;
				itemSlots[i][9] = -6;
				int effectCount = 3;
				entryKinds[i] = new byte[effectCount];
				entryLevels[i] = new byte[effectCount];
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
		return (arr[0] == 1 && arr[2] == 5 && arr[3] == 7 && arr[5] == 16 && arr[4] == 3 && arr[8] == 3);
	}

	public void initEntry(int i)
	{
		itemSlots[i][0] = 1;
		itemSlots[i][2] = 5;
		itemSlots[i][9] = (byte) (150 + randomInt(50));
		itemSlots[i][6] = 0;
		itemSlots[i][3] = 7;
		itemSlots[i][4] = 3;
		itemSlots[i][8] = 3;
		int effectCount = 2;
		entryKinds[i] = new byte[effectCount];
		entryLevels[i] = new byte[effectCount];
		entryKinds[i][0] = 2;
		entryLevels[i][0] = (byte) (2 + randomInt(3));
		entryKinds[i][1] = 4;
		entryLevels[i][1] = (byte) (4 + randomInt(3));

		if(swordsman)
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
		itemSlots[0][9] = GameCanvas.rollDurability();
		itemSlots[0][4] = 0;
		itemSlots[0][8] = 1;
		if(swordsman)
		{
			itemSlots[0][1] = 0;
			itemSlots[0][2] = 0;
			itemSlots[0][7] = 5;
			itemSlots[0][5] = 6;
			itemSlots[0][6] = 9;
			itemSlots[0][7] = (byte) (randomInt(2) + itemTierDepth[itemSlots[0][1]]);
		}
		else
		{
			itemSlots[0][1] = 5;
			itemSlots[0][2] = 0;
			itemSlots[0][7] = 6;

			itemSlots[0][5] = baseDamage[itemSlots[0][1]][itemSlots[0][3]];
			// Scales by a percentage from itemTierMod. With index 1 = 5 and index 2 = 0 this reads
			// itemTierMod[8], so a base of 20 with itemTierMod[8] = 150 gives 30. The product is computed
			// as int before the byte cast.
			itemSlots[0][5] = (byte) (itemSlots[0][5] * itemTierMod[itemSlots[0][2] + (itemSlots[0][1] < 4 ? 0 : 8)] / 100);
			itemSlots[0][6] = maxDamageTable[itemSlots[0][1]][itemSlots[0][3]];
			itemSlots[0][6] = (byte) (itemSlots[0][6] * itemTierMod[itemSlots[0][2] + (itemSlots[0][1] < 4 ? 0 : 8)] / 100);
			itemSlots[0][7] = (byte) (randomInt(2) + itemTierDepth[itemSlots[0][1]]);
		}
	}

	public void loadImages() {
      try
      {
        System.gc();

        fogVertImage = Image.createImage("/fog_v.png");
        System.gc();

        fogHorizImage = Image.createImage("/fog_h.png");
        System.gc();

        InputStream stream = this.getClass().getResourceAsStream("/gameobj.res");

        heroSpriteA = new Sprite(stream);
        heroSpriteB = new Sprite(stream);

        for(int i=1; i<=13; i++)
        {
            actorSlots[i] = new Sprite(stream);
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
                 actorSlots[i] = new Sprite(stream);
	        }

	        actorSlots[41] = actorSlots[40];
	        actorSlots[42] = new Sprite(stream);
		    actorSlots[43] = new Sprite(stream);
		    actorSlots[44] = new Sprite(stream);
		    actorSlots[45] = new Sprite(stream);
			actorSlots[46] = new Sprite(stream);
			actorSlots[47] = new Sprite(stream);

	        for(int i=0; i<8; i++)
	        {
	         auxSprites[i] = new Sprite(stream);
			}
	        extraSprite = new Sprite(stream);
	        cursorSprite = new Sprite(stream);
	        actorSlots[49] = new Sprite(stream);

		     stream.close();
		     stream = null;
		     System.gc();

		     InputStream collStream = this.getClass().getResourceAsStream("/collweapon.res");

		     // collweapon.res holds 16 records of 4 bytes, followed by muzzleOffsetX and then muzzleOffsetY.
		     for(int i=0; i < 4; i++)
			 {
		       for(int j=0; j< 4; j++)
		       {
		    	 new DataInputStream(collStream).readFully(weaponColl[i][j]);
		       }
			 }

		     new DataInputStream(collStream).readFully(muzzleOffsetX);
		     new DataInputStream(collStream).readFully(muzzleOffsetY);

		     collStream.close();
		     collStream = null;

	 	     System.gc();

	     for(int slot = 0 ; slot < 22; slot++)
	     {
	      itemSlots[slot][0] = -1;
	      itemSlots[slot][1] = 0;
	      itemSlots[slot][2] = 0;
	      itemSlots[slot][4] = 0;
	      itemSlots[slot][3] = 0;
	      itemSlots[slot][9] = 0;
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
		checkpoints = new int[3];
		savedTypes = new byte[3][];
		startX = new int[3][];
		startY = new int[3][];
		savedTargetX = new int[3][];
		savedTargetY = new int[3][];
		savedAnimFrames = new byte[3][];
		savedFacing = new byte[3][];
		savedAlive = new byte[3][];
		savedHitPoints = new short[3][];
		savedAttackPending = new byte[3][];
		savedStates = new byte[3][];
		savedParams = new int[3][];
		savedEntityStates = new byte[3][];
		savedQuality = new byte[3][];
		savedItems = new byte[3][][];
		savedStats = new byte[3][][];
		markerX = new byte[3][];
		markerY = new byte[3][];
		markerCounts = new byte[3];
		unlocks = new boolean[5];
		entityItems = new byte[200][];
		entityStats = new byte[200][];
		enemyTotals = new byte[20];
		enemiesLeft = new byte[20];
		enemiesLeftPercent = new byte[20];
		weaponColl = new byte[4][4][4];
		muzzleOffsetX = new byte[4];
		muzzleOffsetY = new byte[4];
		itemSlots = new byte[22][10];
		entryKinds = new byte[22][];
		entryLevels = new byte[22][];
		bagSize = 0;
		activeBuilding = -1;
		doorIndex = -1;
		pickupIndex = -1;
		moveSpeeds = new byte[]{6, 4, 3, 4, 3, 7, 4, 5, 5, 5, 8, 4, 4};
		enemyStats = new short[13][6][20];
		weaponDamagePercent = new byte[13][7];
		// attackCooldowns and frameDelays have 14 entries, while moveSpeeds and enemyStats cover 13.
		attackCooldowns = new byte[]{6, 8, 6, 7, 5, 9, 6, 6, 5, 4, 7, 8, 7, 90};
		frameDelays = new byte[]{4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 3, 3, 3, 3};
		// burstDx and burstDy are parallel 8-direction step tables. Straight steps are 4 and diagonal
		// steps are (3,3), a length of about 4.24.
		burstDx = new byte[]{0, 3, 4, 3, 0, -3, -4, -3};
		burstDy = new byte[]{4, 3, 0, -3, -4, -3, 0, 3};
		actorData = new byte[29][];
		heroDataA = null;
		heroDataB = null;
		spawnOffsets = null;
		targetEntity = -1;
		switchIndex = -1;
		targetSlot = 0;
		elapsed = 0;
		counter = 0;
		hudImage = null;
		frontImage = null;
		backImage = null;
		msgTimeLeft = new byte[20];
		messages = new String[20];
		msgX = new int[20];
		msgY = new int[20];
		msgColors = new int[20];
		npcNames = new String[]{"Darius", "Sam", "Alvena", "Marius", "Elsa", "Gordon", "Ben", "Cyndi", "Ivor", "Luca",
				"Jordon"};
		startPositions = new int[][]{{144, 16}, {0, 320}, {48, 224}, {128, 288}, {224, 272}, {304, 112}, {320, 96}};
		spriteOffsets = new int[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20,
				20, 19, 19, 18, 17, 21, 22, 22, 22, 22, 22, 22, 22, 15, 24, 14, 12, 12, 13, 16, 14, 25, 26, 26, 16, 20,
				30};
		scrollOffset = 0;
		animTick = 0;
		velocityX = 0;
		velocityY = 0;
		frameCounter = 0;
		rolledItem = new byte[10];
		effectKinds = null;
		effectLevels = null;
		loadImages();
	}

	int findFreeIndex()
	{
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
		int tier = 1;
		if(GameCanvas.unlocked[0][1])
		{
			tier = 4;
		}
		if(GameCanvas.unlocked[0][2])
		{
			tier = 7;
		}
		if(GameCanvas.unlocked[0][3])
		{
			tier = 10;
		}
		if(GameCanvas.unlocked[1][1])
		{
			tier = 4;
		}
		if(GameCanvas.unlocked[1][2])
		{
			tier = 7;
		}
		if(GameCanvas.unlocked[1][3])
		{
			tier = 10;
		}
		return tier - 1;
	}

	public void resetSavedCounts()
	{
		checkpoints[0] = 0;
		checkpoints[1] = 0;
		checkpoints[2] = 0;
	}

	// Copies the current entities and the positions of type-19 tiles into this level's slot
	public void saveLevelState()
	{
		int slot = (GameCanvas.level - 1) % 3;
		// sortUnitsByY runs first because every array below is sized from entityCount as it
		// stands afterwards.
		sortUnitsByY();
		savedTypes[slot] = new byte[entityCount + 1];
		startX[slot] = new int[entityCount + 1];
		startY[slot] = new int[entityCount + 1];
		savedTargetX[slot] = new int[entityCount + 1];
		savedTargetY[slot] = new int[entityCount + 1];
		savedAnimFrames[slot] = new byte[entityCount + 1];
		savedFacing[slot] = new byte[entityCount + 1];
		savedAlive[slot] = new byte[entityCount + 1];
		savedHitPoints[slot] = new short[entityCount + 1];
		savedAttackPending[slot] = new byte[entityCount + 1];
		savedStates[slot] = new byte[entityCount + 1];
		savedParams[slot] = new int[entityCount + 1];
		savedEntityStates[slot] = new byte[entityCount + 1];
		savedQuality[slot] = new byte[entityCount + 1];
		savedItems[slot] = new byte[entityCount + 1][];
		savedStats[slot] = new byte[entityCount + 1][];
		int freeIndex = findFreeIndex();
		short first = entityIds[0];
		entityIds[0] = entityIds[freeIndex];
		entityIds[freeIndex] = first;
		checkpoints[slot] = entityCount;
		for(int n = 0; n < entityCount; n++)
		{
			short id = entityIds[n];
			savedTypes[slot][n] = entityTypes[id];
			startX[slot][n] = posX[id];
			startY[slot][n] = posY[id];
			savedTargetX[slot][n] = chestContents[id];
			savedTargetY[slot][n] = targetY[id];
			savedAnimFrames[slot][n] = animFrame[id];
			savedFacing[slot][n] = facing[id];
			savedAlive[slot][n] = alive[id];
			savedHitPoints[slot][n] = hitPoints[id];
			savedAttackPending[slot][n] = attackPending[id];
			savedStates[slot][n] = entityState[id];
			savedParams[slot][n] = entityParam[id];
			savedEntityStates[slot][n] = entityStates[id];
			savedQuality[slot][n] = quality[id];
			savedItems[slot][n] = null;
			savedStats[slot][n] = null;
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
		for(byte col = 0; col < 64; col++)
		{
			for(byte row = 0; row < 64; row++)
			{
				if((MapView.tileBuffer[row * 64 + col] & 0x1f) == 19)
				{
					markerCounts[slot]++;
				}
			}
		}
		markerX[slot] = new byte[markerCounts[slot] + 1];
		markerY[slot] = new byte[markerCounts[slot] + 1];
		int found = 0;
		for(byte col = 0; col < 64; col++)
		{
			for(byte row = 0; row < 64; row++)
			{
				if((MapView.tileBuffer[row * 64 + col] & 0x1f) == 19)
				{
					markerX[slot][found] = col;
					markerY[slot][found] = row;
					found++;
				}
			}
		}
	}

    public void updateStage(boolean openMenu) {
        int saveSlot = (GameCanvas.level - 1) % 3;

        boolean cardFound = false;
        for (int slot = 0; slot < 22; slot++) {
            if (matchesHeaderTwo(itemSlots[slot])) {
                cardFound = true;
            }
        }

        if (GameCanvas.level == 10 && GameCanvas.chapter == 2 && cardFound && !exitTriggered) {
            escapeTimer = 2;
        }

        // Back at the first level of a group with nothing stored, tiles whose low five bits are 27
        // become 73, and the menu opens when openMenu is set.
        if (saveSlot == 0 && GameCanvas.level != 1 && checkpoints[saveSlot] == 0) {
            byte col = 0;
            byte row = 0;
            for (col = 0; col < 64; col++) {
                for (row = 0; row < 64; row++) {
                    if ((MapView.tileBuffer[(row * 64) + col] & 0x1f) == 27) {
                        MapView.tileBuffer[(row * 64) + col] = 73;
                    }
                }
            }
            if (openMenu) {
                GameCanvas.menu.loadMenu(41);
                GameCanvas.messageY = 42;
                GameCanvas.inputPending = false;
                GameCanvas.state = 25;
                activeBuilding = -2;
            }
        }
        if (checkpoints[saveSlot] == 0) {
            return;
        }
        entityCount = checkpoints[saveSlot];
        for (int i = 0; i < entityCount; i++) {
            entityIds[i] = (short) i;
            entityTypes[i] = savedTypes[saveSlot][i];

            if (i != 0) {// pula o player
                posX[i] = startX[saveSlot][i];
                posY[i] = startY[saveSlot][i];
            }
            chestContents[i] = savedTargetX[saveSlot][i];
            targetY[i] = savedTargetY[saveSlot][i];
            animFrame[i] = savedAnimFrames[saveSlot][i];
            facing[i] = savedFacing[saveSlot][i];
            alive[i] = savedAlive[saveSlot][i];
            hitPoints[i] = savedHitPoints[saveSlot][i];
            attackPending[i] = savedAttackPending[saveSlot][i];
            entityState[i] = savedStates[saveSlot][i];
            entityParam[i] = savedParams[saveSlot][i];
            entityStates[i] = savedEntityStates[saveSlot][i];
            quality[i] = savedQuality[saveSlot][i];

            entityItems[i] = null;
            entityStats[i] = null;
            if (savedItems[saveSlot][i] != null) {
                entityItems[i] = new byte[savedItems[saveSlot][i].length];
                for (int a = 0; a < entityItems[i].length; a++) {
                    entityItems[i][a] = savedItems[saveSlot][i][a];
                }
            }
            if (savedStats[saveSlot][i] != null) {
                entityStats[i] = new byte[savedStats[saveSlot][i].length];
                for (int a = 0; a < entityStats[i].length; a++) {
                    entityStats[i][a] = savedStats[saveSlot][i][a];
                }
            }

        }
        for (int row = 0; row < 64; row++) {
            for (int col = 0; col < 64; col++) {
                byte tileType = (byte) (MapView.tileBuffer[(row * 64) + col] & 0x1f);
                if (tileType == 19) {
                    MapView.tileBuffer[(row * 64) + col] = 28;
                }
            }
        }
        for (byte marker = 0; marker < markerCounts[saveSlot]; marker++) {
            // markerY holds the row (times 64) and markerX the column of each tile reset to -109.
            // This runs after the 19-to-28 pass, so these tiles keep -109.
            MapView.tileBuffer[markerY[saveSlot][marker] * 64 + markerX[saveSlot][marker]] = -109;
        }
        sortUnitsByY();
    }

    public void nextLevel() {

        GameCanvas.level++;

        if (GameCanvas.level % 3 == 1 && !GameCanvas.unlocked[GameCanvas.chapter - 1][GameCanvas.level / 3]) {
            GameCanvas.unlocked[GameCanvas.chapter - 1][GameCanvas.level / 3] = true;
            if ((GameCanvas.level / 3) - 1 >= 0) {
                GameCanvas.unlocked[GameCanvas.chapter - 1][GameCanvas.level / 3 - 1] = false;
            }
            resetSavedCounts();
        }
    }

    public void goOut() {
        // While the previous level is past upgradeTier(), this steps back one level. Otherwise it
        // leaves to the outside at 160,50.
        if (GameCanvas.level > 1 && (GameCanvas.level - 1 > upgradeTier())) {
            fromEntrance = false;
            GameCanvas.level--;
            GameCanvas.state = 7;
        } else {
            inTown = true;
            GameCanvas.mapView.loadTownMap();
            resetState(false);
            setPosition(160, 50);
        }
    }

    public void wearItem(int slot) {

        if (itemSlots[slot][0] == (byte) 255) {
            return;
        }
        // With the third header in slot 1, a draw of 0 from randomInt(3) ends the use before any
        // wear.
        if (slot == 1 && matchesHeaderThree(itemSlots[1]) && randomInt(3) == 0) {
            return;
        }
        // A use wears the item only when randomInt(100) exceeds 30 + comboCount, so raising
        // comboCount makes wear rarer.
        if (randomInt(100) > 30 + comboCount) {

            if ((itemSlots[slot][9] & 255) > 0) {
                itemSlots[slot][9]--;
            }

            byte remaining = itemSlots[slot][9];

            byte warnTime = 20;
            if (remaining >= 0 && remaining <= 10) {
                if (slot == 0) {
                    GameCanvas.weaponWornTimer = warnTime;
                } else {
                    GameCanvas.shieldWornTimer = warnTime;
                }
            }

            // item gasto: guarda uma copia antes de remover
            if (remaining == 0) {
                effectKinds = entryKinds[slot];
                effectLevels = entryLevels[slot];
                applyEffects(-1);
                // These copies are taken after applyEffects(-1) has run, and before the slot is
                // cleared. rolledItem needs room for 10 bytes.
                for (int c = 0; c < 10; c++) {
                    rolledItem[c] = itemSlots[slot][c];
                }
                if (entryKinds[slot] != null) {
                    effectKinds = new byte[entryKinds[slot].length];
                    for (int c = 0; c < entryKinds[slot].length; c++) {
                        effectKinds[c] = entryKinds[slot][c];
                    }
                } else {
                    effectKinds = null;
                }
                if (entryLevels[slot] != null) {
                    effectLevels = new byte[entryLevels[slot].length];
                    for (int c = 0; c < entryLevels[slot].length; c++) {
                        effectLevels[c] = entryLevels[slot][c];
                    }
                } else {
                    effectLevels = null;
                }

                dropItem(0, false);

                itemSlots[slot][0] = (byte) 255;
                entryKinds[slot] = null;
                entryLevels[slot] = null;

                minDamage = GameCanvas.computeMinDamage();
                damageSpread = GameCanvas.computeDamageSpread();
                defense = GameCanvas.computeDefense();
            }
        }
    }

    public void resetLevel(boolean resetEnemies) {
        int i;
        for (i = 0; i < 20; i++) {
            msgTimeLeft[i] = 0;
        }
        attacking = false;
        attackActive = false;
        canContinue = false;
        targetEntity = -1;
        switchIndex = -1;
        levelUpDelay = 0;
        levelUpShown = false;
        if (resetEnemies) {
            for (i = 0; i < 200; i++) {
                entityTypes[i] = 100;
                entityIds[i] = 0;
            }
            entityCount = 0;
            addEntity((byte) 0, (short) 160, (short) 50);
        }
        resetState(false);
    }

    public void loadLevel(int levelNumber, boolean withEntities) {

        GameCanvas.playAreaTrack();
        GameCanvas.confirmed = false;
        for (int i = 0; i < 20; i++) {
            msgTimeLeft[i] = 0;
        }
        attacking = false;
        attackActive = false;
        canContinue = false;
        specialAttack = false;
        flagged = false;
        targetEntity = -1;
        switchIndex = -1;
        doorIndex = -1;
        activeBuff = -1;
        levelUpDelay = 0;
        levelUpShown = false;
        for (int i = 0; i < 200; i++) {
            entityTypes[i] = 100;
        }
        entityCount = 0;
        addEntity((byte) 0, (short) 1, (short) 1);
        facing[0] = 0;
        entityCount = 1;
        if (withEntities) {
            try {
                InputStream stream = getClass().getResourceAsStream(("/lev" + GameCanvas.chapter) + ".l");
                stream.skip((GameCanvas.level - 1) * 2); // Encontra posiçao da fase no inicio do arquivo
                animTick = (short) (stream.read() + (stream.read() << 8));
                stream.skip(animTick);
                short dataLength = (short) (stream.read() + (stream.read() << 8));

                int bytesRead = 0;
                enemyTotals[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)] = 0;
                enemiesLeft[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)] = 0;

                // each block: type, count and the position of each entity
                while (bytesRead < dataLength) {
                    byte type = (byte) (stream.read() & 255);
                    int count = stream.read();
                    bytesRead += 2;
                    if (type > 1 && type <= 13) {
                        // The total counts every listed enemy of types 2..13, including those
                        // skipped below. enemiesLeft counts only the ones actually added.
                        enemyTotals[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)] += count;
                    }
                    for (int n = 0; n < count; n++) {
                        if (type == 23 && GameCanvas.achievements[6][0]
                                || type == 22 && GameCanvas.achievements[5][0]
                                || type == 8 && GameCanvas.achievements[7][1]
                                || type == 9 && GameCanvas.achievements[8][1]) {
                            stream.skip(2); // x y
                            bytesRead += 2;
                            continue;
                        }
                        // Types 2..7 and 10..13 spawn only when randomInt(100) is at most
                        // enemiesLeftPercent. Their x and y bytes are still skipped so the stream
                        // stays aligned.
                        if (((type > 1 && type < 8) || (type > 9 && type <= 13)) && randomInt(100) > enemiesLeftPercent[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)]) {
                            stream.skip(2); // x y
                        } else {
                            animTick = addEntity(type, (short) (stream.read() << 4), (short) (stream.read() << 4));
                            if (type > 1 && type <= 13) {
                                enemiesLeft[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)]++;
                            }
                        }
                        bytesRead += 2;

                        if (type == 30) {
                            chestContents[animTick] = 7;
                            targetY[animTick] = stream.read();
                            bytesRead++;
                            entityStates[animTick] = 1;
                        }
                        if (type == 24) {
                            chestContents[animTick] = stream.read();
                            bytesRead++;
                            switch ((GameCanvas.chapter - 1) * 10 + GameCanvas.level) {
                                case 1:
                                case 4:
                                case 7:
                                case 10:
                                    chestContents[animTick] = 4;
                                    break;
                                case 2:
                                case 3:
                                case 6:
                                case 8:
                                    chestContents[animTick] = 10;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (type == 39) {
                            touchX = stream.read();
                            bytesRead++;
                            // The high bit gives facing 0 or 1, and the low seven bits minus one give
                            // entityStates. For example, 0x83 gives facing 1 and entityStates 2.
                            facing[animTick] = (byte) ((touchX & 0x80) >> 7);
                            entityStates[animTick] = (byte) ((touchX & 0x7f) - 1);
                        }
                    }
                }
                stream.close();
                stream = null;
            } catch (Exception e) {
            }
            if (GameCanvas.chapter == 2 && GameCanvas.level <= 5) {
                short firstX = coordTable[GameCanvas.level - 1][0];
                short firstY = coordTable[GameCanvas.level - 1][1];
                short secondX = coordTable[GameCanvas.level - 1][2];
                short secondY = coordTable[GameCanvas.level - 1][3];
                if (captureCounts[GameCanvas.level - 1] < 2) {
                    animTick = addEntity((byte) 50, firstX, firstY);
                    chestContents[animTick] = 10;
                    targetY[animTick] = 0;
                    entityStates[animTick] = 3;
                }
                if (captureCounts[GameCanvas.level - 1] < 1) {
                    animTick = addEntity((byte) 50, secondX, secondY);
                    chestContents[animTick] = 10;
                    targetY[animTick] = 0;
                    entityStates[animTick] = 3;
                }
            }

            if (GameCanvas.chapter == 2 && GameCanvas.level == 10) {

                addEntity((byte) 15, (short) 117, (short) 780);
                addEntity((byte) 18, (short) 158, (short) 810);
                if (!finalBattle) {

                    addEntity((byte) 22, (short) 195, (short) 835);
                }
                addEntity((byte) 20, (short) 70, (short) 797);
                addEntity((byte) 45, (short) 205, (short) 795);
            }

            if (GameCanvas.chapter == 2) {
                if (GameCanvas.level == 1) {
                    addEntity((byte) 20, (short) 315, (short) 220);
                }

                if (GameCanvas.level == 4) {
                    addEntity((byte) 20, (short) 505, (short) 340);
                }

                if (GameCanvas.level == 7) {
                    addEntity((byte) 20, (short) 95, (short) 525);
                }
            }
            // insere entidades nas salas com pelo menos 7x7
            for (int i = 0; i < MapView.roomCount - 1; i++) {
                if (MapView.roomWidth[i] < 7 || MapView.roomHeight[i] < 7) {
                    continue;
                }
                if ((i & 3) == 0) {
                    animTick = addEntity((byte) 14, (short) ((MapView.leftX[i] + 3 << 4) + randomInt(MapView.roomWidth[i] - 6 << 4)), (short) ((MapView.topY[i] + 3 << 4) + randomInt(MapView.roomHeight[i] - 6 << 4)));
                    animFrame[animTick] = (byte) (randomInt(3));
                } else if ((i & 3) == 1) {
                    if (GameCanvas.chapter == 1) {
                        addEntity((byte) 25, (short) ((MapView.leftX[i] + 3 << 4) + randomInt(MapView.roomWidth[i] - 6 << 4)), (short) ((MapView.topY[i] + 3 << 4) + randomInt(MapView.roomHeight[i] - 6 << 4)));
                    }
                } else if ((i & 3) == 2) {
                    if (i == 6) {
                        addEntity((byte) 28, (short) ((MapView.leftX[i] + 3 << 4) + randomInt(MapView.roomWidth[i] - 6 << 4)), (short) ((MapView.topY[i] + 3 << 4) + randomInt(MapView.roomHeight[i] - 6 << 4)));

                    } else {
                        animTick = addEntity((byte) 26, (short) ((MapView.leftX[i] + 3 << 4) + randomInt(MapView.roomWidth[i] - 6 << 4)), (short) ((MapView.topY[i] + 3 << 4) + randomInt(MapView.roomHeight[i] - 6 << 4)));
                        entityStates[animTick] = 0;
                    }
                } else {
                    if (i == 7) {
                        int monsterType;
                        if ((GameCanvas.level & 1) == 0) {
                            monsterType = 43;
                        } else {
                            monsterType = 48;
                        }

                        // Five rounds of four give 20 monsters of type 43 on even levels or 48 on
                        // odd levels. Each group of four has alive 0, 12, 20 and 35.
                        for (int j = 0; j < 5; j++) {
                            touchY = addEntity((byte) monsterType,
                                    (short) ((MapView.leftX[i] + randomInt(MapView.roomWidth[i] - 1)) << 4),
                                    (short) ((MapView.topY[i] + 1 + randomInt(MapView.roomHeight[i] - 2)) << 4)
                            );
                            alive[touchY] = 0;

                            touchY = addEntity((byte) monsterType,
                                    (short) ((MapView.leftX[i] + randomInt(MapView.roomWidth[i] - 1)) << 4),
                                    (short) ((MapView.topY[i] + 1 + randomInt(MapView.roomHeight[i] - 2)) << 4));
                            alive[touchY] = 12;

                            touchY = addEntity((byte) monsterType,
                                    (short) ((MapView.leftX[i] + randomInt(MapView.roomWidth[i] - 1)) << 4),
                                    (short) ((MapView.topY[i] + 1 + randomInt(MapView.roomHeight[i] - 2)) << 4));
                            alive[touchY] = 20;

                            touchY = addEntity((byte) monsterType,
                                    (short) ((MapView.leftX[i] + randomInt(MapView.roomWidth[i] - 1)) << 4),
                                    (short) ((MapView.topY[i] + 1 + randomInt(MapView.roomHeight[i] - 2)) << 4));
                            alive[touchY] = 35;
                        }
                    }
                }
            }
        }

        random.setSeed(System.currentTimeMillis());
    }

    public int addEntity(byte entityType, short x, short y) {
        try {
            int slot;
            for (slot = 0; slot < 200; slot++) {
                // A value of 100 in entityTypes marks a free slot. The first free slot is taken, so
                // after all slots are freed the next entity lands in slot 0.
                if (entityTypes[slot] == 100) {
                    entityTypes[slot] = entityType;
                    facing[slot] = 0;
                    posX[slot] = x;
                    posY[slot] = y;
                    chestContents[slot] = 0;
                    targetY[slot] = 0;
                    alive[slot] = 0;
                    entityStates[slot] = 0;
                    animFrame[slot] = 0;
                    if (entityType > 0 && entityType < 14) {
                        hitPoints[slot] = (short) (healthTiers[difficulty] * enemyStats[entityType - 1][0][(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1] / 100);
                    }
                    if (entityType == 14) {
                        hitPoints[slot] = 5;
                    }
                    attackPending[slot] = 0;
                    entityState[slot] = 0;
                    entityParam[slot] = 0;
                    quality[slot] = 0;
                    break;
                }
            }
            // keeps the list sorted by the type's rank in spriteOffsets
            int rank = spriteOffsets[entityType];

            int insertAt = 0;
            // Ties on spriteOffsets rank go after the entities already there, so entities of equal
            // rank keep the order they were added in.
            while (insertAt < entityCount && rank >= spriteOffsets[entityTypes[entityIds[insertAt]]]) {
                insertAt++;
            }

            for (int k = entityCount; k > insertAt; k--) {
                entityIds[k] = entityIds[k - 1];
            }

            entityIds[insertAt] = (short) slot;

            entityCount++;
            return slot;
        } catch (Exception e) {
            System.out.println("ERRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR +" + e);
            return -1;
        }

    }

    public void removeEntity(int listPos) {
        // listPos is a position in list, not a slot. The slot is freed only after the list has
        // closed the gap.
        short slot = entityIds[listPos];
        for (int i = listPos; i < entityCount - 1; i++) {
            entityIds[i] = entityIds[i + 1];
        }
        entityCount--;
        entityTypes[slot] = 100;
    }

    public void removeFirstOfType(int entityType) {
        // Only the first entity of type entityType in list order is removed.
        for (int i = 0; i < entityCount; i++) {
            if (entityTypes[entityIds[i]] == entityType) {
                removeEntity(i);
                break;
            }
        }
    }


    public void updateEntities() {
        try {
            viewX = GameCanvas.mapView.scrollX;
            viewY = GameCanvas.mapView.scrollY;
            this.targetEntity = -1;
            this.switchIndex = -1;
            this.playerType = this.entityTypes[0];

            this.entityListPos = 0;
            while (this.entityListPos < this.entityCount) {
                this.currentEntity = this.entityIds[this.entityListPos];
                this.currentType = this.entityTypes[this.currentEntity];
                // Entities outside the view are skipped; off-screen shots (32-36) are removed
                if (this.currentType != 0 && this.currentType != 39 && isOutOfView(this.currentEntity)) {
                    if (this.currentType >= 32 && this.currentType <= 36) {
                        removeEntity(this.entityListPos);
                        // Stepping entityListPos back makes the ++entityListPos at the bottom of the loop land on
                        // the same list position again. Every removeEntity(entityListPos) in this switch
                        // is paired with a decrement for this reason.
                        this.entityListPos--;
                    }
                } else {
                    switch (this.currentType) {
                        case 0:
                            updatePlayer();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            updateEnemy();
                            break;
                        case 14:
                            this.elapsed = getFrameOffset(0);
                            
                            // attackActive is consumed by the first type-14 entity that canReach
                            // accepts while swordsman holds. That entity drops to 0 hp and is
                            // handled below in the same frame.
                            if(attackActive && swordsman && canReach(this.currentEntity, false)) {
                                this.attackActive = false;
                                this.hitPoints[this.currentEntity] = 0;
                            }
                            if (this.hitPoints[this.currentEntity] > 0) {
                                break;
                            }
                            byte savedType = this.entityTypes[this.currentEntity];
                            removeEntity(this.entityListPos);
                            this.entityListPos--;
                            this.entityTypes[this.currentEntity] = savedType;

                            if (randomInt(100) < 50) {
                                rollItem((byte) 0);
                                dropItem(this.currentEntity, false);
                            }
                            addEntity((byte) 38, (short) this.posX[this.currentEntity], (short) this.posY[this.currentEntity]);

                            this.entityTypes[this.currentEntity] = 100;

                            break;
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            this.elapsed = getFrameOffset(0);
                            this.counter = this.animFrame[this.currentEntity];
                            if (this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 0) - 2 >= this.posX[this.currentEntity] + getCollisionByte(this.currentType, this.counter, 2) + 4 || this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 2) + 2 <= this.posX[this.currentEntity] + getCollisionByte(this.currentType, this.counter, 0) - 4 || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 1) >= this.posY[this.currentEntity] + getCollisionByte(this.currentType, this.counter, 3) + 2 || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) <= this.posY[this.currentEntity] + getCollisionByte(this.currentType, this.counter, 1)) {
                                // Items 15-24 map to activeBuilding 0..9. One clears activeBuilding only
                                // when it holds its own number, so leaving one item does not wipe
                                // another's selection.
                                if (this.activeBuilding == this.currentType - 15) {
                                    this.activeBuilding = -1;
                                    this.doorIndex = -1;
                                }
                            } else if (inTown) {
                                this.activeBuilding = this.currentType - 15;
                            } else if (this.entityStates[this.currentEntity] == 0) {
                                this.activeBuilding = this.currentType - 15;
                                if (this.currentType == 24) {
                                    this.doorIndex = this.currentEntity;
                                }
                            }
                            if (this.currentType == 24 || this.alive[this.currentEntity] > 0) {
                                this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] - 1);
                                break;
                            }
                            this.animFrame[this.currentEntity] = (byte) (this.animFrame[this.currentEntity] + 1);
                            if (this.animFrame[this.currentEntity] > 1) {
                                this.animFrame[this.currentEntity] = 0;
                            }
                            this.alive[this.currentEntity] = (byte) (randomInt(10) + 10);
                            this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] - 1);
                            break;
                        case 25:
                            if (this.animFrame[this.currentEntity] != 0) {
                                break;
                            }
                            this.elapsed = getFrameOffset(0);
                            if (this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 0) < this.posX[this.currentEntity] + getCollisionByte(this.currentType, 0, 2) + 3 && this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 2) > this.posX[this.currentEntity] + getCollisionByte(this.currentType, 0, 1) - 3 && this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 1) < this.posY[this.currentEntity] + getCollisionByte(this.currentType, 0, 3) + 3 && this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) > this.posY[this.currentEntity] + getCollisionByte(this.currentType, 0, 1) - 3) {
                                if (this.pickupIndex == -1) {
                                    this.pickupIndex = this.currentEntity;
                                }
                                break;
                            }
                            // pickupIndex keeps the first type-25 entity the player touched. Only
                            // that same entity clears it back to -1, once the player leaves its 3
                            // px margin.
                            if (this.pickupIndex != this.currentEntity) break;
                            this.pickupIndex = -1;
                            break;
                        case 26:
                            if (this.entityStates[this.currentEntity] > 0) break;
                            this.elapsed = getFrameOffset(0);
                            if (this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 0) >= this.posX[this.currentEntity] + 16 + 2 || this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 2) <= this.posX[this.currentEntity] - 2 || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 1) >= this.posY[this.currentEntity] + getCollisionByte(this.currentType, 0, 3) + 2 || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) <= this.posY[this.currentEntity] + getCollisionByte(this.currentType, 0, 1) - 2) break;
                            // switchIndex is reset to -1 at the top of each pass, so afterwards it
                            // names the last type-26 entity touched this frame, or -1.
                            this.switchIndex = (short) this.currentEntity;
                            break;
                        case 27:
                            this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                            if (this.alive[this.currentEntity] >= 12) {
                                this.alive[this.currentEntity] = 0;
                            }
                            this.animFrame[this.currentEntity] = (byte) (this.alive[this.currentEntity] >> 2);
                            break;
                        case 28:
                            this.elapsed = getFrameOffset(0);
                            this.counter = this.animFrame[this.currentEntity];
                            if (this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 0) < this.posX[this.currentEntity] + getCollisionByte(this.currentType, this.counter, 2) + 5 && this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 2) > this.posX[this.currentEntity] + getCollisionByte(this.currentType, this.counter, 0) - 5 && this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 1) < this.posY[this.currentEntity] + getCollisionByte(this.currentType, this.counter, 3) && this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) > this.posY[this.currentEntity] + getCollisionByte(this.currentType, this.counter, 1)) {
                                if (health < stats[4]) {
                                    this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                                    if (this.alive[this.currentEntity] > 31) {
                                        this.alive[this.currentEntity] = 0;
                                    }
                                    this.animFrame[this.currentEntity] = (byte) (this.alive[this.currentEntity] >> 3);
                                    if ((this.alive[this.currentEntity] & 7) == 0 && health < stats[4]) {
                                        ++health;
                                    }
                                } else {
                                    this.animFrame[this.currentEntity] = 0;
                                }
                                // flagged is true only while the player overlaps; with several
                                // type-28 entities the last one visited decides.
                                this.flagged = true;
                                break;
                            }
                            this.animFrame[this.currentEntity] = 0;
                            this.flagged = false;
                            break;
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                            this.elapsed = getFrameOffset(0);
                            if (this.currentType == 36 && this.entityStates[this.currentEntity] == 6) {
                                if (this.alive[this.currentEntity] == 0) {
                                    finished = false;
                                    removeEntity(this.entityListPos);
                                    --this.entityListPos;
                                    break;
                                }
                                this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] - 1);
                                break;
                            }
                            boolean hitTarget = false;
                            if (this.currentType < 34) {
                                int idx = 0;
                                while (idx < this.entityCount) {
                                    short targetId = this.entityIds[idx];
                                    if (this.entityTypes[targetId] >= 1 && this.entityTypes[targetId] <= 14 && this.posX[targetId] > viewX && this.posX[targetId] < viewX + 176 && this.posY[targetId] > viewY && this.posY[targetId] < viewY + 192 && isInReach(targetId, this.currentEntity)) {
                                        if (this.entityTypes[targetId] != 14) {
                                            attackTarget(this.entityTypes[targetId], targetId);
                                        } else {
                                            this.hitPoints[targetId] = 0;
                                        }
                                        hitTarget = true;
                                        break;
                                    }
                                    ++idx;
                                }
                            } else {
                                if (isInReach(0, this.currentEntity)) {
                                    if (this.currentType == 36) {
                                        // activeBuff 2 makes a type-36 shot vanish on contact.
                                        // Any other value starts the 50-frame hold and shows
                                        // strings[41].
                                        if (activeBuff != 2) {
                                            this.entityStates[this.currentEntity] = 6;
                                            this.alive[this.currentEntity] = 50;
                                            finished = true;
                                            addLabel(0, GameCanvas.strings[41], 0xFFFF00);
                                            break;
                                        } else {
                                            this.removeEntity(this.entityListPos);
                                            --this.entityListPos;
                                            break;
                                        }
                                    } else {
                                        // Type 35 passes through harmlessly when activeBuff is 0.
                                        // Otherwise monsterAttack gets 11 for type 34 and 12 for type
                                        // 35.
                                        if (this.currentType != 35 || activeBuff != 0) {
                                            monsterAttack(this.currentType - 23);
                                            hitTarget = true;
                                        }
                                    }
                                }
                            }
                            if (hitTarget) {
                                removeEntity(this.entityListPos);
                                --this.entityListPos;
                                break;
                            }
                            int hitCheckX = this.posX[this.currentEntity] + 5 + 16;
                            int hitCheckY = this.posY[this.currentEntity] + 9 + 16;
                            int tileType = MapView.getTileAt(hitCheckX, hitCheckY);

                            if (tileType != 2 && tileType != 4 && tileType != 5) {
                                // Move the shot by its 8.8 fixed-point velocity
                                this.posX[this.currentEntity] = (int)((long)(this.posX[this.currentEntity] << 8) + this.chestContents[this.currentEntity] >> 8);
                                this.posY[this.currentEntity] = (int)((long)(this.posY[this.currentEntity] << 8) + this.targetY[this.currentEntity] >> 8);
                                this.alive[this.currentEntity] = (byte)(this.alive[this.currentEntity] + 1);
                                if (this.alive[this.currentEntity] > 30) {
                                    this.alive[this.currentEntity] = 0;
                                }
                                this.animFrame[this.currentEntity] = (byte)(this.alive[this.currentEntity] >> 1 & 1);
                                break;
                            } else {
                                // Blocked by a tile: shots 31-33 change tiles 4 and 5, then the shot is removed
                                if (this.currentType >= 31 && this.currentType <= 33) {
                                    if (tileType == 4) {
                                        // Tile 4 becomes tile 31 in the map, is redrawn and gets
                                        // collision class 5, and tile 5 becomes tile 2. Only shots
                                        // 31-33 change tiles; 34-36 are just removed.
                                        MapView.blitTile(hitCheckX >> 4, hitCheckY >> 4, 1, 1, 31);
                                        GameCanvas.mapView.drawTileAtPixel(hitCheckX, hitCheckY);
                                        GameCanvas.mapView.fillRegion(hitCheckX >> 4, hitCheckY >> 4, 1, 1, (byte)5);
                                    } else if (tileType == 5) {
                                        MapView.blitTile(hitCheckX >> 4, hitCheckY >> 4, 1, 1, 2);
                                        GameCanvas.mapView.drawTileAtPixel(hitCheckX, hitCheckY);
                                    }
                                }
                                this.removeEntity(this.entityListPos);
                                --this.entityListPos;
                                break;
                            }
                        case 37:
                            this.elapsed = getFrameOffset(0);
                            this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                            if (this.alive[this.currentEntity] >= 90) {
                                this.alive[this.currentEntity] = 0;
                                removeEntity(this.entityListPos);
                                --this.entityListPos;
                                break;
                            }
                            this.animFrame[this.currentEntity] = (byte) (this.alive[this.currentEntity] / 30 * 2 + (this.alive[this.currentEntity] >> 2 & 1));
                            // The hit lands only when frameCounter & 15 is 1, once every 16
                            // frames. It never lands while activeBuff is 0 or
                            // matchesHeaderThree(itemSlots[1]) holds.
                            if (this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 0) >= this.posX[this.currentEntity] + 16 || this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 2) <= this.posX[this.currentEntity] || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 1) + 8 >= this.posY[this.currentEntity] + 16 || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) + 8 <= this.posY[this.currentEntity] || (GameCanvas.frameCounter & 0xF) != 1 || activeBuff == 0 || matchesHeaderThree(this.itemSlots[1])) break;
                            int damage = 3 - this.alive[this.currentEntity] / 30;
                            if (!GameCanvas.cheatToggle) {
                                health -= damage;
                            }
                            addLabel(0, "-" + damage, 0xFF0000);
                            break;
                        case 38:
                            this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                            this.animFrame[this.currentEntity] = (byte) (this.alive[this.currentEntity] >> 2);
                            if (this.alive[this.currentEntity] >= 8) {
                                removeEntity(this.entityListPos);
                                --this.entityListPos;
                            }
                            break;
                        case 39:
                            this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                            if (this.alive[this.currentEntity] >= 4) {
                                this.alive[this.currentEntity] = 0;
                                // Every 4 frames attackPending first counts up to entityStates, then
                                // entityState catches up to it, then both reset and the cycle
                                // restarts.
                                if (this.attackPending[this.currentEntity] < this.entityStates[this.currentEntity]) {
                                    ++this.attackPending[this.currentEntity];
                                } else if (this.entityState[this.currentEntity] >= this.entityStates[this.currentEntity]) {
                                    this.attackPending[this.currentEntity] = 0;
                                    this.entityState[this.currentEntity] = 0;
                                    this.alive[this.currentEntity] = 0;
                                } else {
                                    ++this.entityState[this.currentEntity];
                                }
                            }
                            this.elapsed = getFrameOffset(0);
                            // The hit span runs from tile entityState to tile attackPending, along x when
                            // facing is 0 and along y otherwise, 16 px across. With facing 0,
                            // entityState 1 and attackPending 3 it covers posX+16 to posX+64. The test
                            // point is the player's horizontal centre, 6 px below its box, and 10
                            // damage lands once every 8 frames.
                            if (this.posX[0] + (getCollisionByte(this.playerType, this.elapsed, 0) + getCollisionByte(this.playerType, this.elapsed, 2) >> 1) <= this.posX[this.currentEntity] + (this.facing[this.currentEntity] == 0 ? this.entityState[this.currentEntity] * 16 : 0) || this.posX[0] + (getCollisionByte(this.playerType, this.elapsed, 0) + getCollisionByte(this.playerType, this.elapsed, 2) >> 1) >= this.posX[this.currentEntity] + (this.facing[this.currentEntity] == 0 ? (this.attackPending[this.currentEntity] + 1) * 16 : 16) || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) + 6 <= this.posY[this.currentEntity] + (this.facing[this.currentEntity] == 0 ? 0 : this.entityState[this.currentEntity] * 16) || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) + 6 >= this.posY[this.currentEntity] + (this.facing[this.currentEntity] == 0 ? 16 : (this.attackPending[this.currentEntity] + 1) * 16) || (GameCanvas.frameCounter & 7) != 0 || activeBuff == 0 || matchesHeaderThree(this.itemSlots[1])) break;
                            if (!GameCanvas.cheatToggle) {
                                health -= 10;
                            }
                            addLabel(0, "-10", 0xFF0000);
                            break;
                        case 40:
                            if (this.alive[this.currentEntity] > 0) {
                                this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                            }
                            if (this.alive[this.currentEntity] > 16) {
                                this.alive[this.currentEntity] = 0;
                            }
                            switch (this.alive[this.currentEntity]) {
                                case 4: {
                                    int shot = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) this.posX[this.currentEntity], (short) (viewY + 10));
                                    this.chestContents[shot] = 0;
                                    this.targetY[shot] = 1280;
                                    break;
                                }
                                case 8: {
                                    int shot = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) (viewX + 176 - 10), (short) this.posY[this.currentEntity]);
                                    this.chestContents[shot] = -1280;
                                    this.targetY[shot] = 0;
                                    break;
                                }
                                case 12: {
                                    int shot = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) this.posX[this.currentEntity], (short) (viewY + 192 - 10));
                                    this.chestContents[shot] = 0;
                                    this.targetY[shot] = -1280;
                                    break;
                                }
                                case 16: {
                                    int shot = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) (viewX + 10), (short) this.posY[this.currentEntity]);
                                    this.chestContents[shot] = 1280;
                                    this.targetY[shot] = 0;
                                }
                                    break;
                            }
                            this.elapsed = getFrameOffset(0);
                            this.touchX = this.posX[0] + (getCollisionByte(this.playerType, this.elapsed, 0) + getCollisionByte(this.playerType, this.elapsed, 2) >> 1);
                            this.touchY = this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3);
                            if (this.posX[this.currentEntity] >= this.touchX || this.posX[this.currentEntity] + 16 <= this.touchX || this.posY[this.currentEntity] >= this.touchY || this.posY[this.currentEntity] + 16 <= this.touchY || this.alive[this.currentEntity] != 0) break;
                            this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                            break;
                        case 42:
                            if (this.alive[this.currentEntity] > 0) {
                                this.alive[this.currentEntity] = (byte)(this.alive[this.currentEntity] + 1);
                                if (this.alive[this.currentEntity] > 10) {
                                    int lastRoom = MapView.roomCount - 1;
                                    this.targetIndex = this.currentEntity;
                                    // returnX and returnY hold the return position. Case 45 also
                                    // writes and reads them, so a teleport and a town exit share
                                    // one saved spot.
                                    returnX = (short) this.posX[this.currentEntity];
                                    returnY = (short) this.posY[this.currentEntity];
                                    this.posX[this.currentEntity] = MapView.leftX[lastRoom] << 4;
                                    this.posY[this.currentEntity] = MapView.topY[lastRoom] + 1 << 4;
                                    this.setPosition(MapView.leftX[lastRoom] + 1 << 4, MapView.topY[lastRoom] + 1 << 4);
                                    this.alive[this.currentEntity] = -1;
                                    finished = false;
                                }
                            }
                            this.elapsed = getFrameOffset(0);
                            this.touchX = this.posX[0] + (getCollisionByte(this.playerType, this.elapsed, 0) + getCollisionByte(this.playerType, this.elapsed, 2) >> 1);
                            this.touchY = this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3);
                            if (this.posX[this.currentEntity] >= this.touchX || this.posX[this.currentEntity] + 16 <= this.touchX || this.posY[this.currentEntity] >= this.touchY || this.posY[this.currentEntity] + 16 <= this.touchY || this.alive[this.currentEntity] > 0) break;
                            if (this.alive[this.currentEntity] < 0) {
                                setPosition(returnX, returnY - 20);
                                this.targetIndex = -1;
                                this.posX[this.currentEntity] = returnX;
                                this.posY[this.currentEntity] = returnY;
                                this.alive[this.currentEntity] = 0;
                                break;
                            }
                            this.animFrame[this.currentEntity] = 1;
                            this.alive[this.currentEntity] = 1;
                            break;
                        case 43:
                        case 48:
                            this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                            if (this.alive[this.currentEntity] > 47) {
                                this.alive[this.currentEntity] = 0;
                            }
                            this.touchDx = this.alive[this.currentEntity] >> 4;
                            this.elapsed = getFrameOffset(0);
                            if (this.touchDx != 2 || this.posX[0] + (getCollisionByte(this.playerType, this.elapsed, 0) + getCollisionByte(this.playerType, this.elapsed, 2) >> 1) >= this.posX[this.currentEntity] + 16 || this.posX[0] + (getCollisionByte(this.playerType, this.elapsed, 0) + getCollisionByte(this.playerType, this.elapsed, 2) >> 1) <= this.posX[this.currentEntity] || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) + 5 >= this.posY[this.currentEntity] + 16 || this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) + 5 <= this.posY[this.currentEntity]) break;
                            // Type 43 hurts every 16 frames: 3 in chapter 1 regardless of
                            // activeBuff, and 5 elsewhere unless activeBuff is 0.
                            if (this.currentType == 43 && (GameCanvas.frameCounter & 0xF) == 1) {
                                if (GameCanvas.chapter == 1) {
                                    if (!GameCanvas.cheatToggle) {
                                        health -= 3;
                                    }
                                    addLabel(0, "-3", 0xFF0000);
                                    break;
                                }
                                if (activeBuff != 0) {
                                    if (!GameCanvas.cheatToggle) {
                                        health -= 5;
                                    }
                                    addLabel(0, "-5", 0xFF0000);
                                }
                                break;
                            }
                            if (this.currentType != 48) break;
                            this.alive[0] = 0;
                            // canContinue latches, so these messages show once until something
                            // else clears it. Chapter 2 shows strings[40] unless activeBuff is 3,
                            // and chapter 1 shows strings[41] unless activeBuff is 2.
                            if (GameCanvas.chapter == 2 && !canContinue && activeBuff != 3) {
                                addLabel(0, GameCanvas.strings[40], 0xFFFF00);
                                canContinue = true;
                            }
                            if (GameCanvas.chapter != 1 || canContinue || activeBuff == 2) break;
                            addLabel(0, GameCanvas.strings[41], 0xFFFF00);
                            canContinue = true;
                            break;
                        case 44:
                            this.alive[this.currentEntity] = (byte) (this.alive[this.currentEntity] + 1);
                            if (this.alive[this.currentEntity] > 60) {
                                removeEntity(this.entityListPos);
                                --this.entityListPos;
                            }
                            break;
                        case 45:
                            this.elapsed = getFrameOffset(0);
                            if (this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 0) < this.posX[this.currentEntity] + 16 && this.posX[0] + getCollisionByte(this.playerType, this.elapsed, 2) > this.posX[this.currentEntity] && this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 1) < this.posY[this.currentEntity] + 9 && this.posY[0] + getCollisionByte(this.playerType, this.elapsed, 3) > this.posY[this.currentEntity]) {
                                // While inTown, touching this reloads the level and puts the
                                // player back at the spot saved in returnX/returnY.
                                if (inTown) {
                                    BattleEngine.inTown = false;
                                    GameCanvas.mapView.loadLevel(GameCanvas.level);
                                    this.loadLevel(GameCanvas.level, true);
                                    this.updateStage(false);
                                    this.setPosition(returnX, returnY);
                                } else if (this.entityStates[this.currentEntity] == 0) {
                                    returnX = (short) this.posX[0];
                                    returnY = (short) this.posY[0];
                                    removeEntity(this.entityListPos);
                                    --this.entityListPos;
                                    saveLevelState();
                                    inTown = true;

                                    GameCanvas.mapView.loadTownMap();
                                    // Chapter 1 level 10 gets a reset with counts cleared and
                                    // areaTrack -1; other levels go through resetState(true).
                                    if (GameCanvas.chapter == 1 && GameCanvas.level == 10) {
                                        resetState(false);
                                        resetSavedCounts();
                                        areaTrack = -1;
                                    } else {
                                        resetState(true);
                                    }
                                    setPosition(160, 50);
                                }
                                // Returning here ends the pass for all remaining entities this
                                // frame, after the level or town map may just have been reloaded.
                                // Overlapping while not inTown and with entityStates != 0 also
                                // returns.
                                return;
                            }
                            if ((GameCanvas.frameCounter & 1) == 0) {
                                this.animFrame[this.currentEntity] = 0;
                                break;
                            }
                            this.animFrame[this.currentEntity] = 1;
                            break;
                        case 49:
                            if (this.alive[this.currentEntity] <= 0) {
                                this.animFrame[this.currentEntity] = (byte)randomInt(2);
                                this.alive[this.currentEntity] = (byte) (randomInt(10) + 10);
                            }
                            this.alive[this.currentEntity] = (byte)(this.alive[this.currentEntity] - 1);

                            if (this.posX[0] < this.posX[this.currentEntity] && this.posX[0] > this.posX[this.currentEntity] - 40 && this.posY[0] < this.posY[this.currentEntity] && this.posY[0] > this.posY[this.currentEntity] - 40) {
                                this.activeBuilding = 99;
                                break;
                            } else if(this.activeBuilding == 99) {
                                this.activeBuilding = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                ++this.entityListPos;
            }
        } catch (Exception e) {
            // an error ends this frame's update
        }
    }

    /**
     * Runs the per-tick update of the player (entity 0) and of the enemy at index currentEntity. It keeps
     * parallel per-entity arrays of 200 entries and per-stage tables indexed by (chapter - 1) * 10 +
     * level - 1.
     */

    /**
     * Per-tick player update. Steps run in order: level-up, death, buffs, chargeLevel, regeneration,
     * poison, then the exit, finish and next-stage checks, hazard tiles and movement.
     */
    public void updatePlayer()
    {
        attackActive = false;
        if (experience >= experienceTable[level - 1])
        {
            level++;
            health = stats[4];
            chargeLevel = 20;
            skillPoints += 5;
            levelUpDelay = 1;
            levelUpShown = true;
            counters[(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1]++;
            GameCanvas.music.requestTrack(4);
        }
        if (health <= 0)
        {
            GameCanvas.loadProgress = 2;
            GameCanvas.state = 8;
            GameCanvas.guildNotice = true;
            health = 0;
            return;
        }
        if (buffTimer > 0)
        {
            buffTimer--;
            if (buffTimer == 0)
                activeBuff = -1;
        }
        if (chargeLevel < 20)
        {
            // The counter runs 0 to chargeInterval, so with 12 one point returns every 13 ticks.
            // Buff bonuses can overshoot, and the clamp below caps chargeLevel at 20.
            if (chargeTimer >= chargeInterval)
            {
                chargeTimer = 0;
                chargeLevel++;
                if (activeBuff == 4 && !swordsman)
                    chargeLevel += 8;
                if (activeBuff == 5)
                    chargeLevel += 2;
                if (chargeLevel > 20)
                    chargeLevel = 20;
            }
            else
                chargeTimer++;
        }
        if (regenAmount > 0 || activeBuff == 6)
        {
            if (!walking && !attacking && !specialAttack)
            {
                regenTimer++;
                if (regenTimer > regenInterval)
                {
                    if (health < stats[4])
                    {
                        health += regenAmount;
                        if (activeBuff == 6)
                            health += stats[4] / 5;
                        if (health > stats[4])
                            health = stats[4];
                    }
                    regenTimer = 0;
                }
            }
            else
                regenTimer = 0;
        }
        if (poisonTimer > 0)
        {
            poisonTimer--;
            if (poisonTimer % 5 == 0)
            {
                if (!GameCanvas.cheatToggle)
                    health -= GameCanvas.level / 5 + 1;
                addLabel(0, "-" + (GameCanvas.level / 5 + 1), 65280);
            }
        }
        elapsed = getFrameOffset(0);
        if (inTown && isOutOfBounds() && GameCanvas.achievements[0][0])
        {
            inTown = false;
            activeBuilding = -1;
            fromEntrance = true;
            GameCanvas.inputPending = false;
            if (GameCanvas.unlocked[1][0] || GameCanvas.unlocked[1][1] || GameCanvas.unlocked[1][2] || GameCanvas.unlocked[1][3])
                GameCanvas.chapter = 2;
            GameCanvas.confirmed = false;
            GameCanvas.state = 23;
            GameCanvas.music.requestTrack(2);
            currentTrack = 2;
            return;
        }
        if (!inTown && isPlayerInFront())
        {
            enemiesLeftPercent[(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1] = (byte)(100 * enemiesLeft[(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1]
                    / enemyTotals[(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1]);
            saveLevelState();
            goOut();
            return;
        }
        if (!inTown && GameCanvas.level != 10 && isTouchingPlayer())
        {
            // Any set stopFlag blocks progress and moves the player back near the tile mark instead of
            // entering the next stage.
            int stopFlag = 0;
            if (GameCanvas.level == 3 && GameCanvas.chapter == 1 && !GameCanvas.achievements[5][0])
            {
                GameCanvas.menu.loadMenu(56);
                stopFlag = 1;
            }
            boolean cardFound = false;
            for (int i = 0; i < 22; i++)
                if (matchesHeaderTwo(itemSlots[i]))
                    cardFound = true;
            if (GameCanvas.level == 7 && GameCanvas.chapter == 2 && !cardFound && !GameCanvas.takeCard(8, 0, false))
            {
                GameCanvas.menu.loadMenu(57);
                stopFlag = 1;
            }
            if (GameCanvas.level == 9 && GameCanvas.chapter == 1 && GameCanvas.achievements[2][2] && !GameCanvas.takeCard(8, 1, false) && !GameCanvas.achievements[1][1])
            {
                GameCanvas.menu.loadMenu(13);
                stopFlag = 1;
            }
            if (stopFlag == 1)
            {
                GameCanvas.messageY = 42;
                GameCanvas.inputPending = false;
                GameCanvas.state = 25;
                activeBuilding = -2;
                setPosition(MapView.markX - 16, MapView.markY - 1);
                return;
            }
            fromEntrance = true;
            // Level 10 is excluded earlier, so this always holds here. highestLevel only grows.
            if (GameCanvas.level < 10)
            {
                enemiesLeftPercent[(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1] = (byte)(100 * enemiesLeft[(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1]
                        / enemyTotals[(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1]);
                saveLevelState();
                nextLevel();
                if (highestLevel < GameCanvas.level)
                    highestLevel = (byte)GameCanvas.level;
            }
            GameCanvas.state = 7;
            return;
        }
        // Tile under the player's centre
        scrollOffset = posX[0] + (getCollisionByte(playerType, elapsed, 0) + getCollisionByte(playerType, elapsed, 2) >> 1);
        scrollOffset += 16;
        animTick = posY[0] + (getCollisionByte(playerType, elapsed, 0) + getCollisionByte(playerType, elapsed, 2) >> 1);
        animTick += 16;
        touchX = MapView.getTileAt(scrollOffset, animTick);
        if (touchX == 3)
        {
            if (GameCanvas.chapter == 1)
                onHazardTile = true;
            else if (activeBuff != 0 && (GameCanvas.frameCounter & 0xF) == 0 && !matchesHeaderThree(itemSlots[1]))
            {
                if (!GameCanvas.cheatToggle)
                    health -= 2;
                addLabel(0, "-2", 16711680);
            }
        }
        else
            onHazardTile = false;
        if (finished)
        {
            if (alive[0] < 16)
                alive[0]++;
            else
            {
                alive[0] = 0;
                finished = false;
            }
        }
        else if (walking && !attacking && !specialAttack)
        {
            accumulateEnergy();
            if (activeBuff == 5)
                accumulateEnergy();
        }
        else if (attacking)
        {
            walking = false;
            updatePlayerAttack();
        }
        else
            animFrame[currentEntity] = 0;
    }

    /**
     * Per-tick update for the enemy at currentEntity. Death handling runs first and returns, then
     * special behaviour by type, then the wander, chase and sidestep state machine in entityStates.
     */
    public void updateEnemy()
    {
        elapsed = getFrameOffset(0);
        counter = getFrameOffset(currentEntity);
        if (inTown)
            return;
        // With swordsman the target only needs to be in reach. Otherwise item slot 0 must also be
        // empty, marked by -1.
        if (attacking && attackActive && (swordsman && canReach(currentEntity, true) || !swordsman && itemSlots[0][0] == -1 && canReach(currentEntity, true)))
        {
            attackTarget(this.currentType, currentEntity);
            attackActive = false;
        }
        if (hitPoints[currentEntity] <= 0)
        {
            int stage = (GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1;
            if (counters[stage] < 3)
                experience += enemyStats[this.currentType - 1][5][stage];
            // A value of 1 in chestContents marks a spawned child whose parent index is in
            // targetY. Its death lowers the parent's live-child count instead of the stage's
            // enemy count.
            if (chestContents[currentEntity] == 1)
            {
                if (chestContents[targetY[currentEntity]] > 0)
                    chestContents[targetY[currentEntity]]--;
            }
            else
            {
                touchDx = (GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1;
                enemiesLeft[touchDx]--;
                enemiesLeftPercent[touchDx] = (byte)(100 * enemiesLeft[touchDx] / enemyTotals[touchDx]);
            }
            byte typeCopy = entityTypes[currentEntity];
            if (typeCopy == 3 && GameCanvas.achievements[2][3] && GameCanvas.trainCount < 10)
            {
                GameCanvas.trainCount++;
                clearLabels();
                addLabel(0, GameCanvas.strings[157] + GameCanvas.trainCount, GameCanvas.trainCount < 10 ? 16777215 : 5308240);
            }
            if (GameCanvas.chapter == 2 && GameCanvas.killTally < 200)
            {
                GameCanvas.killTally++;
                int diff = GameCanvas.killTally - GameCanvas.lastKillTally;
                // A label appears on every tenth kill counted since lastKillTally, and counting stops
                // at 200.
                if (diff % 10 == 0)
                    addLabel(0, diff + GameCanvas.strings[178], 16777215);
            }
            removeEntity(entityListPos);
            entityListPos--;
            entityTypes[currentEntity] = typeCopy;
            if (typeCopy != 12 && typeCopy != 2 && typeCopy != 8)
                touchX = addEntity((byte)44, (short)(posX[currentEntity] + (getCollisionByte(this.currentType, counter, 0) + getCollisionByte(this.currentType, counter, 2) >> 1) - 5),
                        (short)(posY[currentEntity] + getCollisionByte(this.currentType, counter, 1) + 4));
            else if (typeCopy == 8)
                for (int i = 0; i < 5; i++)
                {
                    touchX = addEntity((byte)44, (short)(posX[currentEntity] + randomInt(getCollisionByte(this.currentType, counter, 0) + getCollisionByte(this.currentType, counter, 2) >> 1)),
                            (short)(posY[currentEntity] + randomInt(getCollisionByte(this.currentType, counter, 1) + getCollisionByte(this.currentType, counter, 3) >> 1)));
                    animFrame[touchX] = 4;
                }
            if (typeCopy != 5 && typeCopy != 4 && typeCopy != 3)
            {
                if (typeCopy == 11)
                    animFrame[touchX] = 4;
                else if (typeCopy == 12)
                    addEntity((byte)37, (short)(posX[currentEntity] + (getCollisionByte(this.currentType, counter, 0) + getCollisionByte(this.currentType, counter, 2) >> 1)),
                            (short)(posY[currentEntity] + getCollisionByte(this.currentType, counter, 3) - 4));
                else if (typeCopy == 2)
                    addEntity((byte)38, (short)(posX[currentEntity] + (getCollisionByte(this.currentType, counter, 0) + getCollisionByte(this.currentType, counter, 2) >> 1)),
                            (short)(posY[currentEntity] + getCollisionByte(this.currentType, counter, 3) - 4));
                else
                    animFrame[touchX] = (byte)randomInt(2);
            }
            else
                animFrame[touchX] = 3;
            if (this.currentType >= 3 && this.currentType <= 7 && randomInt(100) < 52)
                maybeDropItem(currentEntity);
            if (entityTypes[currentEntity] == 9)
            {
                GameCanvas.music.requestTrack(4);
                GameCanvas.addAllSellValues();
                GameCanvas.encodeSave();
                GameCanvas.messageY = 42;
                GameCanvas.state = 27;
                GameCanvas.inputPending = false;
                GameCanvas.achievements[8][1] = true;
                return;
            }
            if (entityTypes[currentEntity] == 8)
            {
                GameCanvas.music.requestTrack(4);
                GameCanvas.unlocked[1][0] = true;
                GameCanvas.achievements[6][0] = true;
                GameCanvas.achievements[7][1] = true;
                GameCanvas.unlocked[0][3] = false;
                clearEntry();
                setupHeader();
                GameCanvas.messageY = 42;
                entityTypes[currentEntity] = 100;
                return;
            }
            return;
        }
        // Type 3 slowly regenerates up to a share of its base health
        if (this.currentType == 3 && hitPoints[currentEntity] < healthTiers[difficulty] * enemyStats[this.currentType - 1][0][(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1] / 100
                && (GameCanvas.frameCounter & 0xF) == 0)
        {
            hitPoints[currentEntity]++;
            addLabel(currentEntity, "+1", 255);
        }
        if ((this.currentType == 8 && !GameCanvas.achievements[7][0] || this.currentType == 9 && !GameCanvas.achievements[8][0])
                && (scrollY + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                        * (scrollY + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                + (scrollStep + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                        * (scrollStep + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                < 6000)
        {
            if (this.currentType == 8)
            {
                GameCanvas.messageY = 42;
                GameCanvas.music.requestTrack(3);
                areaTrack = 3;
                currentTrack = 3;
                GameCanvas.achievements[7][0] = true;
                GameCanvas.menu.loadMenu(37);
            }
            else
            {
                GameCanvas.messageY = 42;
                GameCanvas.music.requestTrack(3);
                areaTrack = 3;
                currentTrack = 3;
                GameCanvas.achievements[8][0] = true;
                GameCanvas.menu.loadMenu(38);
            }
            GameCanvas.inputPending = false;
            GameCanvas.state = 25;
        }
        if (this.currentType == 13)
        {
            animFrame[currentEntity] = (byte)((attackPending[currentEntity] >> 3) % 3);
            attackPending[currentEntity]++;
            // This indexes attackCooldowns by the type itself, while other types use type - 1.
            if (attackPending[currentEntity] >= attackCooldowns[this.currentType])
            {
                attackPending[currentEntity] = 0;
                if (chestContents[currentEntity] < 5)
                {
                    int child = addEntity((byte)1, (short)(posX[currentEntity] + getCollisionByte(this.currentType, 0, 0)),
                            (short)(posY[currentEntity] + (getCollisionByte(this.currentType, 0, 1) + getCollisionByte(this.currentType, 0, 3))));
                    chestContents[child] = 1;
                    targetY[child] = (byte)currentEntity;
                    chestContents[currentEntity]++;
                }
            }
            if (attackPending[currentEntity] % 30 == 0 && isPathClear())
            {
                scrollY = posX[currentEntity];
                scrollStep = posY[currentEntity];
                faceTarget();
                shotOriginX = posX[0] + (getCollisionByte(playerType, elapsed, 0) + getCollisionByte(playerType, elapsed, 2) >> 1);
                shotOriginY = posY[0] + (getCollisionByte(playerType, elapsed, 1) + getCollisionByte(playerType, elapsed, 3) >> 1);
                viewW = posX[currentEntity] + (getCollisionByte(this.currentType, 0, 0) + getCollisionByte(this.currentType, 0, 2) >> 1);
                viewH = posY[currentEntity] + (getCollisionByte(this.currentType, 0, 1) + getCollisionByte(this.currentType, 0, 3) >> 1);
                computeVelocity(this.currentType, currentEntity);
                int shot = addEntity((byte)36, (short)(posX[currentEntity] + (getCollisionByte(this.currentType, 0, 0) + getCollisionByte(this.currentType, 0, 2) >> 1)),
                        (short)(posY[currentEntity] + (getCollisionByte(this.currentType, 0, 1) + getCollisionByte(this.currentType, 0, 3) >> 1)));
                chestContents[shot] = velocityX;
                targetY[shot] = velocityY;
            }
            return;
        }
        if (this.currentType == 9)
        {
            if (bossAttackTimer < 250)
                bossAttackTimer++;
            else
            {
                // Periodic burst of eight projectiles from the centre
                elapsed = animFrame[currentEntity];
                touchX = posX[currentEntity] + (getCollisionByte(this.currentType, elapsed, 0) + getCollisionByte(this.currentType, elapsed, 2) >> 1);
                touchY = posY[currentEntity] + (getCollisionByte(this.currentType, elapsed, 1) + getCollisionByte(this.currentType, elapsed, 3) >> 1);
                for (int i = 0; i < 8; i++)
                {
                    int shot = addEntity((byte)34, (short)touchX, (short)touchY);
                    chestContents[shot] = burstDx[i] << 8;
                    targetY[shot] = burstDy[i] << 8;
                }
                bossAttackTimer = 0;
            }
        }
        switch (entityStates[currentEntity])
        {
        case 0: // wander
            if (randomInt(20) == 0)
                facing[currentEntity] = (byte)randomInt(4);
            accumulateEnergy();
            if (!ready)
                facing[currentEntity] = (byte)randomInt(4);
            if ((scrollY + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                    * (scrollY + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                    + (scrollStep + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                            * (scrollStep + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                    < 12000 && isPathClear())
            {
                entityStates[currentEntity] = 1;
                faceTarget();
                return;
            }
            return;
        case 1: // chase
        {
            if ((posX[currentEntity] + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                    * (posX[currentEntity] + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                    + (posY[currentEntity] + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                            * (posY[currentEntity] + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                    > 12000)
            {
                entityStates[currentEntity] = 0;
                return;
            }
            if (!isPathClear())
            {
                entityStates[currentEntity] = 0;
                return;
            }
            int distSq = (posX[currentEntity] + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                    * (posX[currentEntity] + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                    + (posY[currentEntity] + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                            * (posY[currentEntity] + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)));
            if (this.currentType >= 11 && this.currentType <= 12)
            {
                if (distSq > 6000)
                {
                    alive[currentEntity]++;
                    if (alive[currentEntity] > 2)
                    {
                        alive[currentEntity] = 0;
                        scrollY = posX[currentEntity];
                        scrollStep = posY[currentEntity];
                        faceTarget();
                    }
                    accumulateEnergy();
                    if (!ready)
                    {
                        if (randomInt(2) == 0)
                        {
                            facing[currentEntity]++;
                            if (facing[currentEntity] >= 4)
                                facing[currentEntity] = 0;
                            entityStates[currentEntity] = 2;
                        }
                        else
                        {
                            facing[currentEntity]--;
                            if (facing[currentEntity] <= 0)
                                facing[currentEntity] = 3;
                            entityStates[currentEntity] = 3;
                        }
                        alive[currentEntity] = 0;
                    }
                    return;
                }
                if (attackPending[currentEntity] >= attackCooldowns[this.currentType - 1] * 2 - 1)
                {
                    scrollY = posX[currentEntity];
                    scrollStep = posY[currentEntity];
                    faceTarget();
                }
                fireProjectile(true);
            }
            else
            {
                if (this.currentType >= 3 && this.currentType != 10)
                {
                    int ownType = this.currentType;
                    if (this.currentType != 8 && this.currentType != 9)
                        updateEnemyMelee();
                    else if (distSq > 2000)
                    {
                        if (randomInt(4) == 0)
                        {
                            // Bosses borrow type 12's ranged attack
                            this.currentType = 12;
                            fireProjectile(false);
                            this.currentType = ownType;
                        }
                    }
                    else
                        updateEnemyMelee();
                    if (this.currentType == 8 || this.currentType == 9)
                    {
                        if (this.currentType == 9 && randomInt(30) == 1)
                        {
                            int idx = addEntity((byte)37, (short)posX[currentEntity], (short)(posY[currentEntity] + 20));
                            alive[idx] = 0;
                            animFrame[idx] = 0;
                        }
                        if (randomInt(50) == 0)
                            for (int i = 0; i < 4; i++)
                            {
                                GameCanvas.particles.spawn();
                                GameCanvas.particles.update();
                            }
                    }
                }
                else
                {
                    attackPending[currentEntity]++;
                    if (attackPending[currentEntity] > attackCooldowns[this.currentType - 1])
                        attackPending[currentEntity] = 0;
                    if (posX[0] + getCollisionByte(playerType, elapsed, 0) - 3 < posX[currentEntity] + getCollisionByte(this.currentType, counter, 2)
                            && posX[0] + getCollisionByte(playerType, elapsed, 2) + 3 > posX[currentEntity] + getCollisionByte(this.currentType, counter, 0)
                            && posY[0] + getCollisionByte(playerType, elapsed, 1) < posY[currentEntity] + getCollisionByte(this.currentType, counter, 3)
                            && posY[0] + getCollisionByte(playerType, elapsed, 3) + 3 > posY[currentEntity] + getCollisionByte(this.currentType, counter, 1))
                    {
                        if (attackPending[currentEntity] == 0)
                            monsterAttack(this.currentType);
                        if (this.currentType != 10 && activeBuff != 1 && poisonTimer <= 0)
                        {
                            poisonTimer = 30;
                            addLabel(0, GameCanvas.strings[42], 65280);
                        }
                    }
                    paused = false;
                }
                if (!paused)
                    accumulateEnergy();
                if (!paused && !ready)
                {
                    if (randomInt(2) == 0)
                    {
                        facing[currentEntity]++;
                        if (facing[currentEntity] >= 4)
                            facing[currentEntity] = 0;
                        entityStates[currentEntity] = 2;
                    }
                    else
                    {
                        facing[currentEntity]--;
                        if (facing[currentEntity] <= 0)
                            facing[currentEntity] = 3;
                        entityStates[currentEntity] = 3;
                        alive[currentEntity] = 0;
                    }
                }
                else if (alive[currentEntity] > 2)
                {
                    alive[currentEntity] = 0;
                    faceTarget();
                }
            }
            return;
        }
        // In the sidestep states the enemy keeps turning on blocked moves until alive
        // passes 3 or it becomes busy. Then it faces the player and resumes chasing.
        case 2:
        case 3:
            if ((posX[currentEntity] + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                    * (posX[currentEntity] + getCollisionByte(this.currentType, counter, 0) - (posX[0] + getCollisionByte(playerType, elapsed, 0)))
                    + (posY[currentEntity] + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                            * (posY[currentEntity] + getCollisionByte(this.currentType, counter, 1) - (posY[0] + getCollisionByte(playerType, elapsed, 1)))
                    > 12000)
            {
                entityStates[currentEntity] = 0;
                alive[currentEntity] = 0;
                return;
            }
            if (this.currentType >= 3 && this.currentType < 10)
                updateEnemyMelee();
            else
            {
                attackPending[currentEntity]++;
                if (attackPending[currentEntity] > attackCooldowns[this.currentType - 1])
                    attackPending[currentEntity] = 0;
                if (posX[0] + getCollisionByte(playerType, elapsed, 0) - 3 < posX[currentEntity] + getCollisionByte(this.currentType, counter, 2)
                        && posX[0] + getCollisionByte(playerType, elapsed, 2) + 3 > posX[currentEntity] + getCollisionByte(this.currentType, counter, 0)
                        && posY[0] + getCollisionByte(playerType, elapsed, 1) < posY[currentEntity] + getCollisionByte(this.currentType, counter, 3)
                        && posY[0] + getCollisionByte(playerType, elapsed, 3) + 3 > posY[currentEntity] + getCollisionByte(this.currentType, counter, 1)
                        && attackPending[currentEntity] == 0)
                    monsterAttack(this.currentType);
                paused = false;
            }
            if (!paused)
                accumulateEnergy();
            if (alive[currentEntity] <= 3 && !paused)
            {
                if (!ready)
                {
                    if (entityStates[currentEntity] == 2)
                    {
                        facing[currentEntity]++;
                        if (facing[currentEntity] >= 4)
                            facing[currentEntity] = 0;
                    }
                    else
                    {
                        facing[currentEntity]--;
                        if (facing[currentEntity] <= 0)
                            facing[currentEntity] = 3;
                    }
                    alive[currentEntity] = 0;
                }
                break;
            }
            faceTarget();
            entityStates[currentEntity] = 1;
            alive[currentEntity] = 0;
            return;
        default:
            break;
        }
    }

   // Tests whether the player's weapon hitbox overlaps the given entity
   public boolean canReach(int target, boolean markActive) {
      // An entry of -1 in itemSlots[0][0] forces weapon box row 0. The change is stored, not just
      // used for this test.
      if(this.itemSlots[0][0] == -1) {
         this.itemSlots[0][1] = 0;
      }

      // currentType must already hold the target's type, because it is not read from entityTypes
      // here. Strict comparisons mean boxes that only share an edge still count as reaching.
      this.counter = this.getFrameOffset(target);
      if(this.posX[target] + this.getCollisionByte(this.currentType, this.counter, 2) < this.posX[0] + this.weaponColl[this.itemSlots[0][1]][this.facing[0]][0]) {
         return false;
      } else if(this.posX[0] + this.weaponColl[this.itemSlots[0][1]][this.facing[0]][2] < this.posX[target] + this.getCollisionByte(this.currentType, this.counter, 0)) {
         return false;
      } else if(this.posY[target] + this.getCollisionByte(this.currentType, this.counter, 3) < this.posY[0] + this.weaponColl[this.itemSlots[0][1]][this.facing[0]][1]) {
         return false;
      } else if(this.posY[0] + this.weaponColl[this.itemSlots[0][1]][this.facing[0]][3] < this.posY[target] + this.getCollisionByte(this.currentType, this.counter, 1)) {
         return false;
      } else {
         if(markActive) {
            this.attackActive = true;
         }

         return true;
      }
   }

   public boolean isInReach(int from, int to) {
      byte type = this.entityTypes[from];
      int frame;
      if(type != 14) {
         frame = this.animFrame[from];
      } else {
         frame = this.getFrameOffset(from);
      }

      if(this.posX[from] + this.getCollisionByte(type, frame, 2) < this.posX[to]) {
         return false;
      } else if(this.posX[to] + 9 < this.posX[from] + this.getCollisionByte(type, frame, 0)) {
         return false;
      } else if(this.posY[from] + this.getCollisionByte(type, frame, 3) < this.posY[to]) {
         return false;
      } else if(this.posY[to] + 8 < this.posY[from] + this.getCollisionByte(type, frame, 1)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isPlayerInFront() {
      if(this.facing[0] == 2 && ((GameCanvas.level - 1) % 3 != 0 || GameCanvas.level == 1)) {
         if(this.posX[0] + this.actorSlots[this.playerType].offsetX[this.elapsed] + (this.actorSlots[this.playerType].width[this.elapsed] >> 1) > MapView.entranceX
               && this.posX[0] + this.actorSlots[this.playerType].offsetX[this.elapsed] + (this.actorSlots[this.playerType].width[this.elapsed] >> 1) < MapView.entranceX + 16
               && this.posY[0] + this.actorSlots[this.playerType].offsetY[this.elapsed] > MapView.entranceY - 8
               && this.posY[0] + this.actorSlots[this.playerType].offsetY[this.elapsed] < MapView.entranceY + 4) {
            return true;
         }
         return false;
      }
      return false;
   }

   public boolean isTouchingPlayer() {
      if(this.posX[0] + this.actorSlots[this.playerType].offsetX[this.elapsed] + (this.actorSlots[this.playerType].width[this.elapsed] >> 1) > MapView.markX
            && this.posX[0] + this.actorSlots[this.playerType].offsetX[this.elapsed] + (this.actorSlots[this.playerType].width[this.elapsed] >> 1) < MapView.markX + 16
            && this.posY[0] + this.actorSlots[this.playerType].offsetY[this.elapsed] + this.actorSlots[this.playerType].height[this.elapsed] > MapView.markY
            && this.posY[0] + this.actorSlots[this.playerType].offsetY[this.elapsed] + this.actorSlots[this.playerType].height[this.elapsed] < MapView.markY + 16) {
         return true;
      }
      return false;
   }

   public boolean isOutOfBounds() {
      int x = this.posX[0];
      int y = this.posY[0];
      return x < -20 || y < -20 || x > 325 || y > 345;
   }

   public void attackTarget(int targetType, int target) {
      short evasion = this.enemyStats[targetType - 1][3][(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1];
      int hitProbability = 100 + stats[3] - evasion;
      // The buff scales the chance by a percentage of itself instead of adding a flat amount.
      // Example: stats[3] of 10 and an evasion of 20 give 90, and a rank of 20 adds 18
      // for 108.
      int buffedHitChance = hitProbability + hitProbability * rank / 100;
      int damage = 0;
      if(randomInt(100) <= buffedHitChance) {
         int baseDamage = minDamage + randomInt(damageSpread + 1);
         int boostedDamage = baseDamage + baseDamage * rank / 100;
         if(swordsman && specialAttack) {
            boostedDamage <<= 1;
         }

         // Hit chance above 100% becomes a chance of a critical hit
         int critChance = 0;
         if(buffedHitChance > 100) {
            critChance += buffedHitChance - 100;
         }
         if(critChance > 0) {
            this.touchX = randomInt(100);
            if(this.touchX < critChance && this.touchX < 75) {
               boostedDamage <<= 1;
            }
         }

         // weaponDamagePercent holds percentages. With swordsman on, the column is itemSlots[0][1]; otherwise
         // it is itemSlots[0][2] shifted by 4. Example: 12 boosted damage with an entry of 150
         // gives 18. The division truncates, so entries under 100 can turn 1 into 0.
         damage = boostedDamage * this.weaponDamagePercent[targetType - 1][swordsman ? this.itemSlots[0][1] : this.itemSlots[0][2] + 4] / 100;
         if(damage > 0) {
            // Any damaging hit also adds healthPerHit to health, and activeBuff 7 adds half the damage
            // dealt. Both are clamped to stats[4] below, and that clamp only runs on a successful
            // roll.
            if(healthPerHit > 0) {
               health += healthPerHit;
            }

            if(activeBuff == 7) {
               health += damage / 2;
            }
         }

         if(health > stats[4]) {
            health = stats[4];
         }
      }

      if(targetType == 9 && !this.matchesHeaderTwo(this.itemSlots[0])) {
         damage /= 4;
      }

      // Outside chapter 2 level 10, the weapon initFreeEntry makes always deals exactly 2. This holds even when the
      // roll missed and after the type 9 quartering, so this step has to stay last.
      if((GameCanvas.level != 10 || GameCanvas.chapter != 2) && this.matchesHeaderTwo(this.itemSlots[0])) {
         damage = 2;
      }

      if(damage > 0) {
         this.hitPoints[target] -= (short)damage;
         if(this.hitPoints[target] > 0) {}
         this.addLabel(target, "-" + damage, 16776960);
         this.wearItem(0);
      } else {
         this.addLabel(target, GameCanvas.strings[43], 16776960);
      }
   }

   public void monsterAttack(int enemy) {
      int hitProbability = this.enemyStats[enemy - 1][4][(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1] - stats[2];
      int buffedHitChance = hitProbability - hitProbability * rank / 100;
      int damage = 0;
      if(randomInt(100) <= buffedHitChance) {
         try {
            damage = damagePercent[difficulty] * this.enemyStats[enemy - 1][1][(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1] / 100 + randomInt(this.enemyStats[enemy - 1][2][(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1] + 1);
         } catch (Exception ignored) {
         }

         // Armour is subtracted before the buff reduction. Example: 10 damage against 3 armour
         // leaves 7, and a rank of 20 removes 7*20/100 = 1, for 6. A result of 0 or less is
         // shown as a miss.
         int reduced = damage - (defense + defenseBonus);
         damage = reduced - rank * reduced / 100;
      }

      if(damage > 0) {
         // With cheatToggle on, health is left untouched, but the damage label and wearItem still
         // run.
         if(!GameCanvas.cheatToggle) {
            health -= (short)damage;
         }

         if(health < 0) {
            health = 0;
         }

         this.addLabel(0, "-" + damage, 16711680);
         this.wearItem(1);
      } else {
         this.addLabel(0, GameCanvas.strings[43], 16711680);
      }
   }

   // Turns the current entity towards the player's centre
   public void faceTarget() {
      // The first centre comes from entity 0 with playerType and elapsed, the second from
      // scrollY, scrollStep with currentType and counter, so all of these must be set first. The result
      // is written to currentEntity.
      int playerCentreX = this.posX[0] + (this.getCollisionByte(this.playerType, this.elapsed, 0) + this.getCollisionByte(this.playerType, this.elapsed, 2) >> 1);
      int playerCentreY = this.posY[0] + (this.getCollisionByte(this.playerType, this.elapsed, 1) + this.getCollisionByte(this.playerType, this.elapsed, 3) >> 1);
      int actorCentreX = this.scrollY + (this.getCollisionByte(this.currentType, this.counter, 0) + this.getCollisionByte(this.currentType, this.counter, 2) >> 1);
      int actorCentreY = this.scrollStep + (this.getCollisionByte(this.currentType, this.counter, 1) + this.getCollisionByte(this.currentType, this.counter, 3) >> 1);
      if(actorCentreX == playerCentreX) {
         if(actorCentreY > playerCentreY) {
            this.facing[this.currentEntity] = 2;
         } else {
            this.facing[this.currentEntity] = 0;
         }
      } else if(actorCentreX > playerCentreX) {
         if(actorCentreY == playerCentreY) {
            this.facing[this.currentEntity] = 3;
         } else if(actorCentreY > playerCentreY) {
            if(Math.abs(actorCentreY - playerCentreY) > Math.abs(actorCentreX - playerCentreX)) {
               this.facing[this.currentEntity] = 2;
            } else {
               this.facing[this.currentEntity] = 3;
            }
         } else if(Math.abs(actorCentreY - playerCentreY) > Math.abs(actorCentreX - playerCentreX)) {
            this.facing[this.currentEntity] = 0;
         } else {
            this.facing[this.currentEntity] = 3;
         }
      } else if(actorCentreY == playerCentreY) {
         this.facing[this.currentEntity] = 1;
      } else if(actorCentreY > playerCentreY) {
         if(Math.abs(actorCentreY - playerCentreY) > Math.abs(actorCentreX - playerCentreX)) {
            this.facing[this.currentEntity] = 2;
         } else {
            this.facing[this.currentEntity] = 1;
         }
      } else if(Math.abs(actorCentreY - playerCentreY) > Math.abs(actorCentreX - playerCentreX)) {
         this.facing[this.currentEntity] = 0;
      } else {
         this.facing[this.currentEntity] = 1;
      }
   }

   // Moves the current entity one step horizontally, stopping at other entities and solid tiles
   public void moveX() {
      try {
         int frame = this.getFrameOffset(this.currentEntity);
         this.scrollY = this.posX[this.currentEntity];
         this.scrollStep = this.posY[this.currentEntity];
         this.scrollY += this.scrollX;
         if(this.scrollX > 0) {
            if(this.scrollY > 994) {
               return;
            }
            this.dragY = this.entityParam[this.currentEntity];
            this.dragState = this.cellActorCounts[this.dragY];
            if(this.dragState > 1) {
               this.touchX = this.scrollY + this.getCollisionByte(this.currentType, frame, 2);
               this.touchDx = this.scrollStep + this.getCollisionByte(this.currentType, frame, 3) - 5;
               this.touchDy = 0;
               while(this.touchDy < this.dragState) {
                  this.dragX = this.cellActors[this.dragY][this.touchDy];
                  if(this.dragX != this.currentEntity && this.entityTypes[this.dragX] != 100) {
                     int otherFrame = this.getFrameOffset(this.dragX);
                     if(this.touchX < this.posX[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 2) && this.touchX > this.posX[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 0)
                           && this.touchDx < this.posY[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 3) - 5 && this.touchDx > this.posY[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 1)) {
                        // A bump counts as touching an enemy only for the player, with swordsman on,
                        // movement not restricted, and the other type outside 15 to 28.
                        if(this.currentEntity == 0 && swordsman && !inTown && (this.entityTypes[this.dragX] < 15 || this.entityTypes[this.dragX] > 28)) {
                           this.attacking = true;
                        }
                        return;
                     }
                  }
                  this.touchDy++;
               }
            }
            this.scrollOffset = this.scrollY + this.actorSlots[this.currentType].offsetX[frame] + this.actorSlots[this.currentType].width[frame] + 2;
         } else if(this.scrollX < 0) {
            if(this.scrollY < -32) {
               return;
            }
            this.dragY = this.entityParam[this.currentEntity];
            this.dragState = this.cellActorCounts[this.dragY];
            if(this.dragState > 1) {
               this.touchX = this.scrollY + this.getCollisionByte(this.currentType, frame, 0);
               this.touchY = this.scrollStep + this.getCollisionByte(this.currentType, frame, 1);
               this.touchDx = this.scrollStep + this.getCollisionByte(this.currentType, frame, 3) - 5;
               this.touchDy = 0;
               while(this.touchDy < this.dragState) {
                  this.dragX = this.cellActors[this.dragY][this.touchDy];
                  if(this.dragX != this.currentEntity && this.entityTypes[this.dragX] != 100) {
                     int otherFrame = this.getFrameOffset(this.dragX);
                     if(this.touchX < this.posX[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 2) && this.touchX > this.posX[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 0)
                           && this.touchDx < this.posY[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 3) - 5 && this.touchDx > this.posY[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 1)) {
                        if(this.currentEntity == 0 && swordsman && !inTown && (this.entityTypes[this.dragX] < 15 || this.entityTypes[this.dragX] > 28)) {
                           this.attacking = true;
                        }
                        return;
                     }
                  }
                  this.touchDy++;
               }
            }
            this.scrollOffset = this.scrollY + this.actorSlots[this.currentType].offsetX[frame] - 2;
         }
         this.scrollOffset += 16;
         this.animTick = this.scrollStep + this.actorSlots[this.currentType].offsetY[frame] + this.actorSlots[this.currentType].height[frame] - 8;
         this.touchX = MapView.getTileAt(this.scrollOffset, this.animTick + 16);
         this.animTick = this.scrollStep + this.actorSlots[this.currentType].offsetY[frame] + this.actorSlots[this.currentType].height[frame];
         this.touchY = MapView.getTileAt(this.scrollOffset, this.animTick + 16);
         // Tiles 0, 1 and 3 are walkable
         if(this.touchY != 0 && this.touchY != 1 && this.touchY != 3 || this.touchX != 0 && this.touchX != 1 && this.touchX != 3) {
            // animDone is cleared before the nested moveY call because moveY can call back into
            // moveX. This one-shot flag is what stops the two methods from recursing into each
            // other forever. The nested call also overwrites scrollX, scrollY and scrollStep, so callers
            // must not rely on those values afterwards.
            if(this.animDone) {
               this.animDone = false;
               if(this.touchX != 0 && this.touchX != 1 && this.touchX != 3 || this.dirY[this.currentType][this.scrollDir] > 0) {
                  if((this.touchY == 0 || this.touchY == 1 || this.touchY == 3) && this.dirY[this.currentType][this.scrollDir] >= 0) {
                     this.scrollX = 1;
                     this.moveY();
                  }
               } else {
                  this.scrollX = -1;
                  this.moveY();
               }
            }
         } else if(!inTown || this.scrollY < 340) {
            this.posX[this.currentEntity] = (short)this.scrollY;
            this.ready = true;
         }
      } catch (Exception ignored) {
      }
   }

   // Moves the current entity one step vertically, stopping at other entities and solid tiles
   public void moveY() {
      try {
         int frame = this.getFrameOffset(this.currentEntity);
         this.scrollY = this.posX[this.currentEntity];
         this.scrollStep = this.posY[this.currentEntity];
         this.scrollStep += this.scrollX;
         if(this.scrollX > 0) {
            if(this.scrollStep > 994) {
               return;
            }
            this.dragY = this.entityParam[this.currentEntity];
            this.dragState = this.cellActorCounts[this.dragY];
            if(this.dragState > 1) {
               this.touchX = this.scrollStep + this.getCollisionByte(this.currentType, frame, 3) - 5;
               this.touchY = this.scrollY + this.getCollisionByte(this.currentType, frame, 0);
               this.touchDx = this.scrollY + this.getCollisionByte(this.currentType, frame, 2);
               this.touchDy = 0;
               while(this.touchDy < this.dragState) {
                  this.dragX = this.cellActors[this.dragY][this.touchDy];
                  if(this.dragX != this.currentEntity && this.entityTypes[this.dragX] != 100) {
                     int otherFrame = this.getFrameOffset(this.dragX);
                     if(this.touchX < this.posY[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 3) - 5 && this.touchX > this.posY[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 1)
                           && this.touchY < this.posX[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 2) && this.touchDx > this.posX[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 0)) {
                        if(this.currentEntity == 0 && swordsman && !inTown && (this.entityTypes[this.dragX] < 15 || this.entityTypes[this.dragX] > 28)) {
                           this.attacking = true;
                        }
                        return;
                     }
                  }
                  this.touchDy++;
               }
            }
            this.animTick = this.scrollStep + this.actorSlots[this.currentType].offsetY[frame] + this.actorSlots[this.currentType].height[frame];
         } else if(this.scrollX < 0) {
            if(this.scrollStep < -32) {
               return;
            }
            this.dragY = this.entityParam[this.currentEntity];
            this.dragState = this.cellActorCounts[this.dragY];
            if(this.dragState > 1) {
               this.touchX = this.scrollStep + this.getCollisionByte(this.currentType, frame, 3) - 5;
               this.touchY = this.scrollY + this.getCollisionByte(this.currentType, frame, 0);
               this.touchDx = this.scrollY + this.getCollisionByte(this.currentType, frame, 2);
               for(int slot = 0; slot < this.dragState; slot++) {
                  this.dragX = this.cellActors[this.dragY][slot];
                  if(this.dragX != this.currentEntity && this.entityTypes[this.dragX] != 100) {
                     int otherFrame = this.getFrameOffset(this.dragX);
                     if(this.touchX < this.posY[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 3) - 5 && this.touchX > this.posY[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 1)
                           && this.touchY < this.posX[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 2) && this.touchDx > this.posX[this.dragX] + this.getCollisionByte(this.entityTypes[this.dragX], otherFrame, 0)) {
                        if(this.currentEntity == 0 && swordsman && !inTown && (this.entityTypes[this.dragX] < 15 || this.entityTypes[this.dragX] > 28)) {
                           this.attacking = true;
                        }
                        return;
                     }
                  }
               }
            }
            this.animTick = this.scrollStep + this.actorSlots[this.currentType].offsetY[frame] + this.actorSlots[this.currentType].height[frame] - 8;
         }
         // Sample the left edge, right edge and middle of the feet
         this.scrollOffset = this.scrollY + this.actorSlots[this.currentType].offsetX[frame] - 2;
         this.scrollOffset += 16;
         this.touchX = MapView.getTileAt(this.scrollOffset, this.animTick + 16);
         this.scrollOffset = this.scrollY + this.actorSlots[this.currentType].offsetX[frame] + this.actorSlots[this.currentType].width[frame] + 2;
         this.scrollOffset += 16;
         this.touchY = MapView.getTileAt(this.scrollOffset, this.animTick + 16);
         this.scrollOffset = this.scrollY + this.actorSlots[this.currentType].offsetX[frame] + (this.actorSlots[this.currentType].width[frame] >> 1);
         this.scrollOffset += 16;
         this.touchDx = MapView.getTileAt(this.scrollOffset, this.animTick + 16);
         if(this.touchY != 0 && this.touchY != 1 && this.touchY != 3 || this.touchX != 0 && this.touchX != 1 && this.touchX != 3 || this.touchDx != 0 && this.touchDx != 1 && this.touchDx != 3) {
            if(this.animDone) {
               this.animDone = false;
               if(this.touchX != 0 && this.touchX != 1 && this.touchX != 3 || this.dirX[this.currentType][this.scrollDir] > 0) {
                  if((this.touchY == 0 || this.touchY == 1 || this.touchY == 3) && this.dirX[this.currentType][this.scrollDir] >= 0) {
                     this.scrollX = 1;
                     this.moveX();
                  }
               } else {
                  this.scrollX = -1;
                  this.moveX();
               }
            }
         } else if(!inTown || this.scrollStep < 360) {
            this.posY[this.currentEntity] = (short)this.scrollStep;
            this.ready = true;
         }
      } catch (Exception ignored) {
      }
   }

   public void setPosition(int x, int y) {
      this.posX[0] = x;
      int startCol = x - 88 >> 4;
      if(startCol <= 0) {
         startCol = 2;
      }

      if(startCol > 50) {
         startCol = 50;
      }

      this.posY[0] = y;
      int startRow = y - 96 >> 4;
      if(startRow <= 0) {
         startRow = 2;
      }

      if(startRow > 49) {
         startRow = 45;
      }

      GameCanvas.mapView.initView(startCol, startRow);
   }

   // Advances the player's attack animation, firing shots and breaking tiles
   public void updatePlayerAttack() {
      try {
         this.attackPending[0]++;
         // activeBuff 5 shortens the wind-up to 4 ticks and ends the attack after tick 4 instead
         // of after delay + 6.
         byte delay = attackDelay;
         if(activeBuff == 5) {
            delay = 4;
         }
         if(this.attackPending[0] < delay) {
            this.animFrame[0] = this.frameDelays[this.playerType];
         } else {
            this.animFrame[0] = (byte)(this.frameDelays[this.playerType] + 1);
            if((swordsman || this.itemSlots[0][0] == -1) && specialAttack) {
               // Spin attack: rotate through all four directions
               this.attackActive = true;
               this.facing[0]++;
               if(this.facing[0] > 3) {
                  this.facing[0] = 0;
               }

               if(specialAttack && this.attackPending[0] >= delay + 7) {
                  this.chargeLevel = 0;
                  specialAttack = false;
                  this.attacking = false;
                  this.attackPending[0] = 0;
               }
            }

            if(this.attackPending[0] == delay) {
               this.attackActive = true;
               if((!swordsman || activeBuff == 4) && this.itemSlots[0][0] != -1) {
                  // shotType runs from 31 to 33 based on itemSlots[0][2]; any higher value uses 33.
                  int shotType = 31 + this.itemSlots[0][2];
                  if(shotType > 33) {
                     shotType = 33;
                  }

                  if(this.chargeLevel >= 20) {
                     // Fully charged: fire a burst in eight directions
                     this.touchX = this.posX[0] + (this.getCollisionByte(this.playerType, this.elapsed, 0) + this.getCollisionByte(this.playerType, this.elapsed, 2) >> 1);
                     this.touchY = this.posY[0] + (this.getCollisionByte(this.playerType, this.elapsed, 1) + this.getCollisionByte(this.playerType, this.elapsed, 3) >> 1);
                     this.chargeLevel = 0;

                     for(int dir = 0; dir < 8; dir++) {
                        int shot = this.addEntity((byte)shotType, (short)this.touchX, (short)this.touchY);
                        this.chestContents[shot] = this.burstDx[dir] << 8;
                        this.targetY[shot] = this.burstDy[dir] << 8;
                     }
                  } else {
                     int shot = this.addEntity((byte)shotType, (short)(this.posX[0] + this.muzzleOffsetX[this.facing[0]] - 4), (short)(this.posY[0] + this.muzzleOffsetY[this.facing[0]] - 4));
                     int target = this.findBestTarget();
                     if(target == -1) {
                        // No target: fly straight in the facing direction
                        this.chestContents[shot] = 0;
                        if(this.dirX[0][this.facing[0]] > 0) {
                           if(this.dirY[0][this.facing[0]] != 0) {
                              this.chestContents[shot] = 768;
                           } else {
                              this.chestContents[shot] = 1024;
                           }
                        } else if(this.dirX[0][this.facing[0]] < 0) {
                           if(this.dirY[0][this.facing[0]] != 0) {
                              this.chestContents[shot] = -768;
                           } else {
                              this.chestContents[shot] = -1024;
                           }
                        }

                        this.targetY[shot] = 0;
                        if(this.dirY[0][this.facing[0]] > 0) {
                           if(this.dirX[0][this.facing[0]] != 0) {
                              this.targetY[shot] = 768;
                           } else {
                              this.targetY[shot] = 1024;
                           }
                        } else if(this.dirY[0][this.facing[0]] < 0) {
                           if(this.dirX[0][this.facing[0]] != 0) {
                              this.targetY[shot] = -768;
                           } else {
                              this.targetY[shot] = -1024;
                           }
                        }
                     } else {
                        short targetId = this.entityIds[target];
                        // shotOriginX/Y and viewW/Y (the target's box centre) are filled in before
                        // computeVelocity. The shot's speed is then taken from velocityX and
                        // velocityY.
                        this.shotOriginX = this.posX[0] + this.muzzleOffsetX[this.facing[0]] - 4;
                        this.shotOriginY = this.posY[0] + this.muzzleOffsetY[this.facing[0]] - 4;
                        int targetFrame = this.getFrameOffset(targetId);
                        this.viewW = this.posX[targetId] + (this.getCollisionByte(this.entityTypes[targetId], targetFrame, 0) + this.getCollisionByte(this.entityTypes[targetId], targetFrame, 2) >> 1);
                        this.viewH = this.posY[targetId] + (this.getCollisionByte(this.entityTypes[targetId], targetFrame, 1) + this.getCollisionByte(this.entityTypes[targetId], targetFrame, 3) >> 1);
                        this.computeVelocity(0, 0);
                        this.chestContents[shot] = this.velocityX;
                        this.targetY[shot] = this.velocityY;
                     }
                  }
               }
            }

            if((swordsman || this.itemSlots[0][0] == -1) && this.attackActive) {
               if(this.itemSlots[0][0] == -1) {
                  this.itemSlots[0][1] = 0;
               }

               int hitX = this.posX[0] + (this.weaponColl[this.itemSlots[0][1]][this.facing[0]][2] + this.weaponColl[this.itemSlots[0][1]][this.facing[0]][0] >> 1);
               int hitY = this.posY[0] + (this.weaponColl[this.itemSlots[0][1]][this.facing[0]][3] + this.weaponColl[this.itemSlots[0][1]][this.facing[0]][1] >> 1);
               if(this.facing[0] == 0) {
                  hitY += 5;
               }

               if(this.facing[0] == 2) {
                  hitY += 8;
               }

               boolean tileBroken = false;

               for(int dy = -4; dy <= 4 && this.attackActive; dy += 2) {
                  for(int dx = -4; dx <= 4 && this.attackActive; dx += 2) {
                     this.touchX = MapView.getTileAt(hitX + 16 + dx, hitY + 16 + dy);
                     if(this.touchX == 4) {
                        MapView.blitTile(hitX + 16 + dx >> 4, hitY + 16 + dy >> 4, 1, 1, 31);
                        GameCanvas.mapView.drawTileAtPixel(hitX + 16 + dx, hitY + 16 + dy);
                        GameCanvas.mapView.fillRegion(hitX + 16 + dx >> 4, hitY + 16 + dy >> 4, 1, 1, (byte)5);
                        tileBroken = true;
                     } else if(this.touchX == 5 && !tileBroken) {
                        MapView.blitTile(hitX + 16 + dx >> 4, hitY + 16 + dy >> 4, 1, 1, 2);
                        GameCanvas.mapView.drawTileAtPixel(hitX + 16 + dx, hitY + 16 + dy);
                        this.attackActive = false;
                     }
                  }
               }

               if(tileBroken) {
                  this.attackActive = true;
               }
            }
         }

         // A non-spin attack ends after delay + 6 ticks, clearing attackActive and attacking
         // and restarting the timer.
         if(!specialAttack && (this.attackPending[0] > delay + 6 || activeBuff == 5 && this.attackPending[0] > 4)) {
            this.attackActive = false;
            this.attacking = false;
            this.attackPending[0] = 0;
         }
      } catch (Exception ignored) {
      }
   }

    // Target search among nearby units, group hit checks,
    // projectile firing and aiming, energy accumulation and sorting of units by their lower edge.

    public int findBestTarget() {
        try {
            // The search origin is the player's position plus the facing-dependent offsets, and
            // the direction comes from row 0 of dirX/dirY.
            byte dir = this.facing[0];
            final int originX = this.posX[0] + this.muzzleOffsetX[dir];
            final int originY = this.posY[0] + this.muzzleOffsetY[dir];
            final byte stepX = this.dirX[0][dir];
            final byte stepY = this.dirY[0][dir];
            byte best = -1;
            for (int j = 0; j < this.entityCount; ++j) {
                final short candidate = this.entityIds[j];
                short bestId;
                if (best != -1) {
                    bestId = this.entityIds[best];
                } else {
                    bestId = 0;
                }
                final byte candidateType = this.entityTypes[candidate];
                if (candidateType >= 1 && candidateType <= 14) {
                    final int frameOffset = this.getFrameOffset(candidate);
                    final int centreX = this.posX[candidate] + (this.getCollisionByte(this.entityTypes[candidate], frameOffset, 0) + this.getCollisionByte(this.entityTypes[candidate], frameOffset, 2) >> 1);
                    final int centreY = this.posY[candidate] + (this.getCollisionByte(this.entityTypes[candidate], frameOffset, 1) + this.getCollisionByte(this.entityTypes[candidate], frameOffset, 3) >> 1);
                    if ((stepX <= 0 || centreX >= originX) && (stepX >= 0 || centreX <= originX) && (stepY <= 0 || centreY >= originY) && (stepY >= 0 || centreY <= originY) && centreX >= BattleEngine.viewX && centreX <= BattleEngine.viewX + 176 && centreY >= BattleEngine.viewY && centreY <= BattleEngine.viewY + 208) {
                        if (stepX == 0) {
                            if (stepY > 0 && Math.abs(centreY - originY) > Math.abs(centreX - originX)) {
                                if (best == -1) {
                                    best = (byte)j;
                                }
                                else if (this.posY[bestId] + this.getCollisionByte(this.entityTypes[bestId], this.getFrameOffset(bestId), 1) > centreY) {
                                    best = (byte)j;
                                }
                            }
                            else if (stepY < 0 && Math.abs(centreY - originY) > Math.abs(centreX - originX)) {
                                if (best == -1) {
                                    best = (byte)j;
                                }
                                else if (this.posY[bestId] + this.getCollisionByte(this.entityTypes[bestId], this.getFrameOffset(bestId), 1) < centreY) {
                                    best = (byte)j;
                                }
                            }
                        }
                        else if (stepX > 0) {
                            if (stepY > 0 && centreX - originX > 0 && centreY - originY > 0) {
                                if (best == -1) {
                                    best = (byte)j;
                                }
                                else if (this.posY[bestId] + this.getCollisionByte(this.entityTypes[bestId], this.getFrameOffset(bestId), 1) > centreY) {
                                    best = (byte)j;
                                }
                            }
                            else if (stepY < 0 && centreX - originX > 0 && centreY - originY < 0) {
                                if (best == -1) {
                                    best = (byte)j;
                                }
                                else if (this.posY[bestId] + this.getCollisionByte(this.entityTypes[bestId], this.getFrameOffset(bestId), 1) < centreY) {
                                    best = (byte)j;
                                }
                            }
                            else if (stepY == 0 && Math.abs(centreY - originY) < Math.abs(centreX - originX)) {
                                if (best == -1) {
                                    best = (byte)j;
                                }
                                else if (this.posX[bestId] + this.getCollisionByte(this.entityTypes[bestId], this.getFrameOffset(bestId), 1) > centreX) {
                                    best = (byte)j;
                                }
                            }
                        }
                        else if (stepX < 0) {
                            if (stepY > 0 && centreX - originX < 0 && centreY - originY > 0) {
                                if (best == -1) {
                                    best = (byte)j;
                                }
                                else if (this.posY[bestId] + this.getCollisionByte(this.entityTypes[bestId], this.getFrameOffset(bestId), 1) > centreY) {
                                    best = (byte)j;
                                }
                            }
                            else if (stepY < 0 && centreX - originX < 0 && centreY - originY < 0) {
                                if (best == -1) {
                                    best = (byte)j;
                                }
                                else if (this.posY[bestId] < this.posY[candidate]) {
                                    best = (byte)j;
                                }
                            }
                            else if (stepY == 0 && Math.abs(centreY - originY) < Math.abs(centreX - originX)) {
                                if (best == -1) {
                                    best = (byte)j;
                                }
                                else if (this.posX[bestId] + this.getCollisionByte(this.entityTypes[bestId], this.getFrameOffset(bestId), 1) < centreX) {
                                    best = (byte)j;
                                }
                            }
                        }
                    }
                }
            }
            return best;
        }
        catch (Exception ex) {
            return -1;
        }
    }

    public void updateEnemyMelee() {
        paused = false;
        // entityParam holds the actor's group index into cellActorCounts and cellActors.
        dragY = entityParam[currentEntity];
        dragState = cellActorCounts[dragY];
        if (dragState > 1) {
            // strikeOffsetX and strikeOffsetY are indexed by currentType - 3, so currentType must be at least 3 here;
            // currentType - 1 is also used for attackCooldowns below.
            touchX = posX[currentEntity] + strikeOffsetX[currentType - 3][facing[currentEntity]];
            touchY = posY[currentEntity] + strikeOffsetY[currentType - 3][facing[currentEntity]];

            for (touchDy = 0; touchDy < dragState; ++touchDy) {
                dragX = cellActors[dragY][touchDy];
                // only the player (entity 0) is tested against the probe point
                if (dragX == 0) {
                    touchDx = entityTypes[dragX];
                    final int halfSize = (entityTypes[currentEntity] == 8) ? 8 : 2;
                    if (touchX - halfSize < posX[0] + getCollisionByte(touchDx, elapsed, 2) && touchX + halfSize > posX[0] + getCollisionByte(touchDx, elapsed, 0) && touchY - halfSize < posY[0] + getCollisionByte(touchDx, elapsed, 3) && touchY + halfSize > posY[0] + getCollisionByte(touchDx, elapsed, 1)) {
                        paused = true;
                        final byte[] animTimer = this.attackPending;
                        final int actorIndex = this.currentEntity;
                        ++animTimer[actorIndex];
                        // The timer counts calls that overlap the player. With a cooldown of 5,
                        // calls 1 to 4 show the wind-up frame, call 5 calls monsterAttack, calls 6 to
                        // 10 hold the strike frame, and call 11 resets the attack and sets
                        // entityStates to 1.
                        if (animTimer[actorIndex] < this.attackCooldowns[currentType - 1]) {
                            animFrame[this.currentEntity] = (byte)(this.frameDelays[currentType] - 1);
                        }
                        else {
                            if (animTimer[actorIndex] == this.attackCooldowns[currentType - 1]) {
                                quality[this.currentEntity] = 1;
                            }
                            animFrame[this.currentEntity] = this.frameDelays[currentType];
                        }
                        if (animTimer[this.currentEntity] > this.attackCooldowns[currentType - 1] << 1) {
                            quality[this.currentEntity] = 0;
                            animTimer[this.currentEntity] = 0;
                            animFrame[this.currentEntity] = 0;
                            entityStates[this.currentEntity] = 1;
                            return;
                        }
                        if (quality[this.currentEntity] != 0) {
                            quality[this.currentEntity] = 0;
                            monsterAttack(currentType);
                            return;
                        }
                        return;
                    }
                }
            }
        }
        quality[this.currentEntity] = 0;
        attackPending[this.currentEntity] = 0;
    }

    /**
     * single true animates a single shot. single false leaves the frame unchanged and fires three shots that
     * share one vertical speed.
     */
    public void fireProjectile(final boolean single) {
        final int player = 0;
        final byte playerEntityType = this.entityTypes[player];
        ++this.attackPending[this.currentEntity];
        if (this.attackPending[this.currentEntity] < this.attackCooldowns[this.currentType - 1]) {
            if (single) {
                this.animFrame[this.currentEntity] = 1;
            }
        }
        else {
            if (this.attackPending[this.currentEntity] < this.attackCooldowns[this.currentType - 1] << 1) {
                if (single) {
                    this.animFrame[this.currentEntity] = 2;
                }
                if (this.attackPending[this.currentEntity] == this.attackCooldowns[this.currentType - 1]) {
                    final int frameOffset = this.getFrameOffset(0);
                    this.shotOriginX = this.posX[player] + (this.getCollisionByte(playerEntityType, frameOffset, 0) + this.getCollisionByte(playerEntityType, frameOffset, 2) >> 1);
                    this.shotOriginY = this.posY[player] + (this.getCollisionByte(playerEntityType, frameOffset, 1) + this.getCollisionByte(playerEntityType, frameOffset, 3) >> 1);
                    this.viewW = this.posX[this.currentEntity] + (this.getCollisionByte(this.currentType, 0, 0) + this.getCollisionByte(this.currentType, 0, 2) >> 1);
                    this.viewH = this.posY[this.currentEntity] + (this.getCollisionByte(this.currentType, 0, 1) + this.getCollisionByte(this.currentType, 0, 3) >> 1);
                    this.computeVelocity(this.currentType, this.currentEntity);
                    // Projectile type follows the shooter: currentType 11 gives type 34, 12 gives 35,
                    // and so on.
                    final byte shotType = (byte)(34 + this.currentType - 11);
                    final short shotX = (short)(this.posX[this.currentEntity] + (this.getCollisionByte(this.currentType, 0, 0) + this.getCollisionByte(this.currentType, 0, 2) >> 1));
                    final short shotY = (short)(this.posY[this.currentEntity] + (this.getCollisionByte(this.currentType, 0, 1) + this.getCollisionByte(this.currentType, 0, 3) >> 1));
                    final int shot = this.addEntity(shotType, shotX, shotY);
                    // The projectile keeps its horizontal speed in chestContents and its vertical
                    // speed in targetY.
                    this.chestContents[shot] = this.velocityX;
                    this.targetY[shot] = this.velocityY;
                    if (!single) {
                        // spread shot: two more projectiles with half and one and a half horizontal speed
                        final int slowShot = this.addEntity(shotType, shotX, shotY);
                        this.chestContents[slowShot] = this.velocityX / 2;
                        this.targetY[slowShot] = this.velocityY;
                        final int fastShot = this.addEntity(shotType, shotX, shotY);
                        this.chestContents[fastShot] = this.velocityX * 3 / 2;
                        this.targetY[fastShot] = this.velocityY;
                    }
                }
            }
            else {
                this.attackPending[this.currentEntity] = 0;
            }
        }
    }

    /**
     * Writes the horizontal speed to velocityX and the vertical speed to velocityY. It reads
     * shotOriginX/Y and viewW/Y, so those must be set first. dirRow selects the dirX/dirY row and facingEntity
     * the entity whose facing is used.
     */
    public void computeVelocity(final int dirRow, final int facingEntity) {
        if (Math.abs(this.shotOriginX - this.viewW) > Math.abs(this.shotOriginY - this.viewH)) {
            if (this.dirX[dirRow][this.facing[facingEntity]] > 0) {
                this.velocityX = 1024;
            }
            else if (this.dirX[dirRow][this.facing[facingEntity]] < 0) {
                this.velocityX = -1024;
            }
            else if (this.shotOriginX - this.viewW > 0) {
                this.velocityX = -1024;
            }
            else {
                this.velocityX = 1024;
            }
            if (this.shotOriginX - this.viewW != 0) {
                // The major axis gets a speed of 1024 and the minor axis the same speed scaled by
                // the delta ratio. For example, dx 100, dy 50 and a positive dirX give velocityX
                // 1024 and velocityY 1024*50/100 = 512. The matching shifts on both sides cancel
                // out.
                this.velocityY = this.velocityX * (this.shotOriginY - this.viewH << 8) / (this.shotOriginX - this.viewW << 8);
            }
        }
        else {
            if (this.dirY[dirRow][this.facing[facingEntity]] > 0) {
                this.velocityY = 1024;
            }
            else if (this.dirY[dirRow][this.facing[facingEntity]] < 0) {
                this.velocityY = -1024;
            }
            else if (this.shotOriginY - this.viewH > 0) {
                this.velocityY = -1024;
            }
            else {
                this.velocityY = 1024;
            }
            // When both deltas are zero, velocityY is set but velocityX keeps its value from the
            // previous call.
            if (this.shotOriginY - this.viewH != 0) {
                this.velocityX = this.velocityY * (this.shotOriginX - this.viewW << 8) / (this.shotOriginY - this.viewH << 8);
            }
        }
    }

    // Steps from the actor towards the player and fails on the first blocking tile.
    public boolean isPathClear() {
        int stepX = 0;
        int stepY = 0;
        this.viewW = this.posX[this.currentEntity] + (this.getCollisionByte(this.currentType, this.counter, 0) + this.getCollisionByte(this.currentType, this.counter, 2) >> 1);
        this.viewH = this.posY[this.currentEntity] + (this.getCollisionByte(this.currentType, this.counter, 1) + this.getCollisionByte(this.currentType, this.counter, 3) >> 1);
        this.shotOriginX = this.posX[0] + (this.getCollisionByte(this.playerType, this.elapsed, 0) + this.getCollisionByte(this.playerType, this.elapsed, 2) >> 1);
        this.shotOriginY = this.posY[0] + (this.getCollisionByte(this.playerType, this.elapsed, 1) + this.getCollisionByte(this.playerType, this.elapsed, 3) >> 1);
        if (Math.abs(this.shotOriginX - this.viewW) > Math.abs(this.shotOriginY - this.viewH)) {
            if (this.dirX[this.currentType][this.facing[this.currentEntity]] > 0) {
                stepX = 128;
            }
            else if (this.dirX[this.currentType][this.facing[this.currentEntity]] < 0) {
                stepX = -128;
            }
            else if (this.shotOriginX - this.viewW > 0) {
                stepX = 128;
            }
            else {
                stepX = -128;
            }
            if (this.shotOriginX - this.viewW != 0) {
                // The major axis moves 128>>5 = 4 pixels per step. The minor step is scaled the
                // same way, so stepY = 64 gives 2 pixels.
                stepY = stepX * (this.shotOriginY - this.viewH << 5) / (this.shotOriginX - this.viewW << 5);
            }
        }
        else {
            if (this.dirY[this.currentType][this.facing[this.currentEntity]] > 0) {
                stepY = 128;
            }
            else if (this.dirY[this.currentType][this.facing[this.currentEntity]] < 0) {
                stepY = -128;
            }
            else if (this.shotOriginY - this.viewH > 0) {
                stepY = 128;
            }
            else {
                stepY = -128;
            }
            if (this.shotOriginY - this.viewH != 0) {
                stepX = stepY * (this.shotOriginX - this.viewW << 5) / (this.shotOriginY - this.viewH << 5);
            }
        }
        // Stops once both deltas are under 16 pixels. Tile values 1, 2, 4 and 5 block, and a block
        // also resets entityStates to 0.
        while (Math.abs(this.shotOriginX - this.viewW) >= 16 || Math.abs(this.shotOriginY - this.viewH) >= 16) {
            this.touchX = MapView.getTileAt(this.viewW + 16, this.viewH + 16);
            if (this.touchX == 1 || this.touchX == 2 || this.touchX == 4 || this.touchX == 5) {
                this.entityStates[this.currentEntity] = 0;
                return false;
            }
            this.viewW += stepX >> 5;
            this.viewH += stepY >> 5;
        }
        return true;
    }

    public void accumulateEnergy() {
        ready = false;
        if (currentEntity == 0) {
            // The player's gain is multiplied by moveMode and halved while onHazardTile is set; for
            // example, factor 8 in mode 2 with onHazardTile gives 16>>1 = 8.
            entityState[currentEntity] += moveSpeeds[currentType] * moveMode >> (BattleEngine.onHazardTile ? 1 : 0);
        }
        else {
            entityState[currentEntity] += moveSpeeds[currentType];
        }
        if (entityTypes[currentEntity] == 9) {
            entityState[currentEntity] += moveSpeeds[currentType] * moveMode / 2;
        }
        final int steps = entityState[currentEntity] >> 4;
        if (steps > 0) {
            ++this.alive[this.currentEntity];
            this.entityState[this.currentEntity] -= steps << 4;
            scrollDir = facing[this.currentEntity];
            for (int j = 0; j < steps; ++j) {
                scrollX = dirX[this.currentType][this.scrollDir];
                if (scrollX != 0) {
                    this.animDone = true;
                    this.moveX();
                    if (this.entityTypes[this.currentEntity] == 9) {
                        this.moveX();
                    }
                }
                this.scrollX = this.dirY[this.currentType][this.scrollDir];
                if (this.scrollX != 0) {
                    this.animDone = true;
                    this.moveY();
                    if (this.entityTypes[this.currentEntity] == 9) {
                        this.moveY();
                    }
                }
                // The frame advances only if ready is still true after the moves. In mode 2 the
                // player's frame advances only on odd frameCounter values.
                if (this.ready && (this.currentEntity != 0 || BattleEngine.moveMode != 2 || (GameCanvas.frameCounter & 0x1) != 0x0)) {
                    ++this.animFrame[this.currentEntity];
                    if (this.animFrame[this.currentEntity] >= this.frameDelays[this.currentType]) {
                        this.animFrame[this.currentEntity] = 0;
                    }
                }
            }
            return;
        }
        // No step was due this call, so ready is set and the next call's steps may advance the
        // animation.
        this.ready = true;
    }

    public static int randomInt(final int n) {
        return Math.abs(BattleEngine.random.nextInt()) % n;
    }

    public void sortUnitsByY() {
        try {
            for (int i = 0; i < entityCount; ++i) {
                if ((entityTypes[entityIds[i]] < 37 || entityTypes[entityIds[i]] > 44) && entityTypes[entityIds[i]] != 48 && entityTypes[entityIds[i]] != 50 && !isOutOfView(entityIds[i])) {
                    for (int j = i + 1; j < entityCount; ++j) {
                        if ((entityTypes[entityIds[j]] < 37 || entityTypes[entityIds[j]] > 44) && entityTypes[entityIds[j]] != 48 && entityTypes[entityIds[j]] != 50 && !isOutOfView(entityIds[j])) {
                            int frameI = getFrameOffset(entityIds[i]);
                            int frameJ = getFrameOffset(entityIds[j]);
                            if (entityTypes[entityIds[i]] == 25) {
                                frameI = 0;
                            }
                            if (entityTypes[entityIds[j]] == 25) {
                                frameJ = 0;
                            }
                            if (entityTypes[entityIds[i]] == 26) {
                                frameI = 0;
                            }
                            if (entityTypes[entityIds[j]] == 26) {
                                frameJ = 0;
                            }
                            final short heightI = actorSlots[entityTypes[entityIds[i]]].height[frameI];
                            final short heightJ = actorSlots[entityTypes[entityIds[j]]].height[frameJ];
                            if (posY[entityIds[i]] + actorSlots[entityTypes[entityIds[i]]].offsetY[frameI] + heightI > posY[entityIds[j]] + actorSlots[entityTypes[entityIds[j]]].offsetY[frameJ] + heightJ) {
                                final short swapId = entityIds[j];
                                entityIds[j] = entityIds[i];
                                entityIds[i] = swapId;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    // Draws the visible actors with their name tags and bars, the prompts above
    // the first actor, the rising popup labels and the centred message.

    public void render(Graphics g) {
        int barWidth;
        int barX;

        int cellCol,
                cellRow,
                timerFill,
                healthFill;
        byte actorFrame;

        viewX                  = GameCanvas.mapView.scrollX;
        viewY                  = GameCanvas.mapView.scrollY;
        
        for(int i = 0; i < 40; i++)
        	cellActorCounts[i] = 0;

        sortUnitsByY();
        for(int i = 0; i < entityCount; i++)
        {
            short id = entityIds[i];
            int screenX = posX[id] - viewX,
                    screenY = posY[id] - viewY;

            byte type = entityTypes[id];
            if((screenY > 208 || screenY < -32) && type != 39 && type != 0) continue;
            
            
            if((screenX < -32 || screenX > 176) && type != 47 && type != 39 && type != 0) {
            	continue;
            }

            switch(type)
            {
            case 40:
            	actorSlots[40].frame = (GameCanvas.chapter - 1) << 1;
            	if(alive[id] > 0) actorSlots[40].frame++;
            	actorSlots[40].setPosition(screenX, screenY);
            	actorSlots[40].drawClipped(g);
            	break;
            	
            case 42:
            	actorSlots[42].setPosition(screenX, screenY);
            	actorSlots[42].frame = animFrame[id] + ((GameCanvas.chapter - 1) << 1);	
            	actorSlots[42].draw(g);
            	break;
            
            case 50 :
            	GameCanvas.spriteItem.setPosition((short) screenX, (short) screenY);
            	GameCanvas.spriteItem.frame = 3;
            	
            	GameCanvas.spriteItem.draw(g);
            	break;
            }
        }
        
        //Register each actor in the 32-pixel screen cells around it, then draw it.
        for(int i = 0; i < entityCount; i++)
        {
            short id = entityIds[i];
            int screenX = posX[id] - viewX,
                    screenY = posY[id] - viewY;

            actorFrame                  = animFrame[id];

            byte type = entityTypes[id];
            if((screenY > 208 || screenY < -32) && type != 39 && type != 0) continue;
            
            
            if((screenX < -32 || screenX > 176) && type != 47 && type != 39 && type != 0) {
            	continue;
            }

            //Add the actor to its own cell and to the eight cells around it.
            if(type < 29) {
            	// cellCol comes from x and runs 0..4 on screen, since 176>>5 is 5.
            	cellCol                 = screenX>>5;
            	// cellRow uses the bottom of the frame, screenY plus its height, and runs 0..5. For
            	// screenX=70, screenY=100 and height 30, that gives cellCol 2, cellRow 4 and cell 22.
            	cellRow                 = (screenY + actorSlots[entityTypes[id]].height[getFrameOffset(id)])>>5;
            	
            	if(cellCol > -1 && cellRow > -1 && cellCol < 5 && cellRow < 6) {
            		// entityParam is set to the actor's own cell index; off-grid actors get 0, the
            		// same value as the top-left cell.
            		entityParam[id] = cellRow * 5 + cellCol;
	            	cellActors[cellRow * 5 + cellCol][cellActorCounts[cellCol + cellRow * 5]] = id;
	            	cellActorCounts[cellCol + 5 * cellRow]++;
	            	
	            	// Each guard keeps the neighbour inside the grid. cellCol < 4 allows a right
	            	// neighbour, and cellRow < 5 allows one below.
	            	if(cellCol > 0) {
	            		cellActors[cellRow * 5 + (cellCol - 1)][cellActorCounts[cellCol - 1 + cellRow * 5]] = (byte)id;
	            		cellActorCounts[cellCol - 1 + 5 * cellRow]++;
	            	}
	            	
	            	if(cellCol > 0 && cellRow > 0) {
	            		cellActors[(cellRow - 1) * 5 + (cellCol - 1)][cellActorCounts[cellCol - 1 + (cellRow - 1) * 5]] = (byte)id;
	            		cellActorCounts[cellCol - 1 + 5 * (cellRow - 1)]++;
	            	}
	            	
	            	if(cellRow > 0) {
	            		cellActors[(cellRow - 1) * 5 + cellCol][cellActorCounts[cellCol + (cellRow - 1) * 5]] = (byte)id;
	            		cellActorCounts[cellCol + 5 * (cellRow - 1)]++;
	            	}
	            	
	            	if(cellRow > 0 && cellCol < 4) {
	            		cellActors[(cellRow - 1) * 5 + (cellCol + 1)][cellActorCounts[cellCol + 1 + (cellRow - 1) * 5]] = (byte)id;
	            		cellActorCounts[cellCol + 1 + 5 * (cellRow - 1)]++;
	            	}
	            	
	            	if(cellCol < 4) {
	            		cellActors[(cellRow) * 5 + (cellCol + 1)][cellActorCounts[cellCol + 1 + (cellRow) * 5]] = (byte)id;
	            		cellActorCounts[cellCol + 1 + 5 * cellRow]++;
	            	}
	            	
	            	if(cellCol < 4 && cellRow < 5) {
	            		cellActors[(cellRow + 1) * 5 + (cellCol + 1)][cellActorCounts[cellCol + 1 + (cellRow + 1) * 5]] = (byte)id;
	            		cellActorCounts[cellCol + 1 + 5 * (cellRow + 1)]++;
	            	}
	            	
	            	if(cellRow < 5) {
	            		cellActors[(cellRow + 1) * 5 + cellCol][cellActorCounts[cellCol + (cellRow + 1) * 5]] = (byte)id;
	            		cellActorCounts[cellCol + 5 * (cellRow + 1)]++;
	            	}
	            	
	            	if(cellRow < 5 && cellCol > 0) {
	            		cellActors[(cellRow + 1) * 5 + (cellCol - 1)][cellActorCounts[cellCol - 1 + (cellRow + 1) * 5]] = (byte)id;
	            		cellActorCounts[cellCol - 1 + 5 * (cellRow + 1)]++;
	            	}
            	}
            	else entityParam[id] = 0;
            }
            
           
            switch(type)
            {
            case 0 :
            {
                actorSlots[type].setPosition((short) screenX, (short) screenY);
                actorSlots[type].frame = getFrameOffset(id);
                actorSlots[type].drawClipped(g);
                
                if(itemSlots[0][0] != -1) {
                	auxSprites[itemSlots[0][1]].setPosition((short) screenX, (short) screenY);
                	auxSprites[itemSlots[0][1]].frame = getFrameOffset(id);
                	auxSprites[itemSlots[0][1]].drawClipped(g);
                }

                if(activeBuff > -1) {
                    // getCollisionByte index 0 and 1 give an anchor point in the frame. The cursor
                    // sits 4 px left of it, and activeBuff -1 hides it.
                    cursorSprite.setPosition((short) (screenX + getCollisionByte(type, getFrameOffset(id), 0)) - 4, (short) (screenY + getCollisionByte(type, getFrameOffset(id), 1)));
                    cursorSprite.frame = activeBuff;
                    cursorSprite.drawClipped(g);
                }

                if(finished)
                {
                    actorSlots[36].setPosition((short) (screenX + getCollisionByte(type, getFrameOffset(id), 0)) - 2, (short) (screenY + getCollisionByte(type, getFrameOffset(id), 1) + 5));
                    actorSlots[36].frame = 2;
                    actorSlots[36].drawClipped(g);
                }
                if(canContinue)
                {
                	extraSprite.setPosition((short) (screenX + getCollisionByte(type, getFrameOffset(id), 0)), (short) (screenY + getCollisionByte(type, getFrameOffset(id), 1)));
                	extraSprite.frame = GameCanvas.chapter-1;
                    extraSprite.drawClipped(g);
                }
            } break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                actorSlots[type].setPosition((short) screenX, (short) screenY);
                actorSlots[type].frame = getFrameOffset(id);
                actorSlots[type].drawClipped(g);
                break;
            }
            case 8:
            {
                actorSlots[type].setPosition((short) screenX, (short) screenY);
                actorSlots[type].frame = getFrameOffset(id);
                actorSlots[type].drawClipped(g);
                barWidth = 20;
                barX = (actorSlots[type].x + actorSlots[type].offsetX[actorSlots[type].frame]) + ((actorSlots[type].width[actorSlots[type].frame] - barWidth) / 2);
                screenY = (screenY + 5);
                timerFill = (barWidth * bossAttackTimer)/250;
                healthFill = (barWidth * hitPoints[id])/500;
                g.setColor(0xff0000);
                g.fillRect(barX + healthFill, screenY, barWidth - healthFill, 2);
                g.setColor(0x00ff00);
                g.fillRect(barX, screenY, healthFill, 2);
                break;
            }
            case 9:
            {
            	actorSlots[37].setPosition((short) screenX + 12, (short) screenY + 22);
               	// The rear frame counts down while the front frame counts up, so the two move in
               	// opposite directions. frameCounter advances once per type-9 actor drawn and wraps
               	// after 5.
               	actorSlots[37].frame = 5-frameCounter;
               	actorSlots[37].drawClipped(g);
               	
               	actorSlots[type].setPosition((short) screenX, (short) screenY);
               	actorSlots[type].frame = getFrameOffset(id);
               	actorSlots[type].drawClipped(g);

               	actorSlots[37].setPosition((short) screenX + 2, (short) screenY + 22);
               	actorSlots[37].frame = frameCounter;
               	actorSlots[37].drawClipped(g);
               
               	frameCounter++;
               	if(frameCounter > 5) frameCounter = 0;

               	barWidth = 20;
                barX = (actorSlots[type].x + actorSlots[type].offsetX[actorSlots[type].frame]) + ((actorSlots[type].width[actorSlots[type].frame] - barWidth) / 2);
                screenY -= 2;
                // bossAttackTimer fills this bar at 250: 125 gives 10 of 20 px white.
                timerFill = (barWidth * bossAttackTimer)/250;

                g.setClip(0, 0, 176, 208);
                
                //Render the upper bar, filled by bossAttackTimer.
                g.setColor(0xbbbb00);
                g.fillRect(barX + timerFill, screenY, barWidth - timerFill, 2);
                g.setColor(0xffffff);
                g.fillRect(barX, screenY, timerFill, 2);
                
                screenY -= 4;
                
                //Render the green/red health bar.
                healthFill = (barWidth * hitPoints[id])/1000;
	            g.setColor(0xff0000);
                g.fillRect(barX + healthFill, screenY, barWidth - healthFill, 2);
                g.setColor(0x00ff00);
                g.fillRect(barX, screenY, healthFill, 2);
	            
                break;
            }
            case 14:
            case 25:
            case 27:
            {
                actorSlots[type].setPosition(screenX, screenY);
                actorSlots[type].frame = actorFrame;
                actorSlots[type].drawClipped(g);
                break;
            }
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 49:
            {
                actorSlots[type].setPosition((short) screenX, (short) screenY);
                actorSlots[type].frame = actorFrame;
                actorSlots[type].draw(g);

                if(type != 24) {
                	g.setFont(GameCanvas.defaultFont);

                	String label;
                	int xCentre = 0;

                	//Render the name above the actor.
                	if(type == 20 && !inTown) {
                		// Type 20 uses name 10 only while not inTown; otherwise it falls through
                		// to npcNames[5].
                		label = npcNames[10];
                		xCentre = (
                    			getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                            	)>>1;
                	}
                	else if(type != 49) {
                		// Types 15..23 map to names 0..8. The tag is centred on the midpoint of
                		// getCollisionByte index 0 and 2; values 4 and 24 give screenX+14.
                		label = npcNames[type-15];
                    	xCentre = (
                    			getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                            	)>>1;
                	}
                	else {
                		label = npcNames[9];
                		xCentre = 10;
                	}
                
                	GameCanvas.drawShadowText(g, label, screenX + xCentre, screenY-5, Graphics.BOTTOM | Graphics.HCENTER, 0xffff00, 0x000000);
                }

                //Render a blinking exclamation mark above the actor when its conditions call for it.
                switch(type)
                {
                case 15:
                {
                	if(GameCanvas.achievements[0][4] &&
                			(
                			(!GameCanvas.unlocked[1][0] && !GameCanvas.unlocked[1][1] && !GameCanvas.unlocked[1][2] && !GameCanvas.unlocked[1][3]) ||
                			GameCanvas.achievements[0][5]) &&
                			(
                			(!GameCanvas.unlocked[1][0] && !GameCanvas.unlocked[1][1] && !GameCanvas.unlocked[1][2] && !GameCanvas.unlocked[1][3]) ||
                			GameCanvas.achievements[0][3]) &&
                			!GameCanvas.takeCard(8, 0, false) &&
                			inTown)
                	{
                		break;
                	}
                	GameCanvas.drawShadowText(g, "!", screenX + ((
                			                  		getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                			                          )>>1), screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                    break;
                }
                case 16:
                {
                	if(((!GameCanvas.unlocked[1][0] && !GameCanvas.unlocked[1][1] && !GameCanvas.unlocked[1][2] && !GameCanvas.unlocked[1][3]) ||
                			GameCanvas.achievements[10][2]) && GameCanvas.findMergeable() == -1) {
                		break;
                	}
                	GameCanvas.drawShadowText(g, "!", screenX + ((
                			getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                            )>>1), screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	break;
                }
                case 18:
                {
                	// Hidden only while inTown, with the quest not done and neither card 8/1 nor
                	// 8/4 held.
                	if(!GameCanvas.guildNotice && GameCanvas.achievements[1][4] &&
                			!GameCanvas.takeCard(8, 1, false) && !GameCanvas.takeCard(8, 4, false) &&
                			(!GameCanvas.achievements[6][0] || GameCanvas.achievements[1][3]) &&
                				inTown) {
	                	
                		break;
                	}
                	GameCanvas.drawShadowText(g, "!", screenX + ((
                			getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                            )>>1), screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	break;
                }
                case 19:
                {
                	if(GameCanvas.achievements[2][4] && !GameCanvas.takeCard(8, 2, false) &&
                			(GameCanvas.trainCount < 10 || !GameCanvas.achievements[2][3])) {
                		break;
                	}
                	GameCanvas.drawShadowText(g, "!", screenX + ((
                			getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                            )>>1), screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	break;
                }
                case 20:
                {
                	// While not inTown, the mark shows after a level change or once 10 kills have
                	// passed since lastKillTally.
                	if((inTown && (!GameCanvas.achievements[3][2] || GameCanvas.takeCard(8, 3, false))) ||
                			(!inTown &&
                			(GameCanvas.lastDungeonMode != GameCanvas.level || GameCanvas.killTally - GameCanvas.lastKillTally >= 10))) {
                		GameCanvas.drawShadowText(g, "!", screenX + ((
                			getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                            )>>1), screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);	
                	}
                	break;
                }
                case 21:
                {
                	if(!GameCanvas.achievements[4][3] || (GameCanvas.achievements[4][1] && !GameCanvas.achievements[4][2])) {
                		GameCanvas.drawShadowText(g, "!", screenX + ((
                				getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                                )>>1), screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	}
                	break;
                }
                case 22:
                {
                	if(!GameCanvas.achievements[5][0] || !inTown) {
                		GameCanvas.drawShadowText(g, "!", screenX + ((
                				getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                                )>>1), screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	}
                	break;
                }
                case 23:
                {
                	if(!GameCanvas.achievements[6][3] || GameCanvas.achievements[6][2]) {
                		GameCanvas.drawShadowText(g, "!", screenX + ((
                				getCollisionByte(type, actorFrame, 2) + getCollisionByte(type, actorFrame, 0)
                                )>>1), screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	}
                	break;
                }
                case 49:
                {
                	if(!GameCanvas.achievements[9][0]) {
                		GameCanvas.drawShadowText(g, "!", screenX + 10, screenY - 20, Graphics.BOTTOM | Graphics.HCENTER, (GameCanvas.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	}
                	break;
                }
                }
                
                break;
            }
            case 26:
            case 29:
            case 30:
            {
                actorSlots[type].setPosition((short) screenX, (short) screenY);
                actorSlots[type].frame = 0;
                actorSlots[type].drawClipped(g);
                break;
            }
            case 28:
            {
            	actorSlots[type].setPosition(screenX, screenY);
                actorSlots[type].frame = actorFrame;
                actorSlots[type].drawClipped(g);
              
                g.setClip(0, 0, 176, 208);
                
                if(flagged) {
                	if((GameCanvas.frameCounter & 3) == 0) g.setColor(0xffff00);
                	else g.setColor(0xff0000);
                
                	g.setFont(GameCanvas.boldFont);
                	g.drawString((GameCanvas.strings[117]), screenX + 16, screenY - 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
                
                break;
            }
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            {
            	// Type 36 in entityStates 6 is not drawn at all.
            	if(type == 36 && entityStates[id] == 6) break;
                
            	actorSlots[type].setPosition((short) screenX, (short) screenY);
                actorSlots[type].frame = actorFrame;
                actorSlots[type].drawClipped(g);
                
            	break;
            }	
            case 37:
            case 38:
            case 44:
            {
                actorSlots[type].setPosition(screenX, screenY);
                actorSlots[type].frame = actorFrame;
                actorSlots[type].drawClipped(g);
                break;
            }
            //Draw the start piece, the middle pieces and the end piece, horizontally or vertically by facing.
            case 39:
            {
                // The piece at attackPending is drawn first with frame base +8. Frames are alive +
                // 12*facing, plus 0, 4 or 8 for the three piece kinds. Facing 0 lays the pieces
                // out horizontally and any other value vertically, in 16 px steps.
                actorSlots[39].frame = alive[id] + 12 * facing[id] + 8;
                actorSlots[39].setPosition(screenX + ((facing[id] == 0? attackPending[id] : 0))*16, screenY + ((facing[id] == 0? 0 : attackPending[id]))*16);
                actorSlots[39].drawClipped(g);

                // The middle pieces fill the cells strictly between entityState and attackPending. For
                // entityState=1 and attackPending=4, cells 2 and 3 get +4, cell 4 gets +8 and cell 1 gets
                // +0.
                for(int k = entityState[id] + 1; k < attackPending[id]; k++)
                {
                    actorSlots[39].frame = alive[id] + 12 * facing[id] + 4;
                    actorSlots[39].setPosition(screenX + ((facing[id] == 0? k : 0))*16, screenY + ((facing[id] == 0? 0 : k))*16);
                    actorSlots[39].drawClipped(g);
                }

                actorSlots[39].frame = alive[id] + 12 * facing[id];
                actorSlots[39].setPosition(screenX + ((facing[id] == 0? entityState[id] : 0))*16, screenY + ((facing[id] == 0? 0 : entityState[id]))*16);
                actorSlots[39].drawClipped(g);
                break;
            }

            case 43:
            {
            	touchDx                  = alive[id]>>4;
                if(touchDx > 0)
                {
                    actorSlots[43].setPosition(screenX, screenY);
                    actorSlots[43].frame = touchDx - 1 + (GameCanvas.chapter - 1) * 4;
                    actorSlots[43].drawClipped(g);
                }
            }
            break;
            
            case 48:
            {
            	touchDx                  = alive[id]>>4;
                if(touchDx > 0)
                {
                    actorSlots[43].setPosition(screenX, screenY);
                    actorSlots[43].frame = touchDx + 1 + (GameCanvas.chapter - 1) * 4;
                    actorSlots[43].drawClipped(g);
                }
            }
            break;
            
            case 45:
            {
            	actorSlots[type].setPosition((short) screenX, (short) screenY);
                actorSlots[type].frame = actorFrame;
                actorSlots[type].draw(g);
            	break;
            }
            
            case 46:
            {
                actorSlots[type].setPosition(screenX, screenY);
                actorSlots[type].frame = 0;
                actorSlots[type].draw(g);
            	break;
            }
            
            //Draw the left end, the middle pieces and the right end.
            case 47:
            {
                actorSlots[type].setPosition(screenX, screenY);
                actorSlots[type].frame = 0;
                actorSlots[type].draw(g);

                for(int k = 0; k < chestContents[id]; k++) {
                	// The middle pieces are 16 px apart after the left end. chestContents = 3 makes
                	// the run 80 px wide.
                	actorSlots[type].setPosition(screenX + 16 * (k + 1), screenY);
                    actorSlots[type].frame = 1;
                    
                    actorSlots[type].draw(g);
                }

                actorSlots[type].setPosition(screenX + (chestContents[id] + 1) * 16, screenY);
                actorSlots[type].frame = 2;
                
                actorSlots[type].draw(g);
                break;
            }
            default:
            {
                break;
            }

            }
        }

        g.setClip(0, 0, 176, 208);
        if(activeBuilding > -1 || pickupIndex > -1) {
        	if((GameCanvas.frameCounter & 3) == 0) g.setColor(0xffff00);
        	else g.setColor(0xff0000);
        
        	g.setFont(GameCanvas.boldFont);
        	g.drawString((GameCanvas.strings[44]), posX[0] + 20 - viewX, posY[0] + 20 - viewY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        if(switchIndex > -1) {
        	g.setClip(0, 0, 176, 208);
        	if((GameCanvas.frameCounter & 3) == 0) g.setColor(0xffff00);
        	else g.setColor(0xff0000);
        
        	g.setFont(GameCanvas.boldFont);
        	g.drawString((GameCanvas.strings[45]), posX[0] + actorSlots[entityTypes[0]].offsetX[getFrameOffset(0)] + (actorSlots[entityTypes[0]].width[getFrameOffset(0)]>>1) - viewX,
        			posY[0] + actorSlots[entityTypes[0]].offsetY[getFrameOffset(0)] - 15 - viewY, Graphics.TOP | Graphics.HCENTER);
        }
        
        if(targetEntity > -1) {
        	String rarityDescriptor = null;
        	
        	g.setClip(0, 0, 176, 208);
        	
        	g.setFont(GameCanvas.boldFont);
    		// entityStates of the hovered actor indexes rarityColors; chestContents picks the kind
    		// of label.
    		g.setColor(GameCanvas.rarityColors[entityStates[targetEntity]]);
    		
    		String label = null;
    		switch(chestContents[targetEntity]) {
    		case 0:
    			if((targetY[targetEntity] & 0xf) < 4) label = GameCanvas.prefixNames[((targetY[targetEntity] & 0xf0)>>4)];
    			else label = GameCanvas.suffixNames[((targetY[targetEntity] & 0xf0)>>4)];
    			
    			label = label + " " + GameCanvas.partNames[(targetY[targetEntity] & 0xf)];
    		break;
    		case 1:
    			label = GameCanvas.modNames[(targetY[targetEntity] & 0xf0)>>4] + " " + GameCanvas.typeNames[(targetY[targetEntity] & 0xf)];
    		break;
    		case 2:
    			label = GameCanvas.strings[50];
    		break
    		;
    		case 3:
    		case 10:
    			label = (chestContents[targetEntity] == 3)? GameCanvas.strings[51] : GameCanvas.strings[168];
    		break;
    		case 4:
    			label = GameCanvas.strings[46];
    		break;
    		case 5:
    			label = GameCanvas.strings[52];
    		break;
    		case 6:
    			label = (GameCanvas.classNames[(targetY[targetEntity] & 0xf)]) + GameCanvas.strings[47];
    		break;
    		case 7:
    			label = GameCanvas.weaponNames[(targetY[targetEntity] & 0xf)];
    		break;
    		case 8:
    			label = GameCanvas.itemNames[(targetY[targetEntity] & 0xf)];
    		break;
    		case 9:
    			// Builds a 16-bit number from the low byte of targetY and alive as the high
    			// byte. 0x2C with alive 1 gives 300.
    			label = GameCanvas.strings[49] + (((targetY[targetEntity] & 0xff)
    					) + ((alive[targetEntity] & 0xff) << 8));
    		break;
    		default:
    		break;
    		}
        	
        	g.drawString((label), posX[0] + actorSlots[entityTypes[0]].offsetX[getFrameOffset(0)] + (actorSlots[entityTypes[0]].width[getFrameOffset(0)]>>1) - viewX,
        			posY[0] + actorSlots[entityTypes[0]].offsetY[getFrameOffset(0)] - 15 - viewY, Graphics.TOP | Graphics.HCENTER);
        	
        }

        for(int i = 0; i < 20; i++)
        {
            if(msgTimeLeft[i] > 0)
            {
                msgTimeLeft[i]--;

                g.setClip(0, 0, 176, 208);
                g.setFont(GameCanvas.plainFont);
                
                msgY[i] -= 2;
                g.setColor(0);
                g.drawString(messages[i], msgX[i]+1, msgY[i]+1, Graphics.HCENTER|Graphics.BOTTOM);
                g.setColor(msgColors[i]);
                g.drawString(messages[i], msgX[i], msgY[i], Graphics.HCENTER|Graphics.BOTTOM);
            }
        }

        
        g.setClip(0, 0, 176, 208);
        if((levelUpDelay > 0) && (levelUpDelay < 100))
        {
            levelUpDelay++;

            if((GameCanvas.frameCounter & 1) == 0) g.setColor(0xff5400);
            else g.setColor(0xffff00);

            g.setFont(GameCanvas.defaultFont);
            g.drawString(GameCanvas.strings[53], 88, 96, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // BattleEngine — field and battle logic.
    // Handles item drops, placing dropped items on the map, quick-use items and equipment swapping.
    //
    // Quick-use item slots are 5 (left) and 6 (right); bag slots start at index 7.

    // Draws the HUD: quick-use item icons, health bar and chargeLevel bar.
    public void paintHud(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (levelUpShown) {
            g.drawImage(GameCanvas.buttonImage, 77, 158, 0);
            g.setFont(GameCanvas.defaultFont);
            g.setColor(0xCCAE0B);
            g.drawString("#", 88, 175, (Graphics.BOTTOM | Graphics.HCENTER));
        }
        g.setClip(0, 183, 176, 25);
        g.drawImage(hudImage, 0, 183, 0);
        // Quick-use item icons
        if (itemSlots[5][0] != -1) {
            if (itemSlots[5][0] != 5) {
                GameCanvas.spriteGem.setPosition(6, 174);
                if (itemSlots[5][0] == 4) GameCanvas.spriteGem.frame = 0;
                else GameCanvas.spriteGem.frame = itemSlots[5][1] + 1;
                GameCanvas.spriteGem.draw(g);
            } else {
                GameCanvas.spriteItem.setPosition(7, 176);
                GameCanvas.spriteItem.frame = 2;
                GameCanvas.spriteItem.draw(g);
            }
        }
        if (itemSlots[6][0] != -1) {
            if (itemSlots[6][0] != 5) {
                GameCanvas.spriteGem.setPosition(141, 174);
                if (itemSlots[6][0] == 4) GameCanvas.spriteGem.frame = 0;
                else GameCanvas.spriteGem.frame = itemSlots[6][1] + 1;
                GameCanvas.spriteGem.draw(g);
            } else {
                GameCanvas.spriteItem.setPosition(142, 176);
                GameCanvas.spriteItem.frame = 2;
                GameCanvas.spriteItem.draw(g);
            }
        }
        barWidth = (health * 90 / stats[4]);
        g.setColor(0x10E600);
        g.fillRect(43, 196, barWidth, 10);
        g.setColor(0x00FF00);
        g.setFont(GameCanvas.plainFont);
        String healthText = GameCanvas.strings[120] + health + "/" + stats[4];
        g.drawString(healthText, 89, 208, (Graphics.BOTTOM | Graphics.HCENTER));
        g.setColor(0x000000);
        g.drawString(healthText, 88, 208, (Graphics.BOTTOM | Graphics.HCENTER));
        // Energy bar; image and colour depend on swordsman
        if (swordsman) {
            g.drawImage(frontImage, 48, 184, 0);
            g.setColor(0x00CCFFFF);
        } else {
            g.drawImage(backImage, 48, 184, 0);
            g.setColor(0x009933FF);
        }
        // 3 px per chargeLevel point; 20 fills 60 px.
        g.fillRect(59, 186, 60 * chargeLevel / 20, 3);
        if (GameCanvas.state != 25) {
        }
    }

    // Drop a rolled item next to the entity at switchIndex, then shift that entity
    // one tile away from the player.
    public void stepTowardTarget() {
        rollItem((byte) 0);
        dropItem(switchIndex, false);
        if (posX[0] + getCollisionByte(playerType, elapsed, 0) < posX[switchIndex] + 4) {
            posX[switchIndex] += 16;
        } else {
            posX[switchIndex] -= 16;
        }
        entityStates[switchIndex] = 1;
    }

    // With a 52% chance, drop a rolled item next to the given entity.
    public void maybeDropItem(int entity) {
        if (randomInt(100) < 52) {
            rollItem((byte) 0);
            dropItem(entity, false);
        }
    }

    // Roll a tier 0-3, weighted toward low values.
    public byte rollTier() {
        int roll = randomInt(100);
        if (roll < 50) return 0;   // 50%
        if (roll < 75) return 1;   // 25%
        if (roll < 90) return 2;   // 15%
        return 3;               // 10%
    }
    // Roll how many extra effects an item gets (rolledItem[4]).
    public void rollEffectCount() {
        int rand = randomInt(100);
        // rank/5 is integer division. With rank 25, rand 0-14 gives double (15%) and 15-39
        // single (25%).
        if (rand < 10 + (rank / 5)) {
            // 10 + rank/5 %: double
            rolledItem[4] = 2;
        } else if (rand < 30 + (2 * (rank / 5))) {
            // 20 + rank/5 %: single
            rolledItem[4] = 1;
        } else {
            // rest: none
            rolledItem[4] = 0;
        }
    }

    // Roll a random item into rolledItem, effectKinds and effectLevels.
    // dropKind 0 = any item, 1 = kind 0 or 1, 2 = kind 5, 3-7 = kind 8 item,
    // 8 and up = kind 0-3 item with forced extra effects.
    public void rollItem(byte dropKind) {
        rolledItem[9] = 0;
        int roll = 0;
        int forceEffects = 0;
        int effectCount = 0;
        int effectLevel = 0;
        if (dropKind == 0) {
             roll = randomInt(100);
        } else if (dropKind == 1) {
             roll = 40 + randomInt(33);
        } else if (dropKind == 2) {
             roll = 98;
        } else if (dropKind >= 8) {
             forceEffects = 1;                                 // forced extra effects
             int typeRoll = randomInt(3);
             if (typeRoll == 0) roll = 52+5;                    // kind 0
             else if ((typeRoll = randomInt(2)) == 0) roll = 68+4;    // kind 1
             else if ((typeRoll = randomInt(2)) == 0) roll = 72+4;    // kind 2
             else roll = 76+4;                                  // kind 3
        } else if (dropKind >= 3) {
            rolledItem[0] = 8;
            rolledItem[1] = (byte) (dropKind - 3);
            rolledItem[2] = 0;
            rolledItem[4] = 3;
            rolledItem[3] = (byte) ((GameCanvas.chapter-1) * 10 + GameCanvas.level);
            GameCanvas.itemFoundTimer = 12;
            // Returns before the level roll and the effect lists, so effectKinds and effectLevels keep
            // the previous roll's arrays.
            return;
        }
        // rolledItem[0] still holds the kind from the previous call here; the new kind is written
        // only further down.
        if (rolledItem[0] < 4) {
            if (dropKind == 1) {
                rolledItem[8] = (byte) (level + (-6) + randomInt(13));  // level-6..level+6
            } else {
                rolledItem[8] = (byte) (level - randomInt(5));          // level-4..level
            }
            if (rolledItem[8] <= 0) rolledItem[8] = 1;
        }
        // Bands of roll: 0-39 kind 9, 40-57 kind 0, 58-72 kind 1, 73-76 kind 2, 77-80 kind 3, 81-86
        // kind 4, 87-94 kind 6, 95-99 kind 5. dropKind 1 draws roll from 40-72.
        if (roll < 40) {
            // kind 9: amount scaled by stage, stored as low and high byte
            rolledItem[0] = 9;
            touchX = (20 + randomInt(31)) * ((GameCanvas.chapter-1) * 10 + GameCanvas.level) + randomInt(10);
            rolledItem[1] = (byte) (touchX & 0x00FF);
            rolledItem[2] = 0;
            rolledItem[4] = 0;
            rolledItem[3] = (byte) ((touchX & 0xFF00) >> 8);
        } else if (roll < 58) {
            // kind 0
            rolledItem[0] = 0;
            rolledItem[9] = GameCanvas.rollDurability();
            // Tier from item level
            rolledItem[3] = (byte) ((rolledItem[8] - 1) / 10);
            if (rolledItem[3] > 7) rolledItem[3] = 7;
            rolledItem[1] = (byte) randomInt(8);
            int affixRoll = randomInt(102);
            if (affixRoll < 4) {
                for (byte af = 0; af < 8; af++) {
                    if (affixRoll < itemDrainTable[af]) {
                        rolledItem[2] = af;
                        break;
                    }
                }
            } else {
                for (byte af = 0; af < 3; af++) {
                    if (affixRoll < itemRestoreTable[af]) {
                        rolledItem[2] = af;
                        break;
                    }
                }
            }
            rolledItem[5] = baseDamage[rolledItem[1]][rolledItem[3]];
            rolledItem[5] = (byte)(rolledItem[5] * itemTierMod[rolledItem[2] + (rolledItem[1] < 4 ? 0 : 8)] / 100);
            if (rolledItem[5] <= 0) rolledItem[5] = 1;
            rolledItem[6] = maxDamageTable[rolledItem[1]][rolledItem[3]];
            rolledItem[6] = (byte)(rolledItem[6] * itemTierMod[rolledItem[2] + (rolledItem[1] < 4 ? 0 : 8)] / 100);
            if (rolledItem[6] <= rolledItem[5]) rolledItem[6] = (byte)(rolledItem[5] + 2);
            rolledItem[7] = (byte) (randomInt(2) + itemTierDepth[rolledItem[1]]);
            rollEffectCount();
        } else if (roll < 73) {
            // kind 1
            rolledItem[9] = GameCanvas.rollDurability();
            rolledItem[0] = 1;
            // Tier from item level
            rolledItem[3] = (byte) ((rolledItem[8] - 1) / 10);
            if (rolledItem[3] > 7) rolledItem[3] = 7;
            rolledItem[1] = (byte) randomInt(4);
            int affixRoll = randomInt(99);
            for (byte af = 0; af < 6; af++) {
                if (affixRoll < itemStatModTable[af]) {
                    rolledItem[2] = af;
                    break;
                }
            }
            rolledItem[5] = armourData[rolledItem[1]][rolledItem[3]];
            rolledItem[5] = (byte)(rolledItem[5] * bonusTable[rolledItem[2]] / 100);
            rolledItem[6] = 0;
            rollEffectCount();
        } else if (roll < 77) {
            // kind 2
            rolledItem[0] = 2;
            rolledItem[8] = 1;
            rolledItem[1] = 0;
            rolledItem[2] = 0;
            if (randomInt(40)<10)
                rolledItem[4] = 2;
            else
                rolledItem[4] = 1;
            rolledItem[3] =  0;
        } else if (roll < 81) {
            // kind 3
            rolledItem[0] = 3;
            rolledItem[8] = 1;
            rolledItem[1] = 0;
            rolledItem[2] = 0;
            if (randomInt(40)<10)
                rolledItem[4] = 2;
            else
                rolledItem[4] = 1;
            rolledItem[3] = 0;
        } else if (roll < 87) {
            // kind 4
            rolledItem[0] = 4;
            int affixRoll = randomInt(100);
            if (affixRoll < 15) {
                rolledItem[1] = 2;
            } else if (affixRoll < 30) {
                rolledItem[1] = 1;
            } else {
                rolledItem[1] = 0;
            }
            rolledItem[2] = 0;
            rolledItem[8] = 1;
            rolledItem[4] = 0;
            rolledItem[3] = 0;
        } else if (roll < 95) {
            // kind 6
            rolledItem[0] = 6;
            rolledItem[1] = (byte)(randomInt(7));
            rolledItem[2] = 0;
            rolledItem[8] = 1;
            rolledItem[4] = 0;
            rolledItem[3] = 0;
        } else {
            // kind 5
            rolledItem[0] = 5;
            rolledItem[1] = 0;
            rolledItem[2] = 0;
            rolledItem[8] = 1;
            rolledItem[4] = 0;
            rolledItem[3] = 0;
        }
        // Force extra effects when requested (dropKind 8 and up)
        if (forceEffects == 1) {
            if (randomInt(2) == 0) {
                rolledItem[4] = 1;
            } else {
                rolledItem[4] = 2;
            }
        }
        if (rolledItem[4] > 0) {
            int levelTens = (level) / 10;
            if (rolledItem[4] == 1) {
                effectCount = 2;
            } else if (rolledItem[4] == 2) {
                effectCount = 3;
            }
            // A fresh pair of arrays is made on every roll because dropItem stores these
            // references in entityItems and entityStats; reusing one pair would make earlier drops
            // share their effect lists.
            effectKinds = new byte[effectCount];
            effectLevels = new byte[effectCount];
            touchX = 0;
            while (touchX < effectCount) {
                int isNew = 0;
                int tries = 0;
                // Pick an effect not chosen yet, giving up after 100 tries
                while (isNew == 0 && tries <= 100) {
                    tries++;
                    roll = randomInt(11);
                    isNew = 1;
                    for (touchY = 0; touchY < touchX; touchY++) {
                        if (effectKinds[touchY] == roll) {
                            isNew = 0;
                            break;
                        }
                    }
                }
                effectKinds[touchX] = (byte) roll;
                switch (effectKinds[touchX]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        effectLevel = rollTier() + 1;
                        break;
                    case 4:  // percentage of max health
                        effectLevel = stats[4] * (rollTier() + 1) * 10 / 100;
                        break;
                    case 5:
                        // not on kind 0 items: roll this effect again
                        if (rolledItem[0] == 0) {
                            // This continue restarts the outer while without advancing
                            // touchX, so this slot is rolled again; the stored 5 is
                            // overwritten and the duplicate scan only looks below touchX.
                            continue;
                        }
                        effectLevel = rollTier() + 1;
                        break;
                    case 6:
                        // not on kind 1 items: roll this effect again
                        if (rolledItem[0] == 1) {
                            continue;
                        }
                        effectLevel = 1;
                        break;
                    case 7:
                        if (randomInt(4) == 0) {
                            effectLevel = 2;
                            break;
                        }
                        effectLevel = 1;
                        break;
                    case 8:
                        effectLevel = rollTier() + 1;
                        break;
                    case 9:
                        effectLevel = rollTier() + 1;
                        break;
                    case 10:
                        effectLevel = rollTier() * 5 + 10;
                        break;
                    default:
                        break;
                }
                effectLevels[touchX] = (byte) effectLevel;
                touchX++;
            }
        } else {
            effectKinds = null;
            effectLevels = null;
        }
    }

    // Drop an item (the rolled one, or the selected bag item when fromHand) on a free
    // tile next to the entity at entityIndex.
    public void dropItem(int entityIndex, boolean fromHand) {
        if (fromHand) {
            if (
                (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == -1)
                || (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == 10)
            ) {
                return;
            }
        }
        int id;
        int stepY;
        int baseX;
        int baseY;
        int probes;
        int stepX;
        int tileIndex;
        int tileCol;
        boolean done = false;
        boolean found = false;

        int frame = getFrameOffset(entityIndex);
        byte type = entityTypes[entityIndex];
        if (entityTypes[entityIndex] == 25) {
            baseX = posX[entityIndex] + actorSlots[type].offsetX[frame] + actorSlots[type].width[frame] + 4;
        } else {
            baseX = posX[entityIndex] + actorSlots[type].offsetX[frame] + (actorSlots[type].width[frame] >> 1);
        }
        tileCol = (baseX >> 4);
        if (entityTypes[entityIndex] == 24) {
            baseY = (posY[entityIndex] + 20);
        } else baseY = (posY[entityIndex] + actorSlots[type].offsetY[frame] + (actorSlots[type].height[frame] >> 1));
        // Tiles are 16 px and the map is 64 tiles wide: x 100, y 50 is column 6, row 3, tileIndex 198.
        // tileIndex must move in step with baseX and baseY below.
        tileIndex = (baseY >> 4) * 64 + tileCol;
        probes = 0;
        stepX = 1;
        stepY = 0;
        while (!done) {
            if (probes >= 50) {
                return;
            }
            probes++;
            if ((MapView.getTileAt(baseX + 16, baseY + 16) == 2)
                    || (MapView.getTileAt(baseX + 32, baseY + 16) == 2)
                    || (MapView.getTileAt(baseX + 16, baseY + 16) == 1)
                    || (MapView.getTileAt(baseX + 32, baseY + 16) == 1)) {
                if (stepX < 0) {
                    if (stepY < 0) {
                        stepY = 1;
                        tileCol++;
                        baseY += 16;
                        tileIndex = tileIndex + (stepY * 64);
                        stepX = 1;
                        baseX += 16;
                        tileIndex = tileIndex + stepX;
                    } else {
                        stepY = -1;
                        tileCol++;
                        baseY -= 16;
                        tileIndex = tileIndex + (stepY * 64);
                        tileIndex++;
                        baseX += 16;
                        stepX = 1;
                    }
                } else {
                    stepX = -1;
                    tileCol--;
                    baseX -= 16;
                    tileIndex = tileIndex + stepX;
                    tileIndex = tileIndex + (stepY * 64);
                    baseY += (stepY * 16);
                }
            }
            else {
                // Skip tiles that already hold a dropped item
                for (id = 0; id < entityCount; id++) {
                    if (entityTypes[entityIds[id]] == 29) {
                        if (entityParam[entityIds[id]] == tileIndex) {
                            tileCol++;
                            baseX += (stepX * 16);
                            tileIndex += stepX;
                            break;
                        }
                    }
                }
                if (id >= entityCount - 1) {
                    done = true;
                    found = true;
                }
            }
        }
        if (found) {
            id = addEntity((byte) 29, (short) baseX, (short) baseY);
            entityParam[id] = tileIndex;
            if (fromHand) {
                int srcIdx = GameCanvas.handScroll + GameCanvas.listCursor + 7;
                chestContents[id] = itemSlots[srcIdx][0];
                targetY[id] = itemSlots[srcIdx][2];
                targetY[id] <<= 4;
                targetY[id] += itemSlots[srcIdx][1];
                alive[id] = itemSlots[srcIdx][3];
                entityStates[id] = itemSlots[srcIdx][4];
                hitPoints[id] = (short)((itemSlots[srcIdx][6] << 8) + itemSlots[srcIdx][5]);
                attackPending[id] = itemSlots[srcIdx][7];
                entityState[id] = itemSlots[srcIdx][8];
                entityItems[id] = entryKinds[srcIdx];
                entityStats[id] = entryLevels[srcIdx];
                quality[id] = itemSlots[srcIdx][9];
                itemSlots[srcIdx][0] = -1;
            } else {
                chestContents[id] = rolledItem[0];
                targetY[id] = rolledItem[2];
                targetY[id] <<= 4;
                targetY[id] += rolledItem[1];
                alive[id] = rolledItem[3];
                entityStates[id] = rolledItem[4];
                hitPoints[id] = (short) ((rolledItem[6] << 8) + rolledItem[5]);
                attackPending[id] = rolledItem[7];
                entityState[id] = rolledItem[8];
                entityItems[id] = effectKinds;
                entityStats[id] = effectLevels;
                quality[id] = rolledItem[9];
            }
        }
    }

    // Use the quick item in slot 5 (leftSide) or slot 6 (right side).
    public void useItem(boolean leftSide) {
        int slot;
        boolean itemUsed = false;
        if (leftSide) slot = 5;
        else slot = 6;
        byte kind = itemSlots[slot][0];
        if (kind == -1) {
            return;
        }
        switch (kind) {
            case 4: {  // restore a percentage of max health
                int healAmount = 30 * (itemSlots[slot][1] + 1);
                healAmount = healAmount * stats[4] / 100;
                health += healAmount;
                if (health > stats[4]) health = stats[4];
                itemUsed = true;
                break;
            }
            case 5: {
                // Works only when not already inTown and nothing is selected; otherwise notHereTimer
                // is set, unless inTown.
                if (!inTown && (targetIndex == -1)) {
                    inTown = true;
                    saveLevelState();
                    GameCanvas.mapView.loadTownMap();
                    returnX = (short) posX[0];
                    returnY = (short) posY[0];
                    resetState(true);
                    setPosition(160, 50);
                    itemUsed = true;
                } else {
                    if (!inTown) GameCanvas.notHereTimer = 12;
                    itemUsed = false;
                }
                break;
            }
            case 6: {
                if (!inTown) {
                    activeBuff = itemSlots[slot][1];
                    buffTimer = 500;
                    itemUsed = true;
                }
                break;
            }
        }
        if (itemUsed) {
            if (itemSlots[slot][9] > 0) itemSlots[slot][9]--;
            else itemSlots[slot][0] = -1;
        }
    }

    // Equip the selected bag item, swapping it with the slot its kind goes to.
    public void equipSelectedItem() {
        if (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == -1) {
            // empty slot: nothing to do
        } else if (((itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == 0)
                || (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == 1))
          && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][9] == 0)) {
            return;
        } else if ((swordsman && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == 0) && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][1] >= 4))
                 || (swordsman && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == 1) && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][1] <= 1))
                 || (!swordsman && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == 0) && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][1] < 4))
                 || (!swordsman && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] == 1) && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][1] > 1))
                 || (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][8] > level)
                 || (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] > 6)) {
            // item cannot be equipped now
        } else {
            // select the correct slot for the item, depending on its kind
            Object temp = null;
            int destSlot = itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0];
            if (destSlot >= 3) {
                if ((destSlot == 3) && (itemSlots[3][0] != -1)) {
                    destSlot = 4;
                } else if ((destSlot == 4) || (destSlot == 6) || (destSlot == 5)) {
                    // quick-use items go to slot 5 or 6
                    if (itemSlots[5][0] == -1) {
                        destSlot = 5;
                        if (GameCanvas.command==32) destSlot=5;
                        else if (GameCanvas.command == 33) destSlot=6;
                    } else {
                        destSlot = 6;
                        if (GameCanvas.command==32) destSlot=5;
                        else if (GameCanvas.command == 33) destSlot=6;
                    }
                }
            }
            // The target slot's effects are removed (-1) before the incoming item's are added
            // (+1). effectKinds and effectLevels are loaded before each call, which overwrites the
            // arrays left by rollItem, so place a rolled item before swapping.
            if ((itemSlots[destSlot][4] > 0) && (itemSlots[destSlot][0] != -1) && (itemSlots[destSlot][0] < 5)) {
                effectKinds = entryKinds[destSlot];
                effectLevels = entryLevels[destSlot];
                applyEffects(-1);
            }
            if ((itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][4] > 0) && (itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7][0] < 5)) {
                effectKinds = entryKinds[GameCanvas.handScroll + GameCanvas.listCursor + 7];
                effectLevels = entryLevels[GameCanvas.handScroll + GameCanvas.listCursor + 7];
                applyEffects(1);
            }
            byte[] tempArr = itemSlots[destSlot];
            itemSlots[destSlot] = itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7];
            itemSlots[GameCanvas.handScroll + GameCanvas.listCursor + 7] = tempArr;
            tempArr = entryKinds[destSlot];
            entryKinds[destSlot] = entryKinds[GameCanvas.handScroll + GameCanvas.listCursor + 7];
            entryKinds[GameCanvas.handScroll + GameCanvas.listCursor + 7] = tempArr;
            tempArr = entryLevels[destSlot];
            entryLevels[destSlot] = entryLevels[GameCanvas.handScroll + GameCanvas.listCursor + 7];
            entryLevels[GameCanvas.handScroll + GameCanvas.listCursor + 7] = tempArr;
            // A kind 0 item in the target slot sets attackDelay
            if (itemSlots[destSlot][0] == 0) {
                attackDelay = itemSlots[destSlot][7];
                // One less while slowTimer > 0.
                if (slowTimer > 0) attackDelay--;
            }
            defense = GameCanvas.computeDefense();
            minDamage = GameCanvas.computeMinDamage();
            damageSpread = GameCanvas.computeDamageSpread();
            compactBag();
        }
    }

    /**
     * actorData[row][pointer] holds a position inside the same row, read as a signed byte, so it
     * only reaches positions up to 127 plus offset.
     */
    public int getCollisionByte(int row, int pointer, int offset) {
        return actorData[row][actorData[row][pointer] + offset];
    }

    public boolean pickUpItem() {
        compactBag();
        int bagSlot;
        int subIndex;
        int region;
        boolean accepted = false;

        if (chestContents[targetEntity] == 9) {
            // Coins arrive as a 16-bit value split over two fields: targetY 0x34 and alive
            // 0x01 add 0x134, that is 308.
            coins += (targetY[targetEntity] & 0xFF);
            coins += ((alive[targetEntity] & 0xFF) << 8);

            removeEntity(targetSlot);

            return true;
        }

        region = chestContents[targetEntity];
        subIndex = targetY[targetEntity] & 0xF;
        // With swordsman set, region 0 accepts only sub-index 0 to 3 and region 1 only 2 and up;
        // with it cleared the ranges swap. Items whose entityState exceeds level, and region 0 or 1
        // items with a zero count, are also refused.
        if ((swordsman && region == 0 && subIndex >= 4) || (swordsman && region == 1 && subIndex <= 1)
                || (!swordsman && region == 0 && subIndex < 4) || (!swordsman && region == 1 && subIndex > 1) || entityState[targetEntity] > level
                || (region == 0 || region == 1) && quality[targetEntity] == 0) {
            accepted = false;
        } else {
            if (region < 4 && itemSlots[region][0] == -1) {
                accepted = true;
            } else
                if (region == 3 && itemSlots[4][0] == -1) {
                    region = 4;
                    accepted = true;
                } else
                    if (region == 4 || region == 6 || region == 5) {
                        if (itemSlots[5][0] == region && itemSlots[5][1] == (targetY[targetEntity] & 0xF)) {
                            region = 5;
                            accepted = true;
                        } else if (itemSlots[6][0] == region && itemSlots[6][1] == (targetY[targetEntity] & 0xF)) {
                            region = 6;
                            accepted = true;
                        }
                    }

        }
        if (accepted) {
            if (itemSlots[region][0] != -1) {
                itemSlots[region][9] += quality[targetEntity] + 1;
            } else {
                itemSlots[region][0] = (byte) chestContents[targetEntity];
                itemSlots[region][1] = (byte) (targetY[targetEntity] & 0xF);
                itemSlots[region][2] = (byte) ((targetY[targetEntity] & 0xF0) >> 4);
                itemSlots[region][3] = alive[targetEntity];
                itemSlots[region][4] = entityStates[targetEntity];
                itemSlots[region][5] = (byte) (hitPoints[targetEntity] & 0xFF);
                itemSlots[region][6] = (byte) ((hitPoints[targetEntity] & 0xFF00) >> 8);
                itemSlots[region][7] = attackPending[targetEntity];
                itemSlots[region][8] = entityState[targetEntity];
                itemSlots[region][9] = quality[targetEntity];

                entryKinds[region] = entityItems[targetEntity];
                entryLevels[region] = entityStats[targetEntity];

                // applyEffects reads effectKinds and effectLevels, so they are pointed at this slot's
                // arrays first.
                if (itemSlots[region][4] > 0) {
                    effectKinds = entryKinds[region];
                    effectLevels = entryLevels[region];
                    applyEffects(1);
                }
                if (itemSlots[region][0] == 1) {
                    defense = GameCanvas.computeDefense();
                }
                if (itemSlots[region][0] == 0) {
                    minDamage = GameCanvas.computeMinDamage();
                    damageSpread = GameCanvas.computeDamageSpread();
                    attackDelay = itemSlots[region][7];
                    // Overwriting attackDelay drops the one-step reduction that effect code 6 keeps
                    // while slowTimer is above zero, so it is applied again.
                    if (slowTimer > 0) {
                        attackDelay--;
                    }
                }
            }

            removeEntity(targetSlot);
            return true;
        }
        // find a free bag slot
        for (bagSlot = 7; bagSlot < 22; ++bagSlot) {
            // is it empty?
            if (itemSlots[bagSlot][0] == -1) {
                // move the items back by one
                for (int k = bagSlot; k > 7; k--) {
                    // Shifting slots 7 to bagSlot-1 up by one frees slot 7, so the newest item always
                    // lands first.
                    System.arraycopy(itemSlots[k - 1], 0, itemSlots[k], 0, itemSlots[k - 1].length);
                    entryKinds[k] = entryKinds[k - 1];
                    entryLevels[k] = entryLevels[k - 1];
                    itemSlots[k - 1][0] = -1;
                }
                itemSlots[7][0] = (byte) chestContents[targetEntity];
                itemSlots[7][1] = (byte) (targetY[targetEntity] & 0xF);
                itemSlots[7][2] = (byte) ((targetY[targetEntity] & 0xF0) >> 4);
                itemSlots[7][3] = alive[targetEntity];
                itemSlots[7][4] = entityStates[targetEntity];
                itemSlots[7][5] = (byte) (hitPoints[targetEntity] & 0xFF);
                itemSlots[7][6] = (byte) ((hitPoints[targetEntity] & 0xFF00) >> 8);
                itemSlots[7][7] = attackPending[targetEntity];
                itemSlots[7][8] = entityState[targetEntity];
                itemSlots[7][9] = quality[targetEntity];

                entryKinds[7] = entityItems[targetEntity];
                entryLevels[7] = entityStats[targetEntity];
                // Sub-index is 0 to 15, so unlocks needs at least 16 entries.
                if (itemSlots[7][0] == 8) {
                    unlocks[itemSlots[7][1]] = true;
                }
                removeEntity(targetSlot);

                if (itemSlots[7][0] == 10) {
                    // GameCanvas.level must be 1 to 6 to index captureCounts.
                    captureCounts[GameCanvas.level - 1]++;
                }
                return true;
            } else if (itemSlots[bagSlot][0] == chestContents[targetEntity]
                    && (itemSlots[bagSlot][0] == 5 || (itemSlots[bagSlot][0] == 6 && itemSlots[bagSlot][1] == (targetY[targetEntity] & 0xF))
                    || (itemSlots[bagSlot][0] == 4 && itemSlots[bagSlot][1] == (targetY[targetEntity] & 0xF))
                    || (itemSlots[bagSlot][0] == 7 && itemSlots[bagSlot][1] == (targetY[targetEntity] & 0xF)) || itemSlots[bagSlot][0] == 10)) {
                itemSlots[bagSlot][9] += quality[targetEntity] + 1;

                removeEntity(targetSlot);
                if (itemSlots[bagSlot][0] == 10) {
                    captureCounts[GameCanvas.level - 1]++;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Applies (factor 1) or removes (factor -1) each effect code in effectKinds with the amount at
     * the same index of effectLevels, so effectLevels must be at least as long. A null effectKinds changes
     * nothing; unknown codes are ignored.
     */
    public void applyEffects(int factor) {
        if (effectKinds == null) {
            return;
        }
        for (int i = 0; i < effectKinds.length; ++i) {
            switch (effectKinds[i]) {
                case 0:
                case 1:
                case 2:
                case 3:
                    stats[effectKinds[i]] += factor * effectLevels[i];
                    break;
                case 4:
                    stats[4] += factor * effectLevels[i];
                    if (health > stats[4]) {
                        health = stats[4];
                    }
                    break;
                case 5:
                    defenseBonus += factor * effectLevels[i];
                    break;
                case 6:
                    // Code 6 works as a counter: only the first one lowers attackDelay by one and
                    // only removing the last raises it back, so several give a single step.
                    if (factor == 1) {
                        if (slowTimer == 0) {
                            --attackDelay;
                        }
                        ++slowTimer;
                    } else {
                        --slowTimer;
                        if (slowTimer == 0) {
                            ++attackDelay;
                        }
                    }
                    break;
                case 7:
                    regenAmount += factor * effectLevels[i];
                    break;
                case 8:
                    healthPerHit += factor * effectLevels[i];
                    break;
                case 9:
                    rank += factor * effectLevels[i];
                    break;
                case 10:
                    comboCount += factor * effectLevels[i];
                    // comboCount never goes below zero.
                    if (comboCount < 0) {
                        comboCount = 0;
                    }
                    break;
            }
        }

    }

    /**
     * Moves an equipped slot into the first empty backpack slot and undoes its effects. When the
     * last compaction counted 15 or more items, nothing moves and GameCanvas.state becomes 20 instead.
     */
    public void unequipSlot(int slot) {
        int i;

        if (bagSize >= 15) {
            GameCanvas.state = 20;
            GameCanvas.inputPending = false;

            return;
        }

        for (i = 7; i < 22; ++i) {
            if (itemSlots[i][0] != -1) {
                continue;
            }
            System.arraycopy(itemSlots[slot], 0, itemSlots[i], 0, itemSlots[slot].length);
            effectKinds = entryKinds[slot];
            effectLevels = entryLevels[slot];
            entryKinds[i] = effectKinds;
            entryLevels[i] = effectLevels;
            if (itemSlots[slot][4] > 0) {
                applyEffects(-1);
            }
            if (itemSlots[slot][0] == 1) {
                defense = 0;
            }
            if (itemSlots[slot][0] == 0) {
                attackDelay = 5;
            }
            itemSlots[slot][0] = -1;

            compactBag();
            minDamage = GameCanvas.computeMinDamage();
            damageSpread = GameCanvas.computeDamageSpread();
            defense = GameCanvas.computeDefense();
            break;
        }
    }

    // Moves occupied slots from 7 onward into empty places and counts them (at least 3).
    public void compactBag() {
        bagSize = 0;
        for (scrollOffset = 7; scrollOffset < 22; ++scrollOffset) {
            if (itemSlots[scrollOffset][0] == -1) {
                for (animTick = scrollOffset + 1; animTick < 22; ++animTick) {
                    if (itemSlots[animTick][0] != -1) {
                        System.arraycopy(itemSlots[animTick], 0, itemSlots[scrollOffset], 0, itemSlots[animTick].length);
                        entryKinds[scrollOffset] = entryKinds[animTick];
                        entryLevels[scrollOffset] = entryLevels[animTick];
                        itemSlots[animTick][0] = -1;
                        bagSize++;
                        break;
                    }
                }
            } else {
                bagSize++;
            }
        }
        if (bagSize < 3) {
            bagSize = 3;
        }
    }

    public void resetState(boolean newGame) {
        GameCanvas.music.requestTrack(1);

        currentTrack = 1;
        attacking = false;
        finished = false;
        specialAttack = false;
        onHazardTile = false;
        flagged = false;
        activeBuilding = -1;
        poisonTimer = 0;
        activeBuff = -1;
        for (int i = 0; i < 20; ++i) {
            msgTimeLeft[i] = 0;
        }

        for (int i = 0; i < entityCount; ++i) {
            if (entityTypes[entityIds[i]] != 0) {
                entityTypes[entityIds[i]] = 100;
                entityIds[i] = 0;
                i--;
            }
        }

        entityCount = 1;
        addEntity((byte) 15, (short) 90, (short) 45);
        addEntity((byte) 16, (short) 230, (short) 65);
        addEntity((byte) 17, (short) 50, (short) 130);
        addEntity((byte) 18, (short) 40, (short) 320);
        addEntity((byte) 19, (short) -5, (short) 210);
        addEntity((byte) 20, (short) 140, (short) 40);
        addEntity((byte) 24, (short) 320, (short) 145);
        addEntity((byte) 21, (short) 265, (short) 310);
        addEntity((byte) 49, (short) 200, (short) 245);

        if (GameCanvas.achievements[5][0]) {
            addEntity((byte) 22, (short) 325, (short) 305);
        }

        if (GameCanvas.achievements[6][0] && !GameCanvas.achievements[6][2]) {
            addEntity((byte) 23, (short) 205, (short) 155);
        }

        for (int i = 0; i < 7; i++) {
            addEntity((byte) 46, (short) startPositions[i][0], (short) startPositions[i][1]);
        }
        addEntity((byte) 28, (short) 125, (short) 260);
        // The value addEntity returns is used as the new entity's index, so its region is set in
        // chestContents.
        scrollOffset = addEntity((byte) 47, (short) 32, (short) 288);
        chestContents[scrollOffset] = 3;
        scrollOffset = addEntity((byte) 47, (short) 48, (short) 96);
        chestContents[scrollOffset] = 3;
        scrollOffset = addEntity((byte) 47, (short) 208, (short) 112);
        chestContents[scrollOffset] = 2;
        scrollOffset = addEntity((byte) 47, (short) 256, (short) 272);
        chestContents[scrollOffset] = 2;
        scrollOffset = addEntity((byte) 47, (short) 224, (short) 32);
        chestContents[scrollOffset] = 4;
        if (newGame) {
            scrollOffset = addEntity((byte) 45, (short) 190, (short) 50);
            entityStates[scrollOffset] = 0;
        } else {
            returnX = -1;
            returnY = -1;
        }

        touchDx = 14 + randomInt(3);

        // Only the first touchDx stock entries are generated; the rest are marked empty.
        for (int i = 0; i < 20; i++) {
            if (i < touchDx) {
                rollItem((byte) 1);
                System.arraycopy(rolledItem, 0, GameCanvas.stockCards[i], 0, rolledItem.length);

                // The effect arrays are copied, so later changes to effectKinds or effectLevels leave
                // the stock unchanged.
                if (effectKinds != null) {
                    GameCanvas.stockEffects[i] = new byte[effectKinds.length];
                    System.arraycopy(effectKinds, 0, GameCanvas.stockEffects[i], 0, effectKinds.length);
                    GameCanvas.stockValues[i] = new byte[effectLevels.length];
                    System.arraycopy(effectLevels, 0, GameCanvas.stockValues[i], 0, effectLevels.length);

                }

            } else {
                GameCanvas.stockCards[i][0] = -1;
            }
        }

        for (int i = 0; i < 12; i++) {
            if (i < 3) {
                GameCanvas.savedCards[i][0] = 4;
                GameCanvas.savedCards[i][1] = (byte) (i);
            } else if (i == 3) {
                GameCanvas.savedCards[i][0] = 5;
                GameCanvas.savedCards[i][1] = 0;
            } else {
                GameCanvas.savedCards[i][0] = 6;
                GameCanvas.savedCards[i][1] = (byte) (i - 4);
            }
            GameCanvas.savedCards[i][2] = 0;
            GameCanvas.savedCards[i][8] = 1;
            GameCanvas.savedCards[i][4] = 0;
            GameCanvas.savedCards[i][3] = 0;
            GameCanvas.savedCards[i][9] = 0;
        }

        for (int i = 12; i < 20; i++) {
            GameCanvas.savedCards[i][0] = -1;
        }

        System.gc();

    }

    public boolean isOutOfView(int entity) {
        if (posX[entity] + 32 < viewX || posX[entity] > viewX + 176 ||
                posY[entity] + 32 < viewY || posY[entity] > viewY + 208) {
            return true;
        } else {
            return false;
        }
    }

    public int getFrameOffset(int entity) {
        int frame = 0;
        switch (entityTypes[entity]) {
            case 0: {
                frame = animFrame[entity] + facing[entity] * 6;
                break;
            }
            case 1:
            case 2:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                frame = animFrame[entity];
                break;
            }
            case 3: {
                frame = animFrame[entity] + facing[entity] * 5;
                break;
            }
            case 4: {
                frame = animFrame[entity] + facing[entity] * 5;
                break;
            }
            case 5: {
                frame = animFrame[entity] + facing[entity] * 5;
                break;
            }
            case 6: {
                frame = animFrame[entity] + facing[entity] * 3;
                break;
            }
            case 7: {
                frame = animFrame[entity] + facing[entity] * 3;
                break;
            }
            case 8: {
                frame = animFrame[entity] + facing[entity] * 3;
                break;
            }
            case 9: {
                frame = animFrame[entity] + facing[entity] * 3;
                break;
            }
            default: {
                frame = animFrame[entity];
            }
        }
        return frame;
    }

    public void addLabel(int entity, String text, int color) {
        touchDx = 0;
        while (touchDx < 20 && msgTimeLeft[touchDx] > 0) {
            ++touchDx;
        }
        if (touchDx == 20) {
            return;
        }
        msgX[touchDx] = posX[entity] + (this.getCollisionByte(entityTypes[entity], this.getFrameOffset(entity), 0) +
                getCollisionByte(entityTypes[entity], this.getFrameOffset(entity), 2)>>1) - viewX;
        msgY[touchDx] = posY[entity] + getCollisionByte(entityTypes[entity], this.getFrameOffset(entity), 1) - viewY;
        msgTimeLeft[touchDx] = 10;
        msgColors[touchDx] = color;
        messages[touchDx] = text;
    }

    public void clearLabels() {

        touchDx = 0;
        while (touchDx < 20) {
            msgTimeLeft[touchDx] = 0;
            ++touchDx;
        }
    }

    /**
     * enemyStats, weaponDamagePercent and actorData are not allocated here and must exist beforehand. Any
     * exception ends loading silently at that point, leaving the later tables unchanged.
     */
    public void loadResources() {
        InputStream stream = null;
        short headerValue = 0;

        try {
            stream = this.getClass().getResourceAsStream("/monster.res");
            // leading header values are read and skipped
            for (byte i = 0; i < 6; ++i) {
                for (byte j = 0; j < 13; ++j) {
                    headerValue = (short) (stream.read() + (stream.read() << 8));
                }
            }
            for (byte i = 0; i < 13; ++i) {
                for (byte j = 0; j < 6; ++j) {
                    for (byte k = 0; k < 20; ++k) {
                        enemyStats[i][j][k] = (short) (stream.read() + (stream.read() << 8));
                    }
                }
            }
            stream.close();
            stream = null;
            System.gc();
            stream = this.getClass().getResourceAsStream("/factormw.res");
            for (byte i = 0; i < 13; ++i) {
                new DataInputStream(stream).readFully(weaponDamagePercent[i]);
            }
            stream.close();
            stream = null;
            System.gc();
            stream = this.getClass().getResourceAsStream("/experience.res");
            for (byte i = 0; i < 100; ++i) {
                experienceTable[i] = (stream.read() + (stream.read() << 8) + (stream.read() << 16)
                        + (stream.read() << 24));
            }
            stream.close();
            stream = null;
            System.gc();
            stream = this.getClass().getResourceAsStream("/weapon.res");
            for (byte i = 0; i < 8; ++i) {
                new DataInputStream(stream).readFully(baseDamage[i]);
                new DataInputStream(stream).readFully(maxDamageTable[i]);
            }
            stream.close();
            stream = null;
            System.gc();
            stream = this.getClass().getResourceAsStream("/armour.res");
            for (byte i = 0; i < 4; ++i) {
                new DataInputStream(stream).readFully(armourData[i]);
            }
            stream.close();
            stream = null;
            System.gc();

            stream = this.getClass().getResourceAsStream("/factortw.res");
            for (byte i = 0; i < 11; ++i) {
                itemTierMod[i] = (short) (stream.read() + (stream.read() << 8));
            }
            stream.close();
            stream = null;
            System.gc();

            stream = this.getClass().getResourceAsStream("/factorta.res");
            for (byte i = 0; i < 6; ++i) {
                bonusTable[i] = (short) (stream.read() + (stream.read() << 8));
            }
            stream.close();
            stream = null;
            System.gc();

            stream = this.getClass().getResourceAsStream("/offset");
            dirX = new byte[14][];
            dirX[0] = new byte[4];
            new DataInputStream(stream).readFully(dirX[0]);
            for (int i = 1; i < 14; i++) {
                this.dirX[i] = new byte[4];
                new DataInputStream(stream).readFully(dirX[i]);
            }

            dirY = new byte[14][];
            dirY[0] = new byte[4];
            new DataInputStream(stream).readFully(dirY[0]);
            for (int i = 1; i < 14; i++) {
                this.dirY[i] = new byte[4];
                new DataInputStream(stream).readFully(dirY[i]);
            }

            strikeOffsetX = new byte[7][];
            for (int i = 0; i < 7; i++) {
                this.strikeOffsetX[i] = new byte[4];
                new DataInputStream(stream).readFully(strikeOffsetX[i]);
            }

            strikeOffsetY = new byte[7][];
            for (int i = 0; i < 7; i++) {
                this.strikeOffsetY[i] = new byte[4];
                new DataInputStream(stream).readFully(strikeOffsetY[i]);
            }

            stream.close();
            stream = null;
            System.gc();

            // each block is preceded by its little-endian 32-bit length
            stream = this.getClass().getResourceAsStream("/collisions.res");
            scrollOffset = (stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24));
            heroDataA = new byte[scrollOffset];
            new DataInputStream(stream).readFully(heroDataA);
            scrollOffset = (stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24));
            heroDataB = new byte[scrollOffset];
            new DataInputStream(stream).readFully(heroDataB);

            for (int i = 1; i < 29; ++i) {
                scrollOffset = (stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24));
                actorData[i] = new byte[scrollOffset];
                new DataInputStream(stream).readFully(actorData[i]);
                if (i == 15) {
                    actorData[i][5] += 10;
                }
            }
            spawnOffsets = new short[4][4];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    spawnOffsets[i][j] = (short) (stream.read() + (stream.read() << 8));
                }
            }

            stream.close();
            stream = null;
            System.gc();
        } catch (Exception exception) {}

    }

    public void transferRecord(int slot, boolean readMode, boolean isSlotRender) {
        RecordStore store = null;

        if (readMode) {
            int offset;
            int slotIndex;

            try {
                store = RecordStore.openRecordStore("save" + slot, false);
                recordBuffer = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(recordBuffer);
                DataInputStream dis = new DataInputStream(bais);

                GameCanvas.saveSwordsman[slot] = dis.readBoolean();
                GameCanvas.saveNames[slot] = dis.readUTF();
                GameCanvas.saveLevels[slot] = dis.readByte();

                // with isSlotRender only the slot header is read
                if (!isSlotRender) {
                    swordsman = GameCanvas.saveSwordsman[slot];
                    GameCanvas.nameInput = GameCanvas.saveNames[slot];
                    level = (byte) GameCanvas.saveLevels[slot];
                    if (swordsman) {
                        actorSlots[0] = heroSpriteA;
                    } else {
                        actorSlots[0] = heroSpriteB;
                    }

                    difficulty = dis.readByte();
                    experience = dis.readLong();

                    for (slotIndex = 0; slotIndex < counters.length; slotIndex++) {
                        counters[slotIndex] = dis.readShort();
                    }

                    coins = dis.readInt();
                    health = dis.readInt();
                    stats[0] = dis.readInt();
                    stats[1] = dis.readInt();
                    stats[2] = dis.readInt();
                    stats[3] = dis.readInt();
                    stats[4] = dis.readInt();
                    // healthPerHit is an int but is stored as one byte, so only -128..127 comes back
                    // unchanged.
                    healthPerHit = dis.readByte();
                    skillPoints = dis.readByte();
                    comboCount = dis.readInt();
                    attackDelay = dis.readByte();

                    slowTimer = dis.readByte();
                    rank = dis.readByte();
                    defense = dis.readByte();
                    defenseBonus = dis.readByte();

                    regenAmount = dis.readByte();

                    GameCanvas.chapter = dis.readInt();
                    GameCanvas.level = dis.readInt();

                    for (slotIndex = 0; slotIndex < 22; slotIndex++) {
                        itemSlots[slotIndex][0] = dis.readByte();
                        if (itemSlots[slotIndex][0] != -1) {
                            dis.read(itemSlots[slotIndex]);
                            if (itemSlots[slotIndex][4] > 0) {
                                if (itemSlots[slotIndex][0] < 4) {
                                    touchX = dis.readByte();
                                    entryKinds[slotIndex] = new byte[touchX];
                                    entryLevels[slotIndex] = new byte[touchX];
                                    dis.read(entryKinds[slotIndex]);
                                    dis.read(entryLevels[slotIndex]);
                                }
                            }
                        }
                    }

                    for (slotIndex = 0; slotIndex < 20; slotIndex++) {
                        GameCanvas.handCards[slotIndex][0] = dis.readByte();
                        if (GameCanvas.handCards[slotIndex][0] != -1) {
                            dis.read(GameCanvas.handCards[slotIndex]);
                            if (GameCanvas.handCards[slotIndex][4] > 0) {
                                if (GameCanvas.handCards[slotIndex][0] < 4) {
                                    touchX = dis.readByte();
                                    GameCanvas.handEffects[slotIndex] = new byte[touchX];
                                    GameCanvas.handValues[slotIndex] = new byte[touchX];
                                    dis.read(GameCanvas.handEffects[slotIndex]);
                                    dis.read(GameCanvas.handValues[slotIndex]);
                                }
                            }
                        }
                    }

                    for (slotIndex = 0; slotIndex < GameCanvas.achievements.length; slotIndex++) {
                        for (offset = 0; offset < GameCanvas.achievements[slotIndex].length; offset++) {
                            GameCanvas.achievements[slotIndex][offset] = dis.readBoolean();
                        }
                    }

                    GameCanvas.trainCount = dis.readByte();
                    GameCanvas.killTally = dis.readShort();
                    GameCanvas.lastKillTally = dis.readShort();
                    GameCanvas.lastDungeonMode = dis.readByte();

                    for (slotIndex = 0; slotIndex < GameCanvas.levelCleared.length; slotIndex++) {
                        GameCanvas.levelCleared[slotIndex] = dis.readBoolean();
                    }

                    for (slotIndex = 0; slotIndex < 2; ++slotIndex) {
                        for (offset = 0; offset < 4; ++offset) {
                            GameCanvas.unlocked[slotIndex][offset] = dis.readBoolean();
                        }
                    }

                    for (slotIndex = 0; slotIndex < 3; ++slotIndex) {
                        int count = dis.readInt();

                        checkpoints[slotIndex] = count;

                        if (count == 0) {
                            continue;
                        }
                        savedTypes[slotIndex] = new byte[count];
                        startX[slotIndex] = new int[count];
                        startY[slotIndex] = new int[count];
                        savedTargetX[slotIndex] = new int[count];
                        savedTargetY[slotIndex] = new int[count];
                        savedAnimFrames[slotIndex] = new byte[count];
                        savedFacing[slotIndex] = new byte[count];
                        savedAlive[slotIndex] = new byte[count];
                        savedHitPoints[slotIndex] = new short[count];
                        savedAttackPending[slotIndex] = new byte[count];
                        savedStates[slotIndex] = new byte[count];
                        savedParams[slotIndex] = new int[count];
                        savedEntityStates[slotIndex] = new byte[count];
                        savedQuality[slotIndex] = new byte[count];
                        savedItems[slotIndex] = new byte[count][];
                        savedStats[slotIndex] = new byte[count][];

                        for (offset = 0; offset < checkpoints[slotIndex]; ++offset) {
                            savedTypes[slotIndex][offset] = dis.readByte();
                            startX[slotIndex][offset] = dis.readInt();
                            startY[slotIndex][offset] = dis.readInt();
                            savedTargetX[slotIndex][offset] = dis.readInt();
                            savedTargetY[slotIndex][offset] = dis.readInt();
                            savedAnimFrames[slotIndex][offset] = dis.readByte();
                            savedFacing[slotIndex][offset] = dis.readByte();
                            savedAlive[slotIndex][offset] = dis.readByte();
                            savedHitPoints[slotIndex][offset] = dis.readShort();
                            savedAttackPending[slotIndex][offset] = dis.readByte();
                            savedStates[slotIndex][offset] = dis.readByte();
                            savedParams[slotIndex][offset] = dis.readInt();
                            savedEntityStates[slotIndex][offset] = dis.readByte();
                            savedQuality[slotIndex][offset] = dis.readByte();

                            int lenA = dis.readByte();

                            if (lenA != 0) {
                                savedItems[slotIndex][offset] = new byte[lenA];
                                for (int i = 0; i < lenA; ++i) {
                                    savedItems[slotIndex][offset][i] = dis.readByte();
                                }
                            } else {
                                savedItems[slotIndex][offset] = null;
                            }

                            int lenB = dis.readByte();

                            if (lenB != 0) {
                                savedStats[slotIndex][offset] = new byte[lenB];
                                for (int i = 0; i < lenB; ++i) {
                                    savedStats[slotIndex][offset][i] = dis.readByte();
                                }
                            } else {
                                savedStats[slotIndex][offset] = null;
                            }
                        }

                        markerCounts[slotIndex] = dis.readByte();
                        // Each array gets one spare element past the stored count. Only the first
                        // markerCounts entries come from the record.
                        markerX[slotIndex] = new byte[markerCounts[slotIndex] + 1];
                        markerY[slotIndex] = new byte[markerCounts[slotIndex] + 1];
                        for (byte k = 0; k < markerCounts[slotIndex]; ++k) {
                            markerX[slotIndex][k] = dis.readByte();
                            markerY[slotIndex][k] = dis.readByte();
                        }
                    }

                    for (slotIndex = 0; slotIndex < unlocks.length; slotIndex++) {
                        unlocks[slotIndex] = dis.readBoolean();
                    }

                    GameCanvas.chapter = dis.readByte();
                    GameCanvas.level = dis.readByte();

                    inTown = dis.readBoolean();
                    returnX = dis.readShort();
                    returnY = dis.readShort();
                    areaTrack = dis.readByte();
                    currentTrack = dis.readByte();
                    GameCanvas.guildNotice = dis.readBoolean();
                    exitTriggered = dis.readBoolean();

                    for (slotIndex = 0; slotIndex < captureCounts.length; slotIndex++) {
                        captureCounts[slotIndex] = dis.readByte();
                    }

                    finalBattle = dis.readBoolean();
                    GameCanvas.bonusHp = dis.readByte();
                }
            } catch (Exception ex) {
                if (isSlotRender) {
                    GameCanvas.saveLevels[slot] = -1;
                }
            }
        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                int idx;
                int j;

                dos.writeBoolean(swordsman);
                dos.writeUTF(GameCanvas.nameInput);
                dos.writeByte(level);
                dos.writeByte(difficulty);
                dos.writeLong(experience);
                for (idx = 0; idx < counters.length; idx++) {
                    dos.writeShort(counters[idx]);
                }

                dos.writeInt(coins);
                dos.writeInt(health);
                dos.writeInt(stats[0]);
                dos.writeInt(stats[1]);
                dos.writeInt(stats[2]);
                dos.writeInt(stats[3]);
                dos.writeInt(stats[4]);
                dos.writeByte(healthPerHit);
                dos.writeByte(skillPoints);
                dos.writeInt(comboCount);
                dos.writeByte(attackDelay);
                dos.writeByte(slowTimer);
                dos.writeByte(rank);
                dos.writeByte(defense);
                dos.writeByte(defenseBonus);
                dos.writeByte(regenAmount);
                dos.writeInt(GameCanvas.chapter);
                dos.writeInt(GameCanvas.level);

                for (idx = 0; idx < 22; idx++) {
                    dos.writeByte(itemSlots[idx][0]);
                    if (itemSlots[idx][0] != -1) {
                        dos.write(itemSlots[idx]);
                        if (itemSlots[idx][4] > 0) {
                            if (itemSlots[idx][0] < 4) {
                                dos.writeByte(entryKinds[idx].length);
                                dos.write(entryKinds[idx]);
                                dos.write(entryLevels[idx]);
                            }
                        }
                    }
                }

                for (idx = 0; idx < 20; idx++) {
                    dos.writeByte(GameCanvas.handCards[idx][0]);
                    if (GameCanvas.handCards[idx][0] != -1) {
                        dos.write(GameCanvas.handCards[idx]);
                        if (GameCanvas.handCards[idx][4] > 0) {
                            if (GameCanvas.handCards[idx][0] < 4) {
                                dos.writeByte(GameCanvas.handEffects[idx].length);
                                dos.write(GameCanvas.handEffects[idx]);
                                dos.write(GameCanvas.handValues[idx]);
                            }
                        }
                    }
                }

                for (idx = 0; idx < GameCanvas.achievements.length; idx++) {
                    for (j = 0; j < GameCanvas.achievements[idx].length; j++) {
                        dos.writeBoolean(GameCanvas.achievements[idx][j]);
                    }
                }

                dos.writeByte(GameCanvas.trainCount);
                dos.writeShort(GameCanvas.killTally);
                dos.writeShort(GameCanvas.lastKillTally);
                dos.writeByte(GameCanvas.lastDungeonMode);

                for (idx = 0; idx < GameCanvas.levelCleared.length; idx++) {
                    dos.writeBoolean(GameCanvas.levelCleared[idx]);
                }

                for (idx = 0; idx < 2; ++idx) {
                    for (int l = 0; l < 4; ++l) {
                        dos.writeBoolean(GameCanvas.unlocked[idx][l]);
                    }
                }

                // This is called before the entry groups are written, and only when inTown is
                // false. Anything it sets in the fields below goes into this save.
                if (!inTown) {
                    saveLevelState();
                }

                for (idx = 0; idx < 3; ++idx) {
                    dos.writeInt(checkpoints[idx]);

                    if (checkpoints[idx] == 0) {
                        continue;
                    }

                    for (j = 0; j < checkpoints[idx]; ++j) {
                        dos.writeByte(savedTypes[idx][j]);
                        dos.writeInt(startX[idx][j]);
                        dos.writeInt(startY[idx][j]);
                        dos.writeInt(savedTargetX[idx][j]);
                        dos.writeInt(savedTargetY[idx][j]);
                        dos.writeByte(savedAnimFrames[idx][j]);
                        dos.writeByte(savedFacing[idx][j]);
                        dos.writeByte(savedAlive[idx][j]);
                        dos.writeShort(savedHitPoints[idx][j]);
                        dos.writeByte(savedAttackPending[idx][j]);
                        dos.writeByte(savedStates[idx][j]);
                        dos.writeInt(savedParams[idx][j]);
                        dos.writeByte(savedEntityStates[idx][j]);
                        dos.writeByte(savedQuality[idx][j]);

                        if (savedItems[idx][j] != null) {
                            dos.writeByte(savedItems[idx][j].length);
                            for (int m = 0; m < savedItems[idx][j].length; ++m) {
                                dos.writeByte(savedItems[idx][j][m]);
                            }
                        } else {
                            dos.writeByte(0);
                        }

                        if (savedStats[idx][j] != null) {
                            dos.writeByte(savedStats[idx][j].length);
                            for (int m = 0; m < savedStats[idx][j].length; ++m) {
                                dos.writeByte(savedStats[idx][j][m]);
                            }
                        } else {
                            dos.writeByte(0);
                        }

                    }

                    dos.writeByte(markerCounts[idx]);
                    for (byte k = 0; k < markerCounts[idx]; k++) {
                        dos.writeByte(markerX[idx][k]);
                        dos.writeByte(markerY[idx][k]);
                    }
                }

                for (idx = 0; idx < unlocks.length; idx++) {
                    dos.writeBoolean(unlocks[idx]);
                }

                dos.writeByte(GameCanvas.chapter);
                dos.writeByte(GameCanvas.level);
                dos.writeBoolean(inTown);
                dos.writeShort(returnX);
                dos.writeShort(returnY);
                dos.writeByte(areaTrack);
                dos.writeByte(currentTrack);
                dos.writeBoolean(GameCanvas.guildNotice);
                dos.writeBoolean(exitTriggered);

                for (idx = 0; idx < captureCounts.length; idx++) {
                    dos.writeByte(captureCounts[idx]);
                }

                dos.writeBoolean(finalBattle);
                dos.writeByte(GameCanvas.bonusHp);

                recordBuffer = baos.toByteArray();
                store = RecordStore.openRecordStore("save" + slot, true);
                store.setRecord(1, recordBuffer, 0, recordBuffer.length);

            } catch (Exception ex) {
                // a new store has no record 1 yet, so it is added instead
                try {
                    store.addRecord(recordBuffer, 0, recordBuffer.length);
                } catch (RecordStoreException rse) {
                }
            }
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        store = null;
        recordBuffer = null;
        System.gc();
    }

}
