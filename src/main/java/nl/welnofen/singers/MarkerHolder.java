/*
 * Creates one shared Marker when this class is first initialized.
 */
package nl.welnofen.singers;

final class MarkerHolder {
    public static final Marker instance = new Marker((byte) 0);
}
