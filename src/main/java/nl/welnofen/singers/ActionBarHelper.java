/*
 * Static helpers that the playlist screens call from their lifecycle and menu callbacks: onCreate
 * reads the theme id and configures the bar, onStart shows the title again, and
 * onOptionsItemSelected falls back to handleOptionsItem for items the screen leaves unhandled. No
 * state is kept; each call acts only on the activity or bar it is given.
 */
package nl.welnofen.singers;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar of the playlist screens: the app has one theme (id 0), whose bar shows the app
 * name with home-as-up, and the items of the default options menu (home, About).
 */
public final class ActionBarHelper {
	/**
	 * Private, so the class offers only its static methods and is never instantiated.
	 */
	private ActionBarHelper() {}

	/**
	 * The theme in use; screens keep -1 until they have asked.
	 */
	public static int getThemeId(Context context) {
		return 0;
	}

	public static void configure(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void applyTheme(Activity activity, ActionBar actionBar, int theme) {
		actionBar.setTitle(getAppName(activity, theme));
	}

	/**
	 * Shows the title again when a screen comes to the front.
	 */
	public static void updateActionBar(ActionBar actionBar, int theme) {
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	public static String getAppName(Activity activity, int theme) {
		return activity.getString(R.string.app_name);
	}

	/**
	 * Home goes back to the screen list; About shows the about dialog (dialog 0).
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			activity.finish();
			return true;
		}
		if (id == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}

	/**
	 * The action bar of a screen, or null for an activity that has none.
	 */
	public static ActionBar getActionBar(Activity activity) {
		// Only SherlockListActivity screens get their support action bar; any other activity
		// yields null, so callers must check before using the result.
		return activity instanceof SherlockListActivity
				? ((SherlockListActivity) activity).getSupportActionBar() : null;
	}
}
