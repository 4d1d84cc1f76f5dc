/*
 * A static helper that holds no state; the private constructor keeps it from being instantiated.
 */
package nl.welnofen.singers;

import android.graphics.Color;

/**
 * Parses the colours that the screens give as text.
 */
public final class ColorParser {
	private ColorParser() {}

	/**
	 * "#rrggbb" or "#aarrggbb" (or a colour name) as a colour int; throws
	 * IllegalArgumentException for anything else.
	 */
	public static int parseColor(String color) {
		// Each call parses anew, and a bad string's exception reaches the caller.
		return Color.parseColor(color);
	}
}
