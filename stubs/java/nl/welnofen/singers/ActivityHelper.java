/*
 * init ignores its activity and returns at once.
 */
package nl.welnofen.singers;

import android.app.Activity;

/**
 * Stand-in for the start-up hook (push notifications) that each screen calls in onCreate. It
 * installs nothing.
 */
public final class ActivityHelper {
    private ActivityHelper() {}

    public static void init(Activity activity) {}
}
