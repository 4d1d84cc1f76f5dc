/*
 * Runnable that starts an animation on a view later. It holds the view only through a weak
 * reference, so a pending post does not keep the view alive. It does nothing once the view is
 * collected or its visibility is 8.
 */
package nl.welnofen.singers;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = (View)this.viewRef.get();
        final Animation animation = this.animation;
        if (view != null && animation != null && view.getVisibility() != 8) {
            view.startAnimation(animation);
        }
    }
}
