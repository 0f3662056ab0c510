/*
 * Plays one looping MIDI resource at a time through a single static Player, governed by the static
 * enabled flag and volume. play remembers the resource name even while disabled, so replay and
 * changeVolume can start it later; stopPlayer closes any previous player first.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	private static Player player;
	private String resourceName;
	public static boolean enabled;
	public static int volume = 20;
	public static boolean failed = false;

	public final void play(final String resource) {
		this.resourceName = resource;
		if (!enabled) {
			return;
		}
		stopPlayer();
		try {
			final InputStream input = this.getClass().getResourceAsStream(resource);
			player = Manager.createPlayer(input, "audio/midi");
			// A loop count of -1 repeats the tune until the player is closed.
			player.setLoopCount(-1);
			player.start();
			final VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
			vol.setLevel(volume);
		} catch (Exception error) {
			// Marks that playback could not start; the exception does not propagate.
			failed = true;
			error.printStackTrace();
		}
	}

	public final void replay() {
		if (resourceName != null) {
			play(resourceName);
		}
	}

	public final void changeVolume(final int delta) {
		volume += delta;
		// Clamps to 0..100, e.g. 95 plus a delta of 10 gives 100.
		volume = Math.min(100, volume);
		volume = Math.max(0, volume);
		if (player != null) {
			if (volume > 0) {
				final VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
				vol.setLevel(volume);
			} else {
				// Dropping to zero turns music off; raising it from zero with no player re-enables
				// it and restarts the last resource.
				enabled = false;
				stopPlayer();
			}
		} else if (volume > 0) {
			enabled = true;
			play(resourceName);
		}
	}

	public static void stopPlayer() {
		try {
			if (player != null) {
				player.close();
			}
			player = null;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
}
