/*
 * Relays user drags on the seek bar to the Audio29513 host and ignores programmatic progress
 * changes. The service seeks only while the host's playlist is active, but the time label follows
 * the drag whenever a service exists.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    SeekListener(Audio29513 host)
    {
        audio = host;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean isDragging)
    {
        if (isDragging && audio.audioService != null)
        {
            if (audio.isPlaylistActive())
            {
                audio.audioService.seekTo(progress);
            }
            audio.setTimeCurrent(Audio29513.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    final Audio29513 audio;
}
