package nl.welnofen.singers;

/**
 * The shared instance is MarkerHolder.instance; the byte argument only selects a constructor.
 */
public final class Marker {
    private Marker() {}

    // Lets the holder class create the single instance.
    Marker(final byte ignored) {
        this();
    }
}
