/*
 * Makes the current time view blink. Each run shows the view when pendingRefresh is true and
 * otherwise hides it with INVISIBLE, which keeps its layout space. It then flips pendingRefresh.
 */
package nl.welnofen.singers;

final class BlinkRunnable4 implements Runnable {
    final Audio29514 audioActivity;

    BlinkRunnable4(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void run() {
        boolean z = false;
        // With no time view, nothing changes and the flag is not flipped.
        if (this.audioActivity.currentTimeView != null) {
            if (this.audioActivity.pendingRefresh) {
                this.audioActivity.currentTimeView.setVisibility(0);
            } else {
                this.audioActivity.currentTimeView.setVisibility(4);
            }
            Audio29514 audio29514 = this.audioActivity;
            if (!this.audioActivity.pendingRefresh) {
                z = true;
            }
            audio29514.pendingRefresh = z;
        }
    }
}
