/*
 * A list screen for one fixed playlist that drives a bound audio service. It sends play, pause,
 * stop, previous and next requests to the service, and mirrors the service's state in a seek bar,
 * time labels, a title line and shuffle/repeat indicators. Long-pressing a track offers ringtone,
 * notification, alarm, share and track-info actions. The playlist is built directly from resource
 * arrays, or, when it is expandable, it is loaded or expanded by the playlist manager service, and
 * the broadcast that service sends installs the result. onStart binds the audio service and
 * registers three receivers; onStop saves the playlist, cancels the cache-sync task, unbinds and
 * unregisters. The receivers and helper runnables reach this activity through its package-visible
 * fields. Shuffle and repeat modes persist in a shared preferences file, and the list's scroll
 * position persists in the activity's own preferences.
 */
package nl.welnofen.singers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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

public class Audio29519 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Stays -1 until onCreate resolves the theme; the index also picks the app name used in share
	 * texts.
	 */
	int themeIndex = -1;
	/**
	 * Defaults to STREAM and is reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list this screen shows. It is package-visible so PlaylistManagerReceiver can replace it
	 * after a load or expansion, and it is null until that happens or onCreate builds it from the
	 * resource arrays.
	 */
	Playlist playlist;
	private Audio29519$AudioServiceReceiver audioReceiver;
	private Audio29519$SetRingtoneReceiver ringtoneReceiver;
	private Audio29519$PlaylistManagerReceiver playlistReceiver;
 	TextView currentTime;
	private TextView timeTotal;
	boolean connected;
	private Toast toast = null;
	/**
	 * onStop unbinds only while bound is true. bindRequested stops onStart from binding a second
	 * time while a bind is pending, and onStop clears both flags after unbinding.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	/**
	 * Null until the service is bound and again after onDestroy, so callers test it before each
	 * use.
	 */
	AudioService audioService;
	private static boolean started = true;

	private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();

	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * then shows the spinner. It is saved across recreation.
	 */
	private boolean progressStarted;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean refreshPending;
	/**
	 * Whether the playlist is built by the playlist manager instead of directly from resources;
	 * this gates the saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Added to a list position to get the playlist index for item clicks and context actions.
	 */
	private int itemOffset;
	/**
	 * Holds at most one running cache-sync task: each new start cancels the previous one, and
	 * onStop cancels it.
	 */
	private CacheSyncTask6 syncTask;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. The
	 * receiver compares it with the no-track string, and it is saved across recreation.
	 */
	String statusText;

/*
 * The list's scroll state, kept across recreation of the activity.
 *
 * See onRestoreInstanceState, onResume, and onSaveInstanceState.
 */
	private Parcelable listState;
	/**
	 * Null until the cache service is bound; context actions then fall back to sending intents to
	 * the cache service.
	 */
	AudioCacheService cacheService;
/*
 * Inflated anew each time the track info dialog is created.
 */
	private View trackInfoView;
/*
 * Set when the activity is being recreated for a configuration change.
 */
	private boolean configChanging;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and read back in
	 * onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The texts of the track info dialog (id 2). setTrackInfo fills them, onPrepareDialog shows
	 * each one only when it is non-empty, and all of them round-trip through the saved instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for dialog 3. It is saved under "GettingTrackInfo", so
	 * a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Whether the track info dialog is up; while it is, onCreate asks for a playlist load with a
	 * zero maximum age.
	 */
	boolean showingTrackInfo;
	DownloadTask downloadTask;
	/**
	 * When true, refreshList may start track 0 and then clears the flag.
	 */
	boolean refreshAfterLoad;
	/**
	 * The running info loader; onDestroy cancels it.
	 */
	Cancellable infoTask;
	/**
	 * Compared by isNewTrack and saved under "LastBad7Html"; volatile, so a read sees the latest
	 * write from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Created during construction on the main thread, so the runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	/**
	 * Each connection and runnable below is given this activity, and that is how it reaches the
	 * activity's fields.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnectionAlt(this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);
	/**
	 * Drives the blinking of the current time while playback is paused; the receivers start and
	 * stop it.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new ControlBlinkRunnableAlt(this));
	Runnable progressUpdater = new ProgressUpdateRunnableAlt(this);
	// True while the cache service is bound
	boolean cacheBound;
	// The blink phase of the current-time text: true shows it on the next tick, false hides it
	boolean pendingRestore;

	static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	/**
	 * The static helpers below let the helper classes reach the state of the activity. The clear
	 * helpers return the value just set.
	 */
	static boolean flagOnPosition()
	{
		return false;
	}

	static boolean flagOnCacheEvent()
	{
		return false;
	}

	static AudioItem clearPendingItem(Audio29519 audio)
	{
		audio.pendingItem = null;
		return null;
	}

	static Cancellable clearTrackInfoTask(Audio29519 audio)
	{
		audio.infoTask = null;
		return null;
	}

	static int resetTrackInfoScrollY(Audio29519 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static DownloadTask clearPendingTask(Audio29519 audio)
	{
		audio.downloadTask = null;
		return null;
	}

	/**
	 * Paused: the current time blinks.
	 */
	static void startTimeBlink(Audio29519 audio)
	{
		if (audio.progressTicker != null) {
			audio.progressTicker.start();
		}
	}

	static void playFirstTrack(Audio29519 audio)
	{
		audio.playItem(0);
	}

	static boolean clearInitialSelectionPending(Audio29519 audio)
	{
		audio.refreshAfterLoad = false;
		return false;
	}

	/**
	 * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
	 * again, which CacheServiceConnectionAlt also starts when the binding completes.
	 */
	final void tryStartCacheService()
	{
		if (!cacheBound) {
			bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
		}
		else {
			startPrefetchTask();
		}
	}

	/**
	 * Cancels any earlier task with interruption before starting a new one, so this activity runs
	 * at most one sync at a time.
	 */
	final void startPrefetchTask()
	{
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask6();
		syncTask.activity = this;
		syncTask.execute();
	}


	/**
	 * Builds the sharing text for one item from its title, artist, album, genre and shareable URI,
	 * then wraps it in the listening_to string.
	 */
	private String buildNowPlaying(final AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			nowPlayingText = audioItem.getTitle();
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				final String artist = audioItem.getArtist();
				final String album = audioItem.getAlbum();
				final String genre = audioItem.getGenre();
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveGenre = genre != null && genre.length() > 0;
				// Only the fields that are present go into the parentheses, separated by commas.
				// For example, title "Song", artist "A", no album and genre "G" give "Song (A,
				// G)".
				if (haveArtist || haveAlbum || haveGenre) {
					nowPlayingText += " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						if (haveGenre) {
							nowPlayingText += ", " + genre;
						}
					}
					else {
						if (haveAlbum) {
							nowPlayingText += album;
							if (haveGenre) {
								nowPlayingText += ", " + genre;
							}
						}
						else {
							if (haveGenre) {
								nowPlayingText += genre;
							}
						}
					}
					nowPlayingText += ")";
				}
				// When the item has a shareable URI it is appended after a space, so the example
				// becomes "Song (A, G) " followed by the URI.
				if (audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.getUri();
				}
			}
			else {
				// With no title the URI alone is used, or an empty string when the item has no
				// URI.
				nowPlayingText = audioItem.getUri();
				if (nowPlayingText == null || nowPlayingText.length() <= 0) {
					nowPlayingText = "";
				}
				else {
					nowPlayingText = audioItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream, and that a ringtone is only set on a
	 * phone. Each failed check shows a long toast; when all pass, SetRingtoneService is started
	 * with the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type)
	{
		final String externalStorage = "mounted";

		if (externalStorage.equals(Environment.getExternalStorageState())) {
			Playlist playlist = null;
			AudioItem audioItem = null;
			if (this.playlist != null) {
				playlist = this.playlist;
			}
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						Toast toast =
							Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
									getTypeName(type)), Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						// On a device with no phone radio only the ringtone type is refused;
						// notification and alarm sounds still go through.
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast toast =
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
						}
						else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							serviceIntent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				}
				else {
					Toast toast =
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast =
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
			}
		}
		else {
			Toast toast =
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist file no older than
	 * maxAgeMilliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("nl.welnofen.singers.Audio29519.PlaylistManager.action.LOAD", null, this, Audio29519_PlaylistManager.class);
		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29519_playlist.json");
		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

/**
 * Refresh the list view from the playlist.
 */
	void refreshList(ListView listView)
	{
		// The adapter is created on the first call; later calls only hand the current playlist to
		// the existing adapter.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29519));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
/*
 * Restore the list's previous position.
 */
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				// listTop is the pixel offset of the first row saved by savePlayerState, so the
				// list returns to the same partial scroll and not just the same row.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Starts track 0 when the service is playing, or when it is paused on a different
			// list; the flag is then cleared so this happens once per load.
			if (refreshAfterLoad && playlist != null && audioService != null) {
				boolean currentTrackIsInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPlaying() ||
						(audioService.isPaused() && !currentTrackIsInPlaylist)) {
					playItem(0);
				}
				refreshAfterLoad = false;
			}
		}
	}

	/**
	 * Fills the track info fields from the item and, when present, its Shoutcast metadata.
	 */
	void setTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		// The empty metadata is recognised by identity with TrackMetadata.empty(), which counts as
		// having no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// The song title goes two line separators below the item title, for example
				// "Radio", a blank line, then "Song".
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.getTitle();
			}
			// Builds the metadata section one line per fact: online when the status is non-zero
			// and offline otherwise, then current and limit listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getListenerLimit())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
				.toString();
		}
		else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		// The loader state is cleared before the runnable is posted, so a recreation after this
		// point no longer reports a fetch in progress.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new PlayItemRunnable(this, audioItem, metadata));
		}
	}

	void updateShuffleIndicator(final PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

/**
 * Applies the playlist mode to both playlists, stores it and shows the
 * message, if any, in a toast.
 *
 * @param newMode
 *            The new playlist mode.
 * @param message
 *            The text to show, or <code>null</code> for none.
 */
	private void setPlaylistMode(PlaylistMode newMode, String message)
	{
		// Shuffles the activity's list when switching to SHUFFLE, applies the mode to the
		// service's list, updates the indicator, stores the mode and shows the optional message.
		if (playlist != null) {
			playlist.setPlaylistMode(newMode);
			if (newMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(newMode);
			if (newMode == PlaylistMode.SHUFFLE) {
				// The service's list is shuffled only when it is not deepEquals to the activity's,
				// so a list equal to the one just shuffled is not shuffled a second time.
				if (playlist == null || !audioPlaylist.deepEquals(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		// getPlaylistMode reads back this same file and key; commit blocks until the write is
		// done.
		SharedPreferences sp = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(final RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

/**
 * Applies the repeat mode to the service and the playlist, stores it and
 * shows the message, if any, in a toast.
 *
 * @param newMode
 *            The new mode (one track, all tracks, or off).
 * @param message
 *            The text to show, or <code>null</code> for none.
 */
	private void setRepeatMode(RepeatMode newMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIndicator(newMode);
		SharedPreferences sp = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void setPlayControls(boolean isPlayVisible)
	{
		// A true argument means "playing": the pause button is shown and the play button hidden,
		// but only while this list is the one the service plays. A false argument, or an inactive
		// list, shows play and hides pause.
		isPlayVisible = isPlayVisible && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	boolean isNewTrack(String fileName)
	{
		// True for any non-null name other than lastBadHtml; null is never new.
		return fileName != null && !fileName.equals(lastBadHtml);
	}

	/**
	 * A URI counts as cached only when the cache service is bound and the file at its cache path
	 * exists.
	 */
	boolean isCachedFile(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	void playItem(int index)
	{
		// The current index is set before the service receives the list, so the service starts at
		// the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter must already be set, because it is dereferenced without a null check.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			// Auto-resume is turned off, then a play intent carrying the track index is sent to
			// the service's own class.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updateControls copy the service's
			// now-playing text into the title.
			trackTitleView = null;
			// Without a binding the same intent is used to bind, and the controls update once the
			// connection arrives; with a binding they update at once.
			if (!bound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	private void showToast(String text)
	{
		// One Toast instance is reused, so a new message replaces the shown text instead of
		// queueing behind it.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track and state when the service is playing from a matching list.
	 */
	void attachToService(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list. If the service's list is neither the
		// activity's current list nor the same playlist as the new one, the service is left
		// playing its own list untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only when it still points at the
					// service's current item; otherwise the item is looked up in the new list,
					// first as an object and then by URI. For example, a track at index 3 in the
					// old list that moved to index 5 is found at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state, so row drawing and saving
				// reflect what is actually playing.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	private String getTypeName(int type)
	{
		final String typeName;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	private TextView trackTitleView;

	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	final void setCurrentTime(String text) {
		if (currentTime == null) {
			currentTime = (TextView) findViewById(R.id.time_current);
		}
		if (currentTime != null) {
			currentTime.setText(text);
		}
	}

	final void expandPlaylist()
	{
		// Builds an empty playlist shell with this screen's id, its modes and its owner, and
		// publishes it as the manager's current list before starting EXPAND. The manager fills the
		// shell from the four resource arrays, saves it, and replies with PLAYLIST_EXPANDED.
		Intent intent = new Intent("nl.welnofen.singers.Audio29519.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29519_PlaylistManager.class);
		Playlist newPlaylist =
			(new PlaylistExpander(this).setId("Audio29519/playlist_272975_266178_29519")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(this.getPlaylistMode())
				.setRepeatMode(this.getRepeatMode())
				.setOwner(this.getClass().getName())
				.build());
		if (newPlaylist != null) {
			Audio29519_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29519_track_files);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29519_track_titles);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29519_track_descriptions);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29519_track_types);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29519_playlist.json");
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until PlaylistManagerReceiver hides it on EXPANDED or on an
			// ERROR_EXPANDING status.
			showRefreshProgress(); // show ActionBar spinner
		}
		else {
				Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
				toast.show();
				// When no shell can be built, the list is redrawn from the existing playlist.
				refreshList(getListView());
			}
	}

	final void setTrackTitle(String text) {
		// statusText is stored even when the view cannot be found yet, so the receivers'
		// comparisons and the saved state stay current.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final RepeatMode getRepeatMode()
	{
		// getString returns the OFF default for a missing key and valueOf never returns null, so
		// the fallbacks run only when getSharedPreferences returns null. A stored name that
		// RepeatMode does not know makes valueOf throw.
		RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			repeatMode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	final PlaylistMode getPlaylistMode()
	{
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default.
		PlaylistMode mode = null;
		SharedPreferences sp = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			mode = PlaylistMode.valueOf(sp.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else {
				if (audioService != null) {
					mode = audioService.getPlaylistMode();
				}
				else {
					mode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void savePlayerState()
	{
		// Stores the first visible row and its top offset, which refreshList restores. Also stores
		// the playlist's state and current index.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int listTop = firstView == null ? 0 : firstView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);
				ed.putInt("listTop", listTop);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	final boolean isPlaylistActive()
	{
		// True only when the service's list is the same playlist as the one shown; most controls
		// and receivers act only then.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager manager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE blocks
		// ringtones.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private Intent buildShareIntent()
	{
		String secondName;
		// With a loaded track, the service's now-playing text is used, with the no-track text
		// treated as empty, and the shareable URI is appended. Otherwise the text is built from
		// the playlist's current item.
		if (audioService != null && audioService.hasTrack()) {
			secondName = audioService.getNowPlayingText();
			if (secondName == null || secondName.length() <= 0 ||
					secondName.equals(getString(R.string.no_track))) {
				secondName = "";
			}
			else {
				secondName = getString(R.string.listening_to, secondName);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri()) {
				if (secondName.length() > 0) {
					secondName += " ";
				}
				secondName += audioItem.getUri();
			}
		}
		else {
			secondName = "";
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				secondName = buildNowPlaying(playlist.getCurrentItem());
			}
		}
		// An empty result falls back to "listening to" plus the app name.
		if (secondName.length() == 0) {
			secondName = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, secondName);
		return intent;
	}

	private void showRefreshProgress()
	{
		// When the menu item already exists the spinner appears at once; otherwise progressStarted
		// is set so onCreateOptionsMenu can show it later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		}
		else {
			progressStarted = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressStarted = false;
	}

	final void updateControls()
	{
		// The seek bar is looked up again on every call, because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is disabled while no service is bound or another list is playing.
			if (audioService == null || !isPlaylistActive()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The service's duration is the seek bar's maximum, so progress values are in
					// the same units as the service's positions.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 means unknown and shows as zero and "0:00"; a duration of
					// -1 is handled the same way.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// While playing, the next progress update runs one second later on the
						// seek bar's message queue.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
				setPlayControls(audioService.isPlaying());
			}
		}
	}
	SeekBar seekBar;

	final void savePlaylist() {
		// Publishes the playlist to the manager and asks it to save to the same JSON file that
		// requestPlaylistLoad reads.
		Intent intent = new Intent("nl.welnofen.singers.Audio29519.PlaylistManager.action.SAVE", null, this, Audio29519_PlaylistManager.class);
		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29519_playlist.json");
		// The static is set before startService so the manager sees this list when it handles the
		// SAVE.
		nl.welnofen.singers.Audio29519_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play always hands the shown list to the service first, so pressing play switches the
			// service to this list even when it was playing another.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						// The current index of the playlist is sent, or 0 when there is no
						// playlist.
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", index);
					intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While another list plays, previous and next only move this list's selection and
				// redraw it; playback is untouched.
				if (!isPlaylistActive()) {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast toast =
							Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.next) {
				if (!isPlaylistActive()) {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
					Toast toast =
						Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
				}
				}
				else {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, then back to OFF.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result;
		// onCreateContextMenu puts the list position in the item id and the action in the group
		// id. An id of -1 goes to the superclass.
		final int index = item.getItemId();
		if (index == -1) {
			result = super.onContextItemSelected(item);
		}
		else {
			result = true;
			// genIndex is the playlist index of the row that was long-pressed.
			final int genIndex = itemOffset + index;
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					setRingtone(genIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(genIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(genIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					AudioItem audioItem;
					Playlist playlist = null;
					if (this.playlist != null) {
						playlist = this.playlist;
					}
					if (playlist != null) {
						audioItem = playlist.getItem(genIndex);
						if (audioItem != null) {
							String textToShare = buildNowPlaying(audioItem);
							if (textToShare.length() == 0) {
								textToShare = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToShare);
						}
						else {
							Toast toast =
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast =
							Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 18: // Restart
				if (audioService != null && playlist != null) {
					boolean needsNotify;
					final boolean listIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the track currently playing from this list, playback jumps to the start
					// as well as the stored cache progress being reset.
					if (listIsPlaying && playlist.isCurrentIndex(genIndex)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(genIndex), 0);
						}
						needsNotify = true;
					}
					else {
						needsNotify = false;
						// For any other track only the stored progress is reset, and only when the
						// cache service is bound.
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(genIndex), 0);
							needsNotify = true;
						}
					}
					if (needsNotify) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete
				AudioItem audioItem;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(genIndex);
					if (audioItem != null) {
						String fileName = audioItem.getUri();
						// A bound cache service deletes directly; otherwise a DELETE intent
						// carries the URI to the cache service.
						if (this.cacheService != null) {
							cacheService.deleteFromCache(fileName);
						}
						else {
							Intent intent2 = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("nl.welnofen.singers.extra.FROM_URI", fileName);
							startService(intent2);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (this.playlist != null && cacheService != null) {
					audioItem = this.playlist.getItem(genIndex);
					if (audioItem != null) {
						String fileName = audioItem.getUri();
						cacheService.cancelDownload(fileName);
					}
				}
				break;
			case 12: // Download
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(genIndex);
					if (audioItem != null) {
						// Downloads are offered only for cacheable items that are not live
						// streams. The third argument and the AUTOPLAY extra are false here and
						// true in case 11, which also plays the track.
						if (audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
							String fileName = audioItem.getUri();
							if (this.cacheService != null) {
								cacheService.startDownload(fileName, false, false);
							}
							else {
								Intent intent2 = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("nl.welnofen.singers.extra.FROM_URI", fileName);
								intent2.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);
								startService(intent2);
							}
						}
					}
				}
				break;
			case 11: // Download and play
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(genIndex);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
							String fileName = audioItem.getUri();
							if (this.cacheService != null) {
								cacheService.startDownload(fileName, false, true);
							}
							else {
								Intent intent2 = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("nl.welnofen.singers.extra.FROM_URI", fileName);
								intent2.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);
								startService(intent2);
							}
						}
					}
				}
				break;
			case 14: // Play
				playItem(genIndex);
				break;
			case 15:
				playItem(genIndex);
				break;
			case 16: // Pause
				AudioService audioService2 = this.audioService;
				final Playlist playlist2 = this.playlist;
				if (audioService2 != null && playlist2 != null) {
					// Pause and stop act only on the row that is the current track of the list the
					// service plays; other rows are ignored.
					final boolean listIsPlaying = playlist2.isSamePlaylist(audioService2.getPlaylist());
					if (listIsPlaying && playlist2.isCurrentIndex(genIndex)) {
						audioService2.prepare();
						audioService2.setAutoResume(false);
						startService(new Intent(audioService2.getPauseAction(), null, this, audioService2.getClass()));
					}
				}
				break;
			case 17: // Stop
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (this.playlist.isCurrentIndex(genIndex)) {
							this.audioService.prepare();
							this.audioService.setAutoResume(false);
							startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
				}
				break;
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(genIndex);
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();
						// Remembers the item and opens dialog 3, whose onPrepareDialog starts the
						// loader.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		return result;
	}

/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Fills the stub with the music controls layout; View.NO_ID keeps the stub's own id off
		// the inflated view, and the stub is hidden when inflation returns nothing.
		ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			View playerControlsView = playerControlsStub.inflate();
			if (playerControlsView == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) playerControlsView.findViewById(R.id.track_title);
				if (titleView != null) {
					// A color string that cannot be parsed leaves the default title color.
					try {
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						/* Do nothing */
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		// Resolved only once, so a theme index already set is kept.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId((Context) this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configure(actionBar, false, homeAsUpPolicy.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29519_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		boolean trackInfoActive;
		// A saved bundle means recreation; the track-info state, title, spinner and refresh flags
		// all come back from it.
		if (savedInstanceState != null) {
			/*
			 * Restore the track info state saved in onSaveInstanceState.
			 */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastBadHtml;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info fetch also counts as track info being active.
			trackInfoActive = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
// Restore progress bar setting
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}
		refreshAfterLoad = false;
		// While the manager is not busy, an expandable list is loaded from the saved file, and any
		// other list is built straight from the resource arrays.
		if (!Audio29519_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio29519_track_types,
				R.array.Audio29519_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// 86400000 ms is 24 hours, so a saved list up to a day old is accepted. A maximum
				// age of 0 is used while track info is showing or pending.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else {
				playlist = new PlaylistExpander(this)
					.setId("Audio29519/playlist_272975_266178_29519")
					.setTracks(this,
						R.array.Audio29519_track_files,
						R.array.Audio29519_track_titles,
						R.array.Audio29519_track_descriptions,
						R.array.Audio29519_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlaylistMode(this.getPlaylistMode())
					.setRepeatMode(this.getRepeatMode())
					.setOwner(this.getClass().getName())
					.build();
				refreshList(listView);
			}
		}
		else {
			// While the manager is busy its broadcast will install the list. A fresh start only
			// works out whether a refresh item is needed, and a running expansion gets its
			// spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio29519_track_types,
					R.array.Audio29519_track_files);
				refreshPending = playlistExpandable;
			}
			if (Audio29519_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.setup(this, layout);
		ActivityHelper.init(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		// The same offset as in onContextItemSelected turns the row position into a playlist
		// index.
		final int index = info.position + itemOffset;
		Playlist playlist = null;
		if (this.playlist != null) {
			playlist = this.playlist;
		}
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				String title = audioItem.getTitle();
				menu.setHeaderTitle(title);
				// Each item carries the row position as its id, and its group id is the action
				// number handled in onContextItemSelected.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone action is offered only on phones, matching the check in setRingtone.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its fields.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new BusyFlagClickListener(this))
				.setOnCancelListener(new BusyFlagCancelListener(this))
				.create());
			break;
		case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// The cancel listener gets this activity, so cancelling the progress dialog can
				// reach its loader state.
				progress.setOnCancelListener(new CancelTaskCancelListener(this));
				break;
			}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider's intent is built once, when the menu is created, from the current
		// playback.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider =
					(ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed is shown now.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the info loader, drops the service reference, unbinds the cache service and
		// releases the background drawables.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// The audio service is not unbound here; onStop already did that.
		this.audioService = null;
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative index is ignored.
		final int index = itemOffset + position;
		if (index >= 0) {
			playItem(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId())
		{
		case R.id.stop:
			result = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.refresh:
			result = true;
			// The scroll position is saved before expanding, so refreshList can restore it when
			// EXPANDED arrives.
			savePlayerState();
			expandPlaylist();
			break;
		case R.id.share:
			result = true;
			startActivity(buildShareIntent());
			break;
		// The shuffle items leave result false, so they are also offered to ActionBarHelper and
		// the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				result = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				result = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				result = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
			}
			// This item is always consumed and shows the no-current-track toast.
			result = true;
			Toast toast =
				Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG);
			toast.show();
			break;
		default:
			break;
		}
		if (!result && ActionBarHelper.handleOptionsItem(this, item)) {
			result = true;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// Saves the scroll position and playlist state each time the screen leaves the foreground.
		savePlayerState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
  	// Dialog 2 shows the stored track info texts; dialog 3 starts fetching info for pendingItem.
  	if (id == 2) {
			// Each section's heading, divider line and text are shown only when its field is
			// non-empty, and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line); TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.VISIBLE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.GONE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}
						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.VISIBLE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.GONE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}
						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.VISIBLE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
/*
 * The ScrollView can only scroll once it has been laid out,
 * so post a runnable.
 */
								ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new ScrollToBottomRunnable(this, scrollView));
								}
							}
						}
						else {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.GONE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				else {
					// For an item that is not a live stream, asset files are read by
					// MetadataLoader and everything else by StreamInfoLoader; each loader reports
					// back through the callback.
					if (id == 3) {
						AudioItem audioItem = pendingItem;
						if (audioItem != null) {
							if (!audioItem.getSource().isLiveStream()) {
								pendingItem = audioItem;
								ItemInfoCallbackAlt callback =
									new ItemInfoCallbackAlt(this, audioItem);
								boolean isCached = audioItem.isAsset();
								if (!isCached) {
									StreamInfoLoader infoLoader =
										new StreamInfoLoader(callback);
									infoTask = infoLoader;
									String trackFileName = audioItem.getUri();
									infoLoader.execute(new String[] { trackFileName });
								}
								else {
									MetadataLoader metadataLoader =
										new MetadataLoader(callback);
									infoTask = metadataLoader;
									try {
										String fileName = audioItem.getUri();
										String folder = playlist != null ? playlist.getFolder() : null;
										// A non-empty playlist folder prefixes the asset path; for
										// example, folder "audio" and URI "a.mp3" open
										// "audio/a.mp3".
										if (folder != null && !"".equals(folder)) {
											fileName = folder + "/" + fileName;
										}
										AssetFileDescriptor afd = getAssets().openFd(fileName);
										metadataLoader.execute(new AssetFileDescriptor[] {afd});
									}
									catch (IOException e) {
										e.printStackTrace();
										// When the asset cannot be opened, the fetch state is
										// cleared and a runnable reports the failure on the main
										// thread.
										infoTask = null;
										pendingItem = null;
										if (handler != null) {
											handler.post(new InfoDialogRunnableAlt(this, audioItem));
										}
									}
								}
							}
							else {
								// A live stream is fetched again only when its URI differs from
								// lastBadHtml; otherwise the dialog shows it with empty metadata.
								if (isNewTrack(audioItem.getUri())) {
									pendingItem = audioItem;
									ItemLoadListenerAlt listener =
										new ItemLoadListenerAlt(this, audioItem);
									RingtoneLoader ringtoneLoader =
										new RingtoneLoader(listener);
									infoTask = ringtoneLoader;
									String uri = audioItem.getUri();
									ringtoneLoader.execute(new String[] { uri });
								}
								else {
									showTrackInfo(audioItem, TrackMetadata.empty());
								}
							}
						}
						else {
							// Without a pending item, an error runnable is posted instead.
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnableAlt(this));
							}
						}
					}
				}
			}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				boolean isShuffled = getPlaylistMode() != PlaylistMode.SEQUENTIAL;
				menuItem = subMenu.findItem(isShuffled ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode)
				{
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				menuItem = subMenu.findItem(repeatId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to a stopped screen, an expanded list is expanded again and a saved one is
		// loaded, accepting files up to 24 hours old.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio29519_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, when the adapter is in place and the list can take the state.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list state is applied once and then dropped.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the screen is being recreated for a configuration change; onPause clears the
		// flag.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Every key written here is read back in onCreate or onRestoreInstanceState under the same
		// name.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when there is neither a binding nor a pending request; the bind also starts
		// the service.
		if (!bound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
			intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when it is null, and onStop unregisters it
		// and sets it back to null, so a start never registers one twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio29519$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
			filter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio29519$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio29519$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls up to date with whatever the service holds right now.
		updateControls();
	}

	@Override
		protected void onStop() {
			super.onStop();

			// The list is saved unless the manager is already saving or expanding.
			if (playlistExpandable) {
				if (Audio29519_PlaylistManager.isSavingOrExpanding(this)) {
				}
				else {
					savePlaylist();
				}
			}
			if (syncTask != null) {
				syncTask.cancel(true);
				syncTask = null;
			}
			// Unbinds and clears both flags, so the next onStart binds again.
			if (bound) {
				unbindService(playerConnection);
				bound = false;
				bindRequested = false;
			}
			if (audioReceiver != null) {
				unregisterReceiver(audioReceiver);
				audioReceiver = null;
			}
			if (ringtoneReceiver != null) {
				unregisterReceiver(ringtoneReceiver);
				ringtoneReceiver = null;
			}
			if (playlistReceiver != null) {
				unregisterReceiver(playlistReceiver);
				playlistReceiver = null;
			}
			// Cached views are cleared so the next start looks them up again.
			trackTitleView = null;
			seekBar = null;
			hideRefreshProgress();
			ActivityLifecycleHelper.onStop(this);
		}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
