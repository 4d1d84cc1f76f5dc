/*
 * Lets a track-info load be stopped without naming its concrete task type.
 */
package nl.welnofen.singers;

/**
 * A track-info load that can be stopped; AsyncTask.cancel(boolean) satisfies it.
 */
public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
