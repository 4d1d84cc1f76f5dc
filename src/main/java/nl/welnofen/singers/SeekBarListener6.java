/*
 * Acts only on user drags while a service is present. It seeks the service when isPlayingPlaylist
 * is true and updates the time label either way. Touch start and stop do nothing.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class SeekBarListener6 implements SeekBar.OnSeekBarChangeListener {
	final Audio29529 audio;
	
	SeekBarListener6(Audio29529 a) {
		audio = a;
	}
	
	@Override
	public final void onProgressChanged(android.widget.SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && audio.mAudioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.mAudioService.seekTo(progress);
			}
			audio.setCurrentTime(Audio29529.formatTime(progress));
		}
	}
	
	@Override
	public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {
	}
	
	@Override
	public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {
	}
}
