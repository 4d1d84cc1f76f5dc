/*
 * Turns user drags on an Audio29487 seek bar into seeks on its audio service, and shows the
 * dragged time as progress text. Progress changes made in code are ignored.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

/**
 * Listener for seek bar track change;
 */
final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
    final Audio29487 audio;

    SeekBarListener3(Audio29487 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // The fromUser test keeps the updater's own setProgress calls from being sent back to the
        // player as seeks.
        if(fromUser) {
            if(this.audio.audioService != null) {
                if(this.audio.canSeek()) {
                    this.audio.audioService.seekTo(progress);
                }
                // The text follows the thumb even when canSeek is false, so it can differ from the
                // real playback position.
                this.audio.setProgressText(Audio29487.formatTime(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
        //no activity
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
        //no activity
    }
}
