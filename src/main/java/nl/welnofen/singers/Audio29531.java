/*
 * Shows a fixed list of tracks and drives playback in a bound AudioService. onCreate builds the
 * list from four resource arrays or asks the Audio29531_PlaylistManager service to load or expand
 * it, passing lists through the manager's static setPlaylist and getPlaylist slot. onStart binds
 * the service and registers three receivers whose callbacks re-enter through package-private
 * helpers such as refreshSeekBar and bindPlaylistToList; onStop saves the list, unbinds and
 * unregisters. The playlist field is the activity's copy, handed to the service on play and load.
 * Shuffle and repeat modes live in shared preferences and are pushed to both lists.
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

/**
 * A {@link SherlockListActivity} showing the playlist and playback controls.
 * <p>
 * The options menu offers shuffle and repeat modes, sharing, stopping 
 * playback and refreshing the playlist. Indicators show whether shuffle and 
 * repeat are on; tapping one of them changes its mode.
 * <p>
 * Long-tapping a track opens a context menu for track info, sharing, and 
 * setting the track as ringtone, notification sound or alarm sound.
 */
public class Audio29531 extends SherlockListActivity implements View.OnClickListener {
    private static boolean defaultEnabled = true;
    /**
     * Decides in onCreate whether the action bar's home icon acts as up; being static, one policy
     * object serves every instance.
     */
    private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();

    /**
     * Registered in onStart, unregistered and nulled in onStop; null means not registered, which
     * keeps onStart from registering it twice.
     */
    private Audio29531$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one cache-sync task is kept: startCacheSyncTask cancels the previous one before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTaskC loadTask;

    // Track info dialog contents.
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view, captured in onSaveInstanceState only
     * while the dialog shows and read back by parseSavedStateBundle with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are filled by showTrackMetadata or from saved state and read by
     * onPrepareDialog for dialog 2, where a null or empty one hides its heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Item whose track info is being looked up; cleared when done. */
    AudioItem pendingItem;
    /** Retrieves track info in the background; cancelled in onDestroy(). */
    Cancellable trackInfoTask;
    /**
     * A URI that hasNewHtml treats as already seen: when a live stream's URI equals it,
     * onPrepareDialog skips the status lookup and finishes with empty metadata. It survives
     * recreation under the key "LastBad7Html", and volatile makes a write from any thread visible
     * to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded by the playlist manager; onStop then saves the
     * list and onRestart re-reads the manager's status. Set in onCreate or restored from saved
     * state.
     */
    private boolean playlistExpandable;

    /** Set when the list should start playing once the service is known. */
    boolean needsSync;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /** Saved state of the list view. */
    private Parcelable listState;

    /** The "Refresh" menu item. */
    private MenuItem refreshMenuItem;
    /** Set when the progress indicator should be shown once the menu exists. */
    private boolean progressPending;
    /** True if the refresh menu item is to be shown. */
    private boolean refreshPending;
    /** True if the track info dialog is showing. */
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indices. It is private and only read in this class,
     * so it keeps 0 and positions equal indices; onCreateContextMenu and onContextItemSelected
     * each add it, so the menu item id carries the raw position.
     */
    private int listOffset;
    /** Our copy of the track list. */
    Playlist playlist;
    DownloadTask loader;
    /** Music controls */
    SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; stopTimeBlink does nothing while it is still null.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /** Text shown in the track title view. */
    String statusText;
    /**
     * Nulled in onDestroy; every use in this class sits behind a null check or behind
     * isPlaylistActive, which checks it too.
     */
    AudioService audioService;
    private Audio29531$AudioServiceReceiver audioServiceReceiver;
    /**
     * True once the cache service is bound; tryStartCacheService binds only while it is false, and
     * onDestroy unbinds and resets it.
     */
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Audio29531$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 until onCreate resolves the theme through ActionBarHelper; it is then used to style the
     * action bar and to name the app in share text.
     */
    int themeIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /** The Toast that shows status messages. We keep a handle on it for easy updating. */
    private Toast statusToast = null;
    /** Are we bound to the audio service? */
    boolean serviceBound = false;
    /** Set while a bind to the audio service is pending or active. */
    private boolean bindRequested = false;
    /**
     * These five switches gate the ringtone, notification, alarm and share context entries and the
     * share menu item; all start true and, being private, are not changed anywhere in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean cancelRequested = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * finishTrackInfo and the track info failure paths use it to hand results back to the UI.
     */
    private final Handler handler = new Handler();
    /** Display rotation at creation time. */
    private int lastRotation = -1;
    /**
     * Passed to bindService for the audio service in onStart and playTrackAt and to unbindService
     * in onStop.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnectionC(this);
    /**
     * Used to bind the cache service in tryStartCacheService and to unbind it in onDestroy.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnectionC(this);
    /** Blinks the current time while playback is paused. */
    ProgressTicker progressBlinker = new ProgressTicker(new VisibilityToggleRunnableC(this));
    /** Updates the seek bar position during playback. */
    Runnable positionUpdater = new ProgressUpdateRunnableC(this);

    /** Formats a position the same way refreshSeekBar does, for the helper classes. */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    static boolean flagOnPosition() {
        return false;
    }

    static boolean flagOnCacheEvent() {
        return false;
    }

    /**
     * The clear helpers below let the helper classes reset the track info state. Each returns the
     * value just set.
     */
    static int resetTrackInfoScrollY(Audio29531 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio29531 activity) {
        activity.pendingItem = null;
        return null;
    }

    static Cancellable clearTrackInfoTask(Audio29531 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    static boolean clearInitialSelectionPending(Audio29531 activity) {
        // Clearing needsSync means a later bindPlaylistToList will not start the list on its own.
        activity.needsSync = false;
        return false;
    }

    static DownloadTask clearPendingTask(Audio29531 activity) {
        activity.loader = null;
        return null;
    }

    /**
     * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
     * again, which CacheServiceConnectionC also starts when the binding completes.
     */
    final void tryStartCacheService() {
        // BIND_AUTO_CREATE creates the cache service if it is not running; on this path the call
        // itself does not run the sync task.
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class), 
                        cacheConnection, 
                        BIND_AUTO_CREATE);
        }
        else startCacheSyncTask();
    }

    /** Runs the cache-sync task, cancelling one that is still running. */
    final void startCacheSyncTask() {
        // Only the newest task is kept: the old one is cancelled with interruption allowed, and
        // the activity field is set before execute so the new task can reach this activity.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new CacheSyncTaskC();
        loadTask.activity = this;
        loadTask.execute();
    }

    /** 
     * Formats the given track's title and some other attributes in the form 
     * "TITLE (ARTIST, ALBUM, YEAR)" within the "listening to" text.
     */
    private String formatTrackTitle(AudioItem item) {
        // Builds "TITLE (ARTIST, ALBUM, YEAR)" from the non-empty parts only, then wraps it in the
        // listening_to string. Example: title "Song", no artist, album "Live", year "1999" gives
        // "Song (Live, 1999)"; with no artist, album or year it stays "Song". A null item gives an
        // empty title inside the wrapper.
        String title;
        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String author = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                
                boolean haveAuthor = (author != null && author.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAuthor || haveAlbum || haveYear) {
                    String statusTextBuilder = title + " (";
                    if (haveAuthor) {
                        statusTextBuilder += author;
                        if (haveAlbum) {
                            statusTextBuilder += ", " + album;
                        }
                        if (haveYear) {
                            statusTextBuilder += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            statusTextBuilder += album;
                            if (haveYear) {
                                statusTextBuilder += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                statusTextBuilder += year;
                            }
                        }
                    }
                    title = statusTextBuilder + ")";
                }
                // A shareable URI is appended after a space, as in "Song (Live)" followed by the
                // URI; this only happens when the item has a title, since without one the URI
                // itself becomes the title below.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            }
            else {
                // Without a title the URI stands in, or an empty string when it is null or empty.
                title = item.getUri();
                if (title != null && title.length() > 0) title = item.getUri();
                else title = "";
            }
        }
        else title = "";
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Turns a track into a ringtone and such.
     * @param trackIndex The zero-based index of the desired track in the 
     *  current playlist.
     * @param type One of the <strong>TYPE_</strong> constants defined by the 
     *  RingtoneManager class.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        // The copy needs mounted external storage; otherwise a toast naming the ringtone type is
        // shown and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                // An out-of-range index leaves track null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    // Live streams are refused here with a toast naming the requested type.
                    if (track.getSource().isLiveStream()) {
                        Toast.makeText(this, 
                                       getString(R.string.unable_to_set_live_stream, 
                                                 getRingtoneTypeLabel(type)), 
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean enabled = true;
                        // A device without telephony refuses only TYPE_RINGTONE; notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            enabled = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        if (enabled) {
                            // The work runs in SetRingtoneService with the item, the playlist
                            // folder and the type; the activity listens for that service's
                            // RINGTONE_SET and ERROR actions through SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_no_external_storage, 
                                     getRingtoneTypeLabel(type)), 
                           Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved list file; maxAgeMillis is passed through
     * unchanged, onCreate giving 0 when restoring track info and 86,400,000 (one day) otherwise.
     * The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers are handled by PlaylistManagerReceiver,
     * which is registered only between onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("nl.welnofen.singers.Audio29531.PlaylistManager.action.LOAD", 
                                    null, 
                                    this, 
                                    Audio29531_PlaylistManager.class);
        intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29531_playlist.json");
        intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Populates the list view with the current playlist and restores the 
     * saved list position.
     * @param listView The ListView to redraw, or null to do nothing.
     */
    void bindPlaylistToList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls only swap the playlist into the
            // existing one, so the list view keeps one adapter across loads. The cast assumes the
            // adapter is the PlaylistAdapter created here.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, 
                                                   playlist, 
                                                   R.layout.audio_list_row_audio29531));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            
            // If we have saved state, move the list there.
            SharedPreferences appdata = getPreferences(MODE_PRIVATE);
            if (appdata != null) {
                // listIndex and listTop come from savePlaybackState; with nothing stored both are
                // 0 and the list starts at the top. Example: stored 5 and -20 puts row 5 twenty
                // pixels above the list's top edge.
                int listIndex = appdata.getInt("listIndex", 0);
                int offset = appdata.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, offset);
            }
            
            // needsSync starts the list once: a service must be present and either stopped, or
            // active with a different list. Example: a stopped service gives playTrackAt(0); a
            // service active on this same list keeps playing. The flag is cleared whether or not
            // playback started.
            if (needsSync && playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start this list if the service is idle or busy with a 
                // different list.
                if (audioService.isStopped() || (audioService.isActive() && !same)) {
                    playTrackAt(0);
                }
                needsSync = false;
            }
        }
    }

    /**
     * Fills in the track info fields from the given item and the metadata 
     * found for it.
     */
    void showTrackMetadata(AudioItem item, TrackMetadata metadata) {
        // Only real metadata fills the stream section; null or the object TrackMetadata.empty()
        // returns, compared by reference, gives just the item title and an empty stream section,
        // which onPrepareDialog then hides.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A non-empty song title goes below the item title after a blank line, e.g.
                // "Station", blank line, "Song".
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline (status 0 means offline), current listeners with the
            // limit, peak, maximum and bitrate, joined by the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getListenerLimit()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections stay hidden in the dialog;
        // the description comes from the item in either case.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Finishes a track info lookup by posting the result to the UI thread.
     * @param item The same item requested; not null.
     * @param metadata What we found.
     */
    void finishTrackInfo(AudioItem item, 
                         TrackMetadata metadata) {
        // The task and pending item are cleared before posting, so a state save in between no
        // longer stores the item as pending; TrackLoadRunnableC then runs on the main thread
        // through handler, whatever thread called this.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new TrackLoadRunnableC(this, item, metadata));
    }

    /**
     * Updates the shuffle mode indicator.
     * @param newMode The new PlaylistMode which has just been installed.
     */
    private void updateShuffleIndicator(PlaylistMode newMode) {
        // A layout without the indicator makes this a no-op; any mode other than SHUFFLE shows the
        // off icon.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the playlist mode on our playlist and on the service's playlist, 
     * updates the indicator and stores the mode.
     * @param newMode The new PlaylistMode
     * @param toastText Text to show, or null for none
     */
    private void setPlaylistMode(PlaylistMode newMode, String toastText) {
        // Our list is changed first, so the service's list is compared below with the already
        // shuffled copy.
        if (playlist != null) {
            playlist.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servPlaylist = (audioService != null)? audioService.getPlaylist(): null;
        if (servPlaylist != null) {
            servPlaylist.setPlaylistMode(newMode);
            // When the service holds a list deep-equal to ours, for example the same object, it is
            // not shuffled a second time; a differing list gets its own shuffle.
            if (newMode == PlaylistMode.SHUFFLE && 
                (playlist == null || !servPlaylist.deepEquals(playlist))) {
                servPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // commit writes synchronously, so getPlaylistMode reads the new mode back at once, as the
        // next tap on the indicator does.
        SharedPreferences appdata = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (appdata != null) {
            SharedPreferences.Editor editor = appdata.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) 
                showStatusToast(toastText);
    }

    /**
     * Updates the repeat mode indicator.
     * @param newMode The new RepeatMode which has just been installed.
     */
    private void updateRepeatIndicator(RepeatMode newMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (newMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Sets the repeat mode on the service and our playlist, updates the 
     * indicator and stores the mode.
     * @param newMode One of the OFF, ONE_TRACK, ALL_TRACKS enum values.
     * @param toastText Text to show, or null for none
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        // The service gets the mode directly, not only through its playlist; our copy, the
        // indicator and the stored value follow. The value goes to the same preferences file the
        // shuffle mode uses.
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.setRepeatMode(newMode);
        updateRepeatIndicator(newMode);
        SharedPreferences appdata = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (appdata != null) {
            SharedPreferences.Editor editor = appdata.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) 
                showStatusToast(toastText);
    }

    /**
     * Shows the pause button while our playlist is playing and the play 
     * button otherwise.
     * @param isPlaying true if playing
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds our list. Example: isPlaying true
        // while the service plays another list still shows play, and tapping it hands our list to
        // the service.
        boolean playlistIsActive = isPlaying && isPlaylistActive();
        // The buttons are looked up lazily and kept; a layout without them leaves visibility
        // untouched.
        if (playButton == null) 
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playlistIsActive) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) 
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playlistIsActive) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null and for the URI already stored in lastBadHtml; onPrepareDialog then finishes
     * with empty metadata instead of starting a lookup.
     */
    boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Returns true if the given URI has a file in the audio cache. */
    boolean isCached(String uri) {
        // An unbound cache service or a null or empty URI means not cached; otherwise the answer
        // is whether the file at the service's path exists right now.
        return audioCacheService != null && uri != null && uri.length() > 0 
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes the indicated track in the current list the current track and 
     * starts it in the audio service, binding the service if needed.
     * @param trackIndex The zero-based track index.
     */
    void playTrackAt(int trackIndex) {
        // The adapter must already be set by bindPlaylistToList and trackIndex must lie within its
        // range; the playlist's index is set before the adapter is read.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioItem track = (AudioItem) getListAdapter().getItem(trackIndex);
        if (track != null) {
            // Nothing is played while audioService is null; the bind below only runs when a
            // service object exists but serviceBound is false.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes refreshSeekBar look it up again and refill
                // the title from the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // bindRequested is set first so onStart does not issue a second bind while
                    // this one is pending.
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else refreshSeekBar();
            }
        }
    }
    
    /**
     * Shows a status message, reusing one Toast.
     * @param text Text to show
     */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so repeated mode taps replace the text instead of queueing
            // several toasts.
            if (statusToast == null) 
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /** Updates the list and service with a newly loaded playlist. */
    static void attachPlaylist(Audio29531 activity, Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When called from
        // PlaylistManagerReceiver, the activity's playlist field already is the new list.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servPlaylist = activity.audioService.getPlaylist();
            if (servPlaylist != null) {
                Playlist.checkState();
                // When the service is not on the activity's list object, it is only updated if it
                // plays the same playlist as the new one; otherwise the method returns and the
                // service keeps its other list.
                if (!servPlaylist.sameAs((Object) activity.playlist)) {
                    if (!servPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list.
                    int index = servPlaylist.getCurrentIndex();
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item, then by URI. Example: index 3 on the same item stays 3; after a
                    // reorder the item's new position is used, and -1 from both lookups leaves the
                    // new list's index as it was.
                    if (index == -1 || !AudioItem.isSame(servPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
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
                // The new list records the service's current player state before it is handed
                // over.
                newPlaylist.setPlayerState(activity.audioService.getState());
            }
            // Reached unless the early return above was taken, so the service then holds the new
            // list and prepares it.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.prepare();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws IllegalArgumentException; onContextItemSelected only
                // passes the three RingtoneManager constants above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) 
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    final void setCurrentTimeText(String text) {
        if (currentTimeView == null) 
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }
    
    private void parseSavedStateBundle(Bundle savedState) {
        // Keys mirror onSaveInstanceState; absent booleans read false and absent strings null.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            String foo = "got mLastBad7Html: " + lastBadHtml;
            // A restored pending item feeds onCreate's needRefresh and is read again by
            // onPrepareDialog when the progress dialog is prepared.
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedState.getString("StatusText");
            if (statusText != null) 
                    setTrackTitleText(statusText);
            
            // progressPending and refreshPending take effect the next time the options menu is
            // created.
            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
    }

    /** Asks the playlist manager to expand the playlist from the track resources. */
    final void expandPlaylist() {
        Intent intent = new Intent("nl.welnofen.singers.Audio29531.PlaylistManager.action.EXPAND", 
                                   null, 
                                   getApplicationContext(), 
                                   Audio29531_PlaylistManager.class);
        // The empty playlist carries the fixed id, the stored modes and this class as owner; it is
        // handed to the manager through its static slot before the service starts, together with
        // the resource ids of the four track arrays.
        Playlist expanding = new PlaylistExpander(this).setId("Audio29531/playlist_272975_266178_29531")
                                                       .setSource(PlaylistSource.AUTOMATIC)
                                                       .setPlaylistMode(getPlaylistMode())
                                                       .setRepeatMode(getRepeatMode())
                                                       .setOwner(getClass().getName())
                                                       .build();
        if (expanding != null) {
            Audio29531_PlaylistManager.setPlaylist(expanding);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", 
                                    R.array.Audio29531_track_files);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", 
                                    R.array.Audio29531_track_titles);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                                    R.array.Audio29531_track_descriptions);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                                    R.array.Audio29531_track_types);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", 
                            "Audio29531_playlist.json");
            // The file name is the same one loadPlaylist and savePlaylist pass, and the flag asks
            // the manager to save after expanding.
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showProgressIndicator();
            // The receiver responds to the result.
        }
        else {
            // A null build leaves the current list in place and just redraws it.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindPlaylistToList(getListView());
        }
    }

    /**
     * Stores the status text and shows it in the title view if it exists.
     * @param text The text to show
     */
    final void setTrackTitleText(String text) {
        // statusText is stored even when the view is missing, because the Stopped handling and
        // onSaveInstanceState read it.
        statusText = text;
        if (trackTitleView == null) 
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }
    
    /**
     * Returns the stored repeat mode, falling back to the playlist's, the 
     * service's, or OFF.
     * @return The initial or current repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences appdata = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (appdata != null) {
            // The stored name must match a RepeatMode constant or valueOf throws; with nothing
            // stored it is OFF. Since valueOf never returns null, the fallbacks below run only
            // when the preferences cannot be obtained.
            mode = RepeatMode.valueOf(appdata.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.getRepeatMode();
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = RepeatMode.OFF;
        }
        return mode;
    }
    
    /**
     * Returns the stored shuffle mode, falling back to the playlist's, the 
     * service's, or SEQUENTIAL.
     * @return The initial or current shuffle mode.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences appdata = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (appdata != null) {
            // Same rule as getRepeatMode: an unknown stored name throws, and nothing stored means
            // SEQUENTIAL.
            mode = PlaylistMode.valueOf(appdata.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.getPlaylistMode();
            else if (audioService != null) mode = audioService.getPlaylistMode();
            else mode = PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Saves the list position, player state and current track to the 
     * activity's preferences.
     */
    private void savePlaybackState() {
        // The first visible row and its pixel top are saved so bindPlaylistToList can restore the
        // scroll with setSelectionFromTop. Example: row 5 scrolled up by 20 pixels saves 5 and
        // -20. These go to the activity's own preferences, not the shared mode file.
        int i = getListView().getFirstVisiblePosition();
        int offset = 0;
        View v = getListView().getChildAt(0);
        if (v != null) {
            offset = v.getTop();
        }

        SharedPreferences appdata = getPreferences(MODE_PRIVATE);
        if (appdata != null) {
            SharedPreferences.Editor editor = appdata.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                editor.putInt("listTop", offset);
                // Player state and current index are written only when a list exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /** Compares the audio service's playlist to the one the activity has. */
    final boolean isPlaylistActive() {
        // Needs both a service and a playlist; whether the lists match is decided by
        // isSamePlaylist, not by reference.
        return audioService != null && 
               playlist != null && 
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Stops blinking the current time and shows it. */
    void stopTimeBlink() {
        // Does nothing until the time view has been looked up; the view is then forced visible so
        // stopping mid-blink does not leave it hidden.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /** 
     * Returns false if the device has no telephony, where ringtones cannot 
     * be used.
     */
    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates an ACTION_SEND Intent for sharing the current track, or the 
     * app's title if there is none.
     */
    private Intent buildShareIntent() {
        // The text is chosen in order: the service's now-playing text, unless empty or the
        // no-track string, plus the current item's shareable URI; else our list's current track
        // through formatTrackTitle; else the app name. Example: with no service track and our list
        // at index 2, that track's formatted title is shared.
        String shareTextBuilder = "";
        if (audioService != null && audioService.hasTrack()) {
            String temp = audioService.getNowPlayingText();
            if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
                shareTextBuilder = getString(R.string.listening_to, temp);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.hasShareableUri()) {
                    if (shareTextBuilder.length() > 0) shareTextBuilder += " ";
                    shareTextBuilder += item.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareTextBuilder = formatTrackTitle(playlist.getCurrentItem());
        }
        // Also covers a service track whose text and URI both came out empty.
        if (shareTextBuilder.length() == 0) {
            shareTextBuilder = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
        }

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, shareTextBuilder);
        return i;
    }

    /** Starts the progress spinner on the refresh item, or once the item exists. */
    private void showProgressIndicator() {
        // The options menu may not exist yet; then progressPending makes onCreateOptionsMenu start
        // the spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else progressPending = true;
    }

    /** Resets the seek bar and current time to zero. */
    void resetSeekBar() {
        if (seekBar == null) 
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) 
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /** Stops the progress spinner on the refresh item. */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing progressPending also cancels a spinner still waiting for the menu.
        progressPending = false;
    }

    /** Updates the seek bar, times and play/pause buttons from the service. */
    final void refreshSeekBar() {
        // The seek bar is looked up again on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While no service is present or another list plays, the bar is disabled and its
            // values are left as they were.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The range is the track duration, so progress values are positions in the
                    // service's units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when the view reference was
                    // dropped, as playTrackAt and onStop do.
                    if (trackTitleView == null) 
                        setTrackTitleText(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    // -1 stands for an unknown position, shown as 0:00; the duration below follows
                    // the same rule.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int i = audioService.getDuration();
                    if (i != -1) {
                        setTotalTimeText(TimeFormatter.format(i));
                    }
                    else setTotalTimeText("0:00");
                    // Start the timer that updates the seek bar position.
                    if (audioService.isPlaying()) {
                        // The position updater is posted one second (1000 ms) ahead, and only
                        // while playing.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerC(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /** Asks the playlist manager to save the current playlist. */
    final void savePlaylist() {
        Intent intent = new Intent("nl.welnofen.singers.Audio29531.PlaylistManager.action.SAVE", 
                                    null, 
                                    this, 
                                    Audio29531_PlaylistManager.class);
        intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29531_playlist.json");
        // The list goes through the manager's static slot, so it is set just before the service is
        // started.
        Audio29531_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /** Paused: the current time blinks. */
    void startTimeBlink() {
        if (progressBlinker != null) 
            progressBlinker.start();
    }

    /** Shows the stored shuffle and repeat modes on the indicators. */
    void refreshModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our list to the service and starts at the list's current index, or 0 when
            // there is no list, taking over from any other list the service was playing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) 
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With our list playing, previous and next go to the service; otherwise only the
                // local selection moves and the rows redraw, without starting playback.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // The shuffle indicator toggles the shuffle mode.
                PlaylistMode mode = getPlaylistMode();
                PlaylistMode newMode;
                String titleText;
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the indicator toggles
                // between two states.
                if (mode == PlaylistMode.SEQUENTIAL) {
                    newMode = PlaylistMode.SHUFFLE;
                    titleText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = PlaylistMode.SEQUENTIAL;
                    titleText = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, titleText);
            }
            else if (id == R.id.indicator_repeat_box) {
                // The repeat indicator cycles through the three repeat modes.
                RepeatMode mode = getRepeatMode();
                // The order is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own
                // toast.
                switch (mode) {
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
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        // The item id carries the row position stored by onCreateContextMenu and the group id the
        // action; listOffset is added to get the playlist index. An id of -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            switch (item.getGroupId()) {
                case 1:
                    // Each ringtone entry runs only while its switch is on; setRingtoneFromTrack
                    // checks the index, storage and telephony itself.
                    if (ringtoneEnabled) 
                            setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (notificationEnabled) 
                            setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (alarmEnabled) 
                            setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // formatTrackTitle already wraps the text in listening_to, so the
                                // app-name fallback applies only when that comes out empty.
                                String shareTextBuilder = formatTrackTitle(track);
                                if (shareTextBuilder.length() == 0) shareTextBuilder = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextBuilder);
                            }
                            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        
                        if (sharingIntent != null) startActivity(sharingIntent);
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.getSource().isLiveStream();
                            // The item is remembered and dialog 3, the progress dialog, is shown;
                            // onPrepareDialog for that id starts the lookup for pendingItem.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded. A bound
                        // cache service is called directly; otherwise the DOWNLOAD action goes to
                        // AudioCacheService with the URI and the autoplay flag, true here and
                        // false for group 12.
                        if (track != null && track.isCacheable() && !track.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", 
                                     null, 
                                     this.getApplicationContext(), 
                                     AudioCacheService.class);
                                intent.putExtra("nl.welnofen.singers.extra.FROM_URI", track.getUri());
                                intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", 
                                        null, 
                                        this.getApplicationContext(), 
                                        AudioCacheService.class);
                                intent.putExtra("nl.welnofen.singers.extra.FROM_URI", track.getUri());
                                intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.getUri());
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row.
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                case 16:
                    // Pause the track if it is the current one.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing.
                        audioService.prepare();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), 
                                                null, 
                                                this, 
                                                audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the track if it is the current one.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.prepare();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), 
                                                null, 
                                                this, 
                                                audioService.getClass()));
                    }
                    break;
                case 18:
                    // Move the track back to its beginning.
                    if (audioService != null && playlist != null) {
                        boolean dataChanged;
                        // For the current track the service seeks to 0; the cache's stored
                        // progress for the URI is reset whenever the cache service is bound. Rows
                        // redraw only when one of these happened.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) 
                                    audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            dataChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            dataChanged = true;
                        }
                        else {
                            dataChanged = false;
                        }
                        if (dataChanged) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete from the cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deletion goes to the bound cache service, or as a DELETE intent when
                            // it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(track.getUri());
                            }
                            else {
                                Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", 
                                         null, 
                                         this.getApplicationContext(), 
                                         AudioCacheService.class);
                                intent.putExtra("nl.welnofen.singers.extra.FROM_URI", track.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer directly instead of true.
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        
        setContentView(R.layout.audio_list);
        
        // Playback controls
        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            view.setInflatedId(-1);
            View inflated = view.inflate();
            if (inflated == null) view.setVisibility(View.GONE);
            else {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // A color that fails to parse leaves the layout's own text color.
                        textView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        
        // Each control gets this activity as click listener; a layout without one of them skips
        // it.
        if (playButton == null) 
                playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) 
                playButton.setOnClickListener(this);
        if (pauseButton == null) 
                pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) 
                pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) 
                prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) 
                nextButton.setOnClickListener(this);
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) 
                shuffleBox.setOnClickListener(this);
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) 
                repeatBox.setOnClickListener(this);

        // Theme and ActionBar
        if (themeIndex == -1) {
            // Resolved once; it is -1 only on a fresh instance.
            themeIndex = ActionBarHelper.getThemeId((Context) this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, 
                               false, 
                               themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        
        ListView lv = getListView();
        // Long taps on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) 
            ImageLoader.load(backgroundImage, 
                                 getResources(), 
                                 R.drawable.audio29531_background_image);

        View v = findViewById(R.id.background_frosting);
        if (v != null) 
            v.setBackgroundColor(0x7f333333);

        boolean needRefresh = false;
        if (state != null) {
            parseSavedStateBundle(state);
            // A restored pending lookup or open track info dialog means fresh track info is
            // needed, which forces a load with no age allowance.
            needRefresh = pendingItem != null || showingTrackInfo;
        }
        
        // bindPlaylistToList only starts playback while this is set.
        needsSync = false;
        // When the manager is not already loading or expanding, the list is either requested from
        // it for expandable resources or built right here from the four arrays and bound at once.
        if (!Audio29531_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29531_track_types, R.array.Audio29531_track_files);
            if (playlistExpandable) {
                // Keeps the Refresh item in the options menu for expandable lists.
                refreshPending = true;
                // Use a saved playlist of up to a day old, unless restoring 
                // track info.
                loadPlaylist(((showingTrackInfo || needRefresh)? 
                                0L:
                                86400000L));
            }
            else {
                playlist = new PlaylistExpander(this).setId("Audio29531/playlist_272975_266178_29531")
                                                     .setTracks(this, 
                                                        R.array.Audio29531_track_files, 
                                                        R.array.Audio29531_track_titles, 
                                                        R.array.Audio29531_track_descriptions, 
                                                        R.array.Audio29531_track_types)
                                                     .setSource(PlaylistSource.AUTOMATIC)
                                                     .setPlaylistMode(getPlaylistMode())
                                                     .setRepeatMode(getRepeatMode())
                                                     .setOwner(getClass().getName())
                                                     .build();
                bindPlaylistToList(lv);
            }
        }
        else {
            // While the manager is busy no new request is made; a fresh start recomputes
            // expandability, while a restored one already read it from saved state.
            if (state == null) {
                playlistExpandable = 
                        Playlist
                            .isExpandable(this, 
                                    R.array.Audio29531_track_types, 
                                    R.array.Audio29531_track_files);
                refreshPending = playlistExpandable;
            }
            // The spinner is shown again only for an expansion in progress.
            if (Audio29531_PlaylistManager.isExpanding(this)) 
                    showProgressIndicator();
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityLifecycleHelper.setup(this, 
                (LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        // Record rotation state
        Display display = ((WindowManager) 
                getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Populates the context menu on long-tapping a row of the ListView.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, 
                                    View view, 
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The playlist index is the row position plus listOffset, but the menu items store the
        // plain position, since onContextItemSelected adds the offset itself.
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Track info is offered only for an existing item; the other entries are added for
                // any valid index.
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, 
                         info.position, 
                         0, 
                         R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromTrack.
            if (ringtoneEnabled && hasTelephony()) 
                    menu.add(1, 
                             info.position, 
                             0, 
                             R.string.audio_context_menu_ringtone);
            if (notificationEnabled) 
                    menu.add(2, 
                             info.position, 
                             0, 
                             R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) {
                menu.add(3, 
                            info.position, 
                            0, 
                            R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                // About dialog
                dialog = 
                        AboutDialogFactory.
                                createAboutDialog(this);
                break;
            case 2:
                // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                    .setOnCancelListener(new DialogCancelListenerC(this))
                    .create();
                break;
            case 3:
                // Progress while getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new ProgressCancelListener(this));
                break;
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
        
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider sap = (ShareActionProvider) share.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    // The share intent is built from the current state when the menu is created
                    // and is not rebuilt here when the track changes.
                    sap.setShareIntent(buildShareIntent());
                }
            }
        }
        else menu.removeItem(R.id.share);
        
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The Refresh item is kept only while refreshPending is set; a spinner requested before
        // the menu existed starts now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showProgressIndicator();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        // A running track info lookup is cancelled and dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The cache service is unbound here rather than in onStop, so it stays bound while the
        // activity is only stopped.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        if (backgroundImage != null) {
            // Clearing the drawables and the field drops the activity's references to the
            // background image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /** Plays the tapped track. */
    @Override
    protected void onListItemClick(ListView listView, 
                                   View view, 
                                   int position, 
                                   long id) {
        int trackIndex = listOffset + position;
        // Tapping a row plays it; negative indices are ignored.
        if (trackIndex >= 0) playTrackAt(trackIndex);
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before re-expanding so bindPlaylistToList can restore
                // it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave result false, so ActionBarHelper and the superclass
                // still see them after the mode is set.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a list exists; otherwise they fall through as
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            result = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Saving the scroll on every pause lets the next bindPlaylistToList restore it.
        savePlaybackState();
        retainingInstance = false;
    }
    
    /** 
     * Fills in the track info dialog, or starts looking up the track info 
     * for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each part
        // follows one rule: a non-empty value shows its heading, rule and text, an empty or null
        // value hides all three, so a reused dialog keeps no old section; an empty title shows the
        // no-title text instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView mediumText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (mediumText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        mediumText.setText(trackInfoTitle);
                    }
                    else mediumText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the dialog is laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new DescriptionScroller(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the background lookup for pendingItem and keeps the task in
            // trackInfoTask so onDestroy can cancel it; with no pending item, NoItemRunnable is
            // posted instead.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    // Live streams: read the stream's status page.
                    if (hasNewHtml(item.getUri())) {
                        // The status page is fetched by RingtoneLoader from the stream URI; a URI
                        // equal to lastBadHtml takes the else branch and finishes at once with
                        // empty metadata.
                        pendingItem = item;
                        TrackLoadCallbackC trackInfoCallback = 
                            new TrackLoadCallbackC(this, item);
                        RingtoneLoader ringtoneLoader = 
                            new RingtoneLoader(trackInfoCallback);
                        trackInfoTask = ringtoneLoader;
                        ringtoneLoader.execute(new String[] {item.getUri()});
                    }
                    else finishTrackInfo(item, TrackMetadata.empty());
                }
                else {
                    pendingItem = item;
                    TrackInfoCallbackC trackLoadCallback = 
                        new TrackInfoCallbackC(this, item);
                    // Assets are read through an AssetFileDescriptor by MetadataLoader; other
                    // non-live items are read from their URI by StreamInfoLoader.
                    if (item.isAsset()) {
                        MetadataLoader metadataLoader = 
                            new MetadataLoader(trackLoadCallback);
                        trackInfoTask = metadataLoader;
                        try {
                            String uri = item.getUri();
                            // playlist must be non-null here. A set folder is prefixed: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            String listFolder = playlist.getFolder();
                            if (listFolder != null && !"".equals(listFolder)) 
                                uri = listFolder + "/" + uri;
                            AssetFileDescriptor afd;
                            afd = getAssets().openFd(uri);
                            metadataLoader.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened the lookup is dropped and
                            // ItemFailureRunnable is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) 
                                handler.post(new ItemFailureRunnable(this,
                                                                     item));
                        }
                    }
                    else {
                        StreamInfoLoader streamInfoLoader = 
                            new StreamInfoLoader(trackLoadCallback);
                        trackInfoTask = streamInfoLoader;
                        streamInfoLoader.execute(new String[] {item.getUri()});
                    }
                }
            }
            else if (handler != null) 
                    handler.post(new NoItemRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus check the entry matching the stored modes each time the menu is prepared;
        // an unknown repeat mode checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                PlaylistMode playlistMode = getPlaylistMode();
                MenuItem item;
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) item.setChecked(true);
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                MenuItem item;
                switch (repeatMode) {
                    case OFF:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists re-read the manager's last status: EXPANDED starts a fresh
        // expansion and SAVED a load allowing one day of age; other statuses do nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            // Continue with the playlist manager's last result.
            PlaylistStatus status = Audio29531_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The list's state is held until onResume applies and drops it.
        listState = state.getParcelable("listState");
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
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // listState is also kept in the field, so onResume applies it if the activity resumes
        // without being recreated.
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);
        // pendingItem is saved only while a lookup is pending; parseSavedStateBundle reads a
        // missing key as null.
        if (pendingItem != null) 
                state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the track info dialog shows; otherwise the key is
        // absent and a restore reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshPending);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /** 
     * Binds to the audio service if not yet bound, registers the receivers 
     * and updates the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // bindRequested keeps a second bind from starting while one is pending; onStop clears both
        // flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("nl.welnofen.singers.audio.action.START", 
                                  null, 
                                  this, 
                                  AudioService.class);
            i.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls all three, so registration pairs one-to-one across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio29531$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) 
                    registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio29531$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) 
                    registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio29531$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) 
                    registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings the seek bar up to date with the service; without a service holding our list it
        // stays disabled.
        refreshSeekBar();
    }

    /** 
     * Saves the playlist if needed, cancels the load task, unbinds the audio 
     * service and unregisters the receivers. Playback is not stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio29531_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Only unbinds when bound; a bind still pending keeps bindRequested set.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes setTrackTitleText and refreshSeekBar look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        ActivityLifecycleHelper.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
