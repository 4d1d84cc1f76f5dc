/*
 * check returns at once with nothing done.
 */
package nl.welnofen.singers;

/**
 * Stand-in for the analytics settings that the About dialog consults. Nothing is collected.
 */
public final class AnalyticsSettings {
    private AnalyticsSettings() {}

    public static void check() {}
}
