import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5 and J4: save from the pause menu, load from the title menu (the stores live as long as this JVM). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.town();
	}

	@Test
	public void j5SaveIntoAnEmptySlotThenRefuseToOverwrite() {
		BattleEngine.coins = 111;
		BattleEngine.level = 3;
		BattleEngine.stats[1] = 15;
		GameCanvas.game.itemSlots[5][1] = 4;
		Phone.press('0', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(14, GameCanvas.state);
		assertEquals("slot 0 is empty", -1, GameCanvas.saveLevels[0]);
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals("saved at once", 0, GameCanvas.state);
		assertTrue("the saved message", canvas.savedTimer > 0);

		BattleEngine.coins = 222;
		// The pause menu keeps its cursor on Save.
		Phone.press('0', Phone.FIRE);
		assertEquals(3, GameCanvas.saveLevels[0]);
		Phone.press(Phone.FIRE);
		assertEquals("overwrite?", 19, GameCanvas.state);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals("No goes back to the slots", 14, GameCanvas.state);
		Phone.press(Phone.RIGHT_SOFT, '0');
		assertEquals(0, GameCanvas.state);
	}

	@Test
	public void j5ThenJ4LoadTheTownGameFromTheTitle() {
		quitAndOpenLoad();
		assertTrue(GameCanvas.saveSwordsman[0]);
		assertEquals("A", GameCanvas.saveNames[0]);
		assertEquals(3, GameCanvas.saveLevels[0]);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals("an empty slot does nothing", 15, GameCanvas.state);
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertLoaded(111);
		assertTrue(BattleEngine.inTown);
		assertEquals(3, BattleEngine.level);
		assertEquals(15, BattleEngine.stats[1]);
		assertEquals("five potions", 4, GameCanvas.game.itemSlots[5][1]);
		assertEquals(5, GameCanvas.game.itemSlots[7][0]);
	}

	@Test
	public void j5ThenJ4OverwriteInALevelAndLoadIntoIt() {
		// Into level 1 as the town's edge leads: the world map, then the first level group.
		BattleEngine.inTown = false;
		GameCanvas.state = 23;
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(0, GameCanvas.state);
		BattleEngine.coins = 333;
		Phone.press('0', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals("Yes overwrites", 0, GameCanvas.state);
		quitAndOpenLoad();
		Phone.press(Phone.FIRE);
		assertLoaded(333);
		assertFalse(BattleEngine.inTown);
		assertEquals(1, GameCanvas.level);
	}

	/** Quits to the title through the pause menu (cursor on Save), wipes what a load must bring back, opens the load slots. */
	private static void quitAndOpenLoad() {
		Phone.press('0', Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals(2, GameCanvas.state);
		BattleEngine.stats[1] = 0;
		GameCanvas.game.itemSlots[5][0] = -1;
		GameCanvas.game.itemSlots[7][0] = -1;
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(15, GameCanvas.state);
	}

	private static void assertLoaded(int coins) {
		Phone.waitFor("play", 5000, () -> GameCanvas.state != 15);
		Phone.sleep(500);
		assertEquals("in play, not talking", 0, GameCanvas.state);
		assertEquals(coins, BattleEngine.coins);
		assertEquals(4, GameCanvas.game.itemSlots[5][0]);
	}
}
