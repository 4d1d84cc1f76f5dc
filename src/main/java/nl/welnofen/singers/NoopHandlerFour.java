package nl.welnofen.singers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ActionHandler that never takes part. It reports itself inactive, never shows for any activity
 * or view, declines to prepare a view, and has priority 0.
 */
public final class NoopHandlerFour extends ActionHandler {
    @Override
    protected final boolean isActive() {
        return false;
    }
    @Override
    protected final boolean canShow(final Activity activity, final View view) {
        return false;
    }
    @Override
    public final boolean prepareView(final Activity activity, final ViewGroup parent, final ViewState state) { return false; }
    @Override
    protected final int getPriority() { return 0; }
}
