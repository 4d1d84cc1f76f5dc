/*
 * Shows one fixed playlist in a list and plays it through the bound AudioService. In onCreate the
 * playlist is either built at once from resource arrays or, when those arrays are expandable,
 * requested from the playlist manager service, whose reply broadcasts reach the receivers
 * registered in onStart. List clicks, transport buttons and menu items send the service intents
 * built from action strings it supplies, and updateSeekBar reads the position and duration back
 * from it. Shuffle and repeat modes are stored in shared preferences and applied to both the local
 * and the service playlist. Track info runs from the context menu through a progress dialog and a
 * background fetch to a results dialog, and the fetch state and dialog text are saved across
 * recreation. The static helpers let separate listener and task classes read and reset this
 * screen's package fields.
 */
package nl.welnofen.singers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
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
 * Lists the tracks of the Audio29513 playlist, which its playlist manager loads, expands from the
 * feed and saves, drives the bound AudioService from the transport buttons, the menus and each
 * track's context menu, and shows a track info dialog. Shuffle and repeat are kept in the
 * preferences that all screens share and pushed to the local and the service playlist.
 */
public class Audio29513 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Set as the expander's id in newPlaylistExpander, so every playlist this screen builds
     * carries it.
     */
    private static final String PLAYLIST_ID = "Audio29513/playlist_272975_266178_29513";
    /**
     * The one file the manager loads from, expands into and saves to; every LOAD, EXPAND and SAVE
     * intent names it.
     */
    private static final String PLAYLIST_FILENAME = "Audio29513_playlist.json";
    /**
     * Name of the preferences file read by getPlaylistMode and getRepeatMode; modes are stored as
     * enum names, so a stored name that is not in the enum makes valueOf throw.
     */
    private static final String AUDIO_PREFS_NAME = "nl.welnofen.singers.AudioActivity";
    /**
     * Prefix of the manager's intent actions; LOAD, EXPAND and SAVE are appended to it.
     */
    private static final String MANAGER_ACTION = "nl.welnofen.singers.Audio29513.PlaylistManager.action.";
    /**
     * Prefix of the manager's reply broadcasts; onStart appends PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED and ERROR to build its filter.
     */
    private static final String MANAGER_BROADCAST = "nl.welnofen.singers.Audio29513.PlaylistManager.broadcast.";
    /**
     * Prefix of every extra key sent to the manager, such as FILENAME and MAX_AGE_MILLISECS.
     */
    private static final String MANAGER_EXTRA = "nl.welnofen.singers.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms, the largest age of a saved playlist that onCreate and onRestart
     * normally accept.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    // Define our rules for the Action Bar
    private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();

    /**
     * The screen's own playlist; null until onCreate builds it or a loaded one is assigned, so
     * most uses check it first.
     */
    Playlist playlist;
    /**
     * Every call on the service in this class is guarded by a null check or by isPlaylistActive;
     * onDestroy clears it.
     */
    AudioService audioService;
    /**
     * Used by isCachedFile to turn a URI into its cache file path; null until the cache connection
     * provides it.
     */
    AudioCacheService audioCacheService;
    // True while AudioService is bound; binding keeps onStart and playTrack from binding twice.
    boolean isBound;
    /**
     * Cleared in onStop together with isBound, so the next onStart binds again.
     */
    private boolean binding;
    // True while AudioCacheService is bound
    boolean playerBound;
    // Set when the first track is to play once the service is connected; nothing sets it yet.
    boolean needsListRestore;
    /**
     * Cleared through clearPlaybackState by the helper classes.
     */
    DownloadTask pendingTask;
    /**
     * At most one sync task runs: startCacheSyncTask cancels the previous one and onStop cancels
     * the current one.
     */
    private CacheSyncTask4 cacheSyncTask;

    // The track info fetch in progress, and the item it is for
    Cancellable infoTask;
    /**
     * Non-null from the context menu choice until the fetch result is applied or fails;
     * onSaveInstanceState writes it as GettingTrackInfo only while it is set.
     */
    AudioItem pendingItem;
    // A live stream whose status page could not be read is not asked again
    volatile String lastBadHtml;
    /**
     * onPrepareDialog fills dialog 2 only while this is set; it is saved and restored with the
     * texts below.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read from the dialog's scroll view in onSaveInstanceState and restored in onCreate with a
     * default of 0; refreshTrackInfoView resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * views; null until dialog 2 is first created.
     */
    private View trackInfoView;

    /**
     * Looked up lazily; onStop clears it and updateSeekBar looks it up again on every call.
     */
    SeekBar seekBar;
    /**
     * Found once in onCreate; setTimeCurrent and stopTimeBlink rely on it being set.
     */
    TextView timeCurrentView;
    // The blink's visibility toggle, flipped by BlinkTask
    boolean hasPendingUpdate;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, saved as StatusText so onCreate can show it again
     * after recreation.
     */
    String statusText;
    private ImageView backgroundImage;

    /**
     * Set from Playlist.isExpandable and restored from saved state; it chooses the manager path in
     * onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    // When false, onCreateOptionsMenu removes the refresh item
    private boolean needRefreshAction;
    /**
     * The refresh item of the current options menu, or null when no menu exists yet or the item
     * was removed.
     */
    private MenuItem refreshMenuItem;
    // A spinner asked for before the refresh item existed; onCreateOptionsMenu shows it
    private boolean refreshSpinning;
    /**
     * The list view's scroll state, held between onRestoreInstanceState or onSaveInstanceState and
     * the next onResume.
     */
    private Parcelable listState;
    /**
     * Action bar theme id; -1 until onCreate reads it.
     */
    int theme = -1;
    /**
     * One toast reused by showMessage; created on first use.
     */
    private Toast toast;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private Audio29513$AudioServiceReceiver audioServiceReceiver;
    private Audio29513$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each connection is one object for the activity's life, so the same instance goes to
     * bindService and later to unbindService.
     */
    private final ServiceConnection playbackConnection = new PlaybackServiceConnection(this);
    private final ServiceConnection cacheConnection = new CacheServiceConnection3(this);
    /**
     * The ticker runs BlinkTask repeatedly; refreshPauseState starts it and stopTimeBlink stops
     * it.
     */
    final ProgressTicker progressTicker = new ProgressTicker(new BlinkTask(this));
    /**
     * Posted on the seek bar one second after each updateSeekBar call made while playing.
     */
    final Runnable progressUpdater = new ProgressTickTask(this);

    /**
     * Static wrapper so the helper classes format positions the same way updateSeekBar does.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * The no-argument flags the helpers pass on: neither asks for anything. getCurrentTrackIndex
     * is the automatic-start argument of AudioService.setAutoResume.
     */
    static boolean refreshProgress() {
        return false;
    }

    static boolean getCurrentTrackIndex() {
        return false;
    }

    /**
     * Paused: the elapsed time blinks.
     */
    static void refreshPauseState(Audio29513 audio) {
        audio.progressTicker.start();
    }

    static void restoreListState(Audio29513 audio) {
        // playTrack still sets the playlist's current index to 0 and returns without playing when
        // there is no service or no item at 0.
        audio.playTrack(0);
    }

    /**
     * The clear helpers below let the helper classes reset the screen's state. Each returns the
     * value just set.
     */
    static boolean restorePlayback(Audio29513 audio) {
        audio.needsListRestore = false;
        return false;
    }

    static DownloadTask clearPlaybackState(Audio29513 audio) {
        audio.pendingTask = null;
        return null;
    }

    static AudioItem resetTrackInfo(Audio29513 audio) {
        audio.pendingItem = null;
        return null;
    }

    static Cancellable clearTrackInfoState(Audio29513 audio) {
        audio.infoTask = null;
        return null;
    }

    static int refreshTrackInfoView(Audio29513 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Binds the cache service on the first call. Once it is bound, the cache-sync task runs again,
     * which CacheServiceConnection3 also starts when the binding completes.
     */
    static void updateAllViews(Audio29513 audio) {
        if (!audio.playerBound) {
            audio.bindService(new Intent(AudioCacheService.START, null, audio, AudioCacheService.class),
                    audio.cacheConnection, BIND_AUTO_CREATE);
        } else {
            audio.startCacheSyncTask();
        }
    }

    /**
     * The previous task is cancelled with interruption before a new one replaces it, and the
     * activity is handed to the new task before execute so its work can reach this screen.
     */
    final void startCacheSyncTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask4();
        cacheSyncTask.audioActivity = this;
        cacheSyncTask.execute();
    }

    /**
     * False when the cache service is not bound or the URI is empty; otherwise whether the cached
     * file exists on disk.
     */
    static boolean isCachedFile(Audio29513 audio, String uri) {
        // The checks short-circuit, so getFilePath is never called without a bound service or with
        // a null or empty uri; example: with the service bound and uri a.mp3, the result is
        // whether the path getFilePath returns exists.
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the URI is not the status page that could not be read (lastBadHtml): only then is
     * a live stream's info fetched. PlaybackStartTask asks again once the dialog shows.
     */
    static boolean startTrackLoad(Audio29513 audio, String uri) {
        // A null uri is never fetched; while lastBadHtml is null, any non-null uri passes.
        return uri != null && !uri.equals(audio.lastBadHtml);
    }

    /**
     * Clears the pending task and item before posting, so a later onSaveInstanceState no longer
     * records a fetch in progress.
     */
    static void applyTrackMetadata(Audio29513 audio, AudioItem item, TrackMetadata metadata) {
        audio.infoTask = null;
        audio.pendingItem = null;
        // PlaybackStartTask gets the item and metadata and runs after this method returns, on the
        // handler's thread.
        audio.handler.post(new PlaybackStartTask(audio, item, metadata));
    }

    /**
     * A live stream's info: with metadata, the stream title follows the item title after a blank
     * line and the shoutcast text lists online or offline, listeners and the limit, peak, max and
     * bitrate, one per line. Artist, album and year are cleared; title and description come from
     * the item.
     */
    static void fillTrackInfo(Audio29513 audio, AudioItem item, TrackMetadata metadata) {
        // Without usable metadata the title stays the item title and the shoutcast text stays
        // empty, so onPrepareDialog hides that row.
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoShoutcast = "";
        // Compared by identity with the empty instance, so only that shared object counts as no
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // Example: with separator "\n", item title Radio and song title Song, the title
            // becomes "Radio\n\nSong"; an empty song title leaves Radio.
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            }
            // A status of 0 gives the offline text; any other value gives the online text.
            audio.trackInfoShoutcast = (metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline)) + separator
                    + audio.getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getListenerLimit()) + separator
                    + audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + separator
                    + audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + separator
                    + audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        // Cleared so artist, album and year left from an earlier track do not show in dialog 2.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    /**
     * True only when the service is bound and holds this screen's playlist: buttons and
     * broadcasts act on the service only then.
     */
    final boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls live in a ViewStub, so their ids can only be found after inflate; the loop
        // and lookups below depend on this order.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        View controls = stub.inflate();
        // parseColor throws IllegalArgumentException on a bad color string, which is caught so the
        // title keeps its layout color.
        try {
            ((TextView) controls.findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));
        } catch (IllegalArgumentException e) {
            // keep the default text color
        }
        // This activity is the one listener for all six controls; onClick tells them apart by id.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box,
                R.id.indicator_repeat_box }) {
            findViewById(id).setOnClickListener(this);
        }
        timeCurrentView = (TextView) findViewById(R.id.time_current);

        // Read before the action bar setup, which applies it, and kept for onStart and sendIntent.
        theme = ActionBarHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, theme);
        }
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29513_background_image);
        // Semi-transparent grey over the background image; the alpha byte 0x7F is about half
        // opacity.
        findViewById(R.id.background_frosting).setBackgroundColor(0x7F333333);

        // True while the track info dialog was showing or its data was still being fetched
        boolean restoringTrackInfo = false;
        // Restored before the playlist decision below, which reads restoringTrackInfo and may
        // overwrite the restored playlistExpandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // setTrackTitle looks up the title view, which exists now that the stub is inflated.
            if (savedInstanceState.getString("StatusText") != null) {
                setTrackTitle(savedInstanceState.getString("StatusText"));
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // brings the result instead.
        if (!Audio29513_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29513_track_types, R.array.Audio29513_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing or being restored the saved copy is taken at any age
                requestPlaylistLoad(restoringTrackInfo ? 0L : ONE_DAY_MILLIS);
            } else {
                // Without expansion the playlist is built here at once from the four arrays and
                // shown with no manager round trip.
                playlist = newPlaylistExpander().setTracks(this, R.array.Audio29513_track_files,
                        R.array.Audio29513_track_titles, R.array.Audio29513_track_descriptions,
                        R.array.Audio29513_track_types).build();
                refreshList();
            }
        } else {
            // A load or expand is already running; without saved state the flags are worked out here
            if (savedInstanceState == null) {
                // Both flags get the same value from the track arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio29513_track_types, R.array.Audio29513_track_files);
            }
            // Only an expand in progress shows the spinner; a plain load does not.
            if (Audio29513_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), theme);
        // binding stays true until onStop, so a second onStart or a playTrack before the
        // connection arrives does not bind twice.
        if (!isBound && !binding) {
            binding = true;
            Intent intent = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
            intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The service's broadcasts go to Audio29513$AudioServiceReceiver; the null check keeps
            // it from being registered twice before onStop unregisters it.
            IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio29513$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
            filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
            filter.addAction(MANAGER_BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio29513$PlaylistManagerReceiver(this);
            registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings the seek bar and buttons up to date with whatever happened while stopped
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityLifecycleHelper.onRestart();
        // An EXPANDED status expands again, a SAVED one reloads the copy of at most a day
        if (playlistExpandable) {
            // Statuses other than EXPANDED and SAVED start nothing, and the list shown stays as it
            // is.
            PlaylistStatus status = Audio29513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept in the field and applied once in onResume, after the adapter has had a chance to be
        // set.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved list state is applied once, on the first resume after a restore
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
        // Stored in preferences after super.onPause, so refreshList can return to this row and
        // offset even in a new process.
        saveListPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also kept in listState, so if the activity resumes without being recreated onResume
        // applies this same state.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Written only while a fetch is pending; on restore it makes onCreate take any saved copy
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the dialog shows; otherwise TrackInfoScrollY is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is not saved again while the manager is saving or expanding it
        if (playlistExpandable && !Audio29513_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Pairs with the bind in onStart; both flags are reset so the next onStart binds again.
        if (isBound) {
            unbindService(playbackConnection);
            isBound = false;
            binding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Looked up again after a restart: updateSeekBar then takes the title from the service
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and its pending flag, since refreshSpinning is reset inside
        // hideRefreshProgress.
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        // A fetch still running is cancelled with interruption and forgotten when the screen is
        // destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The cache service stays bound across stop and start and is released only here.
        if (playerBound) {
            unbindService(cacheConnection);
            playerBound = false;
        }
        // Drops the background drawable from the image view when the screen is destroyed.
        backgroundImage.setImageDrawable(null);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager for the saved playlist; the answer comes as a broadcast to
     * Audio29513$PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Callers pass either 0 or ONE_DAY_MILLIS as the largest accepted age.
        Intent intent = new Intent(MANAGER_ACTION + "LOAD", null, this, Audio29513_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private PlaylistExpander newPlaylistExpander() {
        // Every build reads the current shuffle and repeat modes from preferences, so a new
        // playlist starts in the stored modes.
        return new PlaylistExpander(this).setId(PLAYLIST_ID).setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName());
    }

    /**
     * Has the manager rebuild the playlist from the track arrays, its feed expanded, and save it
     * to the file requestPlaylistLoad reads. The spinner shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    final void expandPlaylist() {
        // Built without setTracks; a null result shows the toast, redraws the list with the
        // existing playlist and sends nothing to the manager.
        Playlist shell = newPlaylistExpander().build();
        if (shell == null) {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList();
            return;
        }
        Audio29513_PlaylistManager.setCurrentPlaylist(shell);
        Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(), Audio29513_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio29513_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio29513_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio29513_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio29513_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager saves the playlist published in its static field, so that is set first.
     */
    final void savePlaylist() {
        Intent intent = new Intent(MANAGER_ACTION + "SAVE", null, this, Audio29513_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        Audio29513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards, then restores
     * the scroll position saveListPosition stored.
     */
    final void refreshList() {
        // The adapter is made once and then only given the new playlist, so the list view keeps
        // its adapter across refreshes.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29513));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Defaults of 0 and 0 put the first row at the top when no position was saved.
        getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
    }

    private void saveListPosition() {
        // The first visible child's top is the pixel offset later passed to setSelectionFromTop;
        // an empty list stores 0.
        View firstChild = getListView().getChildAt(0);
        // commit writes synchronously, so the position is stored before onPause returns.
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", getListView().getFirstVisiblePosition())
                .putInt("listTop", firstChild != null ? firstChild.getTop() : 0).commit();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    final void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Only when the service's list is not sameAs the screen's playlist is its current
                // track carried over into the new list.
                if (!servicePlaylist.sameAs(playlist)) {
                    // Another playlist altogether stays in the service
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index counts only while it points at the item playing;
                    // otherwise that item is looked up in the new list, by item and then by URI
                    int index = servicePlaylist.getCurrentIndex();
                    AudioItem playingItem = audioService.getCurrentItem();
                    // Example: service index 3 whose item is the one playing keeps 3; if the index
                    // is -1 or item 3 differs, the playing item's position in the new list is
                    // used, found by indexOf and then by indexOfUri.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), playingItem)) {
                        index = -1;
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.getUri());
                            }
                        }
                    }
                    // When isValidIndex rejects the index, for example -1 when the item was not
                    // found, the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // no index was carried over.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            // prepare follows every setPlaylist in this class, as in playTrack and onClick.
            audioService.prepare();
        }
    }

    /**
     * Hands this playlist to the service before playing, so TRACK_INDEX is an index in this list.
     */
    final void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when the item is missing or no service is bound, so the list's
            // cursor still moves.
            playlist.setCurrentIndex(position);
        }
        if (playlist != null && playlist.getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", position);
            startService(intent);
            // The next updateSeekBar takes the now-playing text from the service again
            trackTitleView = null;
            // When the service was never bound, it is bound with the same play intent and binding
            // is set so onStart does not bind again; otherwise the seek bar is refreshed now.
            if (!isBound) {
                binding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        playTrack(position);
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Play sends the current index; prev and next go to the service only while it plays this list,
     * otherwise they move the list's cursor.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Play needs a bound service; with no playlist the track index sent is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent whatever playlist the service holds.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // Example: while the service plays another screen's list, next only advances this
            // list's cursor and redraws the rows.
            if (isPlaylistActive()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(AdvanceReason.MANUAL);
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Any stored mode other than SEQUENTIAL counts as shuffle on, so the tap sets
            // SEQUENTIAL.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            // default also covers any value other than OFF and ONE_TRACK.
            default:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    final PlaylistMode getPlaylistMode() {
        // SEQUENTIAL is the default when nothing is stored.
        return PlaylistMode.valueOf(getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE)
                .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    final RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the local and the service playlist and stores it. The service list is
     * reshuffled only when it does not already have the local list's order.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // Setting SHUFFLE reshuffles the local list each time, even when it was already in shuffle
        // mode.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.deepEquals(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Stored before updateModeIndicators, which reads the mode back from preferences.
        getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateModeIndicators();
        showMessage(message);
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Repeat goes to the service itself and to the local playlist, not to the service's
        // playlist directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIndicators();
        showMessage(message);
    }

    /**
     * Both icons come from preferences, not from the playlist, so they match the stored modes even
     * without a playlist.
     */
    final void updateModeIndicators() {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(getPlaylistMode() == PlaylistMode.SHUFFLE
                ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
        RepeatMode repeat = getRepeatMode();
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(repeat == RepeatMode.ALL_TRACKS
                ? R.drawable.ic_indicator_repeat_all : repeat == RepeatMode.ONE_TRACK
                ? R.drawable.ic_indicator_repeat_one : R.drawable.ic_indicator_repeat_off);
    }

    /**
     * Reuses one Toast, so quick taps replace the message; a null message shows nothing.
     */
    private void showMessage(String message) {
        if (message != null) {
            if (toast == null) {
                // Created once with empty text; later calls only change the text of the same
                // toast, so a new message replaces the old one.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Records the title in statusText, which survives recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        // A null view is looked up again; updateSeekBar treats a null view as the sign to take the
        // title from the service.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(title);
    }

    final void setTimeCurrent(String text) {
        timeCurrentView.setText(text);
    }

    private void setTimeTotal(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        totalTimeView.setText(text);
    }

    /**
     * Pause shows only while this screen's playlist plays; otherwise play shows.
     */
    final void updatePlayPauseButtons(boolean playing) {
        // Example: a playing service holding another screen's list shows play here, not pause.
        boolean showPause = playing && isPlaylistActive();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends the blink and shows the time: only a paused player's time blinks.
     */
    final void stopTimeBlink() {
        progressTicker.stop();
        // The view is made visible because the blink may have stopped while the time was hidden.
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    final void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        seekBar.setProgress(0);
        // The same 0:00 text used for an unknown position.
        setTimeCurrent("0:00");
    }

    /**
     * The bar is enabled only while the service plays this playlist; a position or duration of -1
     * (unknown) shows 0:00. While playing, progressUpdater polls the position every second.
     */
    final void updateSeekBar() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!isPlaylistActive()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The max is the duration in milliseconds, the same unit getPosition gives for the
            // progress.
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Example: position -1 gives progress 0 and 0:00; position 65000 gives progress 65000
            // and the text formatTime(65000).
            int position = audioService.getPosition();
            seekBar.setProgress(position != -1 ? position : 0);
            setTimeCurrent(position != -1 ? formatTime(position) : "0:00");
            int duration = audioService.getDuration();
            setTimeTotal(duration != -1 ? formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Posted on the seek bar, so it runs on the UI thread one second later.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener replaces the earlier one on each call.
        seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The indeterminate layout as action view shows a spinner in place of the refresh icon; with
     * the item present the pending flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // A null action view brings back the plain refresh icon.
            refreshMenuItem.setActionView((View) null);
        }
        refreshSpinning = false;
    }

    /**
     * A phone type of 0 means no radio; a missing TelephonyManager counts as a phone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only 1, 2 and 4 (ringtone, notification and alarm sound) are accepted.
     */
    private String ringtoneTypeName(int ringtoneType) {
        // The values are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        switch (ringtoneType) {
        case 1:
            return getString(R.string.ringtone);
        case 2:
            return getString(R.string.notification_sound);
        case 4:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Needs mounted external storage, a playlist, an item at the position that is not a live
     * stream, and a phone radio for a ringtone; each failure shows a long toast instead of
     * starting SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // A nonzero refusal is a message resource shown after the checks; the storage and live
        // stream cases build formatted toasts of their own instead.
        int refusal = 0;
        // The checks run in this order, so missing storage is reported before a missing item or a
        // live stream.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (item == null) {
            refusal = playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item;
        } else if (item.getSource().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (ringtoneType == 1 && !hasPhoneRadio()) {
            refusal = R.string.unable_to_set_ringtone_on_wifi;
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item goes as a parcelable extra, together with the playlist's folder and the
            // ringtone type.
            intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        if (refusal != 0) {
            Toast.makeText(this, refusal, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * "listening to" with the title, and the URI when the item may share it. With no title, the
     * URI alone is used.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        // Example: title Song with a shareable uri a.mp3 gives "Song a.mp3" inside the
        // listening_to text; without a shareable uri only Song is used.
        if (item != null && item.getTitle() != null && item.getTitle().length() > 0) {
            text = item.getTitle() + (item.hasShareableUri() ? " " + item.getUri() : "");
        } else if (item != null && item.getUri() != null) {
            text = item.getUri();
        }
        // An item that is null or has neither title nor URI yields the listening_to text around an
        // empty string.
        return getString(R.string.listening_to, text);
    }

    /**
     * The service's now-playing text, with the URI when the item may share it; else the
     * description of the playlist's current track; else "listening to" and the app name.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a title.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                // Example: now-playing text X and shareable uri u give the listening_to text for
                // X, a space, then u; with no usable text only u is sent.
                text = (text.length() > 0 ? text + " " : "") + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
        }
        return sendIntent(text);
    }

    private Intent sendIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Empty text falls back to listening_to with the app name for the current theme.
        intent.putExtra(Intent.EXTRA_TEXT, text.length() > 0 ? text
                : getString(R.string.listening_to, ActionBarHelper.getAppName(this, theme)));
        return intent;
    }

    /**
     * The item ids are the rows; groups 6, 1, 2, 3 and 4 are track info, ringtone (with a phone
     * radio only), notification sound, alarm sound and share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The row position becomes each entry's item id, which onContextItemSelected reads back as
        // the position.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Devices without a phone radio get no ringtone entry.
            if (hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id is the row position set in onCreateContextMenu.
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        switch (menuItem.getGroupId()) {
        case 1:
            setAsRingtone(position, 1);
            return true;
        case 2:
            setAsRingtone(position, 2);
            return true;
        case 3:
            // Group 3 maps to type 4, the alarm sound.
            setAsRingtone(position, 4);
            return true;
        case 4:
            if (item != null) {
                startActivity(sendIntent(describeTrack(item)));
            } else {
                Toast.makeText(this, playlist == null ? R.string.error_no_playlist
                        : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            return true;
        case 6:
            // The fetch starts when dialog 3 is prepared, so the item is set first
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
     * Dialog 0 is About, 2 the track info and 3 the progress shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
            return AboutDialogFactory.createAboutDialog(this);
        case 2:
            // Inflated with no parent and kept in trackInfoView; showDialog creates each dialog
            // once, so this view is reused for every later showing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ConfirmFlagListener(this))
                    .setOnCancelListener(new DismissFlagListener(this)).create();
        case 3:
            // Indeterminate because the fetch reports no progress; cancelling the dialog runs
            // CancelTaskListener2.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelTaskListener2(this));
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows each row only when its text is not empty; its last row shows the description.
     * Preparing dialog 3 starts the fetch for pendingItem: a live stream's status page, an asset's
     * tags from its file, or a remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Also needs trackInfoView, which exists only once dialog 2 has been created.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
                    && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Posted so the scroll is applied after the dialog has been laid out
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new ScrollToLastTask2(this, scrollView));
        } else if (id == 3) {
            AudioItem item = pendingItem;
            // With no item nothing is fetched, and the error action runs after this method through
            // handler.
            if (item == null) {
                handler.post(new TrackInfoErrorAction(this));
            } else if (item.getSource().isLiveStream()) {
                // A stream whose status page failed before gets empty metadata at once instead of
                // another fetch.
                if (startTrackLoad(this, item.getUri())) {
                    RingtoneLoader loader = new RingtoneLoader(new AudioItemLoadListener(this, item));
                    infoTask = loader;
                    loader.execute(item.getUri());
                } else {
                    applyTrackMetadata(this, item, TrackMetadata.empty());
                }
            } else if (item.isAsset()) {
                MetadataLoader loader = new MetadataLoader(new TrackInfoResultCallback(this, item));
                infoTask = loader;
                String folder = playlist != null ? playlist.getFolder() : null;
                try {
                    // Assets are opened under the playlist's folder: folder music and uri a.mp3
                    // give music/a.mp3, while a null or empty folder uses the uri alone.
                    loader.execute(getAssets().openFd(folder != null && folder.length() > 0
                            ? folder + "/" + item.getUri() : item.getUri()));
                } catch (IOException e) {
                    infoTask = null;
                    pendingItem = null;
                    handler.post(new TrackLoadedAction(this, item));
                }
            } else {
                // Items that are neither live streams nor assets have their tags read by
                // StreamInfoLoader from the uri.
                StreamInfoLoader loader = new StreamInfoLoader(new TrackInfoResultCallback(this, item));
                infoTask = loader;
                loader.execute(item.getUri());
            }
        }
    }

    private void showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, the rule line and the text view together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets an intent built from the state at menu creation time
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        // With no provider, the share item still works through onOptionsItemSelected, which builds
        // the intent when tapped.
        if (provider != null) {
            provider.setShareHistoryFileName("share_history.xml");
            provider.setShareIntent(buildShareIntent());
        }
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            // Kept so showRefreshProgress and hideRefreshProgress can change its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries of the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one shuffle entry and one repeat entry are checked, matching the stored modes.
        menu.findItem(getPlaylistMode() == PlaylistMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off)
                .setChecked(true);
        RepeatMode repeat = getRepeatMode();
        menu.findItem(repeat == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                : repeat == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries also pass on to ActionBarHelper and super; the repeat entries need a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false lets the item go on to ActionBarHelper and then super.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.refresh:
            saveListPosition();
            // The position is saved first so a later refreshList returns to the same row.
            expandPlaylist();
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:
            // Without a playlist the repeat entry is not handled here and falls through to
            // ActionBarHelper and super.
            handled = playlist != null;
            if (handled) {
                setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? RepeatMode.OFF
                        : item.getItemId() == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK : RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.goto_current_track:
            // This screen always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }
        // Short-circuits: ActionBarHelper sees only items not handled above, and super only those
        // ActionBarHelper does not handle either.
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
}
