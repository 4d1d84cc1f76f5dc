/*
 * A self-reposting runnable on a main-looper handler drives the ticks. The running flag gates it:
 * start posts it only when stopped, and stop clears the flag and removes any pending post.
 */
package nl.welnofen.singers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's blink callback every half second on the main thread, from start until stop:
 * the elapsed time blinks while playback is paused.
 */
public final class ProgressTicker {
	private static final long BLINK_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable callback;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The flag is rechecked here so that a tick still running once stop was called neither
			// calls back nor reposts.
			if (running) {
				callback.run();
				handler.postDelayed(this, BLINK_MILLIS);
			}
		}
	};

	public ProgressTicker(Runnable callback) {
		this.callback = callback;
	}

	/**
	 * For a listener that takes the blink phase: shown on the first tick, hidden on the next, and
	 * so on.
	 */
	public ProgressTicker(final ProgressTickListener listener) {
		this(new Runnable() {
			private boolean visible;

			@Override
			public void run() {
				visible = !visible;
				listener.onTick(visible);
			}
		});
	}

	public void start() {
		if (!running) {
			running = true;
			// The first tick runs right away rather than after 500 ms.
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
