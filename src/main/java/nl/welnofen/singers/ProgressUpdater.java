/*
 * Copies the audio service's position into the seek bar and the time text. While playback
 * continues, it reposts itself on the seek bar every 1000 ms, so the updates stop on their own
 * once playing ends.
 */
package nl.welnofen.singers;

final class ProgressUpdater implements Runnable {
    final Audio29477 activity;

    ProgressUpdater(Audio29477 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 is still written to the bar, but the time text shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(Audio29477.formatTime(position));
                }
                else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                }
            }
            else {
                // Without a seek bar, the position flag is raised and nothing is drawn.
                Audio29477.flagOnPosition();
            }
        }
    }
}
