import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One player is shared through static fields. requestTrack only records the track, and playPending
 * loads it on the calling thread.
 */
public final class MusicPlayer implements PlayerListener {
	public static boolean enabled;
	static int currentTrack = -1;
	static Player player = null;
	static int pendingTrack = -1;

	public final synchronized void stopPlayback() {
		if (player != null && currentTrack != -1) {
			try {
				player.stop();
			} catch (Exception exception) {
			}
			try {
				releasePlayer();
			} catch (Exception exception1) {
			}
			currentTrack = -1;
		}
	}

	public final void requestTrack(int i) {
		pendingTrack = i;
	}

	public final synchronized void playPending() {
		if (pendingTrack == -1) {
			return;
		}
		int i = pendingTrack;
		// soundSettings[0] is the music switch. The current track is not restarted, and the request
		// is consumed either way.
		if (GameCanvas.soundSettings[0] && i != currentTrack) {
			stopPlayback();
			InputStream inputstream = null;
			try {
				inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(i).append(".mid").toString());
				player = Manager.createPlayer(inputstream, "audio/midi");
				player.addPlayerListener(this);
			} catch (Exception exception) {
			}
			try {
				player.realize();
				player.prefetch();
			} catch (Exception exception1) {
			}
			try {
				inputstream.close();
				inputstream = null;
			} catch (Exception exception2) {
			}
			try {
				// Track 4 plays once, and every other track loops 255 times.
				if (i != 4) {
					player.setLoopCount(255);
				} else {
					player.setLoopCount(1);
				}
			} catch (Exception exception3) {
			}
			try {
				player.setMediaTime(0L);
			} catch (Exception exception4) {
			}
			try {
				player.start();
			} catch (Exception exception5) {
			}
			currentTrack = i;
		}
		pendingTrack = -1;
	}

	public synchronized void playerUpdate(Player player1, String s, Object obj) {
		// A stopped player that is no longer the current one is already released.
		if (s.equals("stopped") && player1 == player) {
			releasePlayer();
			currentTrack = -1;
		}
		// When track 4 ends, BattleEngine.currentTrack is requested, or track 0 if nothing in unlocked is
		// set.
		if (s.equals("endOfMedia") && currentTrack == 4) {
			releasePlayer();
			currentTrack = -1;
			if (BattleEngine.currentTrack != 3) {
				requestTrack(BattleEngine.currentTrack);
			} else if (!GameCanvas.unlocked[0][0] && !GameCanvas.unlocked[0][1] && !GameCanvas.unlocked[0][2] && !GameCanvas.unlocked[0][3]) {
				if (!GameCanvas.unlocked[1][0] && !GameCanvas.unlocked[1][1] && !GameCanvas.unlocked[1][2] && !GameCanvas.unlocked[1][3]) {
					requestTrack(0);
				} else if (GameCanvas.chapter == 1) {
					BattleEngine.areaTrack = -1;
					BattleEngine.currentTrack = -1;
				} else {
					requestTrack(BattleEngine.currentTrack);
				}

			} else {
				requestTrack(BattleEngine.currentTrack);
			}
		}
	}

	/**
	 * Each step is guarded separately, so a failing deallocate still closes the player. player
	 * becomes null only if close succeeds.
	 */
	public synchronized void releasePlayer() {
		if (player != null) {
			try {
				player.deallocate();
			} catch (Exception exception) {
			}
			try {
				player.removePlayerListener(this);
			} catch (Exception exception1) {
			}
			try {
				player.close();
				player = null;
			} catch (Exception exception2) {
			}
		}
	}
}
