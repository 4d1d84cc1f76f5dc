/*
 * Posted to a ScrollView, it restores the screen's saved scrollY, reading the value when it runs
 * rather than when it is built.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

/**
 * Task to scroll the track-info view back to the stored vertical position;
 */
final class ScrollPositionTaskB implements Runnable {
    final Audio29487 audio;
    final ScrollView view;

    ScrollPositionTaskB(Audio29487 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.audio.scrollY);
    }
}
