import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads every file in src/main/resources through the game's own readers, and fails when one is
 * missing or misread. The game is started headless up to its title screen, which has by then run
 * loadStrings, the logo, the title images, MapView's tile sheets and the interface sprites.
 */
public class ResourcesTest {
	/** Every menu id that GameCanvas, BattleEngine and Menu load. */
	static final int[] MENU_IDS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
			25, 26, 27, 28, 30, 31, 32, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
			57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75 };

	static GameCanvas canvas;
	static BattleEngine game;

	@BeforeClass
	public static void startToTitle() throws Exception {
		canvas = Phone.start();
		// state 11 with the bar at 90 is the title screen, reached only if every start-up load worked
		Phone.waitFor("the title screen", 60000, () -> GameCanvas.state == 11 && GameCanvas.loadProgress >= 90);
		game = GameCanvas.game;
		// what a new game loads: gameobj2.res, collweapon.res, the tables, status/sword/staff.png
		game.loadSprites();
		// made after the title key, as run() does; requestTrack only records the track
		GameCanvas.music = new MusicPlayer();
	}

	@Test
	public void stringsAndNames() {
		assertTrue(GameCanvas.strings.length >= 202);
		for (int i = 0; i < GameCanvas.strings.length; i++) {
			assertNotNull("hlp string " + i, GameCanvas.strings[i]);
		}
		// labels the code draws, and the item texts that paintDescription needs non-empty
		for (int i = 40; i <= 96; i++) {
			assertTrue("hlp string " + i, i == 48 || GameCanvas.strings[i].length() > 0);
		}
		for (int i = 189; i <= 201; i++) {
			assertTrue("hlp string " + i, GameCanvas.strings[i].length() > 0);
		}
		// the last table that loadStrings reads from hlp_name
		assertNotNull(GameCanvas.materialNames[15]);
		assertNotNull(GameCanvas.classNames[7]);
	}

	@Test
	public void everyMenu() {
		for (int id : MENU_IDS) {
			GameCanvas.menu.loadMenu(id);
			Menu menu = GameCanvas.menu;
			assertNotNull("title of menu " + id, menu.items[0]);
			assertTrue("rows of menu " + id, menu.count >= 1);
			for (int i = 1; i <= menu.count; i++) {
				assertNotNull("row " + i + " of menu " + id, menu.items[i]);
			}
		}
		// the lists whose handlers switch on the row
		int[][] rows = { { 0, 6 }, { 4, 6 }, { 2, 4 }, { 42, 3 }, { 1, 1 }, { 45, 1 } };
		for (int[] r : rows) {
			GameCanvas.menu.loadMenu(r[0]);
			assertEquals("rows of menu " + r[0], r[1], GameCanvas.menu.count);
		}
	}

	@Test
	public void imageSizes() {
		assertSize(176, 208, canvas.titleImage);
		assertSize(176, 208, canvas.mapImage);
		assertSize(176, 110, canvas.introImage);
		assertSize(176, 110, canvas.welldoneImage);
		assertSize(128, 64, MapView.tilesets[0]);
		assertSize(128, 64, MapView.tilesets[1]);
		assertSize(112, 160, MapView.townTileset);
		assertSize(176, 25, game.hudImage);
		// the fog frames the whole screen: top band, two side bands, bottom band
		assertEquals(208, 2 * game.fogVertImage.getHeight() + game.fogHorizImage.getHeight());
		// the two hero portraits are the two halves of one image
		assertEquals(canvas.uiSheet.image.getWidth(), 2 * canvas.uiSheet.width[0]);
	}

	private static void assertSize(int width, int height, javax.microedition.lcdui.Image image) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	@Test
	public void sprites() {
		int[] frames = { canvas.uiSheet.frameCount, canvas.menuSheetB.frameCount, canvas.spriteArrow.frameCount,
				canvas.spriteSlot.frameCount, canvas.spriteWeapon.frameCount, canvas.spriteShield.frameCount,
				canvas.spriteTreasure.frameCount, canvas.spriteGem.frameCount, canvas.spritePotion.frameCount,
				canvas.spriteItem.frameCount };
		int[] needed = { 2, 14, 8, 4, 8, 4, 2, 9, 5, 4 };
		for (int i = 0; i < needed.length; i++) {
			assertTrue("interface sprite " + i, frames[i] >= needed[i]);
		}
		assertNotNull(canvas.menuSheetN.image);
		// A stream that hands over one byte a read, as a compressed one may, gives the same sprite.
		InputStream slow = new FilterInputStream(ResourcesTest.class.getResourceAsStream("/interface2.res")) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		Sprite sheet = new Sprite(slow);
		assertNotNull(sheet.image);
		assertEquals(canvas.uiSheet.offsetY[1], sheet.offsetY[1]);
		assertNotNull(canvas.spriteItem.image);
		assertNotNull(game.heroSpriteA.image);
		assertNotNull(game.heroSpriteB.image);
		for (int t = 1; t <= 49; t++) {
			if (t != 48) {
				assertNotNull("sprite of type " + t, game.actorSlots[t].image);
			}
		}
		for (int i = 0; i < 8; i++) {
			assertEquals(game.heroSpriteA.frameCount, game.auxSprites[i].frameCount);
		}
		assertTrue(game.extraSprite.frameCount >= 8 && game.cursorSprite.frameCount >= 8);
		assertNotNull(game.cursorSprite.image);
		assertNotNull(game.hudImage);
		assertNotNull(game.backImage);
	}

	@Test
	public void tablesAgreeWithSprites() {
		for (int i = 1; i < 100; i++) {
			assertTrue("experience rises at " + i, game.experienceTable[i] > game.experienceTable[i - 1]);
		}
		// collisions.res is read last: each frame of each of rows 1-28 points at a whole box
		for (int row = 1; row < 29; row++) {
			byte[] data = game.actorData[row];
			for (int f = 0; f < game.actorSlots[row].frameCount; f++) {
				assertTrue("collision box of type " + row + " frame " + f, data[f] + 3 < data.length);
			}
		}
		for (int f = 0; f < game.heroSpriteA.frameCount; f++) {
			assertTrue("hero collision frame " + f, game.heroDataA[f] + 3 < game.heroDataA.length);
		}
	}

	@Test
	public void twentyLevels() {
		for (int chapter = 1; chapter <= 2; chapter++) {
			for (int level = 1; level <= 10; level++) {
				GameCanvas.chapter = chapter;
				GameCanvas.level = level;
				GameCanvas.mapView.loadLevel(level);
				game.loadLevel(level, true);
				String where = "chapter " + chapter + " level " + level;
				assertTrue("enemies in " + where, game.enemyTotals[(chapter - 1) * 10 + level - 1] > 0);
				assertEquals("chests in " + where, chapter == 2 && level == 10 ? 0 : 1, count(24));
				if (chapter == 1 && level == 3) {
					assertEquals("the NPC who opens the level-3 exit", 1, count(22));
				}
				assertEquals("boss 8 in " + where, chapter == 1 && level == 10 ? 1 : 0, count(8));
				assertEquals("boss 9 in " + where, chapter == 2 && level == 10 ? 1 : 0, count(9));
			}
		}
		GameCanvas.chapter = 1;
		GameCanvas.level = 1;
	}

	@Test
	public void plainFiles() throws Exception {
		assertEquals(32, length("/lev0.map"));
		assertEquals(576, length("/town.map"));
		for (String name : new String[] { "/tbg_logo.tbg", "/tbg_i.tbg", "/tbg_w.tbg" }) {
			// the header's 12 x 5 tiles, palettes and tiles account for every byte
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			in.readByte();
			int wide = in.readShort(), high = in.readShort();
			in.readByte();
			int palettes = in.readShort();
			in.readByte();
			int tiles = in.readShort();
			assertEquals(name, 12 * 5, wide * high);
			assertEquals(name, 12 + 32 * palettes + 33 * tiles + 2 * wide * high, length(name));
		}
		for (int i = 0; i <= 6; i++) {
			Sequence song = MidiSystem.getSequence(getClass().getResourceAsStream("/" + i + ".mid"));
			assertTrue("notes in " + i + ".mid", song.getTracks()[0].size() > 2);
		}
	}

	private static int count(int type) {
		int n = 0;
		for (int i = 0; i < game.entityCount; i++) {
			if (game.entityTypes[game.entityIds[i]] == type) {
				n++;
			}
		}
		return n;
	}

	private int length(String name) throws Exception {
		InputStream in = getClass().getResourceAsStream(name);
		assertNotNull(name, in);
		int n = 0;
		while (in.read() >= 0) {
			n++;
		}
		return n;
	}
}
