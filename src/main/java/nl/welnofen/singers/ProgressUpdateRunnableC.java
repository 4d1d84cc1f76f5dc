/*
 * Copies the player's position into the seek bar and time label of Audio29531. It reposts
 * positionUpdater every 1000 ms while the service reports playing, so the cycle ends when playback
 * stops.
 */
package nl.welnofen.singers;

final class ProgressUpdateRunnableC implements Runnable
{
    final Audio29531 activity;

    ProgressUpdateRunnableC(final Audio29531 enclosing)
    {
        this.activity = enclosing;
    }

    public final void run()
    {
        if (null != this.activity.audioService)
        {
            if (null != this.activity.seekBar)
            {
                final int position = this.activity.audioService.getPosition();

                // For -1 the seek bar still gets -1, but the label shows 0:00 rather than a
                // formatted -1.
                if (position != -1)
                {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(Audio29531.formatTime(position));
                }
                else
                {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText("0:00");
                }

                if (this.activity.audioService.isPlaying())
                    this.activity.seekBar.postDelayed(this.activity.positionUpdater, 1000);
            }
            else
                Audio29531.flagOnPosition();
        }
    }
}
