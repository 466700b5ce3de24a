import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J27: the cheat codes, typed on the top-row digit keys (GameCanvas.codeSeqA..F). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatCodesTest {
	@BeforeClass
	public static void start() {
		Phone.town();
	}

	@Test
	public void a_j27EachCodeInPlay() {
		// In the town, away from the doors, so that the '5' (fire) in the codes opens nothing.
		GameCanvas.game.setPosition(160, 150);
		Phone.press(GameCanvas.codeSeqF);
		assertTrue(GameCanvas.cheatEnabled);
		assertTrue("the unlock message shows", GameCanvas.cheatsOnTimer > 0);
		int coins = BattleEngine.coins;
		Phone.press(GameCanvas.codeSeqE);
		assertEquals(coins + 100000, BattleEngine.coins);
		Phone.press(GameCanvas.codeSeqC);
		assertTrue("no damage", GameCanvas.cheatToggle);
		Phone.press(GameCanvas.codeSeqD);
		Phone.waitFor("the level-up", 1000, () -> BattleEngine.level == 2);

		// A: the first dungeon level to the second
		GameCanvas.level = 1;
		BattleEngine.inTown = false;
		GameCanvas.game.fromEntrance = true;
		GameCanvas.state = 7;
		Phone.waitFor("the first dungeon level", 5000, () -> GameCanvas.state == 0);
		Phone.press(GameCanvas.codeSeqA);
		Phone.waitFor("the second level", 5000, () -> GameCanvas.level == 2 && GameCanvas.state == 0);

		// B: the ending; its text and the credits each close on fire
		Phone.press(GameCanvas.codeSeqB);
		assertEquals(27, GameCanvas.state);
		Phone.waitFor("the ending text", 5000, () -> GameCanvas.state == 26);
		Phone.press(Phone.FIRE);
		assertEquals(34, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.state);
		assertEquals(0, GameCanvas.menu.id);
	}

	@Test
	public void b_codesNeedTheUnlockAndAWrongKeyStartsOver() {
		// On the title menu, which the first test ends on: C, D and E work on any screen.
		GameCanvas.cheatEnabled = false;
		int coins = BattleEngine.coins;
		Phone.press(GameCanvas.codeSeqE);
		assertEquals("locked", coins, BattleEngine.coins);
		// 8 3 7 then the whole code: the second 8 breaks the first try and does not begin a new one.
		Phone.press('8', '3', '7');
		Phone.press(GameCanvas.codeSeqF);
		assertFalse(GameCanvas.cheatEnabled);
		Phone.press(GameCanvas.codeSeqF);
		assertTrue(GameCanvas.cheatEnabled);
		Phone.press(GameCanvas.codeSeqE);
		assertEquals(coins + 100000, BattleEngine.coins);
	}
}
