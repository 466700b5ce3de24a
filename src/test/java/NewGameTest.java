import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3: a new game's branches, from the title menu into the town. */
public class NewGameTest {
	@Test
	public void j3DifficultyHeroBackNameRerollAndStartingItems() {
		Phone.title();
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the intro", 20000, () -> GameCanvas.state == 12);
		assertEquals("row 2 of 3", 2, BattleEngine.difficulty);
		Phone.press(Phone.FIRE, Phone.RIGHT);
		assertEquals(5, GameCanvas.state);
		assertTrue("right picks the other hero", !BattleEngine.swordsman);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("Back goes to the title menu", 2, GameCanvas.state);
		assertEquals(0, GameCanvas.menu.id);

		Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		Phone.waitFor("the intro", 5000, () -> GameCanvas.state == 12);
		assertEquals(0, BattleEngine.difficulty);
		Phone.press(Phone.FIRE, Phone.LEFT);
		assertTrue(BattleEngine.swordsman);
		// The name grid: OK (row 3, column 6) refuses an empty name.
		Phone.press(Phone.FIRE, Phone.UP, Phone.LEFT, Phone.FIRE);
		assertEquals(6, GameCanvas.state);
		// Column 5 of row 0 is 'F'; nine presses type eight letters.
		Phone.press(Phone.LEFT, Phone.DOWN);
		for (int n = 0; n < 9; n++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("FFFFFFFF", GameCanvas.nameInput);
		// Row 3, column 5 deletes one letter, then OK takes the name.
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals("FFFFFFF", GameCanvas.nameInput);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals(4, GameCanvas.state);

		// Fire rerolls: each stat 6 plus its share of 10 points, at most 10, stat 4 doubled.
		BattleEngine.stats[0] = 0;
		Phone.press(Phone.FIRE);
		int sum = BattleEngine.stats[4] / 2;
		for (int n = 0; n < 4; n++) {
			assertTrue(BattleEngine.stats[n] >= 6 && BattleEngine.stats[n] <= 10);
			sum += BattleEngine.stats[n];
		}
		assertEquals(40, sum);
		assertEquals(BattleEngine.stats[4], BattleEngine.health);

		Phone.press(Phone.POUND);
		Phone.waitFor("the town", 20000, () -> GameCanvas.state == 0);
		assertTrue(BattleEngine.inTown);
		assertEquals("FFFFFFF", GameCanvas.nameInput);
		assertTrue(GameCanvas.game.actorSlots[0] == GameCanvas.game.heroSpriteA);
		byte[][] slots = GameCanvas.game.itemSlots;
		assertEquals("shield", 1, slots[1][0]);
		assertEquals("its defense", 5, BattleEngine.defense);
		assertEquals("two potions in the left quick slot", 4, slots[5][0]);
		assertEquals(1, slots[5][1]);
		assertEquals("a return scroll in the bag", 5, slots[7][0]);
		assertEquals(1, GameCanvas.game.bagSize);
	}
}
