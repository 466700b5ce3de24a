/*
 * Drives the title menu of one game started by start() and checks the statics of GameCanvas, Menu
 * and MusicPlayer after each key. The tests run in name order. Each returns to menu 0 with the
 * cursor on row 0, and the key counts in the next test depend on that. j7 also reads the settings
 * record straight from the RecordStore, to check that the music choice is stored and that
 * loadSettings reads it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1, J2, J7 and J8 on the title menu: each test starts and ends on the title menu, cursor on row 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.title();
	}

	@Test
	public void j1TitleMenuShowsWithTrackZero() {
		assertEquals(2, GameCanvas.state);
		assertEquals(0, GameCanvas.menu.id);
		assertNotNull(GameCanvas.menu.items[6]);
		// The track starts after the menu shows, so the test polls for it before checking that the
		// player is STARTED.
		Phone.waitFor("track 0", 5000, () -> MusicPlayer.currentTrack == 0);
		assertEquals(Player.STARTED, MusicPlayer.player.getState());
	}

	@Test
	public void j2CursorMovesOverSixRowsAndWraps() {
		// Five DOWNs step through rows 1 to 5; the sixth wraps to 0, and UP wraps back to 5.
		for (int row = 1; row < 6; row++) {
			Phone.press(Phone.DOWN);
			assertEquals(row, GameCanvas.menu.selected);
		}
		Phone.press(Phone.DOWN);
		assertEquals(0, GameCanvas.menu.selected);
		Phone.press(Phone.UP);
		assertEquals(5, GameCanvas.menu.selected);
		// '2' and '8' act as UP and DOWN: 5 -> 4, then 4 -> 5 -> 0 by wrapping.
		Phone.press('2');
		assertEquals(4, GameCanvas.menu.selected);
		Phone.press('8', '8');
		assertEquals(0, GameCanvas.menu.selected);
	}

	@Test
	public void j7MusicOffAndOnIsStoredAndReadBack() throws Exception {
		// Kept so its STOPPED event can be replayed after a new player has replaced it.
		Player first = MusicPlayer.player;
		// Row 2 opens menu 1; Fire on its first row turns the music off and shows menu 45.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(1, GameCanvas.menu.id);
		Phone.press(Phone.FIRE);
		assertEquals(45, GameCanvas.menu.id);
		assertFalse(GameCanvas.soundSettings[0]);
		assertEquals(-1, MusicPlayer.currentTrack);
		assertEquals(0, storedMusicFlag());
		// Set to true first, so the next assert proves that the false came from the store.
		GameCanvas.soundSettings[0] = true;
		canvas.loadSettings();
		assertFalse("the start reads the stored choice back", GameCanvas.soundSettings[0]);

		Phone.press(Phone.FIRE);
		assertEquals(1, GameCanvas.menu.id);
		assertTrue(GameCanvas.soundSettings[0]);
		assertEquals(1, storedMusicFlag());
		Phone.waitFor("track 0 again", 2000, () -> MusicPlayer.currentTrack == 0);
		assertEquals(Player.STARTED, MusicPlayer.player.getState());
		// Feeds the old player's STOPPED event to the listener by hand; the new player must keep
		// playing.
		GameCanvas.music.playerUpdate(first, PlayerListener.STOPPED, null);
		assertEquals("the first player's late stop leaves the new track playing", Player.STARTED, MusicPlayer.player.getState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameCanvas.menu.id);
	}

	/**
	 * Returns the first byte of record 1 in the store BQsett: 0 after music off and 1 after music
	 * on, as this test checks.
	 */
	private static int storedMusicFlag() throws Exception {
		RecordStore store = RecordStore.openRecordStore("BQsett", false);
		try {
			return store.getRecord(1)[0];
		}
		finally {
			// Closed in finally, so the store does not stay open when getRecord throws.
			store.closeRecordStore();
		}
	}

	@Test
	public void j8HelpPagesAndAbout() {
		// Three UPs from row 0 wrap to row 3, which opens menu 2, the help list.
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(2, GameCanvas.menu.id);
		// Each pass counts its DOWNs from row 0, so leaving a help page must return the cursor to
		// row 0 of menu 2.
		for (int row = 0; row < 4; row++) {
			for (int down = 0; down < row; down++) {
				Phone.press(Phone.DOWN);
			}
			String topic = GameCanvas.menu.items[row + 1];
			Phone.press(Phone.FIRE);
			// Help row r opens menu 72 + r, titled with that row's text, and the page must hold
			// more than one line.
			assertEquals(72 + row, GameCanvas.menu.id);
			assertEquals(topic, GameCanvas.menu.items[0]);
			assertTrue(GameCanvas.menu.lineCount > 1);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(2, GameCanvas.menu.id);
		}
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameCanvas.menu.id);
		// Two UPs from row 0 reach row 4, which opens menu 3.
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(3, GameCanvas.menu.id);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameCanvas.menu.id);
	}
}
