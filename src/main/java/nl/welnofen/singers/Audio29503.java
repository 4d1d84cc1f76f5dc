/*
 * Shows a fixed playlist as a list with playback controls and keeps those controls in step with a
 * separately running AudioService. onStart binds the service and registers a broadcast receiver.
 * The connection callback syncs the local playlist into the service, refreshes the seek bar and
 * then binds AudioCacheService, which starts a cache-sync task and gives cache state to the list
 * adapter. onStop undoes the binding and the receiver and drops cached views. Taps and menus send
 * action intents to the service, while shuffle and repeat modes live in shared preferences.
 */
package nl.welnofen.singers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
 * Main list screen for this playlist, built from the Audio29503_track_* resource arrays (it holds
 * no feed, so there is nothing to expand). It binds to AudioService for playback and to
 * AudioCacheService for the cache states of its rows, and shows track info in managed dialogs.
 */
public class Audio29503 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Built once in onCreate and never replaced. The list adapter shares it, and playTrack,
	 * onClick and syncPlaylist hand it to the service.
	 */
	Playlist playlist;

	/**
	 * Package-private so the receiver can move it. It is null between onStop and the next
	 * refreshSeekBar, so every user checks it first.
	 */
	SeekBar seekBar;

	/**
	 * Looked up lazily by setCurrentTime. The ticker and stopProgressTicker skip it while it is
	 * still null.
	 */
	TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Cached lazily by setTrackTitle. A null value also tells refreshSeekBar to take the title
	 * from the service, which is why playTrack and onStop clear it.
	 */
	private TextView titleView;

	private ImageView backgroundImage;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Set only in the connection callbacks and cleared in onDestroy. It is null whenever no
	 * service is connected, so every caller checks it before use.
	 */
	AudioService audioService;

	/**
	 * Non-null only between registration in onStart and unregistration in onStop.
	 */
	private Audio29503$AudioServiceReceiver audioServiceReceiver;

	private Toast toast = null;

	/**
	 * Set only by the connection callbacks and by onStop. bindPending stops a second bindService
	 * call while a bind is still waiting for onServiceConnected.
	 */
	boolean serviceBound = false;

	private boolean bindPending = false;

	/**
	 * Given to the playlist builder as the playlist id. The playlist also records this class's
	 * name as its owner.
	 */
	static final String PLAYLIST_EXPANSION_ID = "Audio29503/playlist_272975_266178_29503";

	/**
	 * Ids for the managed dialogs, passed to showDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int ABOUT_DIALOG = 0;

	private static final int TRACK_INFO_DIALOG = 2;

	private static final int READING_TRACK_INFO_DIALOG = 3;

	static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";

	/**
	 * Created during construction on the main thread, so runnables posted to it from loader
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The item whose track info is being read. It is set by the context menu and cleared by a
	 * loader result, a failure or onDestroy. It is also saved across recreation under
	 * GettingTrackInfo.
	 */
	AudioItem pendingItem;

	/**
	 * Content view of the track-info dialog, made in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track-info text. It is saved across recreation and reset to 0 when the
	 * dialog is closed either way.
	 */
	int trackInfoScrollY;

	/**
	 * Written by the live-stream listener and read by isNewHtml. It is saved and restored across
	 * recreation under "LastBad7Html".
	 */
	volatile String lastBad7Html;

	/**
	 * The six trackInfo strings hold the dialog contents from the load until display. They are
	 * saved in onSaveInstanceState so the dialog can be rebuilt, and an empty string hides its
	 * section.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The running track-info loader, kept so that cancelling the progress dialog and onDestroy can
	 * cancel it.
	 */
	Cancellable loadTask;

	/**
	 * True while the track-info dialog should show. It is saved across recreation and cleared by
	 * OK or cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * Only one cache-sync task is referenced at a time: startBackgroundTask cancels the previous
	 * one, and onStop cancels the current one.
	 */
	private CacheSyncTask9 backgroundTask;

	/**
	 * The last text given to setTrackTitle. The receiver compares it with R.string.no_track, and
	 * onCreate restores it after recreation.
	 */
	String statusText;

	/**
	 * Set when the cache service connects with a service, and cleared in onDestroy after
	 * unbinding. tryStartCacheService uses it to choose between binding and rerunning the task.
	 */
	boolean cacheServiceBound;

	/**
	 * On connect, the service's playlist is aligned with this one, and the seek bar, title and
	 * play/pause buttons are refreshed from the service; a paused track makes the time blink.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceBound and audioService are set before syncPlaylist and refreshSeekBar, which
			// both read audioService. The cache service is bound only after this point.
			serviceBound = true;
			ServiceBinder audioServiceBinder = (ServiceBinder) service;
			// A null binder leaves audioService null, and the later steps then do nothing with the
			// service.
			audioService = audioServiceBinder != null ? (AudioService) audioServiceBinder.getService() : null;
			syncPlaylist(playlist);
			refreshSeekBar();
			// Picks up a pause that happened before this connection, so the time blinks at once.
			if (audioService != null && audioService.isPaused() && isPlayingPlaylist()) {
				startProgressTicker();
			}
			tryStartCacheService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Later calls then find no service and skip their service work.
			audioService = null;
			serviceBound = false;
		}

	};

	AudioCacheService audioCacheService;

	/**
	 * Once the cache service arrives, it is handed to the list adapter, so cache state shows in
	 * the list, and the cache-sync task runs.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder audioServiceBinder = (ServiceBinder) service;
			// Nothing is marked bound when no service comes back, so the next tryStartCacheService
			// tries to bind again.
			audioCacheService = audioServiceBinder != null ? (AudioCacheService) audioServiceBinder.getService() : null;
			if (audioCacheService != null) {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setCacheService(audioCacheService);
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

	/**
	 * Shared by all instances. onCreate uses it to decide whether the action bar shows the up
	 * button.
	 */
	private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();

	/**
	 * The theme read in onCreate. It is reused for action-bar updates in onStart and for the app
	 * name in the share text.
	 */
	private int themeId;

	/**
	 * Builds the share text for one item: its title, followed by its URI when that is shareable.
	 * With no title, only the URI is used. The text is wrapped in R.string.listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		// Example: title "Intro" with a shareable URI u gives "Intro u". With a null item, item
		// stays empty and the format string gets an empty argument.
		String item = "";
		if (audioItem != null) {
			if (audioItem.getTitle() != null && audioItem.getTitle().length() > 0) {
				item = audioItem.getTitle();
				if (audioItem.hasShareableUri()) {
					item += " " + audioItem.getUri();
				}
			} else if (audioItem.getUri() != null) {
				item = audioItem.getUri();
			}
		}
		return getString(R.string.listening_to, item);
	}

	/**
	 * Refuses in three cases, each with a toast: external storage not mounted, no item at the
	 * index, or live stream. It also refuses TYPE_RINGTONE on a device without telephony.
	 * Otherwise SetRingtoneService does the work.
	 */
	private void setAsRingtone(int listPosition, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = playlist.getItem(listPosition);
			if (audioItem == null) {
				showLongToast(getString(R.string.error_could_not_get_selected_item));
			} else if (audioItem.getSource().isLiveStream()) {
				showLongToast(getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)));
			} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				showLongToast(getString(R.string.unable_to_set_ringtone_on_wifi));
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		} else {
			showLongToast(getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)));
		}
	}

	private void showLongToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Fills the track-info fields for a live stream. A status other than 0 counts as online.
	 * Artist, album and year are blanked so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		// The empty marker is matched by reference, so only the instance from
		// TrackMetadata.empty() counts as "no metadata".
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// Sections are split by the platform line separator, and the song title follows the
			// item title after one blank line.
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			// Example: status 1, 3 current listeners of 50 allowed, peak 10, max 50 and bitrate
			// 128 give five lines: online, then the current, peak and max listener counts and the
			// bitrate, each formatted by its string resource.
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
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item, not from the metadata, in both branches.
		trackInfoDescription = audioItem.getDescription();
	}

	boolean isCached(String uri) {
		// True only while the cache service is connected and a file exists at the path it maps the
		// URI to. A null or empty URI never counts as cached.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for null or for a value equal to the last stored one. The caller then shows empty
	 * metadata instead of starting another load.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * pendingItem and loadTask are cleared at once on the calling thread, so a state save after
	 * this point does not restart the load. The dialog work is posted to handler, which belongs to
	 * the thread that created the activity.
	 */
	private void postTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		pendingItem = null;
		loadTask = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				setTrackInfo(audioItem, metadata);
				showingTrackInfo = true;
				// The result dialog is shown before the progress dialog is removed.
				showDialog(TRACK_INFO_DIALOG);
				// removeDialog drops the managed progress dialog entirely, so it is not shown
				// again when the activity is recreated.
				removeDialog(READING_TRACK_INFO_DIALOG);
			}
		});
	}

	private void updateShuffleIcon(PlaylistMode value) {
		// A missing view is skipped, so the call does nothing before the controls exist.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setImageResource(value == PlaylistMode.SHUFFLE ? R.drawable.ic_indicator_shuffle_on
					: R.drawable.ic_indicator_shuffle_off);
		}
	}

	/**
	 * The local playlist is always reshuffled when shuffle turns on. The service playlist is
	 * reshuffled only when its order differs from the local one. The mode is stored by enum name
	 * so getPlaylistMode can read it back.
	 */
	private void setShuffleMode(PlaylistMode value, String message) {
		Playlist servicePlaylist = null;
		playlist.setPlaylistMode(value);
		if (value == PlaylistMode.SHUFFLE) {
			playlist.shuffle();
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(value);
			if (value == PlaylistMode.SHUFFLE && !servicePlaylist.deepEquals(playlist)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(value);
		// commit stores the value before returning, and getPlaylistMode reads it back from this
		// same preferences file.
		getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE).edit()
				.putString("PLAYLIST_MODE", value.name()).commit();
		if (message != null) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(RepeatMode value) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (value) {
			case ONE_TRACK:
				repeatView.setImageResource(R.drawable.ic_indicator_repeat_one);
				break;
			case ALL_TRACKS:
				repeatView.setImageResource(R.drawable.ic_indicator_repeat_all);
				break;
			default:
				repeatView.setImageResource(R.drawable.ic_indicator_repeat_off);
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode value, String message) {
		// Repeat goes to the service directly, while shuffle goes through the service's playlist.
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		playlist.setRepeatMode(value);
		updateRepeatIcon(value);
		getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", value.name()).commit();
		if (message != null) {
			showToast(message);
		}
	}

	/**
	 * The pause button shows only while the service plays this activity's playlist. Exactly one of
	 * play and pause is visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Example: playing=true while the service holds another playlist gives false, so the play
		// button shows.
		playing = playing && isPlayingPlaylist();
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Marks the track current, gives the playlist to the service and asks the service to play
	 * listPosition.
	 */
	private void playTrack(int listPosition) {
		playlist.setCurrentIndex(listPosition);
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			// Auto-play is turned off before the explicit play request is sent.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", listPosition);
			startService(intent);
			// Clearing titleView makes refreshSeekBar take the title from the service again.
			titleView = null;
			refreshSeekBar();
		}
	}

	/**
	 * One Toast is reused, so a quick run of messages replaces the text instead of queueing
	 * toasts.
	 */
	private void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(message);
		toast.show();
	}

	/**
	 * Aligns the given playlist with what the service is playing, then installs it in the service.
	 * If the service holds a different playlist, it returns without touching the service.
	 */
	void syncPlaylist(Playlist playlist) {
		// Does nothing without a connected service or a playlist.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When sameAs holds, only the player state is copied. When only isSamePlaylist
				// holds, the current index is aligned as well. When neither holds, the method
				// returns early.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is actually playing. Otherwise the item is looked up in the new playlist,
					// first as the same item and then by URI.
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
					// An index that was not found (-1) leaves the playlist's current track
					// unchanged.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied even when the two playlists are already identical.
				playlist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist yet, so the local playlist becomes the
			// service's playlist.
			audioService.setPlaylist(playlist);
			audioService.prepare();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setAsRingtone. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void setTotalTime(String totalTime) {
		// Looked up once and kept. onStop does not clear it, unlike titleView and seekBar.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		totalTimeView.setText(totalTime);
	}

	final void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		currentTimeView.setText(currentTime);
	}

	final void setTrackTitle(String title) {
		// statusText is updated before the view is touched, so the saved title always matches the
		// last request.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		titleView.setText(title);
	}

	/**
	 * The stored name must match a RepeatMode constant, because valueOf throws otherwise.
	 */
	final RepeatMode getRepeatMode() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		// On first run nothing is stored, so repeat starts as OFF.
		return RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Same rule as getRepeatMode: valueOf throws on an unknown stored name.
	 */
	final PlaylistMode getPlaylistMode() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
		// On first run the mode is SEQUENTIAL.
		return PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	}

	final boolean isPlayingPlaylist() {
		// The receiver's updates, the pause button and the seek bar all depend on this check.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Ends the blink and leaves the time visible.
	 */
	void stopProgressTicker() {
		progressUpdater.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as having
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Order of preference: the service's now-playing text plus a shareable URI while the service
	 * is prepared, then the local current item, then the app name.
	 */
	private Intent createShareIntent() {
		String trackTitle = "";
		// Example: a prepared service showing "Song" with a shareable URI u gives
		// listening_to("Song") followed by " u". When the text is no_track, only the URI is used,
		// without the listening_to wrapper.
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
		} else if (playlist.getCurrentIndex() != -1) {
			trackTitle = describeItem(playlist.getCurrentItem());
		}
		if (trackTitle.length() == 0) {
			// The last fallback, so the shared text is never empty.
			trackTitle = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		return shareIntent;
	}

	void resetSeekBar() {
		// Used on stop. Unlike the Preparing branch, it leaves the ticker and buttons to the
		// caller.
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

	final void startBackgroundTask() {
		// The old task is cancelled with interruption before the new one is made, so only the
		// newest task stays referenced.
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
		}
		backgroundTask = new CacheSyncTask9(this);
		backgroundTask.execute();
	}

	/**
	 * The seek bar is looked up again on each call, because onStop drops the cached view. The bar
	 * is enabled only while the service plays this playlist.
	 */
	final void refreshSeekBar() {
		// Also restores the field after onStop has cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// Only fills the title when none is cached, so a title that is already shown is
				// not replaced.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
				// -1 from the service means the length is unknown (a live stream).
				int totalMsecs = audioService.getDuration();
				setTotalTime(totalMsecs != -1 ? TimeFormatter.format(totalMsecs) : "0:00");
				// Starts the once-per-second update loop. updateProgressRunnable keeps
				// reposting itself while playback continues.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(updateProgressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Seeking happens only when the user lifts the thumb. Progress values are passed
			// straight to seekTo, in the units of getDuration.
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
			// The buttons follow the real player state on every refresh.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// With no service or another playlist, the bar is disabled and keeps its last
			// progress.
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Starts the blink: the elapsed time blinks while the track is paused.
	 */
	void startProgressTicker() {
		progressUpdater.start();
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int itemId = v.getId();
		// Play resumes at the playlist's current index. Player type 0 matches the type sent when
		// binding in onStart.
		if (itemId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", playlist.getCurrentIndex());
				intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (itemId == R.id.pause) {
			if (audioService != null) {
				// Pause needs no index, because it acts on whatever the service is playing.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (itemId == R.id.prev || itemId == R.id.next) {
			// If the service is not playing this playlist, prev and next only move the local
			// cursor and redraw the list. No playback starts.
			if (isPlayingPlaylist()) {
				String action = itemId == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			} else {
				if (itemId == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(AdvanceReason.MANUAL);
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
		} else if (itemId == R.id.indicator_shuffle_box) {
			// Shuffle toggles between the two modes, using the stored value as the current one.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (itemId == R.id.indicator_repeat_box) {
			// Each tap moves repeat one step: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
			// OFF.
			switch (getRepeatMode()) {
			case OFF:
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
	 * The item id is the adapter position set in onCreateContextMenu. Groups 1 to 3 set a
	 * ringtone, notification or alarm sound, 4 shares the track and 6 shows its track info.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id carries the row position, so each entry knows its row without extra state.
		int position = item.getItemId();
		switch (item.getGroupId()) {
		case 1:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			return true;
		case 2:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			return true;
		case 3:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			return true;
		case 4:
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, describeItem(audioItem));
				startActivity(shareIntent);
			} else {
				showLongToast(getString(R.string.error_could_not_get_selected_item));
			}
			return true;
		// Only records the item and opens the progress dialog. onPrepareDialog starts the actual
		// load.
		case 6:
			// A null item shows neither a dialog nor a toast.
			pendingItem = playlist.getItem(position);
			if (pendingItem != null) {
				showDialog(READING_TRACK_INFO_DIALOG);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls come from a ViewStub inflated here, so play, pause and the other controls
		// exist only after this point.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		View inflated = stub.inflate();
		TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
		trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		// All six controls share onClick, which switches on the view id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box,
				R.id.indicator_repeat_box }) {
			findViewById(id).setOnClickListener(this);
		}
		themeId = ActionBarHelper.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Whether the up button shows depends on the theme name passed to HomeAsUpPolicy.
			boolean showBackButton = themeHelper.shouldUseHomeAsUp(this, "classic");
			ActionBarHelper.configure(actionBar, false, showBackButton);
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29503_background_image);
		// ARGB with alpha 0x7F (127 of 255), so the grey frosting is about half transparent.
		findViewById(R.id.background_frosting).setBackgroundColor(0x7F333333);
		// Restores the dialog flags saved in onSaveInstanceState. A saved pendingItem means a
		// track-info load was in progress.
		if (savedInstanceState != null) {
			// Restored before the playlist is built, so setTrackTitle can run before the list
			// exists.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			String title = savedInstanceState.getString("StatusText");
			if (title != null) {
				setTrackTitle(title);
			}
		}
		// The playlist has no feed, so it is built straight from the resource arrays.
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		// Shuffle and repeat come from preferences, so the playlist starts with the stored
		// settings, and the owner is set to this class name.
		playlist = playlistExpander.setId(PLAYLIST_EXPANSION_ID)
				.setTracks(this, R.array.Audio29503_track_files, R.array.Audio29503_track_titles,
						R.array.Audio29503_track_descriptions, R.array.Audio29503_track_types)
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		// The adapter has no cache service yet. The cache connection adds it later.
		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29503));
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
		// The hardware volume keys then change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.setup(this, contentLayout);
		ActivityHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// A row with no item gets no menu entries.
		AudioItem audioItem = playlist.getItem(info.position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.getTitle());
			// The group id picks the action in onContextItemSelected, and the item id carries the
			// row position.
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			// The ringtone entry is hidden on devices without telephony. setAsRingtone refuses
			// that case too.
			if (hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ABOUT_DIALOG:
			return AboutDialogFactory.createAboutDialog(this);
		case TRACK_INFO_DIALOG:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach it. A managed
			// dialog is created once, and this view lives with it until the dialog is removed.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Both closing paths clear the flag and scroll offset, so the dialog does not come
			// back after recreation.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
		case READING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling by back or an outside touch is the only way out of the spinner.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running track-info task.
					if (loadTask != null) {
						loadTask.cancel(true);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is fixed when the menu is created, so its text reflects the track at
		// that moment.
		ShareActionProvider actionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
		if (actionProvider != null) {
			actionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
			actionProvider.setShareIntent(createShareIntent());
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The playlist is never expanded, so it has no refresh item.
		menu.removeItem(R.id.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The helper runs before the superclass, and the task and service cleanup after it.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Cancels any running track-info load and forgets the pending item, so no later save
		// restarts it.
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
		// The released view no longer holds the background drawable.
		backgroundImage.setImageDrawable(null);
		backgroundImage = null;
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Any row tap starts playback of that row.
		playTrack(position);
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here end the chain. Other items go to ActionBarHelper and then to the
		// superclass.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			setRepeatMode(RepeatMode.OFF, null);
			break;
		case R.id.repeat_mode_single:
			setRepeatMode(RepeatMode.ONE_TRACK, null);
			break;
		case R.id.repeat_mode_all:
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
			break;
		case R.id.goto_current_track:
			// This playlist answers this item with a toast only.
			showLongToast(getString(R.string.no_current_track));
			break;
		default:
			handled = false;
			break;
		}
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
	}

	/**
	 * Shows one section of the track-info dialog (its heading, divider line and text) when its
	 * text is not empty, and hides it otherwise. Returns whether it is shown.
	 */
	private boolean showSection(int headingId, int lineId, int textId, String text) {
		// Null and the empty string both hide the section.
		boolean shown = text != null && text.length() > 0;
		for (int id : new int[] { headingId, lineId, textId }) {
			trackInfoView.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
		}
		if (shown) {
			((TextView) trackInfoView.findViewById(textId)).setText(text);
		}
		return shown;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Both checks matter: showingTrackInfo is false once the dialog was closed, and
			// trackInfoView is null until onCreateDialog has run.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
				showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoDescription)) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The saved scroll offset is applied after a post, once the ScrollView has laid
					// out its content.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
			break;
		case READING_TRACK_INFO_DIALOG:
			// Live streams load through RingtoneLoader, assets through MetadataLoader on an asset
			// descriptor, and other URIs through StreamInfoLoader. Every result is applied through
			// handler.
			if (pendingItem != null) {
				// Held in a final local, so the callbacks still have the item after pendingItem is
				// cleared.
				final AudioItem audioItem = pendingItem;
				if (audioItem.getSource().isLiveStream()) {
					// The same stored value again skips the network load and shows empty metadata.
					if (isNewHtml(audioItem.getUri())) {
						// Both callbacks store the returned HTML string and show whatever metadata
						// came with it.
						RingtoneLoader ringtoneLoader = new RingtoneLoader(new TrackInfoListener5() {

							public void trackInfoLoaded(TrackMetadata trackMetadata, String htmlString) {
								lastBad7Html = htmlString;
								postTrackInfo(audioItem, trackMetadata);
							}

							public void trackInfoLoadedBad(TrackMetadata trackMetadata, String htmlString) {
								lastBad7Html = htmlString;
								postTrackInfo(audioItem, trackMetadata);
							}

						});
						// Stored before execute, so a cancel from the progress dialog can reach
						// the task at once.
						loadTask = ringtoneLoader;
						ringtoneLoader.execute(new String[] { audioItem.getUri() });
					} else {
						postTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					final TrackInfoListener trackInfoListener = new TrackInfoListener() {

						@Override
						public void onResult(final TrackMetadata trackMetadata) {
							// Cleared on the loader's calling thread before the post, as in
							// postTrackInfo, so a state save in between does not retry.
							pendingItem = null;
							loadTask = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Nulls become empty strings, so onPrepareDialog hides the
									// missing sections.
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

					};
					if (audioItem.isAsset()) {
						MetadataLoader metadataTask = new MetadataLoader(trackInfoListener);
						loadTask = metadataTask;
						try {
							// An asset path is "folder/name" within the playlist's folder.
							AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + audioItem.getUri());
							metadataTask.execute(afd);
						} catch (IOException e) {
							// The fields are cleared first so a save does not retry. Then the
							// progress dialog is removed, and a toast names the track.
							pendingItem = null;
							loadTask = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(READING_TRACK_INFO_DIALOG);
									showLongToast(getString(R.string.could_not_get_info_for_track, audioItem.getTitle()));
								}
							});
						}
					} else {
						StreamInfoLoader trackInfo = new StreamInfoLoader(trackInfoListener);
						loadTask = trackInfo;
						// The URI string is the loader's single argument.
						trackInfo.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				// Reached when the dialog is shown again with no pending item, for example after
				// the load finished.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(READING_TRACK_INFO_DIALOG);
						showLongToast(getString(R.string.no_track_info_available));
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sub-menu check marks follow the stored modes.
		SubMenu shuffleModeMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
		// Any mode other than SEQUENTIAL checks the shuffle-on item.
		shuffleModeMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
				: R.id.shuffle_mode_on).setChecked(true);
		int resId;
		// Anything other than ONE_TRACK or ALL_TRACKS checks the repeat-off item.
		switch (getRepeatMode()) {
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
		menu.findItem(R.id.repeat_mode).getSubMenu().findItem(resId).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The superclass runs before the helper here, the reverse of onPause.
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the pending item makes onPrepareDialog start the track-info load again after
		// recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Saved even when null, so a restore clears any older value.
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view. Otherwise the last stored value is
		// kept.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Restored in onCreate through setTrackTitle.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		// Runs on every start, so the action bar follows the theme chosen in onCreate.
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		// The START action with player type 0 binds and creates the service. bindPending prevents
		// a second bind before the connection arrives.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			// The explicit component with this action targets AudioService, and BIND_AUTO_CREATE
			// creates it if it is not running.
			Intent intent = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
			intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The receiver is registered once per start and unregistered in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
			intentFilter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
			intentFilter.addAction("nl.welnofen.singers.broadcast.ERROR");
			// The default category lets the filter match broadcasts that carry it.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio29503$AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, intentFilter);
		}
		// Also runs before the service connects. With no service it only disables the bar.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the cache-sync task while hidden. The next audio connection starts a new one
		// through tryStartCacheService.
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		// The unbind runs only while bound. Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			// Unregistered so the receiver never updates views of a stopped activity.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		// The helper runs last, after the service and views are released.
		ActivityLifecycleHelper.onStop(this);
	}

	/**
	 * Updates the bar and time from the service. It reposts itself every 1000 ms while playing, so
	 * the loop stops by itself on pause or stop.
	 */
	Runnable updateProgressRunnable = new Runnable() {

		@Override
		public void run() {
			// Does nothing once the bar is gone after onStop or the service has no track.
			if (audioService != null && seekBar != null && audioService.hasTrack()) {
				int seekPosition = audioService.getPosition();
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
				if (audioService.isPlaying()) {
					// Reposts only while playing, so a pause or stop ends the loop with no extra
					// call.
					seekBar.postDelayed(updateProgressRunnable, 1000L);
				}
			}
		}

	};

	/**
	 * Paused: the time blinks, and each tick also updates the bar and time once.
	 */
	ProgressTicker progressUpdater = new ProgressTicker(new ProgressTickListener() {

		@Override
		public void onTick(boolean visible) {
			if (currentTimeView != null) {
				// INVISIBLE rather than GONE keeps the layout from shifting while the time blinks.
				currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
			// Each tick posts one progress update. While paused it does not repost, so there is
			// exactly one update per tick.
			handler.post(updateProgressRunnable);
		}

	});

}
