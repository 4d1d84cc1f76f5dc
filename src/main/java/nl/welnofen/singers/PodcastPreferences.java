/*
 * Reads player settings from the default shared preferences. The player type is stored by enum
 * name, so an unknown stored name makes valueOf throw IllegalArgumentException.
 */
package nl.welnofen.singers;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * The app's player preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Activity activity) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
