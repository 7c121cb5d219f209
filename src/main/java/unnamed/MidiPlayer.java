/*
 * Holds one MIDI Player per numbered slot. load builds a slot's player from bytes, sets it to play
 * once and prefetches it. play, stop and stopAll control the players. setVolume applies a level to
 * each loaded slot, so it reaches only players loaded before it is called. Media exceptions are
 * caught and dropped; only load prints one.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

	public VolumeControl[] volumeControls;
	public int volume;
	public Player[] players;

	/**
	 * The slot count n is fixed at construction, and both arrays start empty.
	 */
	public MidiPlayer(final int n, final int volume) {
		this.volumeControls = new VolumeControl[n];
		this.players = new Player[n];
		this.volume = volume;
	}

	public final void play(final int n) {
		try {
			// A playing track is not restarted; a volume of 0 suppresses playback.
			if (this.volume > 0 && this.players[n].getState() != Player.STARTED) {
				this.players[n].start();
			}
		}
		catch (Exception ex) {
		}
	}

	public final void stopAll() {
		for (int i = 0; i < this.players.length; ++i) {
			if (this.players[i] != null) {
				try {
					this.players[i].stop();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	public final void stop(final int n) {
		if (this.players[n] != null) {
			try {
				this.players[n].stop();
			}
			catch (Exception ex) {
			}
		}
	}

	public final void load(final byte[] array, final int n) {
		try {
			this.players[n] = Manager.createPlayer(new ByteArrayInputStream(array, 0, array.length), "audio/midi");
			this.players[n].setLoopCount(1);
			this.players[n].realize();
			this.players[n].prefetch();
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("Load MIDI: ").append(ex).toString());
		}
	}

	public final void setVolume(final int volume) {
		this.volume = volume;
		// A slot that holds no player, because its load failed or never ran, gets no control.
		for (int i = 0; i < this.volumeControls.length; ++i) {
			this.volumeControls[i] = this.players[i] == null ? null : (VolumeControl)this.players[i].getControl("javax.microedition.media.control.VolumeControl");
			if (this.volumeControls[i] != null) {
				this.volumeControls[i].setLevel(this.volume);
				// A volume of 0 both sets level 0 and mutes; any later positive volume unmutes.
				if (this.volume == 0) {
					this.volumeControls[i].setMute(true);
				}
				else if (this.volumeControls[i].isMuted()) {
					this.volumeControls[i].setMute(false);
				}
			}
		}
	}
}
