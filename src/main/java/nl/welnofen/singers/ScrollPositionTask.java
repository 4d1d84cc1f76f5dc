package nl.welnofen.singers;

import android.widget.ScrollView;

/**
 * Task to scroll the view back to the stored vertical position;
 */
final class ScrollPositionTask implements Runnable {
    final Audio29483 audio;
    final ScrollView view;

    ScrollPositionTask(Audio29483 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        // scrollY is read when the task runs, not when it is created, so the latest stored
        // position is used.
        this.view.scrollTo(0, this.audio.scrollY);
    }
}
