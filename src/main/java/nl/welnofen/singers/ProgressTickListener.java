/*
 * ProgressTicker wraps a listener in a runnable that flips the phase on every tick.
 */
package nl.welnofen.singers;

/**
 * Told of each tick of a ProgressTicker with the blink phase: true on the ticks that show the
 * time, false on those that hide it.
 */
public interface ProgressTickListener {
	void onTick(boolean visible);
}
