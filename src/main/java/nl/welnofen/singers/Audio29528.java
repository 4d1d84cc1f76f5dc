/*
 * Shows a fixed playlist on a list screen and drives the shared AudioService from it. onCreate
 * inflates the controls, restores saved title and track-info state, then builds the playlist with
 * the stored shuffle and repeat modes. onStart asks to bind the player, registers the receiver and
 * refreshes the seek bar. onStop cancels the cache task, unbinds, unregisters and drops cached
 * views. The track-info flow runs in order: the context menu sets pendingItem, dialog 3 starts a
 * loader in onPrepareDialog, the loader's listener reaches applyTrackInfoOf, and dialog 2 shows
 * the fields that fillTrackInfo stored. Connection, callback and runnable classes reach this state
 * through the static helpers.
 */
package nl.welnofen.singers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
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

import java.io.File;
import java.io.IOException;

/**
 * List screen for the Audio29528 playlist, which has no feed: it is built here from the four track
 * arrays. It binds AudioService in onStart and unbinds it in onStop, and its audio-service
 * receiver is registered over the same span. Once the player is connected it binds
 * AudioCacheService, which stays bound until onDestroy.
 */
public class Audio29528 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * The modes are read again from this file on every call rather than cached, so a value written
	 * by setPlaylistMode or setRepeatMode is seen at once.
	 */
	private static final String AUDIO_PREFS_NAME = "nl.welnofen.singers.AudioActivity";
	/**
	 * Static, so one helper serves every instance of the screen; onCreate asks it whether
	 * home-as-up applies.
	 */
	private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();

	/**
	 * Null until the player connects and again after onDestroy; calls on it here first check for
	 * null or go through isPlayingCurrentPlaylist.
	 */
	AudioService audioService;
	/**
	 * onStop unbinds only when this is set, and playTrack binds again when it is not.
	 */
	boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice. onStop clears it.
	 */
	private boolean serviceBindRequested;
	AudioCacheService audioCacheService;
	/**
	 * Checked by tryStartCacheService to choose between binding and syncing, and by onDestroy
	 * before unbinding.
	 */
	boolean cacheServiceBound;
	/**
	 * The running cache-sync task. It is dropped when the cache service disconnects and cancelled
	 * in onStop.
	 */
	CacheRefreshTask2 pendingTask;
	// Plays the first track once the player is connected; nothing on this screen sets it.
	boolean startOnConnect;

	/**
	 * Built once in onCreate and shared by the list adapter, the mode setters and every play
	 * request that hands it to the player.
	 */
	Playlist playlist;
	/**
	 * Stays -1 until onCreate reads the theme; the action bar and the share fallback both use it.
	 */
	int themeId = -1;
	/**
	 * The title last set through setTrackTitle; the receiver compares it with no_track to decide
	 * whether a stopped player blanks the title.
	 */
	String statusText;
	/**
	 * Held from onRestoreInstanceState until onResume applies it to the list once.
	 */
	private Parcelable listState;
	private Audio29528$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Null until dialog 2 is first created, so the code that fills the rows and saves the scroll
	 * offset checks for it.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being loaded; it is saved as "GettingTrackInfo" so a load can restart
	 * after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info load; onDestroy cancels it, and applyTrackInfoOf clears it when a result
	 * arrives.
	 */
	Cancellable trackInfoLoader;
	/**
	 * A station whose status page could not be read is not asked again. Saved under
	 * "LastBad7Html".
	 */
	volatile String lastBad7Html;
	/**
	 * Dialog 2 fills its rows only while this is true; it is saved and restored with the other
	 * track-info fields.
	 */
	boolean showingTrackInfo;
	/**
	 * These six fields are filled by fillTrackInfo, shown by dialog 2 and kept across recreation
	 * under the matching "TrackInfo…" keys.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Taken from the live scroll view when state is saved while the dialog shows, so the dialog
	 * reopens at the same offset.
	 */
	int trackInfoScrollY;

	/**
	 * Cleared in onStop and found again by updateSeekBar or resetSeekBar, so code outside those
	 * two methods checks it for null.
	 */
	SeekBar seekBar;
	/**
	 * Looked up on first use by setTimeCurrent; stopTimeBlink checks for null because it can run
	 * before that lookup.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	boolean blinkVisible;
	/**
	 * One toast is reused, so each new message updates the same toast.
	 */
	private Toast toast;

	/**
	 * Created while the activity is constructed on the main thread, so work posted here by loader
	 * callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new PlaybackServiceConnectionB(this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionB2(this);
	// Blinks the elapsed time while paused.
	ProgressTicker timeBlinker = new ProgressTicker(new BlinkRunnableB2(this));
	// Moves the seek bar every second while playing.
	Runnable progressTicker = new ProgressUpdateRunnableB(this);

	/**
	 * The static helpers below let the connection, callback and runnable classes reach the
	 * screen's fields.
	 */
	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Fills the fields of dialog 2 from a station's status. Without one (null or
	 * TrackMetadata.empty()) only the item's title is shown.
	 */
	static void fillTrackInfo(Audio29528 audio, AudioItem item, TrackMetadata metadata) {
		// empty() is compared by identity, so only that exact shared instance counts as having no
		// status.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// For example, item title "Station" and song "Tune" give "Station", a blank line, then
			// "Tune".
			if (metadata.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			// Five lines, each ending in the platform separator: online or offline (any non-zero
			// status counts as online), current listeners against the limit, peak, maximum and
			// bitrate.
			audio.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
							: audio.getString(R.string.metadata_status_offline)).append(separator)
					.append(audio.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getListenerLimit())).append(separator)
					.append(audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
					.append(separator)
					.append(audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
					.append(separator)
					.append(audio.getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so showTrackInfoRow hides those rows
		// whenever this method supplied the fields.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
	}

	/**
	 * False when the cache service is not bound or the uri is empty; otherwise whether the cached
	 * file exists now.
	 */
	static boolean isCachedFile(Audio29528 audio, String uri) {
		// The null and empty checks come first, so getFilePath is called only on a bound service
		// with a real uri.
		return audio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audio.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Clears the load state, then shows the result on the main thread.
	 */
	static void applyTrackInfoOf(Audio29528 audio, AudioItem item, TrackMetadata metadata) {
		// Cleared before posting, so onDestroy will not cancel a load that has already finished.
		audio.trackInfoLoader = null;
		audio.pendingItem = null;
		audio.handler.post(new ShowTrackRunnableB(audio, item, metadata));
	}

	static boolean flagOnPosition() {
		return false;
	}

	static boolean hasNewHtmlOf(Audio29528 audio, String html) {
		// True only for a non-null uri that differs from the remembered failure; with lastBad7Html
		// "u" and uri "u" it is false, and onPrepareDialog shows the title alone.
		return html != null && !html.equals(audio.lastBad7Html);
	}

	static int resetTrackInfoScrollY(Audio29528 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static boolean flagOnCacheEvent() {
		return false;
	}

	static AudioItem clearPendingItem(Audio29528 audio) {
		audio.pendingItem = null;
		return null;
	}

	static Cancellable clearTrackInfoTask(Audio29528 audio) {
		audio.trackInfoLoader = null;
		return null;
	}

	/**
	 * Playing, preparing or stopped: the time stops blinking and stays visible.
	 */
	static void stopTimeBlink(Audio29528 audio) {
		// The blinker is stopped before the view is forced visible, since a blink may have left it
		// hidden.
		audio.timeBlinker.stop();
		if (audio.timeCurrentView != null) {
			audio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Paused: the time blinks.
	 */
	static void startTimeBlink(Audio29528 audio) {
		audio.timeBlinker.start();
	}

	static void playFirstTrack(Audio29528 audio) {
		audio.playTrack(0);
	}

	static boolean clearInitialSelectionPending(Audio29528 audio) {
		audio.startOnConnect = false;
		return false;
	}

	static CacheRefreshTask2 clearPendingTask(Audio29528 audio) {
		audio.pendingTask = null;
		return null;
	}

	/**
	 * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
	 * again, which CacheServiceConnectionB2 also starts when the binding completes.
	 */
	final void tryStartCacheService() {
		// Until the connection sets cacheServiceBound, every call asks to bind again.
		if (!cacheServiceBound) {
			bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		} else {
			startCacheSyncTask();
		}
	}

	final void startCacheSyncTask() {
		// Any earlier task is cancelled, so pendingTask only ever holds the newest sync.
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		pendingTask = new CacheRefreshTask2();
		// The screen is attached before execute so the task can reach it from the start.
		pendingTask.audio = this;
		pendingTask.execute();
	}

	/**
	 * The list index is also the playlist index. Nothing plays before the player is connected.
	 */
	private void playTrack(int listIndex) {
		// The local index moves even with no player, so the list reflects the choice; the request
		// itself waits for a connection.
		playlist.setCurrentIndex(listIndex);
		if (audioService != null) {
			// The player gets this playlist and is prepared before the play intent is sent with
			// the chosen index.
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", listIndex);
			startService(startIntent);
			// updateSeekBar reads the title from the player again.
			trackTitleView = null;
			// With no live connection, the same play intent is used to bind, and
			// serviceBindRequested stops onStart from binding a second time.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * True when the player is connected and holds this screen's playlist.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Enabled only while the player holds this playlist; a position or length of -1 shows as
	 * 0:00. While playing, progressTicker moves the bar on.
	 */
	final void updateSeekBar() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// A reported value of -1 means unknown: a position of -1 puts the bar at 0 and
				// shows "0:00", and the same goes for the total time.
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				seekBar.setProgress(position != -1 ? position : 0);
				setTimeCurrent(position != -1 ? formatTime(position) : "0:00");
				int duration = audioService.getDuration();
				setTimeTotal(duration != -1 ? formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Only a playing player schedules a tick, one second after this update.
					seekBar.postDelayed(progressTicker, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is attached again on each refresh, so it always refers to the current
			// screen.
			seekBar.setOnSeekBarChangeListener(new SeekBarListenerB2(this));
			// The buttons follow the player's actual state rather than the last broadcast.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}

	void resetSeekBar() {
		// The receiver can call this after onStop cleared the field, before updateSeekBar runs
		// again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	final void setTimeCurrent(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		timeCurrentView.setText(currentTime);
	}

	private void setTimeTotal(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		timeTotalView.setText(totalTime);
	}

	/**
	 * statusText is kept for onSaveInstanceState.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		trackTitleView.setText(title);
	}

	/**
	 * Pause shows only while the player plays this playlist; play shows otherwise.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// For example, a playing player that holds another screen's playlist still shows the play
		// button here.
		isPlaying &= isPlayingCurrentPlaylist();
		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(message);
		toast.show();
	}

	/**
	 * Stored by name in the preferences all screens share, as the repeat mode is.
	 */
	final PlaylistMode getPlaylistMode() {
		// SEQUENTIAL is the default when nothing is stored; a stored name that is not a constant
		// makes valueOf throw.
		return PlaylistMode.valueOf(getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE)
				.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	}

	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * The player's playlist is shuffled only when it does not already have this list's order.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		// Choosing SHUFFLE reshuffles the local list every time, even when it is already in
		// shuffle mode.
		playlist.setPlaylistMode(mode);
		if (mode == PlaylistMode.SHUFFLE) {
			playlist.shuffle();
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE && !serviceList.deepEquals(playlist)) {
				serviceList.shuffle();
			}
		}
		((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(mode == PlaylistMode.SHUFFLE
				? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
		// commit writes synchronously, so the next getPlaylistMode call reads the new mode.
		getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
		if (toastMessage != null) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			// The player's repeat mode changes only when it is connected; the local playlist and
			// the preference always change.
			audioService.setRepeatMode(mode);
		}
		playlist.setRepeatMode(mode);
		int icon;
		// Any mode other than the two named ones, including OFF, uses the "off" icon.
		switch (mode) {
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
		getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		if (toastMessage != null) {
			showToast(toastMessage);
		}
	}

	/**
	 * "Listening to" the title, with artist, album and year in parentheses when the item names
	 * any, and its address when that can be shared; the address alone when there is no title.
	 */
	private String describeTrack(AudioItem item) {
		// For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
		// followed by the uri when it can be shared.
		String text = item.getTitle();
		if (text == null || text.length() == 0) {
			// With no title, the uri stands alone, or an empty text when it is null too.
			text = item.getUri() != null ? item.getUri() : "";
		} else {
			String credits = "";
			for (String credit : new String[] { item.getArtist(), item.getAlbum(), item.getYear() }) {
				if (credit != null && credit.length() > 0) {
					credits += (credits.length() > 0 ? ", " : "") + credit;
				}
			}
			if (credits.length() > 0) {
				text += " (" + credits + ")";
			}
			if (item.hasShareableUri()) {
				text += " " + item.getUri();
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * What the player plays (with its address when that can be shared), else this playlist's
	 * current track, else the app's name.
	 */
	private Intent buildShareIntent() {
		String text = "";
		// The player's track wins whenever it has one, even if it is playing another screen's
		// playlist.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem currentTrack = audioService.getCurrentItem();
			if (currentTrack != null && currentTrack.hasShareableUri()) {
				text += (text.length() > 0 ? " " : "") + currentTrack.getUri();
			}
		} else if (playlist.getCurrentIndex() != -1) {
			text = describeTrack(playlist.getCurrentItem());
		}
		// Anything that left the text empty falls back to the app's name.
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}
		return sendIntent(text);
	}

	private Intent sendIntent(String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/**
	 * Refused with a toast without mounted storage, for a live stream, and for a ringtone on a
	 * device without phone service; SetRingtoneService does the rest.
	 */
	private void setAsSound(int listIndex, int type) {
		// The item is fetched before the checks, so a null item is reported only once storage is
		// mounted.
		AudioItem item = playlist.getItem(listIndex);
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (item.getSource().isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent service = new Intent(this, SetRingtoneService.class);
			// The item, the playlist's folder and the sound type are everything the service
			// receives.
			service.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
			service.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			service.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", type);
			startService(service);
		}
	}

	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			// TYPE_RINGTONE and any unlisted type are both named as a ringtone.
			default:
				return getString(R.string.ringtone);
		}
	}

	/**
	 * A missing TelephonyManager counts as phone service.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only an explicit PHONE_TYPE_NONE counts as having no phone.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows a row of the track-info dialog with its text, or hides the row when the text is empty.
	 */
	private void showTrackInfoRow(int headingId, int lineId, int textId, String text) {
		// A null or empty text hides the heading, the divider line and the text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		((TextView) stub.inflate().findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		// All six controls share this activity as their listener, and onClick tells them apart by
		// view id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box,
				R.id.indicator_repeat_box }) {
			findViewById(id).setOnClickListener(this);
		}

		themeId = ActionBarHelper.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configure(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		// The list rows get the context menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29528_background_image);
		findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

		// Restored after the controls exist, because setTrackTitle looks up the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}

		// The playlist is rebuilt from resources on every create, with shuffle and repeat taken
		// from the stored preferences.
		playlist = new PlaylistExpander(this)
				.setId("Audio29528/playlist_272975_266178_29528")
				.setTracks(this, R.array.Audio29528_track_files, R.array.Audio29528_track_titles,
						R.array.Audio29528_track_descriptions, R.array.Audio29528_track_types)
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29528));

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		// Both flags are checked so that a bind still in progress is not requested twice.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The receiver is null after onStop, so one registration is made per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio29528$AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, filter);
		}
		// Before the player connects this finds no matching playlist and only disables the bar.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache sync stops with the screen; tryStartCacheService starts it again later.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// Unbinds only once the connection has completed.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Looked up again on the next start; updateSeekBar then reads the title again.
		trackTitleView = null;
		seekBar = null;
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		// A running info load is cancelled, and its item dropped, so no result reaches a destroyed
		// screen.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		// The cache service is unbound only here, so it stays bound across stop and start cycles.
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// The background drawable is released with the screen.
		backgroundImage.setImageDrawable(null);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Applied once in onResume.
		listState = state.getParcelable("listState");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("listState", getListView().onSaveInstanceState());
		// The key is written only while a load is pending, so onCreate reads null otherwise.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// While the dialog shows, the offset is read from the live view; otherwise the stored
		// value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Prev and next go to the player while it holds this playlist; otherwise they only move this
	 * list's current track.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			// Play sends the list's current index and does nothing before the player connects.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", playlist.getCurrentIndex());
				startIntent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
				startService(startIntent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(AdvanceReason.MANUAL);
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// The toggle reads the stored mode, so it stays in step with changes made from the
			// options menu.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			// OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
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

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// Rows are in playlist order, so the row position is used directly as the track index.
		playTrack(position);
		super.onListItemClick(listView, v, position, id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each entry carries the row position as its item id, and the group id selects the action:
		// 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.getTitle());
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			// The ringtone entry is left out on devices without phone service.
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the row position set in onCreateContextMenu.
		int listIndex = item.getItemId();
		switch (item.getGroupId()) {
			case 1:
				setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
				return true;
			case 2:
				setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				return true;
			case 3:
				setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
				return true;
			case 4:
				AudioItem sharedItem = playlist.getItem(listIndex);
				if (sharedItem != null) {
					startActivity(sendIntent(describeTrack(sharedItem)));
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				return true;
			case 6:
				// onPrepareDialog(3) starts the load for pendingItem.
				pendingItem = playlist.getItem(listIndex);
				// A missing item opens no dialog.
				if (pendingItem != null) {
					showDialog(3);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built when the menu is created, so it reflects the track at that
		// moment.
		ShareActionProvider actionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
		if (actionProvider != null) {
			actionProvider.setShareHistoryFileName("share_history.xml");
			actionProvider.setShareIntent(buildShareIntent());
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// The playlist has no feed, so there is nothing to refresh.
		menu.removeItem(R.id.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked entries come from the stored preferences each time the menu opens.
		menu.findItem(getPlaylistMode() == PlaylistMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off)
				.setChecked(true);
		RepeatMode repeatMode = getRepeatMode();
		menu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case R.id.share:
				startActivity(buildShareIntent());
				return true;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				return true;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				return true;
			case R.id.repeat_mode_off:
				setRepeatMode(RepeatMode.OFF, null);
				return true;
			case R.id.repeat_mode_single:
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				return true;
			case R.id.repeat_mode_all:
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				return true;
			case R.id.goto_current_track:
				// This screen always reports that there is no current track to go to.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			default:
				// Items this screen does not handle go to the shared helper first, then to the
				// superclass.
				return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 0:
				return AboutDialogFactory.createAboutDialog(this);
			case 2:
				// Managed dialogs are created once per id, so trackInfoView stays the same view
				// for later showings of dialog 2.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DismissClickListener(this))
						.setOnCancelListener(new DismissCancelListener(this))
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog goes to CancelTaskCancelListener2.
				progressDialog.setOnCancelListener(new CancelTaskCancelListener2(this));
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Dialog 2 shows the fields the loaders filled in. Dialog 3 starts the load for pendingItem:
	 * a station's status page for a live stream (not again for one that failed), the tags of a
	 * bundled file or of a remote one.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
				showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
				ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				// Posted, so the scroll runs after the dialog has been laid out.
				scrollView.post(new ScrollToPositionTask2(this, scrollView));
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;
			// Without a pending item there is nothing to load, so an error is posted instead.
			if (item == null) {
				handler.post(new ShowTrackInfoErrorTask(this));
			} else if (item.getSource().isLiveStream()) {
				// A station whose page failed before skips the load and shows the title alone.
				if (hasNewHtmlOf(this, item.getUri())) {
					RingtoneLoader loader = new RingtoneLoader(new TrackLoadListenerA(this, item));
					trackInfoLoader = loader;
					loader.execute(item.getUri());
				} else {
					applyTrackInfoOf(this, item, TrackMetadata.empty());
				}
			} else if (item.isAsset()) {
				try {
					// Bundled files are opened from the playlist's folder inside the app's assets.
					AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
					MetadataLoader loader = new MetadataLoader(new TrackInfoListenerA(this, item));
					trackInfoLoader = loader;
					loader.execute(afd);
				} catch (IOException e) {
					// The load never starts: the dialog shows the title alone.
					handler.post(new ShowTrackInfoTask(this, item));
				}
			} else {
				// Any other item is read from its uri.
				StreamInfoLoader loader = new StreamInfoLoader(new TrackInfoListenerA(this, item));
				trackInfoLoader = loader;
				loader.execute(item.getUri());
			}
		}
	}
}
