/*
 * Checks how the status screen spends points against BattleEngine's static stats, with one game
 * started in the town for both tests. j24 forces a level-up by setting experience to the first
 * table entry, then drives the screen with keys. upgradeCostSteps calls upgradeCost directly. j24
 * runs first by name and returns to play with '#'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J24: the status screen, entered from the town with '#'. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.town();
	}

	@Test
	public void j24LevelUpGivesFivePointsToRaiseAndLowerBack() {
		// Zero points and stat 0 at 19 fix the starting values for the cost trace below; reaching
		// experienceTable[0] makes the game level up to 2 and grant 5 points.
		BattleEngine.skillPoints = 0;
		BattleEngine.stats[0] = 19;
		BattleEngine.experience = GameCanvas.game.experienceTable[0];
		Phone.waitFor("the level-up", 2000, () -> BattleEngine.level == 2);
		assertEquals(5, BattleEngine.skillPoints);
		// '#' opens the status screen (state 4) with the level-up box showing.
		Phone.press(Phone.POUND);
		assertEquals(4, GameCanvas.state);
		assertTrue("the level-up box", GameCanvas.game.levelUpShown);
		Phone.press(Phone.RIGHT);
		assertFalse(GameCanvas.game.levelUpShown);
		assertEquals("the first key only closes the box", 19, BattleEngine.stats[0]);

		// 19 -> 20 costs 1, 20 -> 21 and 21 -> 22 cost 2 each.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		// Costs of 1 + 2 + 2 spend all five points.
		assertEquals(22, BattleEngine.stats[0]);
		assertEquals(0, BattleEngine.skillPoints);
		Phone.press(Phone.RIGHT);
		assertEquals("no points left", 22, BattleEngine.stats[0]);
		// Lowering refunds at the same costs: 22 -> 21 and 21 -> 20 return 2 each, so 0 + 4 = 4.
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals(20, BattleEngine.stats[0]);
		assertEquals(4, BattleEngine.skillPoints);
		Phone.press(Phone.LEFT, Phone.LEFT);
		// The first LEFT refunds 1 to reach 19 and 5 points; the second is refused.
		assertEquals("not below the value on entry", 19, BattleEngine.stats[0]);
		assertEquals(5, BattleEngine.skillPoints);

		// Stat 4 (the bottom row) moves by two, and health with it.
		int health = BattleEngine.health, max = BattleEngine.stats[4];
		// DOWN moves to the bottom row; one step there costs one point at this value.
		Phone.press(Phone.DOWN, Phone.RIGHT);
		assertEquals(max + 2, BattleEngine.stats[4]);
		assertEquals(health + 2, BattleEngine.health);
		assertEquals(4, BattleEngine.skillPoints);
		Phone.press(Phone.LEFT);
		assertEquals(max, BattleEngine.stats[4]);
		assertEquals(health, BattleEngine.health);
		assertEquals(5, BattleEngine.skillPoints);

		Phone.press(Phone.POUND);
		assertEquals(0, GameCanvas.state);
	}

	@Test
	public void upgradeCostSteps() {
		// Each pair checks stat 0 at v and stat 4 at 2v for the same cost, because stat 4 moves in
		// steps of two; for example, 30 and 60 both cost 3.
		int[] values = { 19, 20, 29, 30, 40, 50, 99 };
		int[] costs = { 1, 2, 2, 3, 4, 5, 5 };
		for (int n = 0; n < values.length; n++) {
			assertEquals("stat 0 at " + values[n], costs[n], canvas.upgradeCost(values[n], 0));
			assertEquals("stat 4 at " + 2 * values[n], costs[n], canvas.upgradeCost(2 * values[n], 4));
		}
	}
}
