/*
 * Drives the town's shop, repair screen, item store and storage chest through simulated key
 * presses, then checks the state of GameCanvas and BattleEngine after each step. One BattleEngine,
 * fetched after Phone.town(), is shared by all tests. Name order keeps j12 to j15 in sequence,
 * because later tests depend on earlier ones: j13 opens the shop where j12 left the hero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J12 to J15: the town's shop, repair, item store and storage chest. Each test starts and ends in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest {
	static BattleEngine game;

	@BeforeClass
	public static void start() {
		// Phone.town() must run first, since GameCanvas.game is read only after it.
		Phone.town();
		game = GameCanvas.game;
	}

	static void give(int slot, int kind, int id, int count) {
		// Builds a ten-byte item with kind at byte 0 and id at byte 1; byte 9 stores count minus
		// one, so give(..., 3) writes 2.
		game.itemSlots[slot] = new byte[] { (byte) kind, (byte) id, 0, 0, 0, 3, 0, 0, 1, (byte) (count - 1) };
	}

	static int ownSlot() {
		// The selected own-items slot is the column plus the row; j13 expects 1 once the empty
		// slot 0 is skipped.
		return GameCanvas.storeCol + GameCanvas.storeRow;
	}

	/** On the own-items side, moves down until the selected item is of that kind and id. */
	static void selectOwn(int kind, int id) {
		// Stops after 25 presses even without a match, so the assertion below catches a missing
		// item, though it checks only the kind.
		for (int n = 0; n < 25 && !(GameCanvas.cardData[0] == kind && GameCanvas.cardData[1] == id); n++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(kind, GameCanvas.cardData[0]);
	}

	static boolean owns(byte[] item) {
		boolean found = false;
		for (byte[] slot : game.itemSlots) {
			// The OR keeps scanning every slot and is true if any slot matches in all ten bytes.
			found |= Arrays.equals(slot, item);
		}
		return found;
	}

	static int sellPrice(int value) {
		// Adds stats[0] per cent with integer division, for example value 100 and stats[0] 10 give
		// 110.
		return value + value * BattleEngine.stats[0] / 100;
	}

	static int buyPrice(int value) {
		// Three times the value less stats[0] per cent, for example value 100 and stats[0] 10 give
		// 300 - 30 = 270.
		return value * 3 - value * 3 * BattleEngine.stats[0] / 100;
	}

	@Test
	public void j12ShopBuyAndSell() {
		Phone.placeHero(230, 65);
		assertEquals(1, game.activeBuilding);
		Phone.press(Phone.FIRE);
		assertEquals("first visit", 53, GameCanvas.menu.id);
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(16, GameCanvas.state);
		// The stock is rolled on entering town and holds 14 to 16 entries, the last of them
		// filled.
		assertTrue("rolled on entering the town", GameCanvas.handCards == GameCanvas.stockCards && GameCanvas.handCount >= 14
				&& GameCanvas.handCount <= 16 && GameCanvas.handCards[GameCanvas.handCount - 1][0] != -1);

		BattleEngine.coins = 0;
		byte[] first = GameCanvas.handCards[0].clone();
		Phone.press(Phone.FIRE);
		assertEquals(18, GameCanvas.state);
		Phone.press(Phone.FIRE);
		// FIRE opens the confirm state 18; LEFT moves the choice to Yes before the final FIRE.
		assertEquals("No is the default", 16, GameCanvas.state);
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals("not enough coins", 22, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(16, GameCanvas.state);

		BattleEngine.coins = 100000;
		// cardValue shown before confirming is the amount charged.
		int price = GameCanvas.cardValue;
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals(100000 - price, BattleEngine.coins);
		assertTrue("bought into the bag or a free slot", owns(first));
		// A bought entry leaves the stock, so entry 0 now holds another item.
		assertFalse(Arrays.equals(first, GameCanvas.handCards[0]));

		Phone.press(Phone.RIGHT);
		byte[] sold = GameCanvas.cardData.clone();
		price = GameCanvas.cardValue;
		int coins = BattleEngine.coins;
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals("sold", coins + price, BattleEngine.coins);
		assertFalse(owns(sold));
		// A sold item is appended as the last stock entry.
		assertArrayEquals(sold, GameCanvas.handCards[GameCanvas.handCount - 1]);
		Phone.press(Phone.STAR);
		assertEquals(0, GameCanvas.state);
		assertTrue("the list shown is the chest again", GameCanvas.handCards == GameCanvas.backupCards);

		// A full bag: fifteen items in the bag and every equipment slot taken.
		for (int slot = 0; slot < 22; slot++) {
			// Slots 0 to 4 get kinds 0 to 4 and the rest kind 5, so no slot is free.
			give(slot, slot < 5 ? slot : 5, 0, 1);
		}
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals("bag full", 20, GameCanvas.state);
		Phone.press(Phone.FIRE, Phone.STAR);
		assertEquals(0, GameCanvas.state);
		for (int slot = 0; slot < 22; slot++) {
			// Kind -1 marks a slot empty, which frees the bag for the later tests.
			game.itemSlots[slot][0] = -1;
		}
	}

	@Test
	public void j13Repair() {
		give(1, 1, 2, 1);
		// The repair screen adds to byte 9, which starts here at 100.
		game.itemSlots[1][9] = 100;
		Phone.press(Phone.FIRE, Phone.RIGHT);
		assertEquals("the empty weapon slot is passed over", 1, ownSlot());
		// POUND opens repair state 33 for the selected item, with repairAmount at 0.
		Phone.press(Phone.POUND);
		assertEquals(33, GameCanvas.state);
		GameCanvas canvas = (GameCanvas) Phone.current();
		assertEquals(0, canvas.repairAmount);
		Phone.press(Phone.UP, Phone.UP);
		int up = canvas.repairAmount;
		Phone.press(Phone.DOWN);
		assertTrue("down by 5 a frame", canvas.repairAmount < up && canvas.repairAmount % 5 == 0);
		Phone.press(Phone.UP);
		int repair = canvas.repairAmount;
		assertTrue("up by 5 a frame", repair > 0 && repair % 5 == 0);

		BattleEngine.coins = 0;
		Phone.press(Phone.FIRE);
		assertEquals("not enough coins", 22, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(33, GameCanvas.state);
		BattleEngine.coins = 10000;
		Phone.press(Phone.FIRE);
		assertEquals(100 + repair, game.itemSlots[1][9] & 0xff);
		// The cost is the difference of two sell prices; with stats[0] at 0 and a repair of 10,
		// that is sellPrice(330) - sellPrice(300) = 30.
		assertEquals("defence 3 costs 3 a point, plus stat 0 per cent", 10000 - (sellPrice(300 + 3 * repair) - sellPrice(300)),
				BattleEngine.coins);
		assertEquals(0, canvas.repairAmount);

		// 250 plus any repair must clamp at 255, and the byte is read unsigned with & 0xff.
		game.itemSlots[1][9] = (byte) 250;
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals("at most 255", 255, game.itemSlots[1][9] & 0xff);
		Phone.press(Phone.POUND);
		assertEquals(16, GameCanvas.state);
		Phone.press(Phone.STAR);
		assertEquals(0, GameCanvas.state);
	}

	@Test
	public void j14ItemStore() {
		// The item store opens in state 17 with 12 entries.
		Phone.placeHero(50, 130);
		Phone.press(Phone.FIRE);
		assertEquals(17, GameCanvas.state);
		assertEquals(12, GameCanvas.handCount);
		BattleEngine.coins = 10000;
		int price = GameCanvas.cardValue;
		// A potion is kind 4, id 0, value 100; with stats[0] at 0, buyPrice gives 300.
		assertEquals("potion 0", buyPrice(100), price);
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals("bought twice", 10000 - 2 * price, BattleEngine.coins);
		// Unlike the shop, store stock stays after a purchase.
		assertEquals("still for sale", 4, GameCanvas.handCards[0][0]);
		int bag = canvas().indexOfCard(4, 0);
		// Two buys merge into one stack, stored as count minus one: 1.
		assertEquals("one stack of two", 1, game.itemSlots[bag][9]);

		Phone.press(Phone.RIGHT);
		selectOwn(4, 0);
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		// Selling takes one potion off the stack, and a copy joins the stock as entry 12.
		assertEquals("one sold", 10000 - 2 * price + sellPrice(100), BattleEngine.coins);
		assertEquals(0, game.itemSlots[bag][9]);
		assertEquals(4, GameCanvas.handCards[12][0]);
		Phone.press(Phone.STAR);
		assertEquals(0, GameCanvas.state);
	}

	static GameCanvas canvas() {
		return (GameCanvas) Phone.current();
	}

	@Test
	public void j15StorageChest() {
		// Empties slots 7 to 21 so that the two potion stacks given next sit alone there.
		for (int slot = 7; slot < 22; slot++) {
			game.itemSlots[slot][0] = -1;
		}
		give(7, 4, 0, 2);
		give(8, 4, 0, 3);
		Phone.placeHero(320, 145);
		int coins = BattleEngine.coins;
		Phone.press(Phone.FIRE);
		// The chest is state 10 and resets storeCol to 0.
		assertEquals(10, GameCanvas.state);
		assertEquals("the own items show from the first slot, not where the store left them", 0, GameCanvas.storeCol);
		Phone.press(Phone.RIGHT);
		selectOwn(4, 0);
		Phone.press(Phone.FIRE);
		assertEquals(4, GameCanvas.handCards[0][0]);
		// FIRE moves the whole stack, count 2 stored as 1.
		assertEquals("the whole stack", 1, GameCanvas.handCards[0][9]);
		selectOwn(4, 0);
		Phone.press(Phone.FIRE);
		// Counts 2 and 3 make 5, stored as 4.
		assertEquals("stacks merge: 2 + 3", 4, GameCanvas.handCards[0][9]);
		// indexOfCard returns -1 when the bag holds no such item.
		assertEquals(-1, canvas().indexOfCard(4, 0));
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals("back in the bag", 4, game.itemSlots[canvas().indexOfCard(4, 0)][9]);
		assertEquals(-1, GameCanvas.handCards[0][0]);
		assertEquals("no money either way", coins, BattleEngine.coins);
		Phone.press(Phone.RIGHT);
		selectOwn(4, 0);
		Phone.press(Phone.FIRE);
		// A single potion is given to slot 5 while the chest still holds the stack of 5.
		give(5, 4, 0, 1);
		Phone.press(Phone.LEFT, Phone.FIRE);
		// Counts 1 and 5 make 6, stored as 5 in slot 5, and the chest entry empties.
		assertEquals("the whole entry joins the quick slot's stack: 1 + 5", 5, game.itemSlots[5][9]);
		assertEquals(-1, GameCanvas.handCards[0][0]);
		Phone.press(Phone.STAR);
		assertEquals(0, GameCanvas.state);

		for (int n = 0; n < 20; n++) {
			// Filling 20 entries makes the chest full, so storing gives refusal state 21 and the
			// item stays in the bag.
			GameCanvas.handCards[n][0] = 5;
		}
		Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		assertEquals("at most 20 kept", 21, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(10, GameCanvas.state);
		assertEquals(4, game.itemSlots[canvas().indexOfCard(4, 0)][0]);
		Phone.press(Phone.STAR);
		for (int n = 0; n < 20; n++) {
			// Clears the chest entries so later runs start with an empty chest.
			GameCanvas.handCards[n][0] = -1;
		}
	}

	@Test
	public void pricesByKind() {
		// One item per kind 0 to 6, paired by index with the expected base values below.
		byte[][] cards = { { 0, 0, 0, 0, 0, 5, 9, 0, 1, (byte) 200 }, { 1, 2, 0, 0, 0, 3, 0, 0, 1, 100 }, { 2, 0, 0, 0, 0, 0, 0, 0, 1, 0 },
				{ 3, 0, 0, 0, 0, 0, 0, 0, 1, 0 }, { 4, 2, 0, 0, 0, 0, 0, 0, 1, 0 }, { 5, 0, 0, 0, 0, 0, 0, 0, 1, 0 },
				{ 6, 6, 0, 0, 0, 0, 0, 0, 1, 0 } };
		int[] values = { 700, 300, 600, 600, 300, 600, 525 };
		// Saved and restored at the end, because computeValue reads the side flag.
		boolean listSide = GameCanvas.onListSide;
		for (int n = 0; n < cards.length; n++) {
			GameCanvas.cardData = cards[n];
			// The own-items side yields a sell price, and the list side a buy price.
			GameCanvas.onListSide = false;
			GameCanvas.computeValue();
			assertEquals("sell kind " + n, sellPrice(values[n]), GameCanvas.cardValue);
			GameCanvas.onListSide = true;
			GameCanvas.computeValue();
			assertEquals("buy kind " + n, buyPrice(values[n]), GameCanvas.cardValue);
		}
		// Effects raise the value: +25 % a level of effect 0, +150 % for effect 7.
		GameCanvas.cardData = new byte[] { 2, 0, 0, 0, 1, 0, 0, 0, 1, 0 };
		GameCanvas.cardEffects = new byte[] { 0, 7 };
		// Levels are 2 for effect 0 and 1 for effect 7: 100 + 2 * 25 + 150 = 300 per cent, so 600
		// becomes 1800.
		GameCanvas.cardValues = new byte[] { 2, 1 };
		GameCanvas.onListSide = false;
		GameCanvas.computeValue();
		assertEquals(sellPrice(600 * 300 / 100), GameCanvas.cardValue);
		GameCanvas.onListSide = listSide;
	}
}
