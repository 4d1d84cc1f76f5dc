/*
 * Runs a single-screen player for a playlist built from array resources: it lists the tracks,
 * binds to AudioService for playback and to AudioCacheService for downloads, and mirrors the
 * service's state in a seek bar, time labels, play and pause buttons, and shuffle and repeat
 * indicators. onStart binds the audio service and registers three broadcast receivers, and onStop
 * unregisters them and unbinds; the receivers call back into the package-private fields and static
 * helpers here. For an expandable playlist, loading, expansion and saving go to
 * Audio29477_PlaylistManager as intents, and its broadcasts hand the result back. Shuffle and
 * repeat modes persist in named shared preferences, and the list position persists in the
 * activity's own preferences.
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
import android.graphics.drawable.Drawable;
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

/**
 * Also the click listener for the transport buttons and the two mode indicators that onCreate
 * wires up.
 */
public class Audio29477 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * The same file name is sent with load, save and expand requests, so a saved playlist is the
	 * one a later load reads back.
	 */
	private static final String PLAYLIST_FILENAME = "Audio29477_playlist.json";
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
	 * getPreferences, which holds the list position.
	 */
	private static final String AUDIO_PREFS_NAME = "nl.welnofen.singers.AudioActivity";
	/**
	 * Id set on every playlist built here, in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio29477/playlist_272975_266178_29477";
	/**
	 * Copied into the five feature flags below; no code here reassigns it, so each flag starts
	 * true.
	 */
	private static boolean DEFAULT_ENABLED = true;

	// Define our rules for the Action Bar
	private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();

	//define if the playlist can be expanded when the expanded one is older than the threshold
	private boolean playlistExpandable;

	/**
	 * -1 means not resolved yet; onCreate fills it from ActionBarHelper.getThemeId only in that
	 * case.
	 */
	int themeMode = -1;
	/**
	 * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; null until
	 * that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Playlist shown by the list; replaced by loads and expansions and compared with the service's
	 * playlist to decide whether playback belongs to this screen.
	 */
	Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing and carried
	 * across recreation in the instance state.
	 */
	String statusText;
	/**
	 * Scroll state taken from the bundle in onRestoreInstanceState, applied once in onResume and
	 * then cleared.
	 */
	private Parcelable listState;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Refresh action item; null before onCreateOptionsMenu and whenever the menu has no refresh
	 * action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgressIndicator runs before the menu exists, so that onCreateOptionsMenu
	 * starts the spinner once the item is there.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;

	// flag for remembering if an initial selection of the first track is pending
	boolean initialSelectionPending;

	/**
	 * onPrepareDialog fills dialog 2 only while this is true; it is saved and restored with the
	 * instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Track info strings shown in dialog 2, filled by fillTrackInfo and saved across recreation;
	 * an empty or null value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState, restored in
	 * onCreate and zeroed by resetTrackInfoScrollY.
	 */
	int trackInfoScrollY;
	// Keeps track of the previous html we got, in order to prevent 
	// unnecessary requests
	volatile String lastBadHtml;

	// This handler is used to transfer runnables that are triggered by other threads to the 
	// main ui thread
	private final Handler mainHandler = new Handler();

	// When we're waiting for an AsyncTask or a ProgressDialog to complete, use these variables to 
	// pass info.
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, if any; onDestroy cancels it and applyTrackInfo clears it once the
	 * result is in.
	 */
	Cancellable trackInfoTask;
	/**
	 * Cleared by clearPendingTask.
	 */
	DownloadTask pendingTask;

	/**
	 * Feature switches for the context menu's ringtone, notification, alarm and share entries;
	 * each entry is offered in onCreateContextMenu and acted on in onContextItemSelected only
	 * while its flag is true.
	 */
	private boolean ringtoneEnabled 		= DEFAULT_ENABLED;
	private boolean notificationEnabled 	= DEFAULT_ENABLED;
	private boolean alarmEnabled 			= DEFAULT_ENABLED;
	private boolean shareEnabled			= DEFAULT_ENABLED;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring its
	 * ShareActionProvider.
	 */
	private boolean shareProviderEnabled	= DEFAULT_ENABLED;
	boolean metadataEnabled		= false;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	boolean showingDialog;

	/**
	 * Non-null only between registration in onStart and unregistration in onStop, which keeps the
	 * two calls paired.
	 */
	private Audio29477$AudioServiceReceiver audioServiceReceiver;
	// Boolean to remember if we have bound to the service or not
	boolean serviceConnected = false;
	// Boolean that's set immediately after bindService() is called,
	// so we don't end up making two calls to bindService().
	private boolean bindingRequested = false;
	// The audio service that communicates with the mediaPlayer
	AudioService audioService;

	// The audio cache service that does the caching 
	AudioCacheService cacheService;
	// True while the cache service is bound
	boolean started;

	/**
	 * Registered in onStart and unregistered and nulled in onStop, like the other two receivers.
	 */
	private Audio29477$SetRingtoneReceiver setRingtoneReceiver;

	// Receiver for information coming from the playlist manager service
	private Audio29477$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Holds at most one cache-sync task: startPrefetchTask cancels the old one first, and onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask prefetchTask;

	// Offset of the visible list relative to the playlist
	private int listOffset;

	/**
	 * Views looked up lazily by the setters; onStop nulls seekBar and trackTitleView, so later
	 * calls find them again.
	 */
	TextView currentTimeView;
	SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Its drawables are released and the reference dropped in onDestroy.
	 */
	private ImageView backgroundImage;
	/**
	 * Looked up lazily; updatePlayPauseButtons always shows one of the two buttons and hides the
	 * other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Rotation of the default display read in onCreate, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Audio connection is bound in onStart and playTrack and released in onStop; the cache
	 * connection is bound in tryStartCacheService and released in onDestroy.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new AudioCacheConnection(this);

	/**
	 * Blinks the elapsed time while paused; startTimeBlink starts it and stopTimeBlink stops it.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));

	/**
	 * Posted on the seek bar one second after updateSeekBar sees the service playing.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * Lets the playback receiver render POSITION_CHANGED positions in the same format that
	 * updateSeekBar uses.
	 */
	static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	/**
	 * Static bridges like this one give the receivers and helper classes access to private
	 * instance methods, passing the activity explicitly.
	 */
	static void refreshListOf(Audio29477 audio, ListView listView)
	{
		audio.refreshList(listView);
	}

	/**
	 * Fills the fields shown by dialog 2. Metadata counts as present only when it is non-null and
	 * is not the same reference as TrackMetadata.empty(), and then getSongTitle() must not be
	 * null. A non-empty stream title goes after a blank line: item title, separator, separator,
	 * stream title. The shoutcast text lists, one per line: online or offline, current listeners
	 * and the limit, peak, max and bitrate. Without metadata, only the item title is shown and the
	 * shoutcast text is empty.
	 */
	static void fillTrackInfo(Audio29477 audio, AudioItem item, TrackMetadata metadata)
	{
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				audio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			}
			else
			{
				audio.trackInfoTitle = item.getTitle();
			}
			// Five lines joined by the platform line separator; the counts are passed as Integer
			// arguments to the resource templates, which decide how they appear.
			audio.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
							: audio.getString(R.string.metadata_status_offline)).append(separator)
					.append(audio.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getListenerLimit()))).append(separator)
					.append(audio.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(separator)
					.append(audio.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(separator)
					.append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		}
		else
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// rows after this runs.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
	}

	static boolean flagOnPlaying()
	{
		return true;
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for that uri.
	 */
	static boolean isCachedFile(Audio29477 audio, String uri)
	{
		return audio.cacheService != null && uri != null && uri.length() > 0
				&& new File(audio.cacheService.getFilePath(uri)).exists();
	}

	static void applyTrackInfoOf(Audio29477 audio, AudioItem item, TrackMetadata metadata)
	{
		audio.applyTrackInfo(item, metadata);
	}

	// Hand the new playlist to the audio service, keeping its current track where possible
	static void syncServicePlaylist(Audio29477 audio, Playlist newPlaylist)
	{
		// Without a bound service or a playlist to hand over, nothing happens.
		if (audio.audioService != null && newPlaylist != null)
		{
			Playlist playerPlaylist = audio.audioService.getPlaylist();
			// When the service has no playlist yet, the new one is installed without any index
			// matching.
			if (playerPlaylist != null)
			{
				Playlist.checkState();
				// If the service already holds the activity's current playlist (sameAs), no index
				// is carried over and only the player state is copied.
				if (!playerPlaylist.sameAs(audio.playlist))
				{
					// A service holding an unrelated playlist is left alone: the method returns
					// before setPlaylist, so other playback is not replaced.
					if (!playerPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Starts from the service playlist's current index and keeps it only if that
					// slot holds the item the service is actually playing.
					int trackIndex = playerPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(playerPlaylist.getItem(trackIndex),
							audio.audioService.getCurrentItem()))
					{
						// Otherwise the playing item is searched in the new playlist, first with
						// indexOf and then by its uri; for example an item that was at index 4 and
						// sits at index 2 after expansion yields 2.
						AudioItem currentItem = audio.audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// as it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's PlayerState into the new playlist, so it reports the same
				// state that the service is in.
				newPlaylist.setPlayerState(audio.audioService.getState());
			}
			// prepare follows setPlaylist here, as it does at every other hand-over in this
			// activity.
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.prepare();
		}
	}

	static void updatePlayPauseButtonsOf(Audio29477 audio, boolean enabled)
	{
		audio.updatePlayPauseButtons(enabled);
	}

	static boolean flagOnPosition()
	{
		return false;
	}

	static boolean hasNewHtmlOf(Audio29477 audio, String html)
	{
		return audio.hasNewHtml(html);
	}

	static boolean flagOnNowPlaying()
	{
		return true;
	}

	/**
	 * The field and the return value are both 0, so a helper class can use the call as a value.
	 */
	static int resetTrackInfoScrollY(Audio29477 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static boolean flagOnCacheEvent()
	{
		return false;
	}

	/**
	 * Like the other clear helpers, nulls a field for the helper classes and returns that null.
	 */
	static AudioItem clearPendingItem(Audio29477 audio)
	{
		audio.pendingItem = null;
		return null;
	}

	static Cancellable clearTrackInfoTask(Audio29477 audio)
	{
		audio.trackInfoTask = null;
		return null;
	}

	/**
	 * Needs both the ticker and the time view. While the progress runs the time stops blinking
	 * and is made visible.
	 */
	static void stopTimeBlink(Audio29477 audio)
	{
		if (audio.progressTicker != null && audio.currentTimeView != null)
		{
			audio.progressTicker.stop();
			audio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike the receiver's Preparing branch, this looks the seek bar up again when onStop has
	 * cleared it, so a Stopped broadcast zeroes the bar whenever the view exists.
	 */
	static void resetSeekBar(Audio29477 audio)
	{
		if (audio.seekBar == null)
		{
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null)
		{
			audio.seekBar.setProgress(0);
		}
		// The time text is reset even when no seek bar is found.
		audio.setCurrentTimeText("0:00");
	}

	/**
	 * Unlike stopTimeBlink, this does not need the time view; without a ticker nothing happens.
	 */
	static void startTimeBlink(Audio29477 audio)
	{
		if (audio.progressTicker != null)
		{
			// Paused: the time blinks.
			audio.progressTicker.start();
		}
	}

	/**
	 * Redraws both indicators from the persisted modes, which getShuffleMode and getRepeatMode
	 * read from preferences.
	 */
	static void updateModeIndicators(Audio29477 audio)
	{
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio29477 audio)
	{
		audio.playTrack(0);
	}

	static boolean clearInitialSelectionPending(Audio29477 audio)
	{
		audio.initialSelectionPending = false;
		return false;
	}

	static DownloadTask clearPendingTask(Audio29477 audio)
	{
		audio.pendingTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * ActivityLifecycleHelper sees the back press before the default handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityLifecycleHelper.onBackPressed(this);

		// Send the event up to the parent
		super.onBackPressed();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{

		// List rows are relative to listOffset; with listOffset 3, tapping row 2 plays playlist
		// index 5. A negative result is ignored, but the superclass is still notified.
		int shiftedPosition = position + listOffset;
		if (shiftedPosition >= 0)
		{
			playTrack(shiftedPosition);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Builds the text for a single item: its title, then a parenthesized list of the non-empty
	 * album, year and shoutcast values, then the uri if shareable. For example, title A, album B
	 * and year 1999 give "A (B, 1999)". An untitled item falls back to its uri, and a null item
	 * gives an empty value. The result is always passed through the listening_to template.
	 */
	private String buildListeningText(AudioItem item)
	{
		String trackInfo = "";
		if (item != null)
		{
			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				trackInfo = title;
				String album = item.getAlbum();
				String year = item.getYear();
				String shoutcast = item.getShoutcast();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				// The parts are joined with ", " in the order album, year, shoutcast, using
				// whichever of them are present.
				if (hasAlbum || hasYear || hasShoutcast)
				{
					trackInfo += " (";
					if (hasAlbum)
					{
						trackInfo += album;
						if (hasYear)
						{
							trackInfo += ", " + year;
						}
						if (hasShoutcast)
						{
							trackInfo += ", " + shoutcast;
						}
					}
					else if (hasYear)
					{
						trackInfo += year;
						if (hasShoutcast)
						{
							trackInfo += ", " + shoutcast;
						}
					}
					else if (hasShoutcast)
					{
						trackInfo += shoutcast;
					}
					trackInfo += ")";
				}
				// Only titled items reach this check; the uri is appended after a space.
				if (item.hasShareableUri())
				{
					if (trackInfo.length() > 0)
					{
						trackInfo += " ";
					}
					trackInfo += item.getUri();
				}
			}
			else
			{
				// An untitled item shows its uri even when hasShareableUri is false.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					trackInfo = item.getUri();
				}
			}
		}
		String listeningTo = getString(R.string.listening_to, trackInfo);
		return listeningTo;
	}

	/**
	 * Checks in order before starting SetRingtoneService: external storage is mounted, a playlist
	 * and the item exist, the item is not a live stream, and the ringtone type has a phone
	 * service. Each failed check shows a long toast. The service reports its result by broadcast
	 * to SetRingtoneReceiver.
	 */
	private void setRingtone(int shiftedPosition, int ringtoneType) 
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media

			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(shiftedPosition))
				{
					selectedItem = playlist.getItem(shiftedPosition);
				}

				if (selectedItem != null)
				{
					// Check if it's a live stream
					if (selectedItem.getSource().isLiveStream()) 
					{
						// getTypeLabel names the sound kind in the message and throws
						// IllegalArgumentException for any type other than the three
						// RingtoneManager types it knows.
						String streamType = getTypeLabel(ringtoneType);

						Toast.makeText(this, getString
								(R.string.unable_to_set_live_stream,streamType),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// pass without it.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service gets the item itself, the playlist folder and the
							// ringtone type as extras.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", selectedItem);

							// Pass along the sub-folder (if any)
							intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", 
									playlist.getFolder());

							intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", 
									ringtoneType);

							// Launch the service
							startService(intent);
						}
					}
				}
				else
				{
					// Should never get here!
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Should never get here either!
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Something is wrong with the external media
			String streamType = getTypeLabel(ringtoneType);

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					streamType), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist file, passing maxAgeMillis as its
	 * maximum-age extra. The answer arrives at the playlist receiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("nl.welnofen.singers.Audio29477.PlaylistManager.action.LOAD", 
				null, this, Audio29477_PlaylistManager.class);

		// Save the output in a file in the 'files' folder
		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Creates the adapter on the first call; after that it only swaps the current playlist into
	 * the existing adapter. With a null list view it does nothing at all.
	 */
	private void refreshList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				// The list has not been set yet
				PlaylistAdapter adapter = 
						new PlaylistAdapter (this, playlist, R.layout.audio_list_row_audio29477);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the row index and pixel offset stored by saveListState; both default to 0
			// if nothing was stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// One-shot: if the service is waiting to start, or is stopped on a different playlist,
			// track 0 is played. The flag is cleared either way.
			if (initialSelectionPending && playlist != null && audioService != null)
			{
				boolean songIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStartPending() || (audioService.isStopped() && !songIsLoaded))
				{
					// open the first track
					playTrack(0);
				}
				initialSelectionPending = false;
			}

		}
	}

	/**
	 * Maps the three RingtoneManager types to label strings; any other value throws, so callers
	 * must pass one of those three.
	 */
	private String getTypeLabel(int ringtoneType) 
	{
		String streamType;
		switch (ringtoneType)
		{
		case  RingtoneManager.TYPE_RINGTONE:
			streamType = getString(R.string.ringtone);
			break;
		case  RingtoneManager.TYPE_NOTIFICATION:
			streamType = getString(R.string.notification_sound);
			break;
		case  RingtoneManager.TYPE_ALARM:
			streamType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return streamType;
	}

	/**
	 * True for any non-null value that differs from lastBadHtml. onPrepareDialog passes a stream
	 * uri here, so a uri equal to the recorded one skips the fetch and shows empty metadata.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private Toast toast	= null;

	/**
	 * One Toast is reused, and setText followed by show replaces its message, so quick mode
	 * changes don't stack several toasts; null or empty messages are ignored.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// Not yet initialized
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only when enabled is true and the service holds this activity's
	 * playlist; otherwise play is shown. Missing buttons are looked up lazily and skipped if the
	 * layout lacks them.
	 */
	private void updatePlayPauseButtons(boolean enabled)
	{
		boolean play = enabled && isPlaybackActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (play)
			{
				playButton.setVisibility(View.GONE);
			}
			else 
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (play)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else 
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches by view id; a null view or an unknown id does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands this activity's playlist to the service first, replacing
					// whatever it held, then starts at the playlist's current index, or at 0
					// without a playlist.
					audioService.setPlaylist(playlist);

					audioService.prepare();

					Intent intent = 
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);

					// Start it
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),  
							null, this,  audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),  
							null, this,  audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go to the service only when it holds this playlist. Otherwise the
				// playlist's own current index moves and the list redraws to show the new
				// selection, without starting playback.
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getPreviousAction(),  
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					//move to prev track under the hood
					playlist.previous();

					BaseAdapter listAd = (BaseAdapter) getListAdapter();
					if (listAd != null)
					{
						//just have the list view redrawn
						listAd.notifyDataSetChanged();
					}
				}

				else
				{
					// Should never get here either!
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getNextAction(),  
							null, this,   audioService.getClass()));
				}
				else if (playlist != null)
				{
					//just move to next track under the hood
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter listAd = (BaseAdapter) getListAdapter();
					if (listAd != null)
					{
						//just have the list view redrawn
						listAd.notifyDataSetChanged();
					}
				}
				else
				{
					// Should never get here either!
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL; each
				// change shows a toast.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(PlaylistMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlaylistMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,  
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the list row (set in onCreateContextMenu) and the group id picks the
	 * action. A row of -1 and any unknown group go to the superclass; every known group reports
	 * the item as handled, even when its flag or preconditions stop it.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();

		if (position != -1)
		{
			// Add the current offset to get the real position in the playlist
			int shiftedPosition = listOffset + position;
			switch (item.getGroupId()) 
			{
			case 1:
				// Each sound type acts only while its flag is on, matching onCreateContextMenu,
				// which leaves disabled entries out.
				if (ringtoneEnabled)
				{
					setRingtone(shiftedPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					setRingtone(shiftedPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					setRingtone(shiftedPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled)
				{
					//handle the share
					Intent share = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(shiftedPosition);
						if (selectedItem != null)
						{
							// Create a share intent
							String trackInfo = buildListeningText(selectedItem);
							// If the built text is empty, the share text names the app instead.
							if (trackInfo.length() == 0)
							{
								trackInfo = getString
										(R.string.listening_to, ActionBarHelper.getAppName(this, themeMode));
							}

							share = new Intent(Intent.ACTION_SEND); 
							share.setType("text/plain");          
							share.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);         

						}
						else
						{
							// Should never get here!
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Should never get here either!
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null)
					{
						startActivity(share);
					}
				}
				break;
			case 6:
			{
				if (playlist != null)
				{
					// Get the item
					AudioItem selectedItem = playlist.getItem(shiftedPosition);
					if (selectedItem != null)
					{
						selectedItem.getSource().isLiveStream();
						// pendingItem carries the selection into onPrepareDialog for dialog 3,
						// which starts the metadata fetch.
						pendingItem = selectedItem;

						// The track info is fetched when the progress dialog is prepared
						showDialog(3);
					}
				}
			}
			break;
			case 11:
			{
				if (playlist != null)
				{
					// Get the item
					AudioItem selectedItem = playlist.getItem(shiftedPosition);
					// Only cacheable, non-live items are downloaded; the bound cache service is
					// called directly, otherwise an intent starts AudioCacheService with the uri.
					if (selectedItem != null && selectedItem.isCacheable() && 
							!selectedItem.getSource().isLiveStream())
					{
						if (cacheService != null)
						{
							// Start downloading...
							cacheService.startDownload(selectedItem.getUri(), false, true);
						}
						else
						{
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);

							// Start downloading...
							startService(intent);
						}
					}
				}
			}
			break;

			// Same as group 11 except that the autoplay flag is false in both the direct call and
			// the intent.
			case 12:
			{
				if (playlist != null)
				{
					// Get the item
					AudioItem selectedItem = playlist.getItem(shiftedPosition);
					if (selectedItem != null && selectedItem.isCacheable() && 
							!selectedItem.getSource().isLiveStream())
					{
						if (cacheService != null)
						{
							// Start downloading...
							cacheService.startDownload(selectedItem.getUri(), false, false);
						}
						else
						{
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);

							// Start downloading...
							startService(intent);
						}
					}
				}
			}
			break;
			case 13:
			{
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if (playlist != null  && cacheService != null)
				{
					// Get the item
					AudioItem selectedItem = playlist.getItem(shiftedPosition);
					if (selectedItem != null)
					{
						// Tell cacheService to stop downloading the track
						cacheService.cancelDownload(selectedItem.getUri());
					}
				}
			}
			break;
			// Groups 14 and 15 both play the selected row.
			case 14:
			{
				// Start playing!
				playTrack(shiftedPosition);
			}
			break;
			case 15:
			{
				// Start playing!
				playTrack(shiftedPosition);
			}
			break;

			case 16:
			{
				// Pause, stop and reset act on the playing track only when this playlist is the
				// service's playlist and the row is its current index; auto-resume is turned off
				// before the command.
				if (audioService != null && playlist != null)
				{
					// Is it the current track?
					boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(shiftedPosition);
					if (currentTrack)
					{
						audioService.prepare();
						audioService.setAutoResume(false);

						// Call the pause method of the service
						startService(new Intent(audioService.getPauseAction(),null,
								this, audioService.getClass()));
					}
				}
			}
			break;
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					// Is it the current track?
					boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(shiftedPosition);
					if (currentTrack)
					{
						audioService.prepare();
						audioService.setAutoResume(false);

						// Call the stop method of the service
						Intent stopIntent = new Intent
								(audioService.getStopAction(), null,
										this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					// Did we actually reset something?
					boolean reset;

					// Is it the current track?
					boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(shiftedPosition);
					// Resetting the current track also seeks the player to 0. For any track, the
					// cache service's saved progress for its uri is set to 0 when that service is
					// bound; with neither, nothing is reset and the list is not redrawn.
					if (currentTrack)
					{
						audioService.prepare();
						audioService.setAutoResume(false);

						// Go back to the start
						audioService.seekTo(0);

						// Reset last played position
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(shiftedPosition), 0);
						}
						reset = true;
					}
					else if (cacheService != null)
					{
						// Reset last played position
						cacheService.setProgress(playlist.getItemUri(shiftedPosition), 0);
						reset = true;
					}
					else
					{
						reset = false;
					}

					// Refresh the play counts, etc. 
					if (reset)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							//just redraw the list
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19:
			{
				if (playlist != null)
				{
					AudioItem selectedItem= playlist.getItem(shiftedPosition);
					if (selectedItem != null)
					{
						// Delete the file
						if (cacheService != null)
						{
							// Deletion uses the bound cache service or, if it is not bound, a
							// DELETE intent carrying the uri.
							cacheService.deleteFromCache(selectedItem.getUri());
						}
						else
						{
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", selectedItem.getUri());

							startService(intent);
						}
					}
				}
			}
			break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the views, restores saved state, then either asks the playlist manager for the
	 * playlist or builds it directly. The playlist is not always available when this returns; it
	 * may arrive later through the playlist receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub with NO_ID, so the inflated root keeps its
		// own id instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView textView = (TextView) inflated.findViewById(R.id.track_title);
				if (textView != null)
				{
					// If parsing fails, the title keeps the color from its layout.
					try 
					{
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					} 
					catch (IllegalArgumentException e) {}
				}
			}
		}

		// Play and pause are cached in fields for updatePlayPauseButtons; the other controls are
		// only wired to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		ImageButton button2 = (ImageButton)findViewById(R.id.next);
		if (button2 != null)
		{
			button2.setOnClickListener(this);
		}
		View view =  findViewById(R.id.indicator_shuffle_box);
		if (view != null)
		{
			view.setOnClickListener(this);
		}
		
		View view2 =  findViewById(R.id.indicator_repeat_box);
		if (view2 != null)
		{
			view2.setOnClickListener(this);
		}

		// themeMode starts at -1 for each new instance, so this resolves it on every creation.
		if (themeMode == -1)
		{
			themeMode = ActionBarHelper.getThemeId(this);
		}

		// Get the action bar
		ActionBar ab = getSupportActionBar();

		if(ab != null){
			// Have the existing function set the rules for this theme
			ActionBarHelper.configure(ab,
					false, themeHelper.shouldUseHomeAsUp(this, "classic"));

			// Set the theme
			ActionBarHelper.applyTheme(this, ab, themeMode);
		}

		ListView listView = getListView();

		// Associate listView with the context menu
		registerForContextMenu(listView);

		// Get a reference to the imageView that represents the background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);

		// Set background
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, 
					getResources(), R.drawable.audio29477_background_image);
		}

		// Get a reference to the view that represents the background frosting
		View frostingView = findViewById(R.id.background_frosting);

		// Set the color of the mask
		if (frostingView != null)
		{
			// Semi-transparent gray overlay on the background image: alpha 0x7F is 127 of 255,
			// about half opacity.
			frostingView.setBackgroundColor(0x7F333333);
		}

		// Pull values out of the previous bundle
		boolean gettingTrackInfo = false;
		// Restores the dialog, title and refresh state that onSaveInstanceState wrote; the keys
		// here must match the keys used there.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restore last bad html
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			String debugS = "got mLastBad7Html: " + lastBadHtml;
			
			// A saved pendingItem means a track info fetch was running at recreation; below, that
			// forces a load with maximum age 0.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		initialSelectionPending = false;

		// When the playlist manager is idle, an expandable playlist is requested from the file
		// with a maximum age of one day (1000 × 60 × 60 × 24 = 86,400,000 ms), or 0 while track
		// info is shown or being fetched. A playlist that can't be expanded is built at once from
		// the array resources and listed.
		if (!Audio29477_PlaylistManager.isActive(this))
		{
			playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio29477_track_types, R.array.Audio29477_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long millis;
				if (showingTrackInfo || gettingTrackInfo)
				{
					millis = 0;
				}
				else
				{
					millis = 1000 * 60 * 60 * 24;
				}
				requestPlaylistLoad(millis);
			}
			else
			{
				PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander.setId(PLAYLIST_ID).setTracks(this, 
						R.array.Audio29477_track_files, R.array.Audio29477_track_titles, 
						R.array.Audio29477_track_descriptions, R.array.Audio29477_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(this.getClass().getName()).build();

				// Refresh the list
				refreshList(listView);
			}
		}
		else
		{
			// The manager is already busy, so the playlist arrives later by broadcast. Only a
			// fresh start recomputes expandability; a recreation keeps the restored flags.
			if (savedInstanceState == null)
			{
				playlistExpandable = 
						Playlist.isExpandable(this, R.array.Audio29477_track_types, R.array.Audio29477_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still in progress keeps the refresh spinner running after recreation.
			if (Audio29477_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}

		// Allow volume toggle keys to stay with the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.setup(this, (LinearLayout)findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// Get display
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Get the current orientation
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Items use the raw list row as item id, and onContextItemSelected adds listOffset back. Rows
	 * outside the playlist get no items at all, so no menu entries are shown for them.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu (menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = 
				(AdapterView.AdapterContextMenuInfo)menuInfo;

		// Get the item
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null)
			{
				// Set header on playlist item
				menu.setHeaderTitle(selectedItem.getTitle());
				// Group 6 opens dialog 3 through onContextItemSelected.
				menu.add(6, info.position, 0, 
						R.string.audio_context_menu_track_info);

			} 
			else
			{
				// Should never get here!
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are only supported if we have a phone service
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, 
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids: 0 is the about dialog, 2 shows track info, and 3 is an indeterminate progress
	 * while info loads; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch (id)
		{
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case 2:
			// Create an empty view to start with
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated on each creation of dialog 2 and kept in trackInfoView for onPrepareDialog
			// and onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
			.setOnCancelListener(new DismissOnCancelListener(this))
			.create();

			break;

		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			String message = getString(R.string.getting_track_info);
			pd.setMessage(message);
			pd.setIndeterminate(true);

			// LoadCancelListener handles the case where the user cancels the progress dialog.
			pd.setOnCancelListener(new LoadCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflation order matters: the audio menu first, then the default menu, so that the refresh
	 * item exists before it is checked below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareProviderEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				// The share intent is built when the menu is created, so it describes the track at
				// that moment.
				ShareActionProvider sap2 = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (sap2 != null)
				{
					sap2.setShareHistoryFileName("share_history.xml");

					// Set the intent to share
					sap2.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			// No sharing
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// A spinner requested before the menu existed is started now through
		// showProgressIndicator.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Final teardown: the fetch task, the service reference, the cache binding and the background
	 * image are released; the audio binding was already released in onStop.
	 */
	@Override
	protected void onDestroy() 
	{
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService audioPlayer = audioService;

		// Cancels a running metadata fetch so its result is not applied after the activity is
		// gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped here; the audio service is unbound in onStop.
		audioService = null;

		// The cache binding lasts until destroy, unlike the audio binding, which ends in onStop.
		if (started)
		{
			unbindService(cacheConnection);
			started = false;
		}

		// Destroy the background image bitmap
		if (backgroundImage != null)
		{
			// Clearing both the image and background drawables drops the view's references to the
			// image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Items return handled only when fully processed; anything left unhandled still gets a chance
	 * in ActionBarHelper and then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),  
						null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// Remember the position of the list
			saveListState();

			// Try to expand the playlist
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;

		// Shuffle items apply the mode but return false, so the fallback handlers below still run
		// for them.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat items take effect only with a playlist; without one they fall through as
		// unhandled.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		// Unhandled items go to ActionBarHelper first, then to the superclass.
		return handled || ActionBarHelper.handleOptionsItem(this, item) || 
				super.onOptionsItemSelected(item);
	}

	// Called as part of the activity lifecycle when an activity is going
	// into the background, but has not (yet) been killed. The counterpart
	// to onResume().
	@Override
	protected void onPause() 
	{
		// Saves the list position on every pause, so refreshList can restore it even after the
		// process is gone.
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		// Remember list position
		saveListState();

		// Cleared on pause; only onRetainNonConfigurationInstance sets it again.
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For each optional field, the heading, separator line and text are shown only when the
		// value is non-empty; otherwise all three are hidden.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Fill the dialog with the most recent track info
				TextView textView;

				// Title
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty title shows the no-title string instead of hiding the row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						String text = getString(R.string.track_has_no_title);
						textView.setText(text);
					}
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll back to where we were
						ScrollView sv = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// The scroll restore is posted, so it runs after the new description
							// has been laid out.
							sv.post(new ScrollToLastTask(this,sv));
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Chooses a loader for pendingItem: RingtoneLoader for live streams (unless the uri
			// matches lastBadHtml), MetadataLoader on an AssetFileDescriptor for assets, and
			// StreamInfoLoader for other items. Each loader reports back through its callback.
			AudioItem selectedItem = pendingItem;
			if (selectedItem != null)
			{
				// Is it a live stream?
				if (selectedItem.getSource().isLiveStream())
				{
					if (hasNewHtml(selectedItem.getUri()))
					{
						// Store reference to item
						pendingItem = selectedItem;

						// Create new callback object
						AudioItemCallback callback = new AudioItemCallback(this, selectedItem);

						// Create task to load the stream info
						RingtoneLoader task = new RingtoneLoader(callback);
						trackInfoTask = task;

						// Start the fetch
						task.execute(new String[] {selectedItem.getUri()});
					}
					else
					{
						// Empty metadata
						applyTrackInfo(selectedItem, TrackMetadata.empty());
					}
				} 
				else
				{
					// Store reference to item
					pendingItem = selectedItem;

					// Create new callback object
					MetadataCallback callback = new MetadataCallback(this, selectedItem);

					// Create a task and start loading the tags
					if (selectedItem.isAsset())
					{
						MetadataLoader task = new MetadataLoader(callback);
						trackInfoTask = task;
						
						try 
						{
							String filename = selectedItem.getUri();
							// Assets in a playlist folder are opened as folder plus "/" plus uri;
							// for example, folder tracks and uri a.mp3 open tracks/a.mp3.
							String folderName = playlist.getFolder();
							if (folderName != null && !"".equals(folderName))
							{
								filename = folderName + "/" + filename;
							}

							// Start the fetch
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});
						} 
						catch (IOException e) 
						{
							// A missing asset still ends the flow: the fetch state is cleared and
							// TrackReadyRunnable is posted to the UI thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							// Post a runnable to the main UI thread
							if (mainHandler != null)
							{
								mainHandler.post(new TrackReadyRunnable(this, selectedItem));
							}
						}
					}
					else
					{
						// Create a task and start loading from stream
						StreamInfoLoader task = new StreamInfoLoader(callback);
						trackInfoTask = task;

						// Start the fetch
						task.execute(new String[] {selectedItem.getUri()});
					}
				}
			}
			else
			{
				// Post a runnable to the main UI thread
				if (mainHandler != null)
				{
					// Without a pending item, a toast task is posted instead of a fetch.
					mainHandler.post(new TrackInfoToastTask(this));
				}
			}
		}
	}

	/**
	 * Prefers the service's now-playing text, unless it is the no-track string, plus a shareable
	 * uri. Otherwise it uses the playlist's current item through buildListeningText. If the text
	 * is still empty, it names the app.
	 */
	private Intent buildShareIntent() 
	{
		String trackInfo = "";
		if ((audioService != null) && audioService.hasTrack())
		{
			//get the title
			String  title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && 
					!title.equals(getString(R.string.no_track)))
			{
				trackInfo = getString(R.string.listening_to, title);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri())
			{
				if (trackInfo.length() > 0)
				{
					trackInfo += " ";
				}
				trackInfo += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			//get currently selected item
			AudioItem selectedItem = playlist.getCurrentItem();

			trackInfo = buildListeningText(selectedItem);
		}

		if (trackInfo.length() == 0)
		{
			trackInfo = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeMode));
		}

		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("text/plain");          
		share.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo); 

		return share;
	}

	/**
	 * Checks the submenu entries that match the persisted modes each time the menu is shown; any
	 * repeat mode outside the three known ones checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{   
		MenuItem menuItem;

		// Shuffle
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				// Select the appropriate option
				PlaylistMode mode = getShuffleMode();
				int id = (mode == PlaylistMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Repeat
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				// Select the appropriate option
				RepeatMode mode = getRepeatMode();
				int id;
				switch (mode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return to the foreground, an expandable playlist is expanded again if the manager reports
	 * EXPANDED, or loaded with a one-day maximum age if it reports SAVED; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// Reset timers
			ActivityLifecycleHelper.onRestart();
			// See if the expanded playlist is still valid
			PlaylistStatus status = Audio29477_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(1000L * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Keeps the list state for onResume, which applies it once the list is ready.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		// Restore the previous position of the list, if available
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Marks a restart caused by a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The list state goes both into the bundle and into the field. The track info strings, flags
	 * and title use the same keys that onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Save last bad html
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the info dialog shows; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once and registers the three receivers, each guarded so repeated
	 * starts don't duplicate them, then syncs the seek bar.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeMode);

		// Fetch the preferred player type from the preferences
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if (!serviceConnected && !bindingRequested)
		{
			// Set before bindService, so another onStart or playTrack doesn't bind again before
			// the connection callback reports in.
			bindingRequested = true;
			Intent intent = new Intent("nl.welnofen.singers.audio.action.START",  
					null, this, AudioService.class);

			intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Register to be notified when playback starts, stops, etc.
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters it and nulls the field again.
			IntentFilter filter;

			filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the handler
			audioServiceReceiver = new Audio29477$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Check if the ringtone set receiver is already registered
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
			filter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the handler
			setRingtoneReceiver = new Audio29477$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register a BroadcastReceiver that receives feedback regarding the status
		// of the playlist.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the handler
			playlistManagerReceiver = new Audio29477$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// update the seek bar and its buttons, etc.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist, cancels prefetching, unbinds the audio service, unregisters
	 * the receivers and drops cached views.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio29477_PlaylistManager.isBusy(this))
		{
			// Saved only for an expandable playlist and only when the manager does not report
			// busy.
			savePlaylist();
		}

		//stop the prefetch task
		if (prefetchTask != null)
		{
			prefetchTask.cancel(true);
			prefetchTask = null;
		}

		if (serviceConnected)
		{
			unbindService(audioConnection);
			// Unbinding also resets bindingRequested, so the next onStart binds again.
			serviceConnected = false;

			// Unbinding cancels the request
			bindingRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Make sure there are no cyclic references
		trackTitleView = null;
		// Dropping the cached views makes updateSeekBar and setTrackTitle look them up again after
		// restart.
		seekBar = null;

		// Stops the spinner and clears refreshSpinning, so a later onCreateOptionsMenu doesn't
		// start it again.
		hideProgressIndicator();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Selects the position, then hands the playlist to the service and starts it at that index
	 * with auto-resume off. The adapter item is read at the raw position, so the position must be
	 * within the adapter's range. Without a bound service, only the selection changes.
	 */
	private void playTrack(int position)
	{
		// Select the track in the playlist
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem selectedItem = 
				(AudioItem) getListAdapter().getItem(position);

		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.prepare();

			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), 
					null, this,  audioService.getClass());
			// Clearing trackTitleView afterwards makes updateSeekBar fetch the now-playing text
			// again.
			intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", position);

			// Start it
			startService(intent);

			// Force the title to be reloaded
			trackTitleView = null;

			// Rebind in case the bind wasn't complete
			if (!serviceConnected)
			{
				// Before the connection is up, the play intent is reused for bindService; once
				// connected, the seek bar syncs at once.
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
	 * The playlist reaches the manager through its static setter before the SAVE intent starts;
	 * the intent itself carries only the file name.
	 */
	final void savePlaylist() 
	{
		Intent intent = new Intent("nl.welnofen.singers.Audio29477.PlaylistManager.action.SAVE", null, this, Audio29477_PlaylistManager.class);

		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Hand the playlist to the playlist manager
		Audio29477_PlaylistManager.setPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * Replaces the refresh icon with an indeterminate progress view, or defers that through
	 * refreshSpinning until the menu exists.
	 */
	private void showProgressIndicator()
	{
		// Does the menu exist yet?
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		}
		else {
			// Save it until onCreateOptionsMenu is called
			refreshSpinning = true;
		}
	}

	/**
	 * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
	 * again, which AudioCacheConnection also starts when the binding completes.
	 */
	final void tryStartCacheService()
	{
		if (!started)
		{
			bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}
		else
		{
			startPrefetchTask();
		}
	}

	/**
	 * Cancels any running sync task before starting a new one, so the field always holds the
	 * newest task.
	 */
	final void startPrefetchTask()
	{
		if (prefetchTask != null)
		{
			prefetchTask.cancel(true);
		}
		prefetchTask = new CacheSyncTask();
		prefetchTask.audio = this;
		prefetchTask.execute();
	}

	/**
	 * Also clears a deferred request, so a later menu creation does not start spinning.
	 */
	final void hideProgressIndicator()
	{
		// Check if menu exists
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshSpinning = false;
	}


	/**
	 * Finds the seek bar again on each call and enables it only while the service holds this
	 * playlist. Max is the track duration in milliseconds; a position or duration of -1 shows
	 * 0:00. While playing, progressUpdater is posted one second later.
	 */
	final void updateSeekBar()
	{
		// Get view with seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Are we playing a song?
			if (audioService != null && isPlaybackActive())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Ensure up-to-date info regarding the title
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						// Set seek bar to current position
						seekBar.setProgress(position);

						// Set text view to play position
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Set text view to track duration
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// If already playing, keep the progress updated
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on each update. Passing isPlaying as enabled shows
				// pause only while the service is actually playing.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this ));

				// Show the appropriate button
				updatePlayPauseButtons(audioService.isPlaying());

			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode newMode) 
	{
		ImageView shuffleIndicator = 
				(ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (newMode)
			{
			case SEQUENTIAL:
			{
				Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				shuffleIndicator.setImageDrawable(drawable);
				break;
			}
			case SHUFFLE:
			{
				Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
				shuffleIndicator.setImageDrawable(drawable);
				break;
			}
			default:
			{
				Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				shuffleIndicator.setImageDrawable(drawable);
				break;
			}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, then persists it and
	 * optionally shows a toast. Turning shuffle on shuffles the activity's playlist first, and
	 * shuffles the service's playlist only when deepEquals does not report it equal to the
	 * activity's.
	 */
	private void setShuffleMode(PlaylistMode newMode, String message)
	{
		// Update the playlist model
		if (playlist != null)
		{
			// Remember in the playlist
			playlist.setPlaylistMode(newMode);

			// Shuffle if appropriate
			if (newMode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Apply to the audio service
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null)
		{
			// Remember in the playlist
			audioPlaylist.setPlaylistMode(newMode);

			// Shuffle if appropriate
			if (newMode == PlaylistMode.SHUFFLE)
			{
				// Only shuffle if the audioPlaylist is not currently the same as the
				// UI playlist
				boolean deepEquals = false;
				if (playlist != null)
				{
					deepEquals = audioPlaylist.deepEquals(playlist);
				}

				if (!deepEquals)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		// Update the indicator control
		updateShuffleIndicator(newMode);

		// Persist the change
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				// Stored by enum name; getShuffleMode reads it back with valueOf.
				prefsEdit.putString("PLAYLIST_MODE", newMode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			// Show confirmation message
			showToast(message);
		}
	}

	/**
	 * Preferences win: the stored name, or SEQUENTIAL, goes through valueOf, so the playlist and
	 * service fallbacks below apply only if getSharedPreferences returned null. A stored name that
	 * is not a constant makes valueOf throw IllegalArgumentException.
	 */
	final PlaylistMode getShuffleMode() 
	{
		PlaylistMode mode = null;

		// Try to get mode from preferences
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			mode = PlaylistMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", 
					PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			// Use the shuffle mode from the current playlist
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				// Default
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void updateRepeatIndicator(RepeatMode newMode) 
	{
		ImageView repeatIndicator = 
				(ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (newMode)
			{
			case OFF:
			{
				Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				repeatIndicator.setImageDrawable(drawable);
				break;
			}
			case ONE_TRACK:
			{
				Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
				repeatIndicator.setImageDrawable(drawable);
				break;
			}
			case ALL_TRACKS:
			{
				Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
				repeatIndicator.setImageDrawable(drawable);
				break;
			}
			default:
			{
				Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				repeatIndicator.setImageDrawable(drawable);
				break;
			}
			}
		}
	}

	/**
	 * Unlike shuffle, the service is updated through its own setRepeatMode rather than through its
	 * playlist; the mode is then persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode newMode, String message) 
	{
		// Apply to the audio service
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		// Update the playlist model
		if (playlist != null)
		{
			playlist.setRepeatMode(newMode);
		}

		// Update the indicator view
		updateRepeatIndicator(newMode);

		// Persist the change
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("REPEAT_MODE", newMode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			// Show confirmation message
			showToast(message);
		}
	}

	/**
	 * Same precedence as getShuffleMode: the stored name, or OFF, wins over the playlist and
	 * service fallbacks.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		// Try to get mode from preferences
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", 
					RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			// Use the repeat mode from the current playlist
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				// Default
				mode = RepeatMode.OFF;
			}	
		}

		return mode;
	}

	// Save the position of the list
	private void saveListState() 
	{
		// Remember the current position in the list
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// Stores the first visible row and its top offset in pixels (0 when the list has no
		// children) for refreshList, plus the playlist's player state and current index.
		int listTop = (view == null ? 0 : view.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", listTop);
				if (playlist != null)
				{
					// Remember the state of the playlist
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * Looks the view up lazily; without the view the text is dropped.
	 */
	final void setCurrentTimeText(String s) {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}


	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	/**
	 * statusText is set even when the view is missing, so the title survives recreation through
	 * onSaveInstanceState.
	 */
	final void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(s);
		}
	}

	/**
	 * Builds a playlist with id, modes and owner but no tracks, hands it to the manager, and asks
	 * the manager to fill it from the four track arrays and save it to PLAYLIST_FILENAME. The
	 * result arrives as PLAYLIST_EXPANDED, whose handler hides the spinner. If build returns null,
	 * a toast appears and the current playlist is listed again.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("nl.welnofen.singers.Audio29477.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio29477_PlaylistManager.class);

		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		Playlist loadedPlaylist 
		= playlistExpander.setId(PLAYLIST_ID)
		.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
		.setOwner(this.getClass().getName()).build();

		if (loadedPlaylist != null)
		{
			// Init the playlist manager
			Audio29477_PlaylistManager.setPlaylist(loadedPlaylist);

			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio29477_track_files);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio29477_track_titles);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio29477_track_descriptions);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio29477_track_types);


			// Set properties for storing the playlist
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// Start spinning...
			showProgressIndicator();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			// Refresh the list
			refreshList(getListView());
		}
	}

	/**
	 * Clears the fetch state, then posts PlaybackStarter with the item and metadata, so the UI
	 * work runs on the main thread whichever thread calls this.
	 */
	private void applyTrackInfo(AudioItem selectedItem, TrackMetadata metadata)
	{
		// Done
		trackInfoTask = null;
		pendingItem = null;

		// Post a runnable to the main UI thread
		if (mainHandler != null)
		{
			mainHandler.post(new PlaybackStarter(this, selectedItem, metadata));
		}
	}

	/**
	 * Checks only that the service's playlist is this activity's; it is also true while the
	 * service is stopped or paused on this playlist.
	 */
	final boolean isPlaybackActive() 
	{
		// Is there a service?
		return (audioService != null &&
				// Is there a playlist?
				playlist != null &&
				// Does the current song belong to this playlist?
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * With no TelephonyManager a phone is assumed; otherwise any phone type except PHONE_TYPE_NONE
	 * counts.
	 */
	private boolean hasPhoneService() 
	{
		TelephonyManager telephony = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telephony == null || 
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
}
