/*
 * Drives the activity's current-time blink, using its metadataEnabled field as the blink phase.
 * Each run reads the field to pick visible or invisible and then inverts it. While currentTimeView
 * is null, nothing changes.
 */
package nl.welnofen.singers;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio29477 activity;
    BlinkRunnable(Audio29477 activity) {
        this.activity = activity;
    }

    // Toggles the view's visibility on each run so that it blinks.
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.metadataEnabled) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.metadataEnabled = !activity.metadataEnabled;
        }
    }
}
