/*
 * Drives the running game through the emulated phone to test travel between the town, the world
 * map and the dungeon levels, and the level generator. The tests share the one engine kept in game
 * and run in name order, each starting where the last one left the hero: j19b leaves from the town
 * that j19a ends in, j19c starts on level 4 and j19d goes on from there. The helpers are built on
 * each other. walk holds a key until a condition holds. paused opens the pause menu, changes
 * fields while the game loop is held, then closes the menu. takeExit and enterTownPortal combine
 * the two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** J18, J19, J22 (return scroll) and J25: travel between the town and the dungeon levels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DungeonTest {
	/**
	 * The shared engine. FightTest also assigns it, because the count, walk and paused helpers
	 * here read this field.
	 */
	static BattleEngine game;

	@BeforeClass
	public static void start() {
		Phone.town();
		game = GameCanvas.game;
	}

	/** Holds a key down, as a user walking, until the condition holds. */
	static void walk(int code, String what, BooleanSupplier until) {
		// keyPressed without a release holds the key down, so the hero keeps moving every frame
		// until the condition holds.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		try {
			Phone.waitFor(what, 10000, until);
		}
		finally {
			// The release sits in finally so a timed-out wait does not leave the key held into the
			// next test; the 350 ms sleep then gives the game frames to take the release.
			display.keyReleased(code);
			Phone.sleep(350);
		}
	}

	/** Changes the game's fields while the pause menu holds the game loop still. */
	static void paused(Runnable setUp) {
		// Precondition: the game must be in state 0. Otherwise pressAgain presses nothing, the
		// state never becomes 3 and the assertion fails before setUp runs.
		pressAgain('0', 0);
		assertEquals(3, GameCanvas.state);
		setUp.run();
		pressAgain('0', 3);
	}

	/** Presses a key, and again as a user would when a slow frame missed it, while the state stays. */
	static void pressAgain(int code, int state) {
		// At most three presses. The loop stops as soon as the state leaves the one given, and
		// presses nothing if it already differs.
		for (int n = 0; n < 3 && GameCanvas.state == state; n++) {
			Phone.press(code);
		}
	}

	/** How many entities of the type given the level holds. */
	static int count(int type) {
		int found = 0;
		for (int n = 0; n < game.entityCount; n++) {
			// entityIds lists the live ids in slots 0 to entityCount − 1, while entityTypes is
			// indexed by id, not by slot.
			found += game.entityTypes[game.entityIds[n]] == type ? 1 : 0;
		}
		return found;
	}

	/** Whether the hero stands at the spot given, give or take the step the held key still took. */
	static boolean near(int x, int y) {
		// Manhattan distance of at most 8 pixels; for example the hero at (165, 47) checked
		// against (160, 50) gives 5 + 3 = 8, which passes.
		return Math.abs(game.posX[0] - x) + Math.abs(game.posY[0] - y) <= 8;
	}

	/** From the town (NPC 0 spoken to), walks out east onto the world map. */
	static void leaveTown() {
		// Marks the talk with NPC 0 as done before the hero is moved to x 300, so walking east
		// reaches the world map (state 23).
		GameCanvas.achievements[0][0] = true;
		paused(() -> game.setPosition(300, 150));
		walk(Phone.RIGHT, "the world map", () -> GameCanvas.state == 23);
	}

	@Test
	public void j18WorldMapLevelBoxAndFirstLevel() {
		leaveTown();
		assertEquals(2, BattleEngine.currentTrack);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameCanvas.state);
		assertTrue(BattleEngine.inTown);
		assertEquals(160, game.posX[0]);
		assertEquals(1, BattleEngine.currentTrack);

		leaveTown();
		Phone.press(Phone.FIRE);
		assertEquals(24, GameCanvas.state);
		// Five downs on the level box leave the cursor on row 4, Back: it stops there rather than
		// wrapping round.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals("the cursor stops on Back", 4, GameCanvas.cursor);
		Phone.press(Phone.FIRE);
		assertEquals(23, GameCanvas.state);
		// The first FIRE reopens the level box; the five ups then push the cursor up as far as it
		// will go.
		Phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		assertEquals("only group 1 is open", 0, GameCanvas.cursor);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameCanvas.state);
		assertFalse(BattleEngine.inTown);
		assertEquals(1, GameCanvas.level);
		assertEquals(MapView.entranceX, game.posX[0]);
		assertEquals(MapView.entranceY + 10, game.posY[0]);
		assertEquals("chapter 1's music", 5, BattleEngine.currentTrack);
	}

	/** Walks onto the exit marker of the level; the next level loads. */
	static void takeExit(int next) {
		// MapView's marks are read inside the lambda, so they are the current level's. In the
		// condition, entranceX is read again after the load and is the new level's, which shows
		// the hero was placed at the next level's entrance.
		paused(() -> game.setPosition(MapView.markX, MapView.markY - 48));
		walk(Phone.DOWN, "level " + next, () -> GameCanvas.level == next && GameCanvas.state != 7 && game.posX[0] == MapView.entranceX);
	}

	@Test
	public void j19aExitDownEntranceUpAndLevelsKeepTheirState() {
		// A one-element array so the lambda can write it. The loop keeps the last live entity of
		// types 2 to 13, and its 3 hit points mark it to be found again after level 2. Level 1
		// must hold such an enemy.
		int[] enemy = { -1 };
		paused(() -> {
			for (int n = 0; n < game.entityCount; n++) {
				int id = game.entityIds[n];
				if (game.entityTypes[id] > 1 && game.entityTypes[id] < 14) {
					enemy[0] = id;
				}
			}
			game.hitPoints[enemy[0]] = 3;
		});
		takeExit(2);
		assertEquals(0, GameCanvas.state);
		assertEquals("at level 2's entrance", MapView.entranceX, game.posX[0]);
		walk(Phone.UP, "level 1", () -> GameCanvas.level == 1 && GameCanvas.state == 0);
		// Coming back up, the hero is put under level 1's exit marker: 12 pixels below it, and
		// shifted left by what getCollisionByte(0, 0, 0) returns.
		assertTrue("placed below level 1's exit", near(MapView.markX - game.getCollisionByte(0, 0, 0), MapView.markY + 12));
		boolean kept = false;
		for (int n = 0; n < game.entityCount; n++) {
			int id = game.entityIds[n];
			kept |= game.entityTypes[id] > 1 && game.entityTypes[id] < 14 && game.hitPoints[id] == 3;
		}
		assertTrue("the wounded enemy is still wounded", kept);
		// Thirty pixels below level 1's entrance, so the walk up crosses the entrance and arrives
		// at the town's gate.
		paused(() -> game.setPosition(MapView.entranceX, MapView.entranceY + 30));
		walk(Phone.UP, "the town", () -> BattleEngine.inTown);
		assertTrue(near(160, 50));
	}

	@Test
	public void j19bLevelFourOpensItsGroup() {
		leaveTown();
		// The first FIRE opens the level box and the second picks group 1, which loads level 1.
		Phone.press(Phone.FIRE, Phone.FIRE);
		takeExit(2);
		takeExit(3);
		GameCanvas.achievements[5][0] = true;
		takeExit(4);
		assertTrue(GameCanvas.unlocked[0][1]);
		assertFalse("the group before is locked", GameCanvas.unlocked[0][0]);
		assertEquals("nothing stored for the new group", 25, GameCanvas.state);
		assertEquals(41, GameCanvas.menu.id);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameCanvas.state);
	}

	/** From the town's gate (160, 50), up a step and right into the return portal at (190, 50). */
	static void enterTownPortal() {
		// The step up brings y under 44 first, so the walk right then runs along the row of the
		// portal at (190, 50).
		walk(Phone.UP, "a step up", () -> game.posY[0] < 44);
		walk(Phone.RIGHT, "the town's portal", () -> !BattleEngine.inTown);
	}

	@Test
	public void j19cReturnScrollAndPortalsToTheTownAndBack() {
		// Slot 5, the left quick slot, holds kind 5 with byte 9 at 1, which is a stack of two: one
		// use takes byte 9 from 1 to 0.
		paused(() -> game.itemSlots[5] = new byte[] { 5, 0, 0, 0, 0, 0, 0, 0, 0, 1 });
		int x = game.posX[0];
		int y = game.posY[0];
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(BattleEngine.inTown);
		assertEquals("one scroll of the stack of two is left", 0, game.itemSlots[5][9]);
		assertEquals(5, game.itemSlots[5][0]);
		enterTownPortal();
		assertEquals(4, GameCanvas.level);
		assertTrue("back at the spot", near(x, y));

		// Type 45 is the return portal, the kind FightTest counts. It is placed 24 pixels right
		// and 20 down, in the path of the walk right.
		paused(() -> game.addEntity((byte) 45, (short) (game.posX[0] + 24), (short) (game.posY[0] + 20)));
		walk(Phone.RIGHT, "the town", () -> BattleEngine.inTown);
		assertTrue(near(160, 50));
		enterTownPortal();
		assertEquals(4, GameCanvas.level);
	}

	@Test
	public void j19dLevelSixHoldsTheTrainersMonsters() {
		takeExit(5);
		takeExit(6);
		assertTrue("type-3 enemies for the trainer's count of ten", count(3) >= 10);
	}

	@Test
	public void j19eSpriteBehindAWallLeavesTheScreenClipWhole() {
		// A 176 × 208 image, the size the clip is checked against after drawing. The y places the
		// sprite so that it ends 8 pixels above the top of row 62 (62 × 16 = 992), less the first
		// frame's offsetY and height. Subtracting viewX and viewY turns the map position into
		// screen coordinates.
		Sprite hero = new Sprite(DungeonTest.class.getResourceAsStream("/gameobj.res"));
		Graphics g = Image.createImage(176, 208).getGraphics();
		paused(() -> {
			// Rows 62 and 63 of every level are wall, which hides the lower part of a sprite whose feet are there.
			hero.setPosition(60 * 16 - BattleEngine.viewX, 62 * 16 - 8 - hero.offsetY[0] - hero.height[0] - BattleEngine.viewY);
			hero.drawClipped(g);
		});
		assertEquals(176, g.getClipWidth());
		assertEquals(208, g.getClipHeight());
	}

	@Test
	public void j25GameOverBringsTheHeroToTheTown() {
		// Health 0 brings up the curtain (state 8), then the town (state 0). The hero arrives at
		// (60, 310) with health refilled to stats[4], and the level's checkpoint is cleared: level
		// 6 is slot (6 − 1) % 3 = 2.
		BattleEngine.health = 0;
		Phone.waitFor("the curtain", 2000, () -> GameCanvas.state == 8);
		Phone.waitFor("the town", 8000, () -> GameCanvas.state == 0);
		assertTrue(BattleEngine.inTown);
		assertEquals(60, game.posX[0]);
		assertEquals(310, game.posY[0]);
		assertEquals(BattleEngine.stats[4], BattleEngine.health);
		assertEquals("the level's stored state is lost", 0, game.checkpoints[(GameCanvas.level - 1) % 3]);
	}

	/**
	 * Whether the cells a hero can walk or break through (collision classes 0, 1, 3 walkable, 4 and 5 doorways that
	 * blows break) join the cell below the entrance to the exit marker.
	 */
	static boolean joined() {
		// A breadth-first search over the 64 × 64 grid, where each cell is row × 64 + column.
		// Adding 16 and shifting by 4 turns a pixel into a cell index: an entrance x of 100 gives
		// (116 >> 4) = 7. Cells can be queued more than once, but seen stops them being expanded
		// twice.
		boolean[] seen = new boolean[4096];
		ArrayDeque<Integer> open = new ArrayDeque<>();
		open.add(((MapView.entranceY + 16 >> 4) + 1) * 64 + (MapView.entranceX + 16 >> 4));
		int exit = (MapView.markY + 16 >> 4) * 64 + (MapView.markX + 16 >> 4);
		while (!open.isEmpty()) {
			int cell = open.poll();
			// The top three bits give a class from 0 to 7. Class 2, classes 6 and 7, and the first
			// and last rows all stop the search.
			int kind = (MapView.tileBuffer[cell] & 0xE0) >> 5;
			if (cell < 64 || cell >= 4032 || seen[cell] || kind == 2 || kind > 5) {
				continue;
			}
			seen[cell] = true;
			// The search also succeeds on a neighbour of the exit cell, so a marker cell whose own
			// class would block it still counts as reached.
			if (Math.abs(cell - exit) == 1 || Math.abs(cell - exit) == 64 || cell == exit) {
				return true;
			}
			open.addAll(Arrays.asList(cell - 1, cell + 1, cell - 64, cell + 64));
		}
		return false;
	}

	@Test
	public void levelGeneratorJoinsEntranceToExitTheSameEachTime() {
		// The faults text collects every failure across the 20 levels, so a single assertEquals
		// reports all of them at once.
		String[] faults = { "" };
		paused(() -> {
			byte[] map = MapView.tileBuffer.clone();
			int[] kept = { GameCanvas.chapter, GameCanvas.level, MapView.entranceX, MapView.entranceY, MapView.markX, MapView.markY };
			for (int level = 1; level <= 20; level++) {
				// Numbers 1 to 20 map to chapter and level: 10 gives chapter 1, level 10; 11 gives
				// chapter 2, level 1.
				GameCanvas.chapter = (level + 9) / 10;
				GameCanvas.level = (level - 1) % 10 + 1;
				GameCanvas.mapView.loadLevel(GameCanvas.level);
				byte[] first = MapView.tileBuffer.clone();
				if (GameCanvas.level != 10 && !joined()) {
					faults[0] += " exit cut off on " + GameCanvas.chapter + "-" + GameCanvas.level;
				}
				// Loading the same level a second time must rebuild an identical tileBuffer;
				// otherwise the level is reported as another map.
				GameCanvas.mapView.loadLevel(GameCanvas.level);
				if (!Arrays.equals(first, MapView.tileBuffer)) {
					faults[0] += " another map on " + GameCanvas.chapter + "-" + GameCanvas.level;
				}
				int markers = 0;
				for (byte cell : first) {
					// Cells whose low five bits are 29 are counted. Each level needs exactly one,
					// except level 10, which has none and is also left out of the joined check.
					markers += (cell & 0x1f) == 29 ? 1 : 0;
				}
				if (markers != (GameCanvas.level == 10 ? 0 : 1)) {
					faults[0] += " " + markers + " markers on " + GameCanvas.chapter + "-" + GameCanvas.level;
				}
			}
			// The saved map and the six values are put back, so the paused game resumes on its own
			// level.
			System.arraycopy(map, 0, MapView.tileBuffer, 0, map.length);
			GameCanvas.chapter = kept[0];
			GameCanvas.level = kept[1];
			MapView.entranceX = kept[2];
			MapView.entranceY = kept[3];
			MapView.markX = kept[4];
			MapView.markY = kept[5];
		});
		assertEquals("", faults[0]);
	}
}
