/*
 * Abstract contract for a view provider: it reports whether it is active, whether it can show in a
 * view, and its priority, and it fills a parent layout from a ViewState.
 */
package nl.welnofen.singers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A provider that may put its own view into a screen's content layout.
 */
public abstract class ActionHandler {
    protected abstract boolean isActive();

    protected abstract boolean canShow(Activity activity, View view);

    public abstract boolean prepareView(Activity activity, ViewGroup parent, ViewState state);

    protected abstract int getPriority();
}
