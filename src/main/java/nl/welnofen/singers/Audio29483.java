/*
 * A list screen for one fixed playlist that works with three services: the playlist manager
 * answers by broadcast, AudioService plays and reports state, position and titles by broadcast,
 * and AudioCacheService knows cached files. The screen keeps its own playlist object and hands it
 * to the player through playTrack or syncServicePlaylist; controls first check isPlaybackActive,
 * so another screen's playback is left alone. Shuffle and repeat live in preferences shared by all
 * playlist screens. Track info for a context-menu row is fetched by a loader chosen by the item's
 * source, while dialog 3 waits, and is shown in dialog 2.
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
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of the Audio29483 playlist and controls their playback. The playlist is
 * expandable: Audio29483_PlaylistManager loads the copy saved within the last day, or expands it
 * from the track arrays and the feed they name, and saves it. AudioService is bound from onStart
 * to onStop, AudioCacheService from the player's connection to onDestroy.
 */
public class Audio29483
        extends SherlockListActivity
        implements View.OnClickListener {

    /**
     * The id set on the shell that expandPlaylist hands to the manager.
     */
    private static final String PLAYLIST_ID = "Audio29483/playlist_272975_266178_29483";
    /**
     * The manager's file for LOAD, EXPAND and SAVE alike, so a save is what the next load finds.
     */
    private static final String PLAYLIST_FILENAME = "Audio29483_playlist.json";
    /**
     * Shared by all playlist screens: the shuffle and repeat modes.
     */
    private static final String MODES_PREFS_NAME = "nl.welnofen.singers.AudioActivity";
    /**
     * 24 × 60 × 60 × 1000 ms: a saved playlist up to one day old is reused.
     */
    private static final long MAX_AGE_MILLIS = 86400000;

    /**
     * Static, so one policy serves every instance; onCreate asks it whether home shows as up.
     */
    private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();
    /**
     * Starts at -1 on each instance, until onCreate asks ActionBarHelper, which always answers 0.
     */
    int themeId = -1;

    /**
     * Created with the activity, so the runnables posted by the loaders run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Services
    AudioService audioService;
    /**
     * Cleared in onStop together with bindRequested.
     */
    boolean audioServiceBound;
    /**
     * Set when bindService is called, so onStart binds once; onStop unbinds and clears it.
     */
    private boolean bindRequested;
    AudioCacheService cacheService;
    /**
     * Read by tryStartCacheService to choose between binding and restarting the sync task;
     * onDestroy unbinds only while it is true.
     */
    boolean cacheServiceBound;
    /**
     * Only the newest task is referenced; startCacheSyncTask cancels the old one and onStop
     * cancels and drops it.
     */
    private CacheSyncTask2 cacheSyncTask;
    DownloadTask pendingTask;
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    /**
     * Registered in onStart while null, unregistered and set back to null in onStop.
     */
    private Audio29483$AudioServiceReceiver audioServiceReceiver;
    private Audio29483$PlaylistManagerReceiver playlistManagerReceiver;

    // Playlist
    Playlist playlist;
    boolean restoreOnConnect;
    /**
     * Null until onCreateOptionsMenu finds it; the progress helpers check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was asked for before the refresh item existed; onCreateOptionsMenu
     * shows it then.
     */
    private boolean refreshProgressStarted;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The elapsed time, which blinks while playback is paused.
     */
    TextView blinkView;
    boolean blinkVisible;
    private TextView totalTimeView;
    SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept across recreation.
     */
    String statusText;
    /**
     * Loaded in onCreate, and its drawable cleared in onDestroy.
     */
    private ImageView backgroundImage;
    /**
     * One ticker drives the paused blink; it is started and stopped only through startTimeBlink
     * and stopTimeBlink.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable3(this));
    /**
     * Posted on the seek bar one second ahead while the service plays; see updateSeekBar.
     */
    Runnable progressUpdater = new ProgressUpdater2(this);

    // Track info: the item being fetched, its loader, and what dialog 2 shows
    AudioItem pendingItem;
    /**
     * The running loader, kept so onDestroy can cancel it.
     */
    Cancellable infoTask;
    /**
     * A live stream whose status page could not be read; it is not fetched again.
     */
    volatile String retryTag;
    private View trackInfoView;
    /**
     * While true, onPrepareDialog fills dialog 2, and onCreate accepts a saved playlist of any
     * age.
     */
    boolean infoDialogShown;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Dialog 2's scroll offset, saved while the dialog shows and reset by resetTrackInfoScrollY.
     */
    int scrollY;

    /**
     * Static wrapper so the helper classes format positions the same way updateSeekBar does.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Fills dialog 2 for a live stream. With metadata the title is followed by the song after a
     * blank line, and the comment lists online or offline, the listeners and their limit, peak,
     * max and bitrate, one per line. Without it only the title shows. The location is the
     * stream's address.
     */
    static void fillTrackInfo(Audio29483 audio, AudioItem item, TrackMetadata metadata) {
        // Every field is rewritten, so nothing from a previous track survives.
        audio.infoTitle = item.getTitle();
        audio.infoComment = "";
        // The shared empty instance, passed when a stream is not fetched again, is compared by
        // identity and leaves the title alone.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // Example: for a stream titled Radio and a song Hit, the title reads Radio, then a
            // blank line, then Hit; an empty song adds nothing.
            if (metadata.getSongTitle().length() > 0)
                audio.infoTitle += separator + separator + metadata.getSongTitle();
            // A status of 0 reads offline; any other value reads online.
            audio.infoComment = audio.getString(metadata.getStatus() != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()),
                    Integer.valueOf(metadata.getListenerLimit())) + separator
                    + audio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners())) + separator
                    + audio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners())) + separator
                    + audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()));
        }
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        // The raw uri, shown in the row that dialog 2 relabels as location.
        audio.infoLocation = item.getUri();
    }

    /**
     * False when the cache service is not bound or the uri is empty; otherwise whether the cached
     * file exists now.
     */
    static boolean isCachedFile(Audio29483 audio, String uri) {
        // getFilePath is called only after the service and the uri pass their checks.
        return audio.cacheService != null && uri != null && uri.length() > 0 &&
                new File(audio.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Clears the fetch before posting, so the saved state no longer carries the item; dialog 2
     * opens on the UI thread.
     */
    static void applyTrackInfoOf(Audio29483 audio, AudioItem item, TrackMetadata metadata) {
        audio.infoTask = null;
        audio.pendingItem = null;
        // Posting through the handler made on the UI thread lets this run from a loader's
        // callback.
        audio.handler.post(new PrepareTrackTask(audio, item, metadata));
    }

    static boolean flagOnPosition() {
        return false;
    }

    // html may be null; it is new unless it is the stream that failed before
    static boolean hasNewHtmlOf(Audio29483 audio, String html) {
        return html != null && !html.equals(audio.retryTag);
    }

    /**
     * Returns the value just set, as the other clear helpers below do.
     */
    static int resetTrackInfoScrollY(Audio29483 audio) {
        audio.scrollY = 0;
        return 0;
    }

    static boolean flagOnCacheEvent() {
        return false;
    }

    static AudioItem clearPendingItem(Audio29483 audio) {
        audio.pendingItem = null;
        return null;
    }

    static Cancellable clearTrackInfoTask(Audio29483 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * While the progress runs the time stops blinking and is made visible.
     */
    static void stopTimeBlink(Audio29483 audio) {
        audio.progressTicker.stop();
        if (audio.blinkView != null)
            audio.blinkView.setVisibility(View.VISIBLE);
    }

    // Paused: the time blinks
    static void startTimeBlink(Audio29483 audio) {
        audio.progressTicker.start();
    }

    static void playFirstTrack(Audio29483 audio) {
        audio.playTrack(0);
    }

    static boolean clearInitialSelectionPending(Audio29483 audio) {
        // Returns false, the value just stored.
        audio.restoreOnConnect = false;
        return false;
    }

    static DownloadTask clearPendingTask(Audio29483 audio) {
        audio.pendingTask = null;
        return null;
    }

    /**
     * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
     * again, which CacheServiceConnection2 also starts when the binding completes.
     */
    final void tryStartCacheService() {
        // Binding completes asynchronously, so the sync task waits for the connection on the first
        // call.
        if (!cacheServiceBound)
            bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        else
            startCacheSyncTask();
    }

    final void startCacheSyncTask() {
        // The old task is cancelled before a new one replaces it.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask2();
        // The task reaches the screen through this field, not through a constructor.
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    /**
     * True only when the service plays this screen's playlist; a true result implies audioService
     * is non-null.
     */
    final boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called by the player connection once the service is bound.
     */
    final void onAudioServiceConnected() {
        updateSeekBar();
    }

    /**
     * Enabled only while this playlist plays. Each call installs a new SeekBarListenerB and, while
     * playing, schedules one progress update a second ahead.
     */
    final void updateSeekBar() {
        // Looked up on every call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!isPlaybackActive()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        // Without a track the bar stays enabled at 0, and the title and times are left as they
        // were.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            setTrackTitle(audioService.getNowPlayingText());
            seekBar.setProgress(audioService.getPosition());
            setProgressText(formatTime(audioService.getPosition()));
            totalTimeView.setText(formatTime(audioService.getDuration()));
            // Position and duration both pass through formatTime, which takes milliseconds, so the
            // bar counts milliseconds; a three-minute track has a maximum of 180000.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBarListenerB(this));
        updatePlayPauseButtons(audioService.isPlaying());
    }

    final void setProgressText(final String timeText) {
        // blinkView is found in onCreate, before onStart registers the receivers that call this.
        blinkView.setText(timeText);
    }

    final void setTrackTitle(final String trackTitle) {
        // statusText is what onSaveInstanceState stores and what the receiver compares with
        // no_track.
        statusText = trackTitle;
        trackTitleView.setText(trackTitle);
    }

    /**
     * true shows pause and hides play, false the reverse; true counts only while this playlist
     * plays.
     */
    final void updatePlayPauseButtons(boolean show) {
        // So a service playing another screen's playlist still shows the play button here.
        show = show && isPlaybackActive();
        playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Only SHUFFLE lights the icon; any other mode shows it off.
     */
    final void updateShuffleIndicator(final PlaylistMode mode) {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(
                mode == PlaylistMode.SHUFFLE ? R.drawable.ic_indicator_shuffle_on
                : R.drawable.ic_indicator_shuffle_off);
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons; OFF and anything else show repeat off.
     */
    final void updateRepeatIndicator(final RepeatMode mode) {
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(
                mode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one
                : mode == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all
                : R.drawable.ic_indicator_repeat_off);
    }

    /**
     * The stored preference, SEQUENTIAL when there is none.
     */
    final PlaylistMode getPlaylistMode() {
        // One prefs file serves every playlist screen, so a change here applies to all of them; an
        // unknown stored name makes valueOf throw.
        return PlaylistMode.valueOf(getSharedPreferences(MODES_PREFS_NAME, MODE_PRIVATE)
                .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    final RepeatMode getRepeatMode() {
        // OFF when nothing is stored.
        return RepeatMode.valueOf(getSharedPreferences(MODES_PREFS_NAME, MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to this playlist and to the service's, then stores it. The service's
     * playlist is not shuffled again when it already has this playlist's order.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service may hold another screen's playlist; it gets the mode as well, because the
        // mode is shared by all screens.
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // A service playlist that deep-equals this one after the shuffle above is left as it
            // is, so both keep one order.
            if (mode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.deepEquals(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getPlaylistMode reads the new value at once.
        getSharedPreferences(MODES_PREFS_NAME, MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", mode.name()).commit();
        // A null message, as the options menu passes, sets the mode without a toast.
        if (message != null)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);
        getSharedPreferences(MODES_PREFS_NAME, MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", mode.name()).commit();
        if (message != null)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes index current, hands this playlist to the service and plays that index. Without a
     * service only the current index changes.
     */
    final void playTrack(final int index) {
        // Without a playlist nothing happens at all.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoResume(false);
                // The action and the class come from the bound service, so the intent reaches that
                // same service.
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Refreshed at once, so the bar and buttons follow without waiting for a
                // broadcast.
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager for the saved playlist; the answer is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, after which the playlist is expanded. 0 accepts a copy of any age.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        // The answer arrives in Audio29483$PlaylistManagerReceiver, which is registered only from
        // onStart to onStop.
        final Intent loadIntent = new Intent("nl.welnofen.singers.Audio29483.PlaylistManager.action.LOAD",
                null, this, Audio29483_PlaylistManager.class);
        loadIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to build the playlist again from the track arrays, reading the
     * feed, and to save it. The refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    final void expandPlaylist() {
        // The shell, with id, source, the stored modes and this class as owner, is stored in the
        // manager before the EXPAND intent is sent.
        Audio29483_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(this).setId(PLAYLIST_ID)
                .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build());
        final Intent expandIntent = new Intent("nl.welnofen.singers.Audio29483.PlaylistManager.action.EXPAND",
                null, this, Audio29483_PlaylistManager.class);
        expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio29483_track_files);
        expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio29483_track_titles);
        expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio29483_track_descriptions);
        expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio29483_track_types);
        expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saved to the same file that requestPlaylistLoad reads.
        expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    final void savePlaylist() {
        // The playlist goes through the manager's static holder, because the SAVE intent carries
        // only the filename.
        Audio29483_PlaylistManager.setCurrentPlaylist(playlist);
        final Intent saveIntent = new Intent("nl.welnofen.singers.Audio29483.PlaylistManager.action.SAVE",
                null, this, Audio29483_PlaylistManager.class);
        saveIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(saveIntent);
    }

    /**
     * Takes a playlist from the manager with the stored modes, hands it to the service and shows
     * it.
     */
    final void showPlaylist(final Playlist newPlaylist) {
        // Called by the manager receiver only with a non-null playlist.
        playlist = newPlaylist;
        // The stored modes override those the playlist was saved with.
        playlist.setRepeatMode(getRepeatMode());
        playlist.setPlaylistMode(getPlaylistMode());
        syncServicePlaylist(playlist);
        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        // The adapter is made once and afterwards only given the new playlist, so the list keeps
        // the same adapter.
        if (adapter == null)
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29483));
        else
            adapter.setPlaylist(playlist);
        // The scroll position saved by savePreferences, the top of the list when there is none
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        getListView().setSelectionFromTop(preferences.getInt("listIndex", 0),
                preferences.getInt("listTop", 0));
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
        updateSeekBar();
        // A paused service shows the blinking time at once, without waiting for a state broadcast.
        if (isPlaybackActive() && audioService.isPaused())
            startTimeBlink(this);
    }

    /**
     * Hands the new playlist to the service when it holds none, this one, or the same playlist;
     * in the last case the track it plays stays current.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService == null)
            return;
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // When sameAs holds, the service's index is left alone; when the service plays a
            // different playlist altogether, nothing is handed over.
            if (!servicePlaylist.sameAs(newPlaylist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service's index is kept only while it points at the item being played;
                // otherwise that item is looked up, first as an item and then by URI.
                final AudioItem item = audioService.getCurrentItem();
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), item)) {
                    // Example: after a rebuild, service index 3 may point at another item than the
                    // one playing; that item is then searched for in the new list, and by its URI
                    // when it was rebuilt as a new object.
                    index = item != null ? newPlaylist.indexOf(item) : -1;
                    if (index == -1 && item != null)
                        index = newPlaylist.indexOfUri(item.getUri());
                }
                // An index of -1 or out of range leaves the new playlist's own current index.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // Reached when the service held this playlist or the same one; the player's state is
            // copied onto the new object.
            newPlaylist.setPlayerState(audioService.getState());
        }
        // Also reached when the service held no playlist at all.
        audioService.setPlaylist(newPlaylist);
        audioService.prepare();
    }

    // Stores the first visible row and the offset of its top
    private void savePreferences() {
        // Example: a first visible row 12 scrolled 30 px up has getTop -30, so
        // setSelectionFromTop(12, -30) in showPlaylist puts it back exactly.
        final View topView = getListView().getChildAt(0);
        getPreferences(MODE_PRIVATE).edit()
                .putInt("listIndex", getListView().getFirstVisiblePosition())
                .putInt("listTop", topView == null ? 0 : topView.getTop()).commit();
    }

    private void showRefreshProgress() {
        // Once the spinner is shown, the pending flag is cleared so onCreateOptionsMenu does not
        // show it again.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressStarted = false;
        }
        else
            refreshProgressStarted = true;
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        // Cleared even without a menu item, so a pending request is dropped too.
        refreshProgressStarted = false;
    }

    /**
     * "Title (artist, album, genre)" with the credits the item has, then the address of an item
     * that has one to share; without a title the address alone.
     */
    private String describeTrack(final AudioItem item) {
        String text = item.getTitle();
        if (text == null || text.length() == 0)
            return item.getUri() != null ? item.getUri() : "";
        String credits = "";
        // Example: title Song, artist A, no album and genre Pop give Song (A, Pop).
        for (String credit : new String[] {item.getArtist(), item.getAlbum(), item.getGenre()})
            if (credit != null && credit.length() > 0)
                credits += (credits.length() > 0 ? ", " : "") + credit;
        if (credits.length() > 0)
            text += " (" + credits + ")";
        if (item.hasShareableUri())
            text += " " + item.getUri();
        return text;
    }

    /**
     * What plays: the service's title unless it is no_track, with the address of an item that
     * has one to share; else the current item of this playlist; else "".
     */
    private String getNowPlayingText() {
        if (audioService != null && audioService.hasTrack()) {
            String text = audioService.getNowPlayingText();
            // no_track is not shared as a title; what remains is the address or an empty text.
            if (text == null || text.equals(getString(R.string.no_track)))
                text = "";
            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri())
                text += (text.length() > 0 ? " " : "") + item.getUri();
            return text;
        }
        if (playlist != null && playlist.getCurrentItem() != null)
            return describeTrack(playlist.getCurrentItem());
        return "";
    }

    // Plain text through ACTION_SEND; an empty text names the app instead
    private Intent createShareIntent(final String text) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                text.length() > 0 ? text : ActionBarHelper.getAppName(this, themeId)));
        return sendIntent;
    }

    /**
     * Each refusal is a long toast: no external storage, no such item, a live stream, or a
     * ringtone on a device without a phone. SetRingtoneService sets the sound.
     */
    private void setRingtone(final int position, final int type) {
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String message = null;
        // The checks run in order and the first refusal wins; storage comes first, so it applies
        // even when the item is missing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
        else if (item == null)
            message = getString(R.string.error_could_not_get_selected_item);
        else if (item.getSource().isLiveStream())
            message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            message = getString(R.string.unable_to_set_ringtone_on_wifi);
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
        // playlist is non-null here, because a null one leaves item null, which is refused above.
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    // The three RingtoneManager types only; any other throws
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // A missing TelephonyManager counts as a phone
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows a row of dialog 2 with its heading and line, or hides all three when the text is empty
    private void showTrackInfoRow(final int headingId, final int lineId, final int textId, final String text) {
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A live stream's status page goes to TrackLoadHandler unless it failed before, an asset's
     * tags and a remote file's go to TrackInfoHandler; the result opens dialog 2.
     */
    private void startTrackInfoLoad() {
        // Called from onPrepareDialog for dialog 3, so the waiting dialog is already showing.
        final AudioItem item = pendingItem;
        // Also reached when dialog 3 is prepared again without a saved item; the error is posted
        // to the UI thread.
        if (item == null)
            handler.post(new TrackInfoErrorTask(this));
        else if (item.getSource().isLiveStream()) {
            // hasNewHtmlOf compares the stream's address with retryTag, so a stream that failed
            // once shows only its title.
            if (hasNewHtmlOf(this, item.getUri())) {
                final RingtoneLoader loader = new RingtoneLoader(new TrackLoadHandler(this, item));
                // Kept in infoTask, so onDestroy can cancel it.
                infoTask = loader;
                loader.execute(item.getUri());
            }
            else
                applyTrackInfoOf(this, item, TrackMetadata.empty());
        }
        else if (item.isAsset()) {
            // Assets are opened as a file descriptor from the application's assets.
            final MetadataLoader loader = new MetadataLoader(new TrackInfoHandler(this, item));
            infoTask = loader;
            try {
                final String folder = playlist != null ? playlist.getFolder() : null;
                // Example: folder audio and uri a.mp3 give audio/a.mp3; with no folder the uri is
                // used alone.
                loader.execute(getAssets().openFd(folder != null && folder.length() > 0 ?
                        folder + "/" + item.getUri() : item.getUri()));
            }
            catch (IOException e) {
                // The loader never starts: the dialog shows what the item itself tells.
                infoTask = null;
                pendingItem = null;
                handler.post(new TrackInfoTask(this, item));
            }
        }
        else {
            // Any other source is read by its address.
            final StreamInfoLoader loader = new StreamInfoLoader(new TrackInfoHandler(this, item));
            infoTask = loader;
            loader.execute(item.getUri());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls are inflated into the stub before any findViewById looks for them.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        viewStub.setLayoutResource(R.layout.music_controls);
        viewStub.inflate();
        trackTitleView = (TextView) findViewById(R.id.track_title);
        trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
        blinkView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        // All six controls share this activity's onClick.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box})
            findViewById(id).setOnClickListener(this);
        // -1 on every new instance, so this always asks.
        if (themeId == -1)
            themeId = ActionBarHelper.getThemeId(this);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false, homeAsUpPolicy.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        registerForContextMenu(getListView());
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29483_background_image);
        // ARGB: about half opaque gray over the background image
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);
        if (savedInstanceState != null) {
            infoDialogShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            retryTag = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem lets a dialog 3 that is prepared again fetch the same item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoLocation = savedInstanceState.getString("TrackInfoLocation");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // setTrackTitle also sets the view, so the restored title shows before any broadcast.
            if (savedInstanceState.getString("StatusText") != null)
                setTrackTitle(savedInstanceState.getString("StatusText"));
            // Restored so that onCreateOptionsMenu shows the spinner when it finds the refresh
            // item.
            refreshProgressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }
        // The playlist comes from the manager by broadcast. While track info is shown or pending
        // a saved copy of any age is taken. A busy manager broadcasts its result when done; while
        // it expands, the refresh progress shows.
        if (!Audio29483_PlaylistManager.isLoading(this))
            requestPlaylistLoad(infoDialogShown || pendingItem != null ? 0 : MAX_AGE_MILLIS);
        else if (Audio29483_PlaylistManager.isExpanding(this))
            showRefreshProgress();
        // The volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
    }

    /**
     * Binds AudioService once per start and registers the two receivers, then refreshes the seek
     * bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        if (!bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("nl.welnofen.singers.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0, the same value onClick sends with a play request.
            startIntent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks pair each registration with the unregistration in onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.ERROR");
            // An intent matches only when each of its categories is in the filter, so DEFAULT is
            // listed for broadcasts that add it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio29483$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio29483$PlaylistManagerReceiver(this);
            registerReceiver(playlistManagerReceiver, filter);
        }
        // On a first start the service is not bound yet, so the bar stays disabled until
        // onAudioServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is stored on every pause, so showPlaylist can restore it.
        savePreferences();
    }

    /**
     * Saves the playlist unless the manager is saving, cancels the cache-sync task, unbinds the
     * player and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlist != null && !Audio29483_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            // Cleared, so startCacheSyncTask does not cancel this task again.
            cacheSyncTask = null;
        }
        if (bindRequested) {
            // Unbound only if onStart bound it; clearing bindRequested lets the next onStart bind
            // again.
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        // Both receivers are non-null here, since onStart registered them.
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // Dropping the seek bar ends the progress updates until updateSeekBar looks it up again
        seekBar = null;
        // onRestart shows the spinner again when it expands once more.
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    /**
     * An expanded playlist is expanded again; a saved one is reloaded if at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityLifecycleHelper.onRestart();
        final PlaylistStatus status = Audio29483_PlaylistManager.getStatus(this);
        // Any other status, such as an error or a load still running, sends nothing.
        if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if (status == PlaylistStatus.SAVED)
            requestPlaylistLoad(MAX_AGE_MILLIS);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        // A fetch that is still running is cancelled and forgotten, together with its item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Only the cache binding is undone below; the player was already unbound in onStop.
        audioService = null;
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        backgroundImage.setImageDrawable(null);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Keys match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending; otherwise onCreate reads null for it.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", retryTag);
        outState.putBoolean("ShowingTrackInfo", infoDialogShown);
        // The dialog's scroll position is saved only while it shows
        if (infoDialogShown && trackInfoView != null) {
            scrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", scrollY);
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoLocation", infoLocation);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressStarted);
        // The last title, restored through setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    /**
     * Play starts the current track. Prev and next go through the service while it plays this
     * playlist, and otherwise only move the selection. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.play:
                // Play uses the playlist's current index, which prev and next move while nothing
                // plays.
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    playIntent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
                break;

            case R.id.pause:
                // Pause is sent even when the service plays another screen's playlist.
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.prev:
            case R.id.next:
                final boolean next = view.getId() == R.id.next;
                // isPlaybackActive also guarantees audioService is non-null here.
                if (isPlaybackActive())
                    startService(new Intent(next ? audioService.getNextAction() : audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                else if (playlist != null) {
                    // next takes MANUAL as its reason; previous takes none.
                    if (next)
                        playlist.next(AdvanceReason.MANUAL);
                    else
                        playlist.previous();
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle_box:
                // Only SEQUENTIAL switches shuffle on; any other mode turns it off.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat_box:
                // From ALL_TRACKS, or any other mode, the cycle returns to OFF.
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
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The row position is the playlist index.
        playTrack(position);
        super.onListItemClick(list, view, position, id);
    }

    /**
     * The item ids are the rows, which are the playlist indexes. The ringtone entry needs a
     * phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast holds for the ListView registered in onCreate, which supplies
        // AdapterContextMenuInfo.
        final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).getTitle());
            // The group id chooses the action and the item id carries the row; both are read back
            // in onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Groups: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        final int position = menuItem.getItemId();
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        switch (menuItem.getGroupId()) {
            case 1:
                // setRingtone makes its own checks and toasts, so these cases always return true.
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                return true;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                return true;
            case 4:
                if (item != null)
                    startActivity(createShareIntent(describeTrack(item)));
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return true;
            case 6:
                // Preparing dialog 3 starts the fetch for pendingItem
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * 0 About, 2 track info, 3 waiting for track info. The track info dialog shows the genre and
     * the location in the rows the shared layout has after album.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return AboutDialogFactory.createAboutDialog(this);

            case 2:
                // Kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its
                // rows and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                ((TextView) trackInfoView.findViewById(R.id.description_heading))
                        .setText(R.string.audio29483_track_info_location);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this)).create();

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener(this));
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled while infoDialogShown is set; dialog 3 starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Without the flag and the view, the dialog keeps whatever text it had.
        if (id == 2 && infoDialogShown && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
            showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoLocation);
            // Posted, so the scroll runs once the dialog has its text
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new ScrollPositionTask(this, scrollView));
        }
        else if (id == 3)
            startTrackInfoLoad();
    }

    /**
     * The share intent is built here, so its text is what plays when the menu is made.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        final ShareActionProvider shareActionProvider =
                (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        // Without a provider, tapping share reaches onOptionsItemSelected, which starts the same
        // share intent.
        if (shareActionProvider != null) {
            shareActionProvider.setShareHistoryFileName("share_history.xml");
            shareActionProvider.setShareIntent(createShareIntent(getNowPlayingText()));
        }
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshProgressStarted)
            showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }

    // Checks the submenu entries of the stored modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final RepeatMode repeatMode = getRepeatMode();
        menu.findItem(getPlaylistMode() == PlaylistMode.SHUFFLE ? R.id.shuffle_mode_on
                : R.id.shuffle_mode_off).setChecked(true);
        menu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An item not handled here goes to ActionBarHelper (home, About) and then to super; the
     * shuffle entries go on after acting, the repeat entries only without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop goes to the service whichever playlist it plays.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.refresh:
                // The scroll position is stored first, so showPlaylist puts the list back where it
                // was after the rebuild.
                savePreferences();
                expandPlaylist();
                break;

            case R.id.share:
                startActivity(createShareIntent(getNowPlayingText()));
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                setPlaylistMode(item.getItemId() == R.id.shuffle_mode_on ?
                        PlaylistMode.SHUFFLE : PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries are passed on unchanged and nothing is
                // stored.
                handled = playlist != null;
                if (handled)
                    setRepeatMode(item.getItemId() == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK
                            : item.getItemId() == R.id.repeat_mode_all ? RepeatMode.ALL_TRACKS
                            : RepeatMode.OFF, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        // ActionBarHelper runs only for unhandled items, and super only when ActionBarHelper
        // declines too.
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
}
