/*
 * Progress loop for an Audio29513 host. Each run writes the service position to the seek bar and
 * the timeCurrent text, and reposts progressUpdater after 1000 ms only while playing.
 */
package nl.welnofen.singers;

final class ProgressTickTask implements Runnable {

    ProgressTickTask(Audio29513 host)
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
                int position = audio.audioService.getPosition();
                // -1 is passed to the seek bar unchanged, while the text reads 0:00.
                if (position != -1)
                {
                    audio.seekBar.setProgress(position);
                    audio.setTimeCurrent(Audio29513.formatTime(position));
                }
                else {
                    audio.seekBar.setProgress(position);
                    audio.setTimeCurrent("0:00");
                }
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
                }
            }
            else
            {
                // Without a seek bar, refreshProgress is called and the loop is not rescheduled.
                Audio29513.refreshProgress();
            }
        }
    }

    final Audio29513 audio;
}
