import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's headless emulator inside this JVM (each test
 * class runs in a JVM of its own), and presses its keys.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int STAR = '*', POUND = '#';

	private Phone() {
	}

	/** Starts the MIDlet Dungeon at 176 x 208 and waits until its canvas is shown; options go to the emulator. */
	static GameCanvas start(String... options) {
		String[] args = { "--appclassloader", "system", "--resizableDevice", "176", "208" };
		String[] all = new String[args.length + options.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		all[all.length - 1] = "Dungeon";
		Thread emulator = new Thread(() -> Headless.main(all));
		emulator.setDaemon(true);
		emulator.start();
		waitFor("the game's canvas", 20000, () -> current() instanceof GameCanvas);
		return (GameCanvas) current();
	}

	/** Starts the game and presses a key once the title has loaded: the title menu shows. */
	static GameCanvas title(String... options) {
		GameCanvas canvas = start(options);
		waitFor("the title screen to load", 30000, () -> GameCanvas.state == 11 && GameCanvas.loadProgress >= 90);
		hold(FIRE, 150);
		waitFor("the title menu", 15000, () -> GameCanvas.state == 2);
		return canvas;
	}

	/** From the title menu, the shortest new game: difficulty 1, the left hero named "A", into the town. */
	static void newGame() {
		press(FIRE, FIRE);
		waitFor("the intro", 20000, () -> GameCanvas.state == 12);
		press(FIRE, FIRE, FIRE, UP, LEFT, FIRE);
		waitFor("the status screen", 15000, () -> GameCanvas.state == 4);
		press(POUND);
		waitFor("the town", 30000, () -> GameCanvas.state == 0);
	}

	/** Starts the game and plays the shortest new game into the town. */
	static GameCanvas town() {
		GameCanvas canvas = title();
		newGame();
		return canvas;
	}

	static Displayable current() {
		DisplayAccess display = display();
		return display == null ? null : display.getCurrent();
	}

	private static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	/**
	 * Waits, as a user does, until the game takes keys again; presses and holds a key across a few frames, then leaves
	 * the game time to act on it.
	 */
	static void press(int... codes) {
		for (int code : codes) {
			waitFor("the game to take keys", 3000, () -> GameCanvas.inputDelay == 0);
			hold(code, 150);
		}
	}

	/** Holds a key down for the time given, then leaves the game time to act on it. */
	static void hold(int code, long millis) {
		display().keyPressed(code);
		sleep(millis);
		display().keyReleased(code);
		sleep(350);
	}

	/** Puts the hero at (x, y) through the game's own setPosition, and lets a few frames pass. */
	static void placeHero(int x, int y) {
		GameCanvas.game.setPosition(x, y);
		sleep(300);
	}

	/** Fails unless the condition holds within the time given. */
	static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
