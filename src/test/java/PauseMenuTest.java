/*
 * Drives the running game through its pause menu with key presses and checks the static state of
 * GameCanvas and MusicPlayer after each press. All three tests share one game, which start()
 * brings into the town once. Name ordering fixes the order in which the tests run. Each test must
 * leave the game in play (state 0), because the next one opens the pause menu with '0' from there.
 * j6 ends on the title menu, so it plays a new game back into the town.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J6, J7 and J28 in play: each test starts and ends in the town, in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
	/**
	 * The one game canvas that every test here drives.
	 */
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.town();
	}

	@Test
	public void j6PauseResumeAndQuitToTitle() {
		// '0' opens the pause menu: state 3 with menu 4, the same state that j28 waits for.
		Phone.press('0');
		assertEquals(3, GameCanvas.state);
		assertEquals(4, GameCanvas.menu.id);
		// A second '0' closes the menu without choosing a row.
		Phone.press('0');
		assertEquals(0, GameCanvas.state);
		Phone.press('0', Phone.FIRE);
		assertEquals("row 0 resumes", 0, GameCanvas.state);

		// UP from row 0 wraps to the last row, which opens a yes/no prompt in state 29; RIGHT then
		// selects No.
		Phone.press('0', Phone.UP, Phone.FIRE);
		assertEquals(29, GameCanvas.state);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals("No goes back to the pause menu", 3, GameCanvas.state);
		// The cursor stays on the last row, so Fire reopens the prompt; LEFT then selects Yes,
		// which drops to the title menu (state 2, menu 0).
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals(2, GameCanvas.state);
		assertEquals(0, GameCanvas.menu.id);
		// Back into the town, so that the next test starts in play.
		Phone.newGame();
	}

	@Test
	public void j7MusicOffAndOnFromThePauseMenu() {
		// Row 1 opens menu 1, where Fire toggles the music: the flag clears and no track is
		// current.
		Phone.press('0', Phone.DOWN, Phone.FIRE);
		assertEquals(1, GameCanvas.menu.id);
		Phone.press(Phone.FIRE);
		assertFalse(GameCanvas.soundSettings[0]);
		assertEquals(-1, MusicPlayer.currentTrack);
		Phone.press(Phone.FIRE);
		assertTrue(GameCanvas.soundSettings[0]);
		// The track restarts asynchronously after the second toggle, so the test polls for it.
		Phone.waitFor("the town's track again", 5000, () -> MusicPlayer.currentTrack == BattleEngine.currentTrack);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, GameCanvas.menu.id);
		Phone.press('0');
		assertEquals(0, GameCanvas.state);
	}

	@Test
	public void j28LosingTheScreenInPlayPauses() {
		// Showing another Displayable hides the canvas, as an incoming call would; the game must
		// pause by itself, so the test waits instead of pressing a key.
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("Incoming call"));
		Phone.waitFor("the pause menu", 2000, () -> GameCanvas.state == 3);
		assertEquals(4, GameCanvas.menu.id);
		// The canvas is shown again before '0' resumes play.
		display.setCurrent(canvas);
		Phone.press('0');
		assertEquals(0, GameCanvas.state);
	}
}
