/*
 * Handles user drags on Audio29515's seek bar: it seeks the audio service only while
 * isPlayingPlaylist holds, and in either case shows the new position as formatted time.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class AltProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio29515 audioActivity;

    AltProgressSeekListener(Audio29515 audio29515) {
        this.audioActivity = audio29515;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Progress set from code arrives with z false and is ignored, as is any change made while
        // no service is bound.
        if (z && this.audioActivity.audioService != null) {
            if (this.audioActivity.isPlayingPlaylist()) {
                this.audioActivity.audioService.seekTo(i);
            }
            this.audioActivity.setTimeCurrent(Audio29515.formatTime(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
