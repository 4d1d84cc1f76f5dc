/*
 * Each run sets the Audio29487 blinking view from the shared blinkVisible flag and then inverts
 * the flag. It does nothing without a view.
 */
package nl.welnofen.singers;

import android.view.View;

/**
 * A Runnable to toggle the visibility of the blinking view;
 */
final class BlinkRunnableB implements Runnable {
    final Audio29487 owner;

    BlinkRunnableB(Audio29487 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if(this.owner.blinkView != null) {
            if(this.owner.blinkVisible) {
                this.owner.blinkView.setVisibility(View.VISIBLE);
            }
            else {
                this.owner.blinkView.setVisibility(View.INVISIBLE);
            }
            // Inverting after applying means two runs give one full visible and invisible cycle.
            this.owner.blinkVisible = !this.owner.blinkVisible;
        }
    }
}
