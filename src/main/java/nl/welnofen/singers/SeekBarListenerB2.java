/*
 * Handles Audio29528's seek bar only for user drags while a playback service is set; start and
 * stop touch events do nothing.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class SeekBarListenerB2 implements SeekBar.OnSeekBarChangeListener {
	final Audio29528 activity;

	SeekBarListenerB2(Audio29528 audio29528) {
		this.activity = audio29528;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			// The time label follows the drag even when the service is on another playlist;
			// seeking alone is skipped then.
			if (activity.isPlayingCurrentPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setTimeCurrent(Audio29528.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
