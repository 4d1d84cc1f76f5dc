/*
 * Applies user drags on the seek bar. Whenever the audio service is bound, the time text follows
 * the thumb, but the service seeks only while isPlaybackActive is true. Changes made by code, and
 * the touch start and stop events, are ignored.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio29477 audio;
    SeekBarListener(final Audio29477 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean fromUser) {
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlaybackActive()) {
                this.audio.audioService.seekTo(n);
            }
            this.audio.setCurrentTimeText(Audio29477.formatTime(n));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
