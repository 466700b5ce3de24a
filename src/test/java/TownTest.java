/*
 * Tests the town in the running game of one start(). start() repeats Phone.newGame's steps but
 * sets achievements[5][0] on the status screen before '#' enters the town. Each test moves the
 * hero with Phone.placeHero, presses keys, then reads BattleEngine's static and instance arrays.
 * pixel() reads the emulator's display image to check what the HUD drew. give() writes whole item
 * records into itemSlots, so tests can set up inventories without playing for them. The tests run
 * in name order against shared state, so coins, level, rank and bag contents carry from one test
 * into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * J10 (town), J11, J16 and J17: walking the town and using its people. The hero has met the smith in
 * the dungeon (achievements[5][0]), so the smith stands in the town. Each test ends in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
	/**
	 * The shared game's engine, set by start() for the helpers and tests.
	 */
	static BattleEngine game;

	@BeforeClass
	public static void start() {
		Phone.title();
		Phone.press(Phone.FIRE, Phone.FIRE);
		Phone.waitFor("the intro", 20000, () -> GameCanvas.state == 12);
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.LEFT, Phone.FIRE);
		Phone.waitFor("the status screen", 15000, () -> GameCanvas.state == 4);
		// Set before '#', so that it already holds when the town is entered.
		GameCanvas.achievements[5][0] = true;
		Phone.press(Phone.POUND);
		Phone.waitFor("the town", 30000, () -> GameCanvas.state == 0);
		game = GameCanvas.game;
	}

	/** The colour of a pixel of the last frame the game painted. */
	static int pixel(int x, int y) {
		// Gives the game time to paint a frame after the last change to its state.
		Phone.sleep(200);
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		// The mask drops the alpha byte, so colours compare as 0xRRGGBB.
		return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
	}

	/**
	 * Replaces the slot with a new 10-byte record: byte 0 kind, 1 id, 3 field3, 8 set to 1, and 9
	 * the count minus one, so a count of 2 stores 1. The tests empty a slot by setting byte 0 to
	 * -1.
	 */
	static void give(int slot, int kind, int id, int field3, int count) {
		game.itemSlots[slot] = new byte[] { (byte) kind, (byte) id, 0, (byte) field3, 0, 0, 0, 0, 1, (byte) (count - 1) };
	}

	@Test
	public void j10WalkTurnScrollPeopleAndHud() {
		// Each entry is a type, x and y that the town must hold; a match needs all three on the
		// same entity.
		int[][] placed = { { 15, 90, 45 }, { 16, 230, 65 }, { 17, 50, 130 }, { 18, 40, 320 }, { 19, -5, 210 }, { 20, 140, 40 },
				{ 24, 320, 145 }, { 21, 265, 310 }, { 49, 200, 245 }, { 22, 325, 305 } };
		for (int[] p : placed) {
			boolean found = false;
			for (int n = 0; n < game.entityCount; n++) {
				int id = game.entityIds[n];
				// Checks every entity rather than stopping at the first match.
				found |= game.entityTypes[id] == p[0] && game.posX[id] == p[1] && game.posY[id] == p[2];
			}
			assertTrue("type " + p[0] + " at " + p[1] + "," + p[2], found);
		}
		assertEquals("no smith's helper before the chapter-1 boss", -1, indexOfType(23));

		// Placed away from the edges, so every direction below can walk and scroll.
		Phone.placeHero(180, 160);
		// Each row holds a key, the expected facing, and the expected signs of the x and y change;
		// the arrows and the digits 6, 8, 4 and 2 must act alike.
		int[][] keys = { { Phone.RIGHT, 1, 1, 0 }, { '6', 1, 1, 0 }, { Phone.DOWN, 0, 0, 1 }, { '8', 0, 0, 1 }, { Phone.LEFT, 3, -1, 0 },
				{ '4', 3, -1, 0 }, { Phone.UP, 2, 0, -1 }, { '2', 2, 0, -1 } };
		for (int[] k : keys) {
			int x = game.posX[0], y = game.posY[0], scrollX = GameCanvas.mapView.scrollX, scrollY = GameCanvas.mapView.scrollY;
			Phone.hold(k[0], 600);
			assertEquals("facing after key " + k[0], k[1], game.facing[0]);
			assertEquals("x after key " + k[0], k[2], Integer.signum(game.posX[0] - x));
			assertEquals("y after key " + k[0], k[3], Integer.signum(game.posY[0] - y));
			// Scrolling is checked only along the axis the key moves on.
			if (k[2] != 0) {
				assertEquals("the map scrolls across with key " + k[0], k[2], Integer.signum(GameCanvas.mapView.scrollX - scrollX));
			}
			else {
				assertEquals("the map scrolls down or up with key " + k[0], k[3], Integer.signum(GameCanvas.mapView.scrollY - scrollY));
			}
		}

		// HUD: 90 px health bar, 60 px energy bar (both drawn by the code in fixed colours), quick slots.
		BattleEngine.health = BattleEngine.stats[4] / 4;
		// With charge 20, the energy bar's last lit column is x 118 (59 + 59), and x 119 is not
		// lit.
		game.chargeLevel = 20;
		// Lit columns from x 43 at quarter health; for example, max 40 gives 10 * 90 / 40 = 22.
		int bar = BattleEngine.health * 90 / BattleEngine.stats[4];
		assertEquals(0x10e600, pixel(43, 200));
		assertEquals(0x10e600, pixel(43 + bar - 1, 200));
		assertNotEquals(0x10e600, pixel(43 + bar, 200));
		assertEquals(0xccffff, pixel(59 + 59, 187));
		assertNotEquals(0xccffff, pixel(59 + 60, 187));
		BattleEngine.health = BattleEngine.stats[4];
		// The colour of the empty right quick slot, kept for comparison.
		int rightSlot = pixel(150, 192);
		give(6, 4, 2, 0, 1);
		assertNotEquals("a potion shows in the right quick slot", rightSlot, pixel(150, 192));
		// Emptying slot 6 must restore the original pixel.
		game.itemSlots[6][0] = -1;
		assertEquals(rightSlot, pixel(150, 192));
	}

	/**
	 * Returns the position in entityIds of the first entity of the given type (not its id), or -1
	 * when there is none.
	 */
	static int indexOfType(int type) {
		for (int n = 0; n < game.entityCount; n++) {
			if (game.entityTypes[game.entityIds[n]] == type) {
				return n;
			}
		}
		return -1;
	}

	@Test
	public void j11aTalkToTheElderThenLeaveTheTown() {
		// Just inside the left edge: walking left takes the hero past x -20, but the town holds
		// him there.
		Phone.placeHero(-10, 100);
		Phone.hold(Phone.LEFT, 600);
		assertTrue(game.posX[0] < -20);
		assertEquals("the view stops at the map's first column", 0, MapView.mapCol);
		assertEquals("no leaving before the elder has spoken", 0, GameCanvas.state);

		// The elder's spot from j10's table, where activeBuilding becomes 0, so Fire talks to him.
		Phone.placeHero(90, 45);
		assertEquals(0, game.activeBuilding);
		Phone.press(Phone.FIRE);
		assertEquals(25, GameCanvas.state);
		assertEquals("first visit", 43, GameCanvas.menu.id);
		assertEquals("he hands over the first weapon", 0, game.itemSlots[0][0]);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals("later visits", 6, GameCanvas.menu.id);
		Phone.press(Phone.FIRE);

		Phone.placeHero(-10, 100);
		Phone.hold(Phone.LEFT, 600);
		assertEquals("the world map", 23, GameCanvas.state);
		assertFalse(BattleEngine.inTown);
		// RIGHT_SOFT on the world map goes back into the town with the hero at x 160.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameCanvas.state);
		assertTrue(BattleEngine.inTown);
		assertEquals(160, game.posX[0]);
	}

	@Test
	public void j11bQuestItemsForTheArchivistAndTheGuild() {
		// Type 20's spot from j10, which sets activeBuilding 5.
		Phone.placeHero(140, 40);
		assertEquals(5, game.activeBuilding);
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(21, GameCanvas.menu.id);
		// Two quest cards of kind 8 id 3 with field 3 set to 2 and 3: 400 * (2 + 3) = 2000 coins.
		give(14, 8, 3, 2, 1);
		give(15, 8, 3, 3, 1);
		int coins = BattleEngine.coins;
		Phone.press(Phone.FIRE);
		assertEquals(23, GameCanvas.menu.id);
		assertEquals("400 for each point of field 3", coins + 2000, BattleEngine.coins);
		assertFalse("both handed in", GameCanvas.takeCard(8, 3, false));
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(22, GameCanvas.menu.id);
		// A third talk shows menu 44 instead of 22.
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals("the two texts take turns", 44, GameCanvas.menu.id);
		Phone.press(Phone.FIRE);

		// The guild master turns item kind 8 id 1 into the experience of the next level.
		Phone.placeHero(40, 320);
		// Type 18's spot from j10, the guild master.
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(16, GameCanvas.menu.id);
		give(14, 8, 1, 0, 1);
		Phone.press(Phone.FIRE);
		assertEquals(17, GameCanvas.menu.id);
		// At level 1, this is experienceTable[0], the threshold for level 2, so the level-up
		// follows once the dialogue closes.
		assertEquals(game.experienceTable[BattleEngine.level - 1], BattleEngine.experience);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level-up", 5000, () -> BattleEngine.level == 2);
	}

	@Test
	public void j16MergeGems() {
		// Type 22's spot, activeBuilding 7; its dialogue opens the gem store in state 32 on tab 0.
		Phone.placeHero(325, 305);
		assertEquals(7, game.activeBuilding);
		Phone.press(Phone.FIRE);
		assertEquals(31, GameCanvas.menu.id);
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(32, GameCanvas.state);
		assertEquals(0, ((GameCanvas) Phone.current()).storeTab);

		// Two of gem 0 on their own: Fire merges nothing, and the count stays 2 (byte 9 holds the
		// count minus one).
		give(14, 7, 0, 0, 2);
		Phone.press(Phone.FIRE);
		assertEquals("one ingredient is not enough", 2, game.itemSlots[14][9] + 1);
		give(15, 7, 1, 0, 1);
		// A kind-2 item in slot 7, with its own fields and entry tables, forces the merge result
		// to shift it down to slot 8.
		give(7, 2, 0, 0, 1);
		game.itemSlots[7][2] = 3;
		game.itemSlots[7][4] = 1;
		game.itemSlots[7][8] = 9;
		game.entryKinds[7] = new byte[] { 0 };
		game.entryLevels[7] = new byte[] { 5 };
		Phone.press(Phone.FIRE);
		assertEquals("the gem of row 0 comes first in the bag", 6, game.itemSlots[7][0]);
		assertEquals(4, game.itemSlots[7][1]);
		assertEquals("the shop's gem fields, not the shifted item's", "[6, 4, 0, 0, 0, 0, 0, 0, 1, 0]", Arrays.toString(game.itemSlots[7]));
		// The shifted item's entry tables do not stay behind at slot 7.
		assertEquals(null, game.entryKinds[7]);
		assertEquals(9, game.itemSlots[8][8]);
		// Another gem 1 gives the same result again, which stacks: byte 9 becomes 1.
		give(16, 7, 1, 0, 1);
		Phone.press(Phone.FIRE);
		assertEquals("the second gem joins the first", 1, game.itemSlots[7][9]);
		assertEquals("both ingredients used up", -1, ((GameCanvas) Phone.current()).indexOfCard(7, 0));
		assertEquals(-1, ((GameCanvas) Phone.current()).indexOfCard(7, 1));

		// UP from tab 0 wraps to tab 3, whose recipe takes ids 6 and 7; the result is a card of
		// kind 6 id 7 at slot 7.
		Phone.press(Phone.UP);
		assertEquals("the rows wrap", 3, ((GameCanvas) Phone.current()).storeTab);
		give(16, 7, 6, 0, 1);
		give(17, 7, 7, 0, 1);
		Phone.press(Phone.FIRE);
		assertEquals(7, ((GameCanvas) Phone.current()).indexOfCard(6, 7));

		// A full bag with no stack for the gem and ingredients left over: the full notice, nothing used up.
		for (int slot = 7; slot < 20; slot++) {
			// Slots 7 to 19 get plain kind-2 items, none of which can stack with the gem.
			give(slot, 2, 0, 0, 1);
		}
		give(20, 7, 6, 0, 2);
		give(21, 7, 7, 0, 2);
		Phone.press(Phone.FIRE);
		// State 20 is the full notice; both stacks keep a count of 2 (byte 9 = 1).
		assertEquals(20, GameCanvas.state);
		assertEquals(1, game.itemSlots[20][9]);
		assertEquals(1, game.itemSlots[21][9]);
		Phone.press(Phone.FIRE);
		assertEquals(32, GameCanvas.state);
		// '*' leaves the store and returns to play.
		Phone.press(Phone.STAR);
		assertEquals(0, GameCanvas.state);
	}

	@Test
	public void j17BuyARank() {
		Phone.placeHero(190, 235);
		// activeBuilding 99 here makes Fire open the rank seller's menu 40.
		assertEquals(99, game.activeBuilding);
		Phone.press(Phone.FIRE);
		assertEquals(40, GameCanvas.menu.id);
		Phone.press(Phone.FIRE);
		// Coins are zeroed after the first Fire, so the price prompt (state 30) is reached with
		// nothing to pay.
		BattleEngine.coins = 0;
		Phone.press(Phone.FIRE);
		assertEquals(30, GameCanvas.state);
		// LEFT_SOFT accepts; with 0 coins this leads to state 31.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("not enough coins", 31, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameCanvas.state);

		int rank = BattleEngine.rank;
		// The price plus 7 must leave exactly 7 after buying.
		BattleEngine.coins = GameCanvas.rankUpCost() + 7;
		Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
		assertEquals(0, GameCanvas.state);
		assertEquals(rank + 1, BattleEngine.rank);
		assertEquals(7, BattleEngine.coins);
		// RIGHT_SOFT declines, and the rank stays as it is.
		Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
		assertEquals(0, GameCanvas.state);
		assertEquals(rank + 1, BattleEngine.rank);
	}

	@Test
	public void rankPriceTiersAndRankBonus() {
		// Saved so that the shared game keeps its rank after this test.
		byte rank = BattleEngine.rank;
		// The pairs straddle the tier edges at 9/10 and 29/30, where the price jumps.
		int[][] cases = { { 0, 200 }, { 9, 2000 }, { 10, 3300 }, { 29, 9000 }, { 30, 12400 } };
		for (int[] c : cases) {
			BattleEngine.rank = (byte) c[0];
			assertEquals("rank " + c[0], c[1], GameCanvas.rankUpCost());
		}
		// An item in slot 2 with byte 4 set and entries of kinds {3, 9} at levels {5, 2}; the test
		// treats the kind-9 entry's level 2 as the rank bonus.
		give(2, 2, 0, 0, 1);
		game.itemSlots[2][4] = 1;
		game.entryKinds[2] = new byte[] { 3, 9 };
		game.entryLevels[2] = new byte[] { 5, 2 };
		BattleEngine.rank = 11;
		// The expected 2000 equals the price at rank 9, which is 11 - 2.
		assertEquals("an equipped rank bonus of 2 lowers the price", 2000, GameCanvas.rankUpCost());
		// Empties slot 2 and restores the rank for the tests that follow.
		game.itemSlots[2][0] = -1;
		BattleEngine.rank = rank;
	}
}
