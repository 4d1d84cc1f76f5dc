/*
 * The list shows the playlist_screens strings as plain one-line rows, and a tap passes the tapped
 * string to ActivityLauncher.launchByName as both of its name arguments.
 */
package nl.welnofen.singers;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: lists the playlist screens and opens the tapped one.
 */
public class LauncherActivity extends SherlockListActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.playlist_screens)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The adapter's items are the array's strings, so the cast holds.
		String name = (String) l.getItemAtPosition(position);
		ActivityLauncher.launchByName(this, name, name);
	}
}
