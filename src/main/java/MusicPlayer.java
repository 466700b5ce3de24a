/*
 * Plays MIDI resources through one static Player shared by all instances. requestTrack only
 * records pendingTrack; playPending, called later, stops the old player and builds, prefetches and
 * starts the new one. playerUpdate releases a player that stops or that finishes track 4, then
 * queues what follows.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {
	public static boolean classLoaded;
	/**
	 * -1 means nothing is playing; pendingTrack is -1 when no request is waiting.
	 */
	static int currentTrack = -1;
	static Player player = null;
	static int pendingTrack = -1;

	public final synchronized void stopPlayback() {
		// Does nothing unless a track is marked as playing; the track is cleared even if stop or
		// release throws.
		if (player != null && currentTrack != -1) {
			try {
				player.stop();
			} catch (Exception exception) {
			}
			try {
				releasePlayer();
			} catch (Exception exception) {
			}
			currentTrack = -1;
		}
	}

	/**
	 * Only stores the request, without locking; the switch happens on the next playPending, and a
	 * newer request overwrites an older one.
	 */
	public final void requestTrack(int track) {
		pendingTrack = track;
	}

	public final synchronized void playPending() {
		if (pendingTrack == -1) {
			return;
		}
		int track = pendingTrack;
		// soundSettings[0] is the music switch. The current track is not restarted, and the request
		// is consumed either way.
		if (GameCanvas.soundSettings[0] && track != currentTrack) {
			stopPlayback();
			InputStream stream = null;
			try {
				// Track n is read from the resource /n.mid; each step below has its own catch, so
				// one failure does not skip the rest, and currentTrack is still set.
				stream = getClass().getResourceAsStream("/" + track + ".mid");
				player = Manager.createPlayer(stream, "audio/midi");
				player.addPlayerListener(this);
			} catch (Exception exception) {
			}
			try {
				player.realize();
				player.prefetch();
			} catch (Exception exception) {
			}
			try {
				stream.close();
				stream = null;
			} catch (Exception exception) {
			}
			try {
				// Track 4 plays once so END_OF_MEDIA reaches playerUpdate; other tracks get a loop
				// count of 255.
				if (track != 4) {
					player.setLoopCount(255);
				} else {
					player.setLoopCount(1);
				}
			} catch (Exception exception) {
			}
			try {
				player.setMediaTime(0L);
			} catch (Exception exception) {
			}
			try {
				player.start();
			} catch (Exception exception) {
			}
			currentTrack = track;
		}
		pendingTrack = -1;
	}

	public synchronized void playerUpdate(Player source, String event, Object eventData) {
		// A stopped player that is no longer the current one is already released.
		if (event.equals(PlayerListener.STOPPED) && source == player) {
			releasePlayer();
			currentTrack = -1;
		}
		// When track 4 ends, BattleEngine.currentTrack is requested, or track 0 if nothing in unlocked is
		// set.
		if (event.equals(PlayerListener.END_OF_MEDIA) && currentTrack == 4) {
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

	public synchronized void releasePlayer() {
		if (player != null) {
			try {
				player.deallocate();
			} catch (Exception exception) {
			}
			try {
				player.removePlayerListener(this);
			} catch (Exception exception) {
			}
			try {
				player.close();
				player = null;
			} catch (Exception exception) {
			}
		}
	}
}
