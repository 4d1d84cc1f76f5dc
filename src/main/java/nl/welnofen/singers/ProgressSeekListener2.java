/*
 * Forwards user drags of the seek bar to the audio service of Audio29530 and keeps the
 * elapsed-time label in step. Progress set from code and touch start or stop events are ignored.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class ProgressSeekListener2 implements SeekBar.OnSeekBarChangeListener
{
    final Audio29530 activity;

    ProgressSeekListener2(final Audio29530 enclosing)
    {
        this.activity = enclosing;
    }

    public final void onProgressChanged(final SeekBar view, final int progress, final boolean fromUser)
    {
        if (fromUser && null != this.activity.audioService)
        {
            // The label follows the thumb even when the playlist is inactive and no seek is sent,
            // so the shown time can differ from the player's position.
            if (this.activity.isPlaylistActive())
                this.activity.audioService.seekTo(progress);

            this.activity.setCurrentTimeText(Audio29530.formatTime(progress));
        }
    }

    public final void onStartTrackingTouch(final SeekBar view)
    {
    }

    public final void onStopTrackingTouch(final SeekBar view)
    {
    }
}
