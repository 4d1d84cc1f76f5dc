/*
 * Passes the dragged progress straight to the service's seekTo and to formatTime for the time
 * text. Touch start and stop do nothing.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

/**
 * Seeks the player when the user drags the seek bar. Progress set by the updater arrives with
 * fromUser false and is ignored.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    SeekBarChangeListener(Audio29508 host)
    {
        audio = host;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // With no audio service on the host nothing happens, not even a change to the time text.
        if (fromUser && audio.audioService != null)
        {
            // Seeks only while the service plays this playlist, but the time text always follows
            // the thumb.
            if (audio.isPlayingThisPlaylist())
            {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(Audio29508.formatTime(progress));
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

    final Audio29508 audio;
}
