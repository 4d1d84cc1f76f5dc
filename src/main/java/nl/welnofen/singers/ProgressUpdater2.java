package nl.welnofen.singers;

/**
 * A Runnable to update the progress of the current track;
 */
final class ProgressUpdater2 implements Runnable {
    final Audio29483 owner;

    ProgressUpdater2(Audio29483 owner) {
        this.owner = owner;
    }

    //updates seek bar and progress text; reschedules itself each second while playing
    @Override
    public final void run() {
        if(this.owner.audioService != null) {
            if(this.owner.seekBar != null) {
                int pos = this.owner.audioService.getPosition();

                // A position of -1 is shown as 0:00 rather than passed to formatTime.
                if(pos != -1) {
                    this.owner.seekBar.setProgress(pos);
                    this.owner.setProgressText(Audio29483.formatTime(pos));
                }
                else {
                    this.owner.seekBar.setProgress(pos);
                    this.owner.setProgressText("0:00");
                }

                // Nothing here restarts the loop once playback stops; it has to be posted again
                // from outside.
                if(this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.progressUpdater, 1000L);
                }
            }
            else {
                // Without a seek bar nothing is posted, so the loop ends here.
                Audio29483.flagOnPosition();
            }
        }
    }
}
