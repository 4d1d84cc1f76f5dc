/*
 * Toggles the host's current-time view on each run, so repeated runs make it blink. The phase is
 * kept in the host's pendingUpdate field, not in this runnable.
 */
package nl.welnofen.singers;

import android.view.View;

/**
 * Run by the ProgressTicker while playback is paused: each run shows or hides the current time,
 * so it blinks.
 */
final class BlinkRunnable6 implements Runnable {

    BlinkRunnable6(Audio29508 host)
    {
        audio = host;
    }

    @Override
    public final void run()
    {
        // pendingUpdate is the blink phase: true shows the time, false hides it (keeping its
        // space), then it flips. A time view not looked up yet is left alone.
        if (audio.currentTimeView != null)
        {
            if (audio.pendingUpdate)
            {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE, not GONE, keeps the layout still while the time blinks.
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.pendingUpdate = !audio.pendingUpdate;
        }
    }

    final Audio29508 audio;
}
