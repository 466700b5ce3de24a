/*
 * Starts the game once: it sets classLoaded on six game classes with a garbage collection before
 * each of the first five, creates the GameCanvas, shows it and starts its thread. quit() ends the
 * single running instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Dungeon extends MIDlet {
	private static Dungeon instance = null;
	private GameCanvas screen = null;

	public void startApp() {
		// A later startApp, as after a pause, returns at once, so only one canvas and one thread
		// exist.
		if (instance != null) {
			return;
		}
		else {
			System.gc();
			BattleEngine.classLoaded = true;
			System.gc();
			GameCanvas.classLoaded = true;
			System.gc();
			MapView.classLoaded = true;
			System.gc();
			Menu.classLoaded = true;
			System.gc();
			Sprite.classLoaded = true;
			System.gc();
			MusicPlayer.classLoaded = true;
			instance = this;
			screen = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(screen);
			screen.startThread();
			return;
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
