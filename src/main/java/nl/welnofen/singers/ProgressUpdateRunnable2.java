/*
 * Copies the service's playback position into the seek bar and the current time text. While the
 * service reports playing, it posts seekUpdater again after 1000 ms.
 */
package nl.welnofen.singers;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio29514 audioActivity;

    ProgressUpdateRunnable2(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void run() {
        // With no service bound, nothing updates and nothing is rescheduled.
        if (this.audioActivity.audioService != null) {
            if (this.audioActivity.seekBar != null) {
                int position = this.audioActivity.audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time. The bar still
                // receives -1, which ProgressBar clamps to its minimum.
                if (position != -1) {
                    this.audioActivity.seekBar.setProgress(position);
                    this.audioActivity.setCurrentTimeText(Audio29514.formatTime(position));
                } else {
                    this.audioActivity.seekBar.setProgress(position);
                    this.audioActivity.setCurrentTimeText("0:00");
                }
                // Once playback is not playing, the repeating updates stop here.
                if (this.audioActivity.audioService.isPlaying()) {
                    this.audioActivity.seekBar.postDelayed(this.audioActivity.seekUpdater, 1000);
                    return;
                }
                return;
            }
            // Without a seek bar nothing is rescheduled; only flagOnPosition runs.
            Audio29514.flagOnPosition();
        }
    }
}
