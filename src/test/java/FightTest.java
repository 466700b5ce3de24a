/*
 * Tests fights, pickups, quick items and the equipment screen on dungeon level 1, driving the game
 * through DungeonTest's walk, paused and count helpers. start reaches level 1 through the world
 * map and raises life to 999, so that enemy blows in any test leave the hero alive. The tests run
 * in name order on one shared hero. Most of them change fields inside DungeonTest.paused, so that
 * no frame runs between the changes. Several put back the stats, health, bag or chapter they
 * altered, so the next test finds the game as expected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J20 to J23 on dungeon level 1: fights, pickups, quick items and the equipment screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	static BattleEngine game;
	/**
	 * 0xFFFF00 and 0xFF0000 in RGB. Yellow labels are the hero's results (a miss, a hit, a full
	 * bag), and red ones are blows against the hero.
	 */
	static final int YELLOW = 16776960, RED = 16711680;

	@BeforeClass
	public static void start() {
		Phone.town();
		// DungeonTest.game is also set because DungeonTest's helpers read that field, and
		// DungeonTest's own start may not have run.
		game = DungeonTest.game = GameCanvas.game;
		DungeonTest.leaveTown();
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(1, GameCanvas.level);
		// With life at 999, the enemy blows in these tests cannot bring health to 0 and start the
		// game-over sequence that DungeonTest.j25 checks.
		BattleEngine.stats[4] = 999;
		BattleEngine.health = 999;
	}

	/** A label the game shows over the map, in the colour given, beginning with the text given. */
	static boolean label(String text, int colour) {
		// Only the 20 message slots with time left count, so labels that have run out are ignored.
		for (int n = 0; n < 20; n++) {
			if (game.msgTimeLeft[n] > 0 && game.msgColors[n] == colour && game.messages[n].startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the id is still in the live list. Killed, picked-up and removed entities leave it.
	 */
	static boolean listed(int id) {
		for (int n = 0; n < game.entityCount; n++) {
			if (game.entityIds[n] == id) {
				return true;
			}
		}
		return false;
	}

	/** Adds an entity of the type given at the offset from the hero, the game held on its pause menu. */
	static int add(int type, int dx, int dy) {
		// Added while paused, so the entity is in place before any frame moves the hero or the
		// enemies.
		int[] id = new int[1];
		DungeonTest.paused(() -> id[0] = game.addEntity((byte) type, (short) (game.posX[0] + dx), (short) (game.posY[0] + dy)));
		return id[0];
	}

	@Test
	public void j20aMissHitFightBackAndDeath() {
		// An enemy 18 pixels to the hero's right. With 1000 hit points, the hits in this test do
		// not kill it.
		int enemy = add(2, 18, 0);
		DungeonTest.paused(() -> {
			game.hitPoints[enemy] = 1000;
			game.facing[0] = 1;
			BattleEngine.stats[3] = -1000;
		});
		// With stats[3] at −1000 the swing shows string 43 in yellow and takes nothing off the
		// 1000 points; at +1000 the next swing lands.
		DungeonTest.walk(Phone.FIRE, "a miss", () -> label(GameCanvas.strings[43], YELLOW));
		assertEquals(1000, game.hitPoints[enemy]);
		BattleEngine.stats[3] = 1000;
		DungeonTest.walk(Phone.FIRE, "a hit", () -> game.hitPoints[enemy] < 1000);
		assertTrue(label("-", YELLOW));
		// stats[2] at −1000 and defense 0 before waiting for the enemy's blow, which shows as a
		// red label starting with a minus.
		BattleEngine.stats[2] = -1000;
		BattleEngine.defense = 0;
		Phone.waitFor("the enemy's blow", 8000, () -> label("-", RED));
		assertTrue(BattleEngine.health < 999);

		long experience = BattleEngine.experience;
		// One hit point left, so the next blow kills the enemy, which drops out of the list and
		// adds experience.
		game.hitPoints[enemy] = 1;
		DungeonTest.walk(Phone.FIRE, "the enemy's death", () -> !listed(enemy));
		assertTrue(BattleEngine.experience > experience);
	}

	@Test
	public void j20bDifficultyScalesEnemyLifeAndDamage() {
		int[] life = new int[3];
		int[] damage = new int[3];
		DungeonTest.paused(() -> {
			BattleEngine.stats[2] = -1000;
			BattleEngine.defense = 0;
			BattleEngine.rank = 0;
			for (int d = 0; d < 3; d++) {
				BattleEngine.difficulty = (byte) d;
				// Each enemy is made at the difficulty being tested, read and removed again.
				// Seeding the random with 8 before every monsterAttack(2) gives the same roll each
				// time, so the damage differs only by difficulty.
				int id = game.addEntity((byte) 2, (short) 0, (short) 0);
				life[d] = game.hitPoints[id];
				game.removeEntity(indexOf(id));
				BattleEngine.health = 999;
				BattleEngine.random.setSeed(8);
				game.monsterAttack(2);
				damage[d] = 999 - BattleEngine.health;
			}
			BattleEngine.difficulty = 1;
			BattleEngine.health = 999;
		});
		// With a base life of 40, difficulties 0, 1 and 2 give 20, 40 and 60. With a base blow of
		// 10, the damage steps are 10 − 7 = 3 and 12 − 10 = 2.
		int base = game.enemyStats[1][0][0];
		assertEquals(base / 2, life[0]);
		assertEquals(base, life[1]);
		assertEquals(base * 3 / 2, life[2]);
		int blow = game.enemyStats[1][1][0];
		assertEquals("same roll, 75 % of the base blow", blow - blow * 75 / 100, damage[1] - damage[0]);
		assertEquals("same roll, 125 % of the base blow", blow * 125 / 100 - blow, damage[2] - damage[1]);
	}

	/**
	 * The slot in entityIds, which removeEntity takes, or −1 if the id is not live.
	 */
	static int indexOf(int id) {
		for (int n = 0; n < game.entityCount; n++) {
			if (game.entityIds[n] == id) {
				return n;
			}
		}
		return -1;
	}

	@Test
	public void j20cSpecialAttackAtFullEnergyDoublesTheBlow() {
		// A charge of 20 lets the held FIRE start the special attack; when the spin is over, the
		// charge has been spent below 20.
		DungeonTest.paused(() -> game.chargeLevel = 20);
		DungeonTest.walk(Phone.FIRE, "the spin attack", () -> BattleEngine.specialAttack);
		Phone.waitFor("the spin's end", 3000, () -> !BattleEngine.specialAttack);
		assertTrue("the energy is spent", game.chargeLevel < 20);

		int[] blows = new int[2];
		DungeonTest.paused(() -> {
			// rank 0 and stats[3] taken from enemyStats, then for each pass the same seed 20 and a
			// reset of the enemy to 1000 points, so the two blows differ only by specialAttack.
			// For example, a plain blow of 7 allows 14 or 15.
			int id = game.addEntity((byte) 2, (short) 0, (short) 0);
			BattleEngine.rank = 0;
			BattleEngine.stats[3] = game.enemyStats[1][3][0];
			for (int n = 0; n < 2; n++) {
				BattleEngine.specialAttack = n == 1;
				game.hitPoints[id] = 1000;
				BattleEngine.random.setSeed(20);
				game.attackTarget(2, id);
				blows[n] = 1000 - game.hitPoints[id];
			}
			BattleEngine.specialAttack = false;
			game.removeEntity(indexOf(id));
		});
		assertTrue(blows[0] > 0);
		assertTrue("twice the blow, give or take the rounding", blows[1] >= 2 * blows[0] && blows[1] <= 2 * blows[0] + 1);
	}

	@Test
	public void j20dBossesTextsMusicAndChapterTwo() {
		// Type 8, 40 pixels away, brings up text 37 in state 25 with track 3. Setting its points
		// to 0 opens chapter 2, sets achievement [7][1], adds one type-45 portal and moves the
		// music to track 4.
		int boss = add(8, 40, 0);
		Phone.waitFor("the first boss's text", 3000, () -> GameCanvas.state == 25);
		assertEquals(37, GameCanvas.menu.id);
		assertEquals(3, BattleEngine.currentTrack);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameCanvas.state);
		int portals = DungeonTest.count(45);
		game.hitPoints[boss] = 0;
		Phone.waitFor("chapter 2 to open", 3000, () -> GameCanvas.unlocked[1][0]);
		assertTrue(GameCanvas.achievements[7][1]);
		assertEquals("a return portal", portals + 1, DungeonTest.count(45));
		Phone.waitFor("track 4", 3000, () -> MusicPlayer.currentTrack == 4);

		add(9, 40, 0);
		Phone.waitFor("the last boss's text", 3000, () -> GameCanvas.state == 25);
		assertEquals(38, GameCanvas.menu.id);
		Phone.press(Phone.FIRE);
		// The last boss is removed while paused, so it does not take part in the later tests.
		DungeonTest.paused(() -> game.removeFirstOfType(9));
	}

	/** Adds a dropped item (or coins, kind 9) under the hero: kind, sub-index, level and count as the drop fields hold them. */
	static int drop(int kind, int sub, int level, int count) {
		// Type 29, 5 pixels below the hero, within reach of FIRE. alive is 1 only for coins.
		int id = add(29, 0, 5);
		game.chestContents[id] = kind;
		game.targetY[id] = sub;
		game.alive[id] = (byte) (kind == 9 ? 1 : 0);
		game.entityState[id] = (byte) level;
		game.quality[id] = (byte) count;
		return id;
	}

	@Test
	public void j21aFirePicksUpCoinsAndItemsOrRefuses() {
		int coins = BattleEngine.coins;
		int id = drop(9, 0x34, 0, 0);
		Phone.press(Phone.FIRE);
		assertFalse(listed(id));
		// 308 is 0x134: sub 0x34 (52) plus 256, with alive at 1 for the coins.
		assertEquals("0x134 coins", coins + 308, BattleEngine.coins);

		DungeonTest.paused(() -> {
			// The worn weapon slot 0 and bag slots 7 to 21 are emptied, so each pickup can be seen
			// in slot 0 or slot 7.
			game.itemSlots[0][0] = -1;
			for (int n = 7; n < 22; n++) {
				game.itemSlots[n][0] = -1;
			}
		});
		drop(0, 5, 1, 20);
		Phone.press(Phone.FIRE);
		assertEquals("the other hero's sword is not worn", -1, game.itemSlots[0][0]);
		assertEquals("but goes into the bag", 5, game.itemSlots[7][1]);
		drop(0, 1, BattleEngine.level + 1, 20);
		Phone.press(Phone.FIRE);
		assertEquals("too high a level is not worn", -1, game.itemSlots[0][0]);
		assertEquals(1, game.itemSlots[7][1]);
		drop(0, 2, 1, 20);
		Phone.press(Phone.FIRE);
		assertEquals("a fitting sword is worn at once", 2, game.itemSlots[0][1]);

		DungeonTest.paused(() -> {
			for (int n = 7; n < 22; n++) {
				// Every bag slot and slot 2 hold an item, so the next kind-2 drop has no room: the
				// yellow string 55 shows and the drop stays listed.
				game.itemSlots[n] = new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 1, 0 };
			}
			game.itemSlots[2][0] = 2;
		});
		int kept = drop(2, 0, 1, 0);
		DungeonTest.walk(Phone.FIRE, "the bag-full label", () -> label(GameCanvas.strings[55], YELLOW));
		assertTrue(listed(kept));
		DungeonTest.paused(() -> {
			for (int n = 7; n < 22; n++) {
				game.itemSlots[n][0] = -1;
			}
			game.removeEntity(indexOf(kept));
		});
	}

	/** Puts the hero on the first entity of the type given, the top of his feet box on its top. */
	static int standOn(int type) {
		int[] id = { -1 };
		DungeonTest.paused(() -> {
			// The scan runs from last to first, so the match kept is the one in the lowest slot.
			// The y sets the top of the hero's feet box, 15 pixels from posY, on the top that
			// getCollisionByte(type, 0, 1) gives.
			for (int n = game.entityCount - 1; n >= 0; n--) {
				if (game.entityTypes[game.entityIds[n]] == type) {
					id[0] = game.entityIds[n];
				}
			}
			game.setPosition(game.posX[id[0]], game.posY[id[0]] + game.getCollisionByte(type, 0, 1) - 15);
		});
		return id[0];
	}

	@Test
	public void j21bChestSwitchAndCrateDrop() {
		int chest = standOn(24);
		List<Integer> before = drops();
		int drops = before.size();
		Phone.press(Phone.FIRE);
		// The chest, the lever (which moves 16 pixels) and the crate each add one type-29 drop, so
		// the count rises by one per step.
		assertEquals(1, game.entityStates[chest]);
		assertEquals(drops + 1, DungeonTest.count(29));
		assertTrue("the level's chest is emptied once", GameCanvas.levelCleared[0]);
		assertEquals("level 1's chest holds a kind 8 item", 8, game.chestContents[newDrop(before)]);

		int lever = standOn(26);
		int x = game.posX[lever];
		Phone.press(Phone.FIRE);
		assertEquals(1, game.entityStates[lever]);
		assertEquals(16, Math.abs(game.posX[lever] - x));
		assertEquals(drops + 2, DungeonTest.count(29));

		int crate = standOn(25);
		Phone.press(Phone.FIRE);
		assertEquals(1, game.animFrame[crate]);
		assertEquals(drops + 3, DungeonTest.count(29));

		int[] last = { -1 };
		DungeonTest.paused(() -> {
			GameCanvas.chapter = 2;
			GameCanvas.level = 10;
			// A chest placed 40 pixels below the hero on chapter 2, level 10. Opening it sets flag
			// 19, where level 1 of chapter 1 set flag 0; chapter and level are put back
			// afterwards.
			last[0] = game.addEntity((byte) 24, (short) game.posX[0], (short) (game.posY[0] + 40));
			game.chestContents[last[0]] = 6;
			game.setPosition(game.posX[last[0]], game.posY[last[0]] + game.getCollisionByte(24, 0, 1) - 15);
		});
		Phone.press(Phone.FIRE);
		DungeonTest.paused(() -> {
			GameCanvas.chapter = 1;
			GameCanvas.level = 1;
		});
		assertTrue("chapter 2's level 10 has the last of the 20 flags", GameCanvas.levelCleared[19]);
	}

	@Test
	public void j21cFirePicksUpALevelGem() {
		int[] gem = { -1 };
		DungeonTest.paused(() -> {
			for (int n = 7; n < 22; n++) {
				game.itemSlots[n][0] = -1;
			}
			for (int n = game.entityCount - 1; n >= 0; n--) {
				// Scanned from last to first, so the gem kept is the one in the lowest slot. Its
				// targetY is the value that must turn up as byte 1 of bag slot 7.
				gem[0] = game.entityTypes[game.entityIds[n]] == 30 ? game.entityIds[n] : gem[0];
			}
			game.setPosition(game.posX[gem[0]], game.posY[gem[0]] - 5);
		});
		int id = game.targetY[gem[0]];
		Phone.press(Phone.FIRE);
		assertFalse(listed(gem[0]));
		assertEquals("a merge gem", 7, game.itemSlots[7][0]);
		assertEquals(id, game.itemSlots[7][1]);
	}

	/** The slot of the type-29 drop that is not in the list given, or -1. */
	static int newDrop(List<Integer> before) {
		// Only one new drop is expected, so the first type-29 id missing from the list is taken.
		for (int n = 0; n < game.entityCount; n++) {
			int id = game.entityIds[n];
			if (game.entityTypes[id] == 29 && !before.contains(id)) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * A snapshot of the drop ids, which newDrop compares against later.
	 */
	static List<Integer> drops() {
		List<Integer> ids = new ArrayList<>();
		for (int n = 0; n < game.entityCount; n++) {
			if (game.entityTypes[game.entityIds[n]] == 29) {
				ids.add((int) game.entityIds[n]);
			}
		}
		return ids;
	}

	@Test
	public void j22SoftKeysUseQuickItems() {
		DungeonTest.paused(() -> {
			// Byte 9 at 1 is two potions. With 100 maximum life, the first heals 60 % (10 → 70);
			// the second is capped at 100 and empties the slot.
			game.itemSlots[5] = new byte[] { 4, 1, 0, 0, 0, 0, 0, 0, 1, 1 };
			game.itemSlots[6] = new byte[] { 6, 3, 0, 0, 0, 0, 0, 0, 1, 0 };
			BattleEngine.stats[4] = 100;
			BattleEngine.health = 10;
		});
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("60 % healed", 70, BattleEngine.health);
		assertEquals("one potion of two left", 0, game.itemSlots[5][9]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(100, BattleEngine.health);
		assertEquals(-1, game.itemSlots[5][0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, BattleEngine.activeBuff);
		assertTrue(BattleEngine.buffTimer > 0);
		assertEquals(-1, game.itemSlots[6][0]);
		BattleEngine.stats[4] = 999;
		BattleEngine.health = 999;
	}

	@Test
	public void j23EquipmentScreen() {
		byte[] worn = game.itemSlots[0].clone();
		// Bag slot 7 holds a sword with byte 9 at 50 and slot 8 a potion, and the right quick slot
		// is emptied, so each key's effect can be told apart.
		DungeonTest.paused(() -> {
			for (int n = 7; n < 22; n++) {
				game.itemSlots[n][0] = -1;
			}
			game.itemSlots[7] = new byte[] { 0, 1, 0, 0, 0, 5, 9, 5, 1, 50 };
			game.itemSlots[8] = new byte[] { 4, 0, 0, 0, 0, 0, 0, 0, 1, 0 };
			game.itemSlots[6][0] = -1;
		});
		Phone.press('*');
		assertEquals(9, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals("the bag's sword is worn", 50, game.itemSlots[0][9]);
		assertEquals("the old one is in the bag", worn[9], game.itemSlots[7][9]);
		Phone.press(Phone.RIGHT, Phone.RIGHT_SOFT);
		assertEquals("the potion sits in the right quick slot", 4, game.itemSlots[6][0]);
		List<Integer> before = drops();
		// LEFT moves back onto the old sword in the bag and '0' drops it; the low four bits of the
		// drop's targetY hold its sub-index.
		Phone.press(Phone.LEFT, '0');
		assertEquals("the old sword lies on the map", worn[1], game.targetY[newDrop(before)] & 15);
		assertEquals(-1, game.itemSlots[7][0]);
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals("unequipped", -1, game.itemSlots[0][0]);
		assertEquals("into the bag", 50, game.itemSlots[7][9]);
		Phone.press('*');
		assertEquals(0, GameCanvas.state);
	}

	@Test
	public void wearBreaksTheWeaponAndWarns() {
		List<Integer> before = drops();
		DungeonTest.paused(() -> {
			// A worn sword with byte 9 at 12. With comboCount at 100 it wears nothing. At −100
			// each call takes 1 off: 12 → 11, then 10, which sets the 20-frame warning. From 1 it
			// breaks, leaving slot 0 empty and a kind-0 drop on the map.
			game.itemSlots[0] = new byte[] { 0, 1, 0, 0, 0, 5, 9, 5, 1, 12 };
			BattleEngine.comboCount = 100;
			GameCanvas.weaponWornTimer = 0;
			game.wearItem(0);
			assertEquals("no roll passes 130", 12, game.itemSlots[0][9]);
			BattleEngine.comboCount = -100;
			game.wearItem(0);
			assertEquals(11, game.itemSlots[0][9]);
			assertEquals("not yet warned", 0, GameCanvas.weaponWornTimer);
			game.wearItem(0);
			assertEquals("warned at 10", 20, GameCanvas.weaponWornTimer);
			game.itemSlots[0][9] = 1;
			game.wearItem(0);
			BattleEngine.comboCount = 0;
		});
		assertEquals("broken", -1, game.itemSlots[0][0]);
		assertEquals("and left on the map", 0, game.chestContents[newDrop(before)]);
	}

	@Test
	public void itemGenerationFollowsTheDropKind() {
		String[] faults = { "" };
		// rolledItem is reused by every roll. Byte 0 is cleared before each roll whose kind is
		// checked, so a kind left over from the previous roll cannot pass the check.
		byte[] b = game.rolledItem;
		int hero = BattleEngine.level;
		DungeonTest.paused(() -> {
			for (int seed = 0; seed < 300; seed++) {
				BattleEngine.random.setSeed(seed);
				b[0] = 0;
				game.rollItem((byte) 1);
				// Gear levels are the hero's level ± 6, floored at 1: for hero level 2 that is 1
				// to 8.
				if (b[0] > 1 || b[8] < Math.max(1, hero - 6) || b[8] > hero + 6) {
					faults[0] += " gear roll " + b[0] + "/" + b[8];
				}
				game.rollItem((byte) 2);
				faults[0] += b[0] != 5 ? " scroll roll " + b[0] : "";
				game.rollItem((byte) 5);
				faults[0] += b[0] != 8 || b[1] != 2 ? " chest roll " + b[0] + "/" + b[1] : "";
				b[0] = 0;
				game.rollItem((byte) 8);
				if (b[0] > 3 || b[4] < 1 || b[4] > 2 || game.effectKinds.length != b[4] + 1) {
					faults[0] += " rare roll " + b[0] + "/" + b[4];
				}
				b[0] = 0;
				game.rollItem((byte) 0);
				// Coins from bytes 1 and 3 as low and high byte must fall between 20 and 59. A
				// sword's level must be within the hero's level less 4 up to his level, floored at
				// 1, and byte 6 must exceed byte 5, which must be at least 1.
				int coins = (b[1] & 255) + ((b[3] & 255) << 8);
				if (b[0] == 9 && (coins < 20 || coins > 59)) {
					faults[0] += " coins " + coins;
				}
				if (b[0] == 0 && (b[8] < Math.max(1, hero - 4) || b[8] > hero || b[5] < 1 || b[6] <= b[5])) {
					faults[0] += " sword " + b[8] + "/" + b[5] + "/" + b[6];
				}
			}
		});
		assertEquals("", faults[0]);
	}
}
