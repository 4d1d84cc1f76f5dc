/*
 * Copies the playback position into Audio29528's seek bar and current-time text. While the service
 * is playing, it reposts progressTicker on the seek bar after 1000 ms, so the updates stop by
 * themselves once playback halts. Nothing happens without a bound service.
 */
package nl.welnofen.singers;

final class ProgressUpdateRunnableB implements Runnable {
    final Audio29528 activity;

    ProgressUpdateRunnableB(Audio29528 audio29528) {
        this.activity = audio29528;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int currentTimeMs = this.activity.audioService.getPosition();
                // -1 means the service has no position yet
                if (currentTimeMs != -1) {
                    this.activity.seekBar.setProgress(currentTimeMs);
                    this.activity.setTimeCurrent(Audio29528.formatTime(currentTimeMs));
                } else {
                    this.activity.seekBar.setProgress(currentTimeMs);
                    this.activity.setTimeCurrent("0:00");
                }

                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressTicker, 1000);
                }
            } else {
                // With no seek bar, flagOnPosition is called instead and nothing is reposted.
                Audio29528.flagOnPosition();
            }
        }
    }
}
