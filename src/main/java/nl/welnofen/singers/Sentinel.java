package nl.welnofen.singers;

/**
 * The shared instance is SentinelHolder.instance; the byte argument only selects a constructor.
 */
public final class Sentinel {
    private Sentinel() {}

    // Lets the holder class create the single instance.
    Sentinel(final byte ignored) {
        this();
    }
}
