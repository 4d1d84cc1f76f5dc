/*
 * Runs a list-based player screen that hands its own playlist to AudioService whenever the user
 * starts playback. While the service holds a different playlist, prev and next only move the local
 * cursor. Package-visible fields act as shared state for helper classes: the receiver changes the
 * controls through setTrackTitle, updateSeekBar and the blink helpers. The track info flow starts
 * at a context menu choice that stores pendingItem. It continues through the progress dialog,
 * whose preparation starts a loader, and ends with applyTrackInfoOf posting the result to the main
 * thread. Shuffle and repeat modes live in shared preferences and are read again on every query.
 */
package nl.welnofen.singers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * List screen for the Audio29487 playlist, which is built from its resource arrays: it has no
 * feed, so its playlist manager is never asked. Play, pause, prev and next controls, shuffle and
 * repeat indicators, a context menu for each track (track info, ringtone, notification and alarm
 * sound, share) and an options menu (stop, share what is playing, shuffle, repeat, About). It binds
 * to AudioService in onStart and unbinds in onStop, with its receiver registered over the same
 * span; once the player is bound it binds AudioCacheService, until onDestroy. A list position is
 * the playlist index.
 */
public class Audio29487 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * The preferences file that holds PLAYLIST_MODE and REPEAT_MODE; getShuffleMode and
	 * getRepeatMode read it on every call rather than caching.
	 */
	private static final String AUDIO_PREFS_NAME = "nl.welnofen.singers.AudioActivity";
	/**
	 * Passed to PlaylistExpander.setId when onCreate builds the playlist.
	 */
	private static final String PLAYLIST_ID = "Audio29487/playlist_272975_266178_29487";

	// Define our rules for the Action Bar
	private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();

	/**
	 * Theme id taken in onCreate. It is used again in onStart for the action bar and in
	 * buildShareIntent for the app name.
	 */
	private int themeMode;
	/**
	 * Null until dialog 2 is first created; onSaveInstanceState checks it before reading the
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Built once in onCreate. A list position indexes into it, and canSeek compares it with the
	 * service's playlist.
	 */
	Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is saved as StatusText and compared with no_track by
	 * the receiver.
	 */
	String statusText;

	// When set, the first track plays once the player is bound; nothing sets it on this screen
	boolean restoreOnConnect;

	/**
	 * Restored from ShowingTrackInfo. Dialog 2 is filled, and its live scroll offset saved, only
	 * while this is true.
	 */
	boolean infoDialogShown;
	/**
	 * This and the following info fields are written by fillTrackInfo. They are saved and restored
	 * with the instance state and shown by onPrepareDialog, where a null or empty one hides its
	 * row.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoLocation;
	// Scroll offset of the track info dialog
	int scrollY;
	// The live stream whose status could not be read; it is not asked for again
	volatile String retryTag;

	// This handler is used to transfer runnables that are triggered by other threads to the 
	// main ui thread
	private final Handler mainHandler = new Handler();

	// While the track info is fetched, these hold the item and the task
	AudioItem pendingItem;
	/**
	 * The running info loader, set when dialog 3 is prepared. It is cleared by applyTrackInfoOf
	 * and cancelled in onDestroy.
	 */
	Cancellable infoTask;
	DownloadTask pendingTask;

	/**
	 * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
	 * and clears it.
	 */
	private Audio29487$AudioServiceReceiver audioServiceReceiver;
	// True while the audio service is bound
	boolean audioServiceBound;
	// Set as soon as bindService() is called, so we don't end up making two calls to it
	private boolean bindingRequested;
	/**
	 * Null until the player connection supplies it and again after onDestroy; every control checks
	 * it or canSeek before use.
	 */
	AudioService audioService;

	/**
	 * isCachedFile uses it to map a URI to a file path; while it is null, nothing counts as
	 * cached.
	 */
	AudioCacheService cacheService;
	// True while the cache service is bound
	boolean cacheServiceBound;
	/**
	 * At most one runs at a time: startCacheSyncTask cancels the previous task, and onStop cancels
	 * it too.
	 */
	private CacheSyncTaskB3 cacheSyncTask;

	// The elapsed time, which blinks while paused
	TextView blinkView;
	boolean blinkVisible;
	/**
	 * Looked up again by each updateSeekBar, because onStop clears it.
	 */
	SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the first showToast and reused afterwards.
	 */
	private Toast toast;

	/**
	 * The same connection object must be passed to bindService and to unbindService, so it is
	 * created once per activity.
	 */
	private ServiceConnection audioConnection = new PlayerServiceConnectionB(this);

	/**
	 * Bound from tryStartCacheService and unbound only in onDestroy, so the cache binding outlives
	 * onStop.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnectionB(this);

	/**
	 * Drives BlinkRunnableB while paused: startTimeBlink starts it and stopTimeBlink stops it.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnableB(this));

	/**
	 * Posted on the seek bar by updateSeekBar, 1000 ms ahead, while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdaterB(this);

	/**
	 * Static so that the receiver can format positions through the activity class.
	 */
	static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	/**
	 * Fills the track info of a live stream from its status: the stream title after a blank line
	 * under the item title, and in the comment, one per line, online or offline, current listeners
	 * and the limit, peak, max and bitrate. Without a status only the item title is shown. The
	 * location is the stream's address.
	 */
	static void fillTrackInfo(Audio29487 audio, AudioItem item, TrackMetadata metadata)
	{
		// The title starts as the item's own title; song text from the stream is appended below
		// it.
		audio.infoTitle = item.getTitle();
		audio.infoComment = "";
		// Compared by reference with the instance returned by empty(), which is treated like null,
		// so only the item title and empty comment remain.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				// Example: item title "A" and song title "B" give "A", two line separators, then
				// "B".
				audio.infoTitle += separator + separator + metadata.getSongTitle();
			}
			// Any non-zero status reads as online and zero as offline. Five lines follow, joined
			// by the line separator, with no trailing separator.
			audio.infoComment = (metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
					: audio.getString(R.string.metadata_status_offline)) + separator
					+ audio.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getListenerLimit())) + separator
					+ audio.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())) + separator
					+ audio.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())) + separator
					+ audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()));
		}
		// A stream has no artist, album or genre, so these rows are hidden when dialog 2 is
		// prepared.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		// The location row shows the stream URI itself.
		audio.infoLocation = item.getUri();
	}

	/**
	 * False when the cache service is not bound or the URI is null or empty. Otherwise the result
	 * depends on whether the cached file exists on disk right now.
	 */
	static boolean isCachedFile(Audio29487 audio, String uri)
	{
		// The short-circuit order means getFilePath is only called with a non-empty URI while the
		// cache service is set.
		return audio.cacheService != null && uri != null && uri.length() > 0
				&& new File(audio.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Clears the fetch state, then posts the result to the main thread, so it may be called from a
	 * worker thread.
	 */
	static void applyTrackInfoOf(Audio29487 audio, AudioItem item, TrackMetadata metadata)
	{
		// Cleared before the post, so an instance-state save made afterwards no longer stores the
		// item as pending.
		audio.infoTask = null;
		audio.pendingItem = null;
		// The task runs on the main thread, where views may be touched.
		audio.mainHandler.post(new PendingTrackTask(audio, item, metadata));
	}

	static boolean flagOnPosition()
	{
		return false;
	}

	/**
	 * False for null and for the stream whose status could not be read.
	 */
	static boolean hasNewHtmlOf(Audio29487 audio, String tag)
	{
		// Example: with retryTag "u", tag "u" gives false and tag "v" gives true; while retryTag
		// is null, every non-null tag gives true.
		return tag != null && !tag.equals(audio.retryTag);
	}

	/**
	 * Returns the value just set so a caller can use it inside an expression. The other clear
	 * helpers below do the same.
	 */
	static int resetTrackInfoScrollY(Audio29487 audio)
	{
		audio.scrollY = 0;
		return 0;
	}

	static boolean flagOnCacheEvent()
	{
		return false;
	}

	static AudioItem clearPendingItem(Audio29487 audio)
	{
		audio.pendingItem = null;
		return null;
	}

	static Cancellable clearTrackInfoTask(Audio29487 audio)
	{
		audio.infoTask = null;
		return null;
	}

	/**
	 * While the progress runs the time stops blinking and is made visible.
	 */
	static void stopTimeBlink(Audio29487 audio)
	{
		// Stopping the ticker alone could leave the time hidden mid-blink, so it is forced visible
		// afterwards.
		audio.progressTicker.stop();
		if (audio.blinkView != null)
		{
			audio.blinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called for the Paused state; stopTimeBlink undoes it.
	 */
	static void startTimeBlink(Audio29487 audio)
	{
		// Paused: the time blinks.
		audio.progressTicker.start();
	}

	static void playFirstTrack(Audio29487 audio)
	{
		// Index 0 of the playlist, which is its first track in the current order.
		audio.playTrack(0);
	}

	static boolean clearRestoreOnConnect(Audio29487 audio)
	{
		audio.restoreOnConnect = false;
		return false;
	}

	static DownloadTask clearPendingTask(Audio29487 audio)
	{
		audio.pendingTask = null;
		return null;
	}

	@Override
	public void onBackPressed()
	{
		// The helper sees the event before super, which may finish the activity.
		ActivityLifecycleHelper.onBackPressed(this);

		// Send the event up to the parent
		super.onBackPressed();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// The row position is the playlist index, so a tap starts that track at once.
		playTrack(position);
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Builds the share text for one item: its title, plus the URI if it is shareable; an item
	 * without a title gives its URI alone.
	 */
	private String buildListeningText(AudioItem item)
	{
		// The URI is the fallback, used as the whole text when the title is null or empty.
		String trackInfo = item.getUri();
		String title = item.getTitle();
		if (title != null && title.length() > 0)
		{
			trackInfo = title;
			// Example: title "T" with a shareable URI "u" gives "T u" inside the listening_to
			// text; without a shareable URI it gives just "T".
			if (item.hasShareableUri())
			{
				trackInfo += " " + item.getUri();
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Needs mounted external storage. Live streams are refused with a toast. TYPE_RINGTONE is
	 * refused on devices without phone service. Otherwise the item, its folder and the type are
	 * passed to SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType) 
	{
		// The item is looked up before any check, and the checks run in order: storage, live
		// stream, then phone service.
		AudioItem selectedItem = playlist.getItem(position);
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Something is wrong with the external media
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (selectedItem.getSource().isLiveStream())
		{
			// A live stream has no file to copy, so every sound type is refused for it.
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasPhoneService())
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Only the service does the work; this screen gets no result back.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", selectedItem);
			// Pass along the sub-folder
			intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			// The RingtoneManager type passes through unchanged, so the service knows which sound
			// to set.
			intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	/**
	 * Any type other than ringtone or notification gets the alarm label, as the default branch
	 * shows.
	 */
	private String getTypeLabel(int ringtoneType) 
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.alarm_sound);
		}
	}

	/**
	 * A single Toast is reused, so quick changes replace the text on screen instead of queueing
	 * more toasts.
	 */
	private void showToast(String message)
	{
		// The menu paths pass null, so a mode change from the options menu shows no toast.
		if (message != null)
		{
			if (toast == null)
			{
				// Created once with empty text; each call then replaces the text and shows it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when enabled is true and the service
	 * is playing this playlist.
	 */
	final void updatePlayPauseButtons(boolean enabled)
	{
		// Example: enabled is true but the service holds another playlist, so canSeek is false and
		// play stays visible.
		boolean play = enabled && canSeek();
		playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.play)
		{
			// Without a bound service the tap does nothing.
			if (audioService != null)
			{
				// The activity's playlist is given to the service before the play intent is sent.
				audioService.setPlaylist(playlist);
				// The service gets the playlist and is prepared before the start intent reaches
				// it, so it plays the list it was given.
				audioService.prepare();

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Uses the playlist's current index, which prev and next may have moved while the
				// service held another playlist.
				intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", playlist.getCurrentIndex());
				intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause only sends the action; the buttons change when the Paused broadcast
				// arrives.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev || id == R.id.next)
		{
			// While the service plays this playlist, prev and next go through the service.
			// Otherwise only the playlist cursor moves and the list is redrawn, with no playback.
			if (canSeek())
			{
				// The service moves to the track and its broadcasts update the screen.
				startService(new Intent(id == R.id.prev ? audioService.getPreviousAction()
						: audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (id == R.id.prev)
				{
					// Only the local cursor moves; a later play uses the new current index.
					playlist.previous();
				}
				else
				{
					playlist.next(AdvanceReason.MANUAL);
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
		}
		else if (id == R.id.indicator_shuffle_box)
		{
			// The stored mode is read back from preferences, so the toggle follows what was last
			// saved.
			if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
			{
				setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat_box)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step confirmed with a toast.
			switch (getRepeatMode())
			{
			case OFF:
				// The message passed here is shown as a toast by setRepeatMode.
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The item id holds the row from onCreateContextMenu, which is the playlist index, and the
	 * group id holds the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// The row was stored as the item id, so it is the playlist index.
		int position = item.getItemId();
		switch (item.getGroupId()) 
		{
		// Groups 1 to 3 map to the three RingtoneManager types that setRingtone checks and passes
		// on.
		case 1:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			return true;
		case 2:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			return true;
		case 3:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			return true;
		case 4:
			Intent share = new Intent(Intent.ACTION_SEND); 
			share.setType("text/plain");          
			share.putExtra(Intent.EXTRA_TEXT, buildListeningText(playlist.getItem(position)));
			startActivity(share);
			return true;
		// pendingItem must be set before showDialog, since the prepare step reads it.
		case 6:
			// The track info is fetched when the progress dialog is prepared
			pendingItem = playlist.getItem(position);
			showDialog(3);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Steps: layout, music controls, click listeners, theme, list and background, restore saved
	 * state, then the playlist from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The content view must be set before any findViewById call below.
		setContentView(R.layout.audio_list);

		// The controls layout is chosen at run time and inflated into the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// With NO_ID, the inflated controls keep their own ids.
		stub.setInflatedId(View.NO_ID);
		// After inflate the stub leaves the hierarchy, so the controls are found by their own ids.
		View inflated = stub.inflate();
		((TextView) inflated.findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));

		// Kept for updatePlayPauseButtons, which switches their visibility.
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		// One listener serves all six controls; onClick dispatches by view id.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box})
		{
			findViewById(id).setOnClickListener(this);
		}

		themeMode = ActionBarHelper.getThemeId(this);
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			// The third argument is the policy's answer for this activity.
			ActionBarHelper.configure(ab, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, ab, themeMode);
		}

		// Associate the list with the context menu
		registerForContextMenu(getListView());

		// Set background
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29487_background_image);
		// ARGB with alpha 0x7F, about half opaque, laid over the background image.
		findViewById(R.id.background_frosting).setBackgroundColor(0x7F333333);

		// Pull values out of the previous bundle
		if (savedInstanceState != null)
		{
			// Restored before the playlist is built, so the info dialog fields are ready if the
			// dialog is shown again.
			infoDialogShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			retryTag = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoGenre = savedInstanceState.getString("TrackInfoGenre");
			infoComment = savedInstanceState.getString("TrackInfoComment");
			infoLocation = savedInstanceState.getString("TrackInfoLocation");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title of null leaves the view as inflated and statusText null.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
		}

		// The shuffle and repeat modes come from preferences. The owner is this class's name.
		playlist = new PlaylistExpander(this).setId(PLAYLIST_ID).setTracks(this, 
				R.array.Audio29487_track_files, R.array.Audio29487_track_titles, 
				R.array.Audio29487_track_descriptions, R.array.Audio29487_track_types)
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName()).build();
		// The adapter shares the same playlist object, so a change to the current index shows
		// after notifyDataSetChanged.
		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29487));

		// Allow volume toggle keys to stay with the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);
	}

	/**
	 * The row is used as the item id. Items are offered under groups 6, 1 (with phone service
	 * only), 2, 3 and 4.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu info gives the row, which is also the playlist index.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		AudioItem selectedItem = playlist.getItem(position);
		// For a null item, only what super added stays in the menu.
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.getTitle());
			// Every entry carries the row as its item id, and the group id selects the action in
			// onContextItemSelected.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			// Ringtones are only supported if we have a phone service
			if (hasPhoneService())
			{
				// Without phone service, TYPE_RINGTONE is never offered from the menu.
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog ids: 0 is the about box, 2 the track info, 3 the progress shown while track info
	 * loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Dialog ids not handled here go to super.
		switch (id)
		{
		case 0:
			return AboutDialogFactory.createAboutDialog(this);

		case 2:
			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// One listener serves both the OK button and cancellation, so either exit runs the
			// same code.
			DialogCloseListenerB closeListener = new DialogCloseListenerB(this);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, closeListener)
					.setOnCancelListener(closeListener)
					.create();

		case 3:
			// Indeterminate because the loaders report no progress, only a result.
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the dialog goes through this listener, which holds the activity.
			pd.setOnCancelListener(new CancelTaskListenerB(this));
			return pd;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The support inflater is used because the menu types come from ActionBarSherlock.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share intent is built from the state at the time the menu is created.
		ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
		provider.setShareHistoryFileName("share_history.xml");
		provider.setShareIntent(buildShareIntent());

		// The playlist cannot be expanded, so there is nothing to refresh
		menu.removeItem(R.id.refresh);

		// The default menu is inflated second, so its items follow this screen's items.
		inflater.inflate(R.menu.default_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a pending track info fetch, unbinds the cache service and releases the background
	 * image.
	 */
	@Override
	protected void onDestroy() 
	{
		// The helper runs before super, as in the other lifecycle methods here.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		// Cancelling stops a late result from reaching a destroyed activity through the task.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// With audioService null, canSeek is false, so any late broadcast is ignored.
		audioService = null;

		// The flag guards against unbinding a connection that never completed.
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Destroy the background image bitmap
		backgroundImage.setImageDrawable(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that handle the item leave this true, which stops further dispatch.
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.stop:
			// Like pause, stop only sends the action; the screen follows the Stopped broadcast.
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			break;

		// The shuffle items return false, so the event still reaches ActionBarHelper and super.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;

		// The repeat items report themselves handled, unlike the shuffle items.
		case R.id.repeat_mode_off:
			setRepeatMode(RepeatMode.OFF, null);
			break;

		case R.id.repeat_mode_single:
			setRepeatMode(RepeatMode.ONE_TRACK, null);
			break;

		case R.id.repeat_mode_all:
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
			break;

		// This screen has no current-track view to jump to, so it always only explains that.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			handled = false;
			break;
		}

		// ActionBarHelper is asked only when nothing here handled the item, and super only when
		// neither did.
		return handled || ActionBarHelper.handleOptionsItem(this, item) || 
				super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() 
	{
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
	}

	/**
	 * Dialog 2: fills each row from the fields, hiding the heading, line and text of an empty
	 * one; the genre takes the third row. Dialog 3: starts the fetch that suits the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// While the flag is false, dialog 2 is left as it was last prepared.
		if (id == 2 && infoDialogShown)
		{
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			// A null or empty title shows the track_has_no_title text.
			if (infoTitle != null && infoTitle.length() > 0)
			{
				title.setText(infoTitle);
			}
			else
			{
				title.setText(R.string.track_has_no_title);
			}
			showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
			// The genre fills the year row, whose heading was relabelled just above.
			showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
			// The comment, which holds the stream status lines, uses the shoutcast row; the
			// location uses the description row.
			showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
			showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoLocation);

			// Scroll back to where we were, once the dialog has been laid out
			ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posting delays the scroll until after layout; scrolling now would have no content
			// height to scroll in.
			sv.post(new ScrollPositionTaskB(this, sv));
		}
		else if (id == 3)
		{
			AudioItem selectedItem = pendingItem;
			// Null here, for example after a restore that saved no pending item, posts the error
			// task instead.
			if (selectedItem == null)
			{
				mainHandler.post(new TrackInfoErrorTaskB(this));
			}
			else if (selectedItem.getSource().isLiveStream())
			{
				// A stream whose status could not be read is not asked again; it gets empty
				// metadata at once.
				if (hasNewHtmlOf(this, selectedItem.getUri()))
				{
					// The loader gets the stream URI, and its handler receives the result for this
					// item.
					RingtoneLoader task = new RingtoneLoader(new TrackLoadHandlerB(this, selectedItem));
					infoTask = task;
					// Stored in infoTask first, so onDestroy can cancel the loader.
					task.execute(new String[] {selectedItem.getUri()});
				}
				else
				{
					applyTrackInfoOf(this, selectedItem, TrackMetadata.empty());
				}
			} 
			else if (selectedItem.isAsset())
			{
				// Assets are read through a file descriptor from the playlist's folder.
				MetadataLoader task = new MetadataLoader(new TrackInfoHandlerB(this, selectedItem));
				infoTask = task;
				try 
				{
					// Example: folder "f" and URI "t.wav" give "f/t.wav".
					AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + selectedItem.getUri());
					// The descriptor is handed to the loader, which runs off the main thread.
					task.execute(new AssetFileDescriptor[] {afd});
				} 
				catch (IOException e) 
				{
					// The task never starts; the dialog shows what the item itself tells.
					infoTask = null;
					pendingItem = null;
					// Both fields are cleared here, as in applyTrackInfoOf, before the post.
					mainHandler.post(new TrackInfoTaskB(this, selectedItem));
				}
			}
			else
			{
				// Any other item is read by URI.
				StreamInfoLoader task = new StreamInfoLoader(new TrackInfoHandlerB(this, selectedItem));
				infoTask = task;
				task.execute(new String[] {selectedItem.getUri()});
			}
		}
	}

	private void showInfoRow(int headingId, int lineId, int textId, String text)
	{
		// Null and empty both hide all three views of the row.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Order of sources: the service's now-playing text, unless it equals no_track, plus a
	 * shareable URI, but only when the service has a track. Next, the playlist's current item.
	 * Last, the app name.
	 */
	private Intent buildShareIntent() 
	{
		String trackInfo = "";
		// A track on the service takes priority, even when it belongs to another playlist.
		if (audioService != null && audioService.hasTrack())
		{
			// Example: now-playing text "X" gives listening_to with "X"; text equal to no_track
			// adds nothing.
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				trackInfo = getString(R.string.listening_to, title);
			}
			// The URI is appended after the title with a space, so it can stand alone when there
			// is no title.
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri())
			{
				// Example: no usable title and a shareable URI "u" give just "u", without the
				// listening_to wording.
				trackInfo += (trackInfo.length() > 0 ? " " : "") + audioItem.getUri();
			}
		}
		else if (playlist.getCurrentItem() != null)
		{
			// Without a service track, the local current item is described through
			// buildListeningText.
			trackInfo = buildListeningText(playlist.getCurrentItem());
		}

		// Empty here means neither source gave text, so the app name is shared instead.
		if (trackInfo.length() == 0)
		{
			trackInfo = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeMode));
		}

		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("text/plain");          
		share.putExtra(Intent.EXTRA_TEXT, trackInfo); 
		return share;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{   
		// The check follows the stored mode, not the playlist, so the two agree only through
		// setShuffleMode.
		SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
		shuffle.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL
				? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);

		SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
		// Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		switch (getRepeatMode())
		{
		case ONE_TRACK:
			repeat.findItem(R.id.repeat_mode_single).setChecked(true);
			break;
		case ALL_TRACKS:
			repeat.findItem(R.id.repeat_mode_all).setChecked(true);
			break;
		default:
			repeat.findItem(R.id.repeat_mode_off).setChecked(true);
			break;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reset timers
		ActivityLifecycleHelper.onRestart();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// super runs first, then this screen's keys are added to the same bundle.
		super.onSaveInstanceState(savedInstanceState);

		// Written only while a fetch is pending; onPrepareDialog then fetches again.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Saved even when null, which clears it again on restore.
		savedInstanceState.putString("LastBad7Html", retryTag);

		// The flag decides whether onPrepareDialog fills dialog 2 after recreation.
		savedInstanceState.putBoolean("ShowingTrackInfo", infoDialogShown);
		// The offset is read from the live dialog only while it is showing. Otherwise the last
		// stored value is saved.
		if (infoDialogShown && trackInfoView != null)
		{
			// The live offset is taken from the view, overwriting the stored one.
			scrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		savedInstanceState.putInt("TrackInfoScrollY", scrollY);
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoGenre", infoGenre);
		savedInstanceState.putString("TrackInfoComment", infoComment);
		savedInstanceState.putString("TrackInfoLocation", infoLocation);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		// The helper runs before the binding and the receiver are set up.
		ActivityLifecycleHelper.onStart(this);

		// The theme is applied again in case the action bar changed while stopped.
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeMode);

		// Bind to the AudioService
		if (!audioServiceBound && !bindingRequested)
		{
			// Set before bindService, so a second onStart before the connection completes does not
			// bind twice.
			bindingRequested = true;
			// The START action and player type 0 go with the bind intent.
			Intent intent = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
			intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Register to be notified when playback starts, stops, etc.
		if (audioServiceReceiver == null)
		{
			// The filter lists exactly the four actions that the receiver branches on.
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.ERROR");
			// The default category is added to the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// The receiver is given this activity, whose views it changes.
			audioServiceReceiver = new Audio29487$AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, filter);
		}

		// update the seek bar and its buttons, etc.
		updateSeekBar();
	}

	/**
	 * Cancels the cache-sync task, unbinds the player, unregisters the receiver and drops view
	 * references.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		// The task is cancelled because it works with the bound state of the screen.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after a completed connection. bindingRequested is reset so the next onStart
		// binds again.
		if (audioServiceBound)
		{
			// The same connection object as in bindService must be passed here.
			unbindService(audioConnection);
			audioServiceBound = false;
			bindingRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Make sure there are no cyclic references
		trackTitleView = null;
		// updateSeekBar and setTrackTitle look these views up again the next time they are needed.
		seekBar = null;

		// The helper runs last, after the bindings and the receiver are released.
		ActivityLifecycleHelper.onStop(this);
	}

	/**
	 * The service gets the playlist, is prepared, has auto-resume off, then receives the play
	 * intent for the position, which is the playlist index.
	 */
	private void playTrack(int position)
	{
		// Set even without a service, so a later play button press starts this track.
		playlist.setCurrentIndex(position);

		if (audioService != null)
		{
			// Same order as the play button: hand over the playlist, prepare, then send the
			// intent.
			audioService.setPlaylist(playlist);
			audioService.prepare();
			// Auto-resume is turned off for a track chosen from the list.
			audioService.setAutoResume(false);

			// Unlike the play button, this intent carries no player type extra.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The position is sent as the track index.
			intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", position);
			startService(intent);

			// Force the title to be reloaded
			trackTitleView = null;

			// Rebind in case the bind wasn't complete
			if (!audioServiceBound)
			{
				// The play intent itself is reused for binding.
				bindingRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				// Force the seekbar and time text to sync
				updateSeekBar();
			}
		}
	}

	/**
	 * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
	 * again, which CacheServiceConnectionB also starts when the binding completes.
	 */
	final void tryStartCacheService()
	{
		// Before the first bind, the sync task is left to the connection callback.
		if (!cacheServiceBound)
		{
			bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}
		else
		{
			startCacheSyncTask();
		}
	}

	final void startCacheSyncTask()
	{
		// Cancelling first keeps a single task running.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		// A fresh task is made each time, since a task object is executed only once.
		cacheSyncTask = new CacheSyncTaskB3(this);
		cacheSyncTask.execute();
	}

	final void onAudioServiceConnected()
	{
		// The first refresh after binding: canSeek may now be true, which enables the bar.
		updateSeekBar();
	}

	/**
	 * The seek bar is enabled only while the service plays this playlist, with its max set to the
	 * duration. A position or duration of -1 shows as 0:00. While playing, the next update is
	 * scheduled 1000 ms later.
	 */
	final void updateSeekBar()
	{
		// Looked up on every call because onStop clears the field; the receiver then uses the same
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Disabled but not reset, so a stale position may stay visible.
		if (!canSeek())
		{
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		// With no track, the bar goes to zero and the times are left as they were.
		if (audioService.hasTrack())
		{
			// The duration sets the bar's max, so positions use the same unit as the bar.
			int duration = audioService.getDuration();
			seekBar.setMax(duration);

			// Ensure up-to-date info regarding the title
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Example: position -1 gives progress 0 and the text "0:00".
			int position = audioService.getPosition();
			seekBar.setProgress(position != -1 ? position : 0);
			setProgressText(position != -1 ? formatTime(position) : "0:00");
			setTotalTimeText(duration != -1 ? formatTime(duration) : "0:00");

			// If already playing, keep the progress updated
			if (audioService.isPlaying())
			{
				// Scheduled only while playing; a paused or stopped service gets no periodic
				// update from here.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}
		// A new listener is attached on every call, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));

		// Show the appropriate button
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The UI playlist is updated first, then the service's playlist, which is shuffled only when
	 * it does not already have the UI playlist's order. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(PlaylistMode newMode, String message)
	{
		// The local playlist is shuffled on every switch to SHUFFLE, even if it was already
		// shuffled.
		playlist.setPlaylistMode(newMode);
		if (newMode == PlaylistMode.SHUFFLE)
		{
			playlist.shuffle();
		}

		// The service's playlist is changed only when the service has one.
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.setPlaylistMode(newMode);
			if (newMode == PlaylistMode.SHUFFLE && !audioPlaylist.deepEquals(playlist))
			{
				audioPlaylist.shuffle();
			}
		}

		((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(newMode == PlaylistMode.SHUFFLE
				? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);

		// commit writes at once, so the getters read the new mode immediately.
		getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE).edit()
				.putString("PLAYLIST_MODE", newMode.name()).commit();
		showToast(message);
	}

	final PlaylistMode getShuffleMode() 
	{
		// SEQUENTIAL is the default when nothing is stored. Enum.valueOf throws if the stored
		// string is not a constant name.
		return PlaylistMode.valueOf(getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE)
				.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	}

	/**
	 * The service is updated before the playlist, and the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode newMode, String message) 
	{
		// Without a service, only the local playlist, the icon and preferences change.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		// The same mode goes to the local playlist, which the next play hands to the service.
		playlist.setRepeatMode(newMode);

		int icon;
		switch (newMode)
		{
		case ONE_TRACK:
			icon = R.drawable.ic_indicator_repeat_one;
			break;
		case ALL_TRACKS:
			icon = R.drawable.ic_indicator_repeat_all;
			break;
		default:
			icon = R.drawable.ic_indicator_repeat_off;
			break;
		}
		((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(icon);

		// Stored like the shuffle mode, under its own key.
		getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", newMode.name()).commit();
		showToast(message);
	}

	final RepeatMode getRepeatMode()
	{
		// OFF is the default when nothing is stored.
		return RepeatMode.valueOf(getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	final void setProgressText(String s)
	{
		// Cached after the first lookup and never cleared in the shown code.
		if (blinkView == null)
		{
			blinkView = (TextView) findViewById(R.id.time_current);
		}
		blinkView.setText(s);
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		totalTimeView.setText(s);
	}

	/**
	 * statusText is recorded so that onCreate can restore the title.
	 */
	final void setTrackTitle(String s)
	{
		// Recorded before the view is touched, so the text is kept even while the view reference
		// is being reloaded.
		statusText = s;
		// Cleared by playTrack and onStop, so the next call looks the view up again.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		trackTitleView.setText(s);
	}

	/**
	 * True only when the service is bound and holds this playlist: then the bar seeks, the
	 * controls go through the service and its broadcasts are followed.
	 */
	final boolean canSeek() 
	{
		// isSamePlaylist decides whether the service's playlist counts as this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasPhoneService() 
	{
		// getPhoneType distinguishes devices with telephony from those without.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having phone service.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
