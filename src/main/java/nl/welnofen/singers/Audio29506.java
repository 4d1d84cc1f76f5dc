/*
 * Screen that lists a fixed set of audio tracks, defined by resource arrays, as a playlist and
 * drives playback through a bound AudioService. onCreate either asks the playlist manager service
 * to load or expand the playlist, whose answer comes back as a broadcast to the playlist receiver,
 * or builds the playlist directly from the arrays and fills the list. onStart binds the audio
 * service and registers the three receivers. Once the audio service connects, the cache service is
 * bound and a cache-sync task starts. The receivers and the views share the package-visible fields
 * playlist, audioService, seekBar and statusText, and onStop unbinds, unregisters and, for an
 * expandable playlist, saves it.
 */
package nl.welnofen.singers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.IBinder;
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
import android.widget.ListAdapter;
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

public class Audio29506 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Playlist shown in the list. The playlist receiver replaces it after a load or an expansion.
	 * Comparing it with the service's playlist through isSamePlaylist decides whether this
	 * screen's controls drive playback.
	 */
	Playlist playlist;

	/**
	 * Cached seek bar. refreshSeekBar looks it up again on each call, and onStop clears it, which
	 * also ends the once-a-second progress updates.
	 */
	SeekBar seekBar;

	TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageView backgroundImage;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Set by the connection callback. It is null before binding completes, after a disconnect and
	 * after onDestroy, so each use checks it first.
	 */
	AudioService audioService;

	private Audio29506$AudioServiceReceiver audioServiceReceiver;

	private Audio29506$PlaylistManagerReceiver playlistReceiver;

	private Audio29506$SetRingtoneReceiver ringtoneReceiver;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * serviceBound turns true when the connection arrives. bindPending turns true when bindService
	 * is called, so onStart does not bind a second time while a bind is in flight. onStop resets
	 * both flags after unbinding.
	 */
	boolean serviceBound = false;

	private boolean bindPending = false;

	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareProviderEnabled = true;

	boolean resumePending = false;

	/**
	 * File name the playlist manager uses for every load, save and expand request from this
	 * screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio29506_playlist.json";

	/**
	 * Id given to every playlist this screen builds, both in expandPlaylist and in onCreate.
	 */
	static final String PLAYLIST_EXPANSION_ID = "Audio29506/playlist_272975_266178_29506";

	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int ABOUT_DIALOG = 0;

	private static final int TRACK_INFO_DIALOG = 2;

	private static final int READING_TRACK_INFO_DIALOG = 3;

	static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";

	/**
	 * Keys under which savePlayerState stores the playlist's player state and current index in the
	 * activity's preferences.
	 */
	private static final String PLAYER_STATE = "playerState";

	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * When true, the next populateList call with a bound service starts track 0 if the service is
	 * stopped or is active on another playlist, and then clears the flag.
	 */
	boolean needsSync;

	private boolean retainingConfig;

	/**
	 * ListView state saved in onSaveInstanceState and read back in onRestoreInstanceState.
	 * onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as loader
	 * results, run on the main thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	private static boolean trackInfoEnabled = true;

	/**
	 * Item whose track info is being read. It is written to the saved state, and onCreate treats
	 * its presence as a track-info request. postTrackInfo and the loader callbacks clear it.
	 */
	AudioItem pendingItem;

	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info dialog. It is saved with the instance state, reapplied in
	 * onPrepareDialog and reset to 0 when the dialog is closed with OK or cancelled.
	 */
	int trackInfoScrollY;

	/**
	 * String last handed to a live-stream info callback. onPrepareDialog compares the item's URI
	 * with it through isNewHtml and, on a match, shows empty metadata without starting a new load.
	 * It is volatile because loader callbacks write it and onPrepareDialog reads it.
	 */
	volatile String lastBad7Html;

	/**
	 * Texts the track-info dialog shows; onPrepareDialog hides any section whose text is null or
	 * empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Loader for the track info being read. It is cancelled when the reading dialog is cancelled
	 * or the activity is destroyed, and cleared when a result is delivered.
	 */
	Cancellable loadTask;

	boolean showingTrackInfo;

	/**
	 * At most one cache-sync task is kept: startBackgroundTask cancels the previous one, and
	 * onStop cancels the current one.
	 */
	private CacheSyncTask8 backgroundTask;

	/**
	 * True when progress was requested before the refresh menu item existed. onCreateOptionsMenu
	 * shows the progress once it finds the item.
	 */
	private boolean progressVisible;

	/**
	 * Refresh menu item, or null while the menu is not created or after the item was removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefresh;

	private boolean playlistExpandable;

	/**
	 * Last title passed to setTrackTitle, kept even when the view is missing. The receivers
	 * compare it with the no-track text.
	 */
	String statusText;

	/**
	 * Set only when the cache binding delivers a service. tryStartCacheService binds while it is
	 * false, and onDestroy unbinds while it is true.
	 */
	boolean cacheServiceBound;

	Cancellable playlistTask;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is bound from this callback, so it is requested only after the
			// audio service has connected.
			serviceBound = true;
			ServiceBinder audioServiceBinder = (ServiceBinder) service;
			// The binder is expected to be a ServiceBinder; any other binder type makes this cast
			// throw ClassCastException.
			audioService = audioServiceBinder != null ? (AudioService) audioServiceBinder.getService() : null;
			refreshSeekBar();
			tryStartCacheService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
			serviceBound = false;
		}

	};

	AudioCacheService audioCacheService;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder audioServiceBinder = (ServiceBinder) service;
			audioCacheService = audioServiceBinder != null ? (AudioCacheService) audioServiceBinder.getService() : null;
			// With a null service nothing changes and cacheServiceBound stays false, so a later
			// tryStartCacheService binds again. Otherwise the adapter gets the service so its rows
			// can show cache state, and the cache-sync task starts.
			if (audioCacheService != null) {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setCacheService(audioCacheService);
					playlistAdapter.notifyDataSetChanged();
				}
				cacheServiceBound = true;
				startBackgroundTask();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheServiceBound stays true here, so onDestroy still unbinds.
			audioCacheService = null;
		}

	};

	private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();

	/**
	 * -1 marks the theme as not yet resolved; onCreate reads it through ActionBarHelper.
	 */
	int themeId = -1;

	/**
	 * Builds the share text for one item. It takes the title, then the non-empty credits among
	 * company, lyricist and composer in parentheses separated by commas, then the URI when the URI
	 * is shareable. An item without a title contributes only its URI. For example, title Song with
	 * an empty company, lyricist A and composer B gives Song (A, B). The result is always wrapped
	 * in the listening_to string, even when the item part is empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String item = "";
		if (audioItem != null) {
			if (audioItem.getTitle() != null && audioItem.getTitle().length() > 0) {
				item = audioItem.getTitle();
				String company = audioItem.getCompany();
				String lyricist = audioItem.getLyricist();
				String composer = audioItem.getComposer();
				boolean hasCompany = company != null && company.length() > 0;
				boolean hasLyricist = lyricist != null && lyricist.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				if (hasCompany || hasLyricist || hasComposer) {
					item += " (";
					if (hasCompany) {
						item += company;
						if (hasLyricist) {
							item += ", " + lyricist;
						}
						if (hasComposer) {
							item += ", " + composer;
						}
					} else if (hasLyricist) {
						item += lyricist;
						if (hasComposer) {
							item += ", " + composer;
						}
					} else if (hasComposer) {
						item += composer;
					}
					item += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (item.length() > 0) {
						item += " ";
					}
					item += audioItem.getUri();
				}
			} else {
				if (audioItem.getUri() != null && audioItem.getUri().length() > 0) {
					item = audioItem.getUri();
				}
			}
		}
		String message = getString(R.string.listening_to, item);
		return message;
	}

	/**
	 * Checks run in this order: external storage is mounted, a playlist is present, the index is
	 * valid, the item is not a live stream, and, for ringtones only, the device has telephony.
	 * Each failure shows a long toast. When all checks pass, SetRingtoneService receives the item,
	 * the playlist folder and the type. ringtoneType must be one of the three RingtoneManager
	 * types, or getRingtoneTypeName throws on the error paths.
	 */
	private void setAsRingtone(int listPosition, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * along. The answer comes back to the playlist receiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("nl.welnofen.singers.Audio29506.PlaylistManager.action.LOAD", null, this,
				Audio29506_PlaylistManager.class);
		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and otherwise hands the adapter the current playlist.
	 * The scroll position stored by savePlayerState is applied to the activity's list view, not to
	 * the listView argument. A null argument skips everything.
	 */
	void populateList(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null) {
				listAdapter = new PlaylistAdapter(this, playlist, nl.welnofen.singers.R.layout.audio_list_row_audio29506);
				// A cache service that was bound before the list existed reaches the new rows here.
				((PlaylistAdapter) listAdapter).setCacheService(audioCacheService);
				setListAdapter(listAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// Preferences without a saved position give index 0 and offset 0, which is the top of
			// the list.
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				int listTop = sharedPreferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (needsSync && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Example: a service that is stopped, or that is active on some other playlist,
				// leads to playTrack(0). A service active on this same playlist keeps playing as
				// it is.
				if (audioService.isStopped() || (audioService.isActive() && !isPlayingPlaylist)) {
					playTrack(0);
				}
				needsSync = false;
			}
		}
	}

	private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		// The empty marker is matched by reference, so only the instance from
		// TrackMetadata.empty() counts as "no metadata".
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title from the metadata goes below the item title, after a blank
			// line.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			// The stream block lists, one per line: online or offline (a status other than 0 is
			// online), current listeners out of the limit, peak listeners, max listeners and
			// bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getListenerLimit())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections for
		// items handled here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service maps the URI to.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for null; true for any value other than the one stored in lastBad7Html.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Clears the pending item and the loader on the calling thread. Then, on the main thread, it
	 * stores the texts and shows the info dialog before removing the reading dialog.
	 */
	private void postTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		pendingItem = null;
		loadTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setTrackInfo(audioItem, metadata);
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					Audio29506.this.removeDialog(READING_TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIcon(PlaylistMode value) {
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (value) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then updates the icon,
	 * stores the mode and shows the message when it is non-empty. The local playlist is shuffled
	 * first. The service playlist is shuffled only if it no longer deep-equals the local one, or
	 * if there is no local playlist, so a playlist that already matches is not reordered a second
	 * time.
	 */
	private void setShuffleMode(PlaylistMode value, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.setPlaylistMode(value);
			if (value == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(value);
			boolean orderDiffers = playlist != null ? !servicePlaylist.deepEquals(playlist) : true;
			if (value == PlaylistMode.SHUFFLE && orderDiffers) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(value);
		// Stored in the shared preferences file that getPlaylistMode reads; commit writes
		// synchronously before it returns.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(RepeatMode value) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (value) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The repeat mode goes to the service and to the local playlist, then is stored under
	 * REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(RepeatMode value, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.setRepeatMode(value);
		}
		updateRepeatIcon(value);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows the pause button only while playback is on and the service holds this screen's
	 * playlist; otherwise it shows the play button. Both buttons are looked up lazily, and when
	 * both exist exactly one is visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Precondition: the list adapter exists, since the item is read through it. The playlist index
	 * is set before the service receives the playlist, so the service starts from listPosition;
	 * the TRACK_INDEX extra carries the same position.
	 */
	private void playTrack(int listPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(listPosition);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(listPosition);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", listPosition);
			startService(intent);
			// Clearing titleView makes refreshSeekBar fetch the now-playing text again.
			titleView = null;
			// If the service is not bound yet, the same play intent is used to bind it, and
			// onServiceConnected then refreshes the seek bar.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the toast showing instead of
	 * queuing a second one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", duration);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Aligns the given playlist with the service's playlist before handing it over. The service
	 * playlist may differ from this.playlist while still being the same playlist. In that case the
	 * current index comes from the service if the service's item at that index is its current
	 * item; otherwise the current item is searched for by item, then by URI. The player state is
	 * copied, and then the service receives the playlist and prepares. A service playlist that is
	 * a different playlist returns early and leaves the service untouched.
	 */
	void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.sameAs(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: service index 3 holds an item other than the one playing, and that
					// item sits at index 5 here, so index 5 becomes current. If the item is not
					// found, -1 fails isValidIndex and the current index stays as it was.
					if (trackIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				playlist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.prepare();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Both time views are looked up on first use and stay cached; a missing view just skips the
	 * update.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	final void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Builds an empty playlist shell with the stored modes and registers it as the manager's
	 * current playlist. It then sends the resource array ids so the manager service fills and
	 * saves the playlist. The PLAYLIST_EXPANDED broadcast reaches the playlist receiver, which
	 * hides the progress shown here. If the shell cannot be built, a toast appears and the list is
	 * filled from the existing playlist.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("nl.welnofen.singers.Audio29506.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio29506_PlaylistManager.class);
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		Playlist playlist = playlistExpander.setId(PLAYLIST_EXPANSION_ID).setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		if (playlist != null) {
			Audio29506_PlaylistManager.setCurrentPlaylist(playlist);
			expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID",
					nl.welnofen.singers.R.array.Audio29506_track_files);
			expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID",
					nl.welnofen.singers.R.array.Audio29506_track_titles);
			expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					nl.welnofen.singers.R.array.Audio29506_track_descriptions);
			expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					nl.welnofen.singers.R.array.Audio29506_track_types);
			expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showProgress();
		} else {
			Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
			toast.show();
			ListView listView = getListView();
			populateList(listView);
		}
	}

	final void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The preference wins whenever the preferences object exists, and a missing entry defaults to
	 * OFF. So the playlist, service and OFF fallbacks apply only when there are no preferences. A
	 * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			String prefName = "REPEAT_MODE";
			String prefValue = RepeatMode.OFF.name();
			result = RepeatMode.valueOf(sharedPreferences.getString(prefName, prefValue));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode result = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			String prefName = "PLAYLIST_MODE";
			String prefValue = PlaylistMode.SEQUENTIAL.name();
			result = PlaylistMode.valueOf(sharedPreferences.getString(prefName, prefValue));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first visible row and its top pixel offset, which populateList passes to
	 * setSelectionFromTop, plus the playlist's player state and current index. An empty list gives
	 * an offset of 0.
	 */
	private void savePlayerState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt(CURRENT_TRACK, currentTrack);
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only with a bound service and a local playlist that isSamePlaylist reports equal to the
	 * service's playlist.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Ends the paused blinking and makes the time visible again, since the ticker may have left it
	 * invisible. It is skipped while the time view has not been looked up.
	 */
	void stopProgressTicker() {
		if (progressUpdater != null && currentTimeView != null) {
			progressUpdater.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Picks the share text in this order. First comes the service's now-playing text, unless it is
	 * the no-track text, with the current item's URI appended when shareable. Next comes
	 * describeItem for the playlist's current item. Last comes listening_to with the app name.
	 */
	private Intent createShareIntent() {
		String trackTitle = "";
		if (audioService != null && audioService.hasTrack()) {
			String serviceTrackTitle = audioService.getNowPlayingText();
			if (serviceTrackTitle != null && serviceTrackTitle.length() > 0
					&& !serviceTrackTitle.equals(getString(R.string.no_track))) {
				trackTitle = getString(R.string.listening_to, serviceTrackTitle);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasShareableUri()) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentItem = playlist.getCurrentItem();
			trackTitle = describeItem(currentItem);
		}
		if (trackTitle.length() == 0) {
			String stationName = ActionBarHelper.getAppName(this, themeId);
			trackTitle = getString(R.string.listening_to, stationName);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		return shareIntent;
	}

	/**
	 * Without the refresh item, the request is remembered in progressVisible. With it, the spinner
	 * replaces the item's view and the flag is cleared.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		} else {
			progressVisible = true;
		}
	}

	/**
	 * Looks up the seek bar if needed and resets both the progress and the time label to zero.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Binds the cache service on the first call. Once it is bound, the cache-sync task runs again,
	 * which the cache connection also starts when the binding completes.
	 */
	final void tryStartCacheService() {
		if (!cacheServiceBound) {
			bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
					cacheServiceConnection, BIND_AUTO_CREATE);
		} else {
			startBackgroundTask();
		}
	}

	/**
	 * Cancels any running cache-sync task before starting a new one, so at most one is tracked.
	 */
	final void startBackgroundTask() {
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
		}
		backgroundTask = new CacheSyncTask8(this);
		backgroundTask.execute();
	}

	/**
	 * Removes the spinner and drops any remembered progress request.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressVisible = false;
	}

	/**
	 * The seek bar is always looked up again, since onStop clears it. When the service holds this
	 * playlist and has a track, the bar's maximum is the duration and the progress and labels
	 * follow the position, with -1 showing 0:00. During playback, updateProgressRunnable runs a
	 * second later and then repeats each second. Seeking happens only when the user releases the
	 * thumb. With another playlist, or with no service, the bar is disabled.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is only filled here when no title view is cached, which playTrack
					// forces by clearing it.
					if (titleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentTime = TimeFormatter.format(currentPosition);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalMsecs = audioService.getDuration();
					if (totalMsecs != -1) {
						String totalTime = TimeFormatter.format(totalMsecs);
						setTotalTime(totalTime);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (audioService != null) {
							audioService.seekTo(seekBar.getProgress());
						}
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The current playlist is registered with the manager before the save request starts, so the
	 * service saves this instance to PLAYLIST_FILENAME.
	 */
	final void savePlaylist() {
		Intent savePlaylistIntent = new Intent("nl.welnofen.singers.Audio29506.PlaylistManager.action.SAVE", null, this,
				Audio29506_PlaylistManager.class);
		savePlaylistIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio29506_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * While playback is paused, the ticker blinks the time label and refreshes the position.
	 * AudioServiceReceiver starts it on Paused and stops it on the other states.
	 */
	void startProgressTicker() {
		if (progressUpdater != null) {
			progressUpdater.start();
		}
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play and the transport buttons send intents to the service. When the service holds another
	 * playlist, prev and next only move the local index and redraw the list. Shuffle toggles
	 * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int itemId = v.getId();
			if (itemId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, the service is asked for index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (itemId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (itemId == R.id.indicator_shuffle_box) {
				PlaylistMode currentMode = getPlaylistMode();
				if (currentMode == PlaylistMode.SEQUENTIAL) {
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(PlaylistMode.SHUFFLE, message);
				} else {
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(PlaylistMode.SEQUENTIAL, message);
				}
			} else if (itemId == R.id.indicator_repeat_box) {
				String message;
				RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, message);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list row set in onCreateContextMenu; adding listOffset gives the playlist
	 * index, and the group id selects the action. Every listed group returns true, even when its
	 * checks stop it. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			AudioItem audioItem = null;
			position += listOffset;
			// group ids are the ones given to the items in onCreateContextMenu
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						Intent shareIntent = null;
						if (audioItem != null) {
							String trackTitle = describeItem(audioItem);
							if (trackTitle.length() == 0) {
								String stationName = ActionBarHelper.getAppName(this, themeId);
								trackTitle = getString(R.string.listening_to, stationName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
							toast.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			// Only records the item and opens the reading dialog; onPrepareDialog starts the
			// loader.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();
						pendingItem = audioItem;
						showDialog(READING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			// Groups 11 and 12 download a cacheable, non-live item, with autoplay on and off
			// respectively. Without a bound cache service, the request goes to AudioCacheService
			// as an intent.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false,
									false);
						} else {
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 16 and 17 pause or stop only when the row is the current track of the
			// playlist the service holds.
			case 16:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewinds. For the current track of the service's playlist it seeks to 0 and clears
			// the stored cache progress; for other rows only the cache progress is cleared. The
			// list is redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the item's cached file, either through the bound service or by intent.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.getUri());
						} else {
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires their clicks, applies the theme and restores saved texts and
	 * flags, then obtains the playlist. When the manager is idle, an expandable playlist is loaded
	 * from file, and a fixed one is built from the resource arrays and shown at once. When the
	 * manager is busy, its broadcast brings the playlist, and only the flags and the spinner are
	 * set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(nl.welnofen.singers.R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1, which is View.NO_ID, keeps the id that comes with the inflated
			// layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						int color = ColorParser.parseColor("#bebebe");
						titleView.setTextColor(color);
					} catch (IllegalArgumentException e) {
						// the title keeps its default color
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
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean showBackButton = themeHelper.shouldUseHomeAsUp(this, "classic");
			ActionBarHelper.configure(actionBar, false, showBackButton);
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29506_background_image);
		}
		View overlayView = findViewById(R.id.background_frosting);
		if (overlayView != null) {
			overlayView.setBackgroundColor(0x7F333333);
		}
		boolean trackInfoRequested = false;
		// Restores the fields that onSaveInstanceState wrote under the same keys; a pending item
		// also counts as a track-info request.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String restoredHtmlMessage = "got mLastBad7Html: " + lastBad7Html;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			String title = savedInstanceState.getString("StatusText");
			statusText = title;
			if (statusText != null) {
				setTrackTitle(title);
			}
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsSync = false;
		if (!Audio29506_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean expandable = Playlist.isExpandable(this, nl.welnofen.singers.R.array.Audio29506_track_types,
					nl.welnofen.singers.R.array.Audio29506_track_files);
			playlistExpandable = expandable;
			if (expandable) {
				needRefresh = true;
				// Loads with a max age of 0 while track info is showing or requested, and
				// otherwise with 24 hours, which is 86,400,000 ms.
				long maxAge = showingTrackInfo || trackInfoRequested ? 0L : 24L * 60 * 60 * 1000;
				requestPlaylistLoad(maxAge);
			} else {
				PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlist = playlistExpander.setId(PLAYLIST_EXPANSION_ID)
						.setTracks(this, nl.welnofen.singers.R.array.Audio29506_track_files,
								nl.welnofen.singers.R.array.Audio29506_track_titles,
								nl.welnofen.singers.R.array.Audio29506_track_descriptions,
								nl.welnofen.singers.R.array.Audio29506_track_types)
								.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
								.setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
								.build();
				populateList(listView);
			}
		} else {
			// Only a fresh start recomputes the flags; a recreated activity keeps the restored
			// ones.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this, nl.welnofen.singers.R.array.Audio29506_track_types,
						nl.welnofen.singers.R.array.Audio29506_track_files);
				needRefresh = expandable;
				playlistExpandable = expandable;
			}
			// An expansion in progress gets the spinner, and its broadcast will hide it.
			if (Audio29506_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.setup(this, contentLayout);
		ActivityHelper.init(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	private int listOffset;

	/**
	 * Menu items carry the list row as their id and the action as their group, which
	 * onContextItemSelected reads back. Track info is offered only when the item exists, and the
	 * ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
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

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 * OK and cancel both clear the showing flag and the scroll. Cancelling the reading dialog
	 * cancels the loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(nl.welnofen.singers.R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
									trackInfoScrollY = 0;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
									trackInfoScrollY = 0;
								}
							})
							.create();
			break;
		case READING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (loadTask != null) {
						loadTask.cancel(true);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider receives its intent when the menu is built, so the intent carries the
	 * track as of that moment. The refresh item stays only when needRefresh is set, and a spinner
	 * remembered in progressVisible is shown on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
					Intent intent = createShareIntent();
					actionProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the track-info loader, drops the service reference, unbinds the cache service and
	 * clears the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService localService = audioService;
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative positions after the offset are ignored; any other position starts playback at that
	 * index.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int trackPosition = position + listOffset;
		if (trackPosition >= 0) {
			playTrack(trackPosition);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Refresh saves the scroll position and expands the playlist again. The shuffle items return
	 * unhandled after changing the mode, so ActionBarHelper and the superclass still see them. The
	 * repeat items count as handled only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlayerState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track: {
			if (playlist != null) {
				AudioService localService = audioService;
			}
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		}
		default:
			handled = false;
			break;
		}
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		savePlayerState();
		retainingConfig = false;
	}

	/**
	 * Runs each time a dialog is shown. For the info dialog, each section's heading, divider and
	 * text are shown only when its text is non-empty. For the reading dialog, the pending item
	 * selects the loader, and the results reach the main thread through handler.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a post, so it runs after the dialog has
						// laid out its text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case READING_TRACK_INFO_DIALOG:
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				// For live streams, a URI other than lastBad7Html starts RingtoneLoader, and both
				// of its callbacks store the string and post the result. A matching URI shows
				// empty metadata at once.
				if (audioItem.getSource().isLiveStream()) {
					if (isNewHtml(audioItem.getUri())) {
						pendingItem = audioItem;
						final TrackInfoListener5 trackInfoListener = new TrackInfoListener5() {

							public void trackInfoLoaded(final TrackMetadata trackMetadata, String htmlString) {
								lastBad7Html = htmlString;
								postTrackInfo(audioItem, trackMetadata);
							}

							public void trackInfoLoadedBad(TrackMetadata trackMetadata, String htmlString) {
								lastBad7Html = htmlString;
								postTrackInfo(audioItem, trackMetadata);
							}

						};
						RingtoneLoader ringtoneLoader = new RingtoneLoader(trackInfoListener);
						loadTask = ringtoneLoader;
						ringtoneLoader.execute(new String[] { audioItem.getUri() });

					} else {
						TrackMetadata trackMetadata = TrackMetadata.empty();
						postTrackInfo(audioItem, trackMetadata);
					}
				} else {
					// For other items, assets are opened as file descriptors under the playlist
					// folder and read by MetadataLoader; for example, folder audio and URI a.mp3
					// give audio/a.mp3. Anything else is read from its URI by StreamInfoLoader.
					// Null metadata fields become empty strings.
					pendingItem = audioItem;
					final TrackInfoListener trackInfoListener = new TrackInfoListener() {

						@Override
						public void onResult(final TrackMetadata trackMetadata) {
							pendingItem = null;
							loadTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										trackInfoTitle = trackMetadata.title == null ? "" : trackMetadata.title;
										trackInfoAlbum = trackMetadata.album == null ? "" : trackMetadata.album;
										trackInfoArtist = trackMetadata.artist == null ? "" : trackMetadata.artist;
										trackInfoYear = trackMetadata.year == null ? "" : trackMetadata.year;
										trackInfoShoutcast = trackMetadata.shoutcast == null ? "" : trackMetadata.shoutcast;
										trackInfoDescription = trackMetadata.description == null ? "" : trackMetadata.description;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
										removeDialog(READING_TRACK_INFO_DIALOG);
									}
								});
							}
						}

					};
					if (audioItem.isAsset()) {
						MetadataLoader metadataTask = new MetadataLoader(trackInfoListener);
						loadTask = metadataTask;
						try {
							String fileName = audioItem.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							metadataTask.execute(afd);
						} catch (IOException e) {
							// An asset that cannot be opened removes the reading dialog and names
							// the track in a toast.
							e.printStackTrace();
							pendingItem = null;
							loadTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(READING_TRACK_INFO_DIALOG);
										String message = getString(R.string.could_not_get_info_for_track, audioItem.getTitle());
										Toast toast = Toast.makeText(Audio29506.this, message, Toast.LENGTH_LONG);
										toast.show();
									}
								});
							}
						}
					} else {
						StreamInfoLoader trackInfo = new StreamInfoLoader(trackInfoListener);
						loadTask = trackInfo;
						trackInfo.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				// With no pending item, the reading dialog is removed and a no-info toast is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(READING_TRACK_INFO_DIALOG);
							String message = getString(R.string.no_track_info_available);
							Toast toast = Toast.makeText(Audio29506.this, message, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any other repeat
	 * mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				PlaylistMode shuffleMode = getPlaylistMode();
				int resId = shuffleMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleModeMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = repeatModeMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is refreshed. An expanded status expands it again, a saved
	 * status reloads the file with a 24-hour max age, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio29506_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24L * 60 * 60 * 1000;
				requestPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Applies the list state from onRestoreInstanceState once, then drops it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Marks that the configuration is being retained; onPause clears the flag again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the fields onCreate restores under the same keys. The info dialog's scroll is read
	 * from its scroll view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or a bind is already in flight. It registers each
	 * receiver only when that receiver is not yet registered, then refreshes the seek bar from
	 * whatever service is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
			intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
			intentFilter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
			intentFilter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
			intentFilter.addAction("nl.welnofen.singers.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio29506$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio29506$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio29506$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds the audio service and unregisters all three receivers.
	 * Clearing titleView and seekBar makes the next refresh look them up again and stops
	 * updateProgressRunnable from rescheduling itself.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio29506_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService localService = audioService;
	}

	/**
	 * Updates the bar and the time from the service's position and reposts itself one second later
	 * while playing. It stops once playback stops, the track is gone, the service is unbound or
	 * seekBar is cleared. A position of -1 leaves the bar as it is.
	 */
	Runnable updateProgressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				if (audioService.hasTrack()) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String currentTime = TimeFormatter.format(seekPosition);
						setCurrentTime(currentTime);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgressRunnable, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Ticker used while paused; besides toggling the time label, each tick posts a position
	 * refresh through handler.
	 */
	ProgressTicker progressUpdater = new ProgressTicker(new ProgressTickListener() {

		@Override
		public void onTick(boolean broadcast) {
			// Paused: the time blinks. broadcast is the blink phase, true on the ticks that show it.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(broadcast ? View.VISIBLE : View.INVISIBLE);
			}
			if (handler != null) {
				handler.post(updateProgressRunnable);
			}
		}

	});

}
