/*
 * Each run switches timeCurrentView between visible and invisible, using hasPendingUpdate as the
 * phase and inverting it afterwards; while the view is null, neither the view nor the flag
 * changes.
 */
package nl.welnofen.singers;

import android.view.View;

final class BlinkTask implements Runnable {

    BlinkTask(Audio29513 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        if (audio.timeCurrentView != null)
        {
            if (audio.hasPendingUpdate) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            audio.hasPendingUpdate = !audio.hasPendingUpdate;
        }
    }

    final Audio29513 audio;
}
