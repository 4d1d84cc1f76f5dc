/*
 * Handles Audio29525's seek bar only for user drags while a playback service is set; start and
 * stop touch events do nothing.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class SeekBarListener5 implements SeekBar.OnSeekBarChangeListener {
	final Audio29525 activity;

	SeekBarListener5(Audio29525 audio29525) {
		this.activity = audio29525;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			// The time label follows the drag even when the service is on another playlist;
			// seeking alone is skipped then.
			if (activity.isPlayingCurrentPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setTimeCurrent(Audio29525.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
