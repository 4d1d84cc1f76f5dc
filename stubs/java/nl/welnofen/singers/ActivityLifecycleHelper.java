/*
 * The lifecycle callbacks have empty bodies. execute runs the request on the caller's thread
 * before returning, and setup stops at the first handler whose checks and prepareView all succeed.
 */
package nl.welnofen.singers;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad, analytics and push lifecycle hooks that the screens report to. It shows
 * and sends nothing. What the app itself needs stays real: execute runs the launch request, and
 * setup offers the content layout to the app's view handlers, which all decline.
 */
public final class ActivityLifecycleHelper {
    private static final ActionHandler[] HANDLERS = {
        new NoopHandlerOne(), new NoopHandlerTwo(), new NoopHandlerThree(),
        new NoopHandlerFour(), new NoopHandlerFive()
    };

    private ActivityLifecycleHelper() {}

    public static void init() {}

    public static void execute(Activity activity, LaunchRequest request) {
        request.run();
    }

    /**
     * Offers the content layout to the first active handler that can show in it.
     */
    public static void setup(Activity activity, LinearLayout contentLayout) {
        if (contentLayout == null) {
            return;
        }
        for (ActionHandler handler : HANDLERS) {
            if (handler.isActive() && handler.canShow(activity, contentLayout)
                    && handler.prepareView(activity, contentLayout, new ViewState())) {
                return;
            }
        }
    }

    public static void onStart(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static void onDestroy(Activity activity) {}

    public static void onBackPressed(Activity activity) {}

    public static void onRestart() {}
}
