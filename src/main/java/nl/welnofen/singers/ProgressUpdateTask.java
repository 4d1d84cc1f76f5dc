/*
 * Copies the service's playback position to the seek bar and time label, then reposts
 * audio.progressUpdater after 1000 ms while playing. A position of -1 shows "0:00", and a missing
 * seek bar calls flagOnPosition instead.
 */
package nl.welnofen.singers;

final class ProgressUpdateTask implements Runnable {
	final Audio29529 audio;
	
	ProgressUpdateTask(Audio29529 a) {
		audio = a;
	}

	@Override
	public final void run() {
		if (audio.mAudioService != null) {
			if (audio.seekBar != null) {
				int p = audio.mAudioService.getPosition();
				if (p != -1) {
					audio.seekBar.setProgress(p);
					audio.setCurrentTime(Audio29529.formatTime(p));
				} else {
					audio.seekBar.setProgress(p);
					audio.setCurrentTime("0:00");
				}
				if (audio.mAudioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
			} else {
				Audio29529.flagOnPosition();
			}
		}
	}
}
