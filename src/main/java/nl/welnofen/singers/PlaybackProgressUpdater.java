/*
 * Refreshes the seek bar for an Audio29508 host. Each run copies the service's position into the
 * seek bar and the current-time text. While playing, it reposts seekBarUpdater one second later,
 * so updates stop on their own once playback stops.
 */
package nl.welnofen.singers;

final class PlaybackProgressUpdater implements Runnable {

    PlaybackProgressUpdater(Audio29508 host)
    {
        audio = host;
    }

    @Override
    public final void run()
    {
        if (audio.audioService != null)
        {
            if (audio.seekBar != null)
            {
                int currentPositionMillis = audio.audioService.getPosition();
                // A position of -1 still reaches the seek bar, but the text shows 0:00 instead of
                // a formatted time.
                if (currentPositionMillis != -1)
                {
                    audio.seekBar.setProgress(currentPositionMillis);
                    audio.setCurrentTimeText(Audio29508.formatTime(currentPositionMillis));
                }
                else {
                    audio.seekBar.setProgress(currentPositionMillis);
                    audio.setCurrentTimeText("0:00");
                }

                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekBarUpdater, 1000);
                }
            }
            else
            {
                // With a service but no seek bar, flagOnPosition runs instead and nothing is
                // rescheduled.
                Audio29508.flagOnPosition();
            }
        }
    }

    final Audio29508 audio;
}
