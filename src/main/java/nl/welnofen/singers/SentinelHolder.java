/*
 * Creates one shared Sentinel when this class is first initialized.
 */
package nl.welnofen.singers;

final class SentinelHolder {
    public static final Sentinel instance = new Sentinel((byte) 0);
}
