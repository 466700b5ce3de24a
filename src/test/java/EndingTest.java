import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J26: the last boss's death, the ending with the coin total and save code, the credits, the title. */
public class EndingTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.town();
	}

	@Test
	public void j26KillingTheLastBossShowsTheEndingThenCreditsThenTitle() {
		BattleEngine game = GameCanvas.game;
		// The hero owns a return scroll (worth 600) in the bag and a potion (100) in the chest.
		for (int n = 0; n < 22; n++) {
			game.itemSlots[n][0] = -1;
		}
		for (int n = 0; n < 20; n++) {
			GameCanvas.handCards[n][0] = -1;
		}
		game.itemSlots[7][0] = 5;
		GameCanvas.handCards[0][0] = 4;
		GameCanvas.handCards[0][1] = 0;
		BattleEngine.coins = 1000;
		// both sell for their value plus stat 0 percent
		int coins = 1000 + 600 + 600 * BattleEngine.stats[0] / 100 + 100 + 100 * BattleEngine.stats[0] / 100;

		// Chapter 2 level 10, beside the boss, which has one life point left.
		GameCanvas.cheatToggle = true;
		GameCanvas.chapter = 2;
		GameCanvas.level = 10;
		BattleEngine.inTown = false;
		game.fromEntrance = true;
		GameCanvas.state = 7;
		Phone.waitFor("the last level", 5000, () -> GameCanvas.state != 7);
		Phone.press(Phone.FIRE);
		int boss = 0;
		while (game.entityTypes[boss] != 9) {
			boss++;
		}
		game.hitPoints[boss] = 1;
		game.setPosition(game.posX[boss] - 16, game.posY[boss]);
		// Close the boss's words, then face the boss and strike.
		for (int n = 0; n < 12 && GameCanvas.state != 27; n++) {
			Phone.press(GameCanvas.state == 25 ? Phone.FIRE : Phone.RIGHT);
			Phone.press(Phone.FIRE);
		}
		assertEquals(27, GameCanvas.state);
		Phone.waitFor("the ending text", 5000, () -> GameCanvas.state == 26);
		String[] lines = GameCanvas.menu.items;
		int last = GameCanvas.menu.lineCount - 1;
		assertEquals(coins + GameCanvas.strings[91], lines[last - 2]);
		assertTrue(lines[last], lines[last].matches("[A-Za-z0-9#$]{10}"));

		Phone.press(Phone.DOWN);
		assertEquals(5, canvas.cursorY);
		Phone.press(Phone.UP);
		assertEquals(0, canvas.cursorY);
		Phone.press(Phone.FIRE);
		assertEquals(34, GameCanvas.state);
		assertEquals(71, GameCanvas.menu.id);
		Phone.waitFor("the credits' end", 30000, () -> GameCanvas.state == 2);
		assertEquals(0, GameCanvas.menu.id);
	}

	@Test
	public void saveCodeIsTenLettersThatFollowTheCoinsUpTo400000() {
		String[] codes = new String[4];
		int[] coins = { 0, 100, 400000, 900000 };
		for (int n = 0; n < 4; n++) {
			BattleEngine.coins = coins[n];
			GameCanvas.encodeSave();
			codes[n] = new String(GameCanvas.saveChars);
			assertTrue(codes[n], codes[n].matches("[A-Za-z0-9#$]{10}"));
		}
		assertNotEquals(codes[0], codes[1]);
		assertNotEquals(codes[1], codes[2]);
		assertEquals("more than 400000 counts as 400000", codes[2], codes[3]);
		assertEquals(400000, BattleEngine.coins);
	}
}
