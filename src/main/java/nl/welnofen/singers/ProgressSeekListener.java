/*
 * Handles user drags on Audio29514's seek bar: it seeks the audio service only while
 * isPlayingPlaylistTrack holds, and always shows the new position as formatted time.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio29514 audioActivity;

    ProgressSeekListener(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Changes made by setProgress from code come with z false and are skipped, as are any
        // changes while no service is bound.
        if (z && this.audioActivity.audioService != null) {
            if (this.audioActivity.isPlayingPlaylistTrack()) {
                this.audioActivity.audioService.seekTo(i);
            }
            this.audioActivity.setCurrentTimeText(Audio29514.formatTime(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
