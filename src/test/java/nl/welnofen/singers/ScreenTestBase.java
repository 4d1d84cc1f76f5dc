/*
 * Subclasses set host before calling open; open fills controller and screen, and
 * rotateRestoringDialog replaces screen with the recreated one. Each instance helper makes one
 * user move and then calls host.run(), so assertions see the state once the host has settled; only
 * the static contextItem runs nothing afterwards. The readers go straight to views, the latest
 * dialog and the next started activity.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * What the test of a playlist screen does to the screen, as its user would, and reads back from it:
 * the host behind it, the screen and its controller, clicks, taps on rows, options and context menu
 * items, and the text that the screen, its latest dialog and what it shares show. Every move lets
 * the host run after it. After each test the host is closed and the host's retriever forgets the
 * data source transform a test set.
 */
public abstract class ScreenTestBase<A extends ListActivity> {
	/**
	 * Must be set before open, and close calls it after every test, so it may not be null by then.
	 */
	AndroidHost host;
	ActivityController<A> controller;
	A screen;

	@After
	public void close() {
		host.close();
		// DataSource keeps its transform in static state, so resetting it stops one test's
		// transform from reaching the next test.
		DataSource.reset();
	}

	/**
	 * Opens the screen from the launcher, as AndroidHost.open does.
	 */
	void open(Class<A> type) {
		controller = host.open(type);
		screen = controller.get();
	}

	AudioService service() {
		return host.service(AudioService.class);
	}

	AudioCacheService cacheService() {
		return host.service(AudioCacheService.class);
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	void tap(int row) {
		shadowOf(screen.getListView()).performItemClick(row);
		host.run();
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	void contextItem(int row, int group) {
		contextItem(screen, row, group);
		host.run();
	}

	/**
	 * Long-presses a row and picks the context item of the group, through the menu the screen's own
	 * onCreateContextMenu builds for the row; runs nothing after.
	 */
	static void contextItem(Activity screen, int row, int group) {
		// A real context menu is built, so the items the screen adds in onCreateContextMenu, with
		// their groups, are the ones searched.
		ContextMenu menu = new ContextMenuBuilder(screen);
		View list = screen.findViewById(android.R.id.list);
		// The menu info gives the row as both the position and the id.
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The first item of the group is picked, and the search ends there.
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context item of group " + group);
	}

	/**
	 * Hands the screen the context item of the group for a row as its menu adds it (the row as the
	 * item's id), without building the menu.
	 */
	void contextItemSelected(int row, int group) {
		// The row becomes the item's id, in the way the screen's menu adds it.
		screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, ""));
		host.run();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of a row of a dialog, null while the row is hidden. */
	static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Both INVISIBLE and GONE count as hidden and give null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The text of a row of the latest dialog, null while the row is hidden. */
	static String dialogText(int id) {
		return text(ShadowDialog.getLatestDialog(), id);
	}

	/** The text of the next activity the screen started: what it shares. */
	String sharedText() {
		// getNextStartedActivity takes the intent off the queue, so a second call returns the
		// activity started after it.
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Rotates the screen while a managed dialog is up, then gives it back the way Android restores
	 * one, before the recreated screen has heard from anything it started: created again and
	 * prepared (the host only prepares a dialog that is shown anew).
	 */
	void rotateRestoringDialog(int id) throws Exception {
		controller.recreate();
		screen = controller.get();
		// onCreateDialog and onPrepareDialog are protected in Activity, so they are reached
		// through reflection and made accessible.
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
		create.setAccessible(true);
		prepare.setAccessible(true);
		// The dialog that onCreateDialog returns goes straight into onPrepareDialog, both with a
		// null bundle, before the host runs anything.
		prepare.invoke(screen, id, create.invoke(screen, id, null), null);
		host.run();
	}

	/**
	 * Closes the track-info dialog with its OK button; then the screen must no longer count it as
	 * shown (the flag that showing reads). The host prepares a managed dialog only when it creates
	 * it (Android does on every show), so the closed one is dropped as well.
	 */
	void closeTrackInfo(BooleanSupplier showing) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		assertFalse(showing.getAsBoolean());
		screen.removeDialog(2);
	}
}
