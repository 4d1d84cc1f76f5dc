/*
 * Holds an activity and an intent from construction and, when run, starts that intent from that
 * activity unchanged; it may be run more than once.
 */
package nl.welnofen.singers;

import android.app.Activity;
import android.content.Intent;

/**
 * A request to start an activity from its owner, run by ActivityLifecycleHelper.execute.
 */
public final class LaunchRequest implements Runnable {
    private final Activity owner;
    private final Intent intent;

    public LaunchRequest(final Activity owner, final Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public final void run() {
        owner.startActivity(intent);
    }
}
