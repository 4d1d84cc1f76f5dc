/*
 * Shows a fixed list of tracks described by resource arrays and drives their playback through a
 * bound audio service and an optionally bound cache service. On creation the playlist is either
 * requested from the playlist manager service, which loads a saved copy or expands one from the
 * arrays, or built in place; the manager's answers, the audio service's broadcasts and the
 * ringtone service's results come back through three receivers registered in onStart and released
 * in onStop. Playback commands go to the audio service as intents, and the receivers update the
 * seek bar, elapsed time, play/pause buttons and title through package-visible fields and methods.
 * Shuffle and repeat choices live in shared preferences and are pushed into both the activity's
 * playlist and the service's. Per-track context menu actions set ringtones, share text or fetch
 * track info behind a progress dialog that feeds the track info dialog.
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
 * Lists the tracks of the playlist and controls their playback.
 */

public class Audio29478 
        extends SherlockListActivity
        implements View.OnClickListener {

    private static boolean debugEnabled = true;
    /**
     * Static, so one policy instance serves every activity instance; onCreate asks it whether the
     * action bar uses home-as-up.
     */
    private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();
    /**
     * -1 means not resolved yet; onCreate fills it from ActionBarHelper, and it styles the action
     * bar and supplies the app name for share text.
     */
    int themeId = -1;

    // dialogs
    private final static int DIALOG_ABOUT = 0;
    /**
     * Ids for the managed dialogs; the waiting dialog is opened from the track-info context entry,
     * and preparing it starts the metadata lookup.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    // toggles
    private final static boolean RINGTONE_ENABLED = true;
    /**
     * Compile-time defaults copied into the instance flags below, which decide which context-menu
     * entries exist and whether their actions run.
     */
    private final static boolean NOTIFICATION_SOUND_ENABLED = true;
    private final static boolean ALARM_SOUND_ENABLED = true;
    private final static boolean SHARE_ENABLED = true;
    private final static boolean SHARE_MENU_ENABLED = true;

    // share menu
    private final static boolean INCLUDE_STREAM_INFO = true;

    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    boolean refreshCacheProgress = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * run on the main thread, where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Reused by showToast so a new message replaces the text of the same toast instead of queueing
     * another one.
     */
    private Toast toast = null;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Scroll offset of the track info description, saved in onSaveInstanceState while the dialog
     * shows and restored in onCreate.
     */
    int scrollY;

    /**
     * volatile, so a write from any thread is visible to the main thread's hasNewHtml check; it is
     * saved and restored with the instance state.
     */
    volatile String lastBad7Html;

    // List position
    private int listOffset;

    // background image
    private ImageView backgroundImage;

    // indicators
    private ImageButton playButton;
    /**
     * Controls are found lazily: each is looked up by id whenever its field is null, so clearing a
     * field forces a fresh lookup.
     */
    private ImageButton pauseButton;
    /**
     * Package-visible so the receivers can stop the blink and force the time visible.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and reassigned on every updateSeekBar call.
     */
    SeekBar seekBar;
    /**
     * Cleared in playTrack and onStop; while it is null, updateSeekBar pulls the title from the
     * service and the next setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;

    // Services
    AudioService audioService;
    /**
     * Null until the cache binding delivers the service; every action that needs it checks for
     * null, and several fall back to sending intents to AudioCacheService.
     */
    AudioCacheService cacheService;
    /**
     * True while the cache service is bound; it is unbound in onDestroy.
     */
    boolean cacheConnected;
    /**
     * serviceConnected reflects a live audio binding and bindRequested stops a second bindService
     * while one is pending; onStop resets both when it unbinds.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * At most one sync task is kept; starting another cancels the running one.
     */
    private CacheSyncTaskB cacheSyncTask;

    // Context menu
    private boolean ringtoneEnabled = RINGTONE_ENABLED;
    /**
     * Instance copies of the toggles, checked when the context menu is built and again when one of
     * its entries runs.
     */
    private boolean notificationEnabled = NOTIFICATION_SOUND_ENABLED;
    private boolean alarmEnabled = ALARM_SOUND_ENABLED;
    private boolean shareEnabled = SHARE_ENABLED;
    private boolean shareMenuEnabled = SHARE_MENU_ENABLED;

    /**
     * Track whose info is being fetched; while non-null, onCreate sends a playlist load with a max
     * age of 0. Saved across recreation and cleared when the info is posted or the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    boolean pendingFlag;
    /**
     * Inflated once in onCreateDialog and filled by onPrepareDialog each time the track info
     * dialog opens.
     */
    private View trackInfoView;
    /**
     * The metadata loader in flight; postTrackInfo clears it and onDestroy cancels it.
     */
    Cancellable metadataTask;

    // Progress bar etc.
    ProgressTicker progressTicker;
    /**
     * Posted on the seek bar with a one-second delay by updateSeekBar while the service plays;
     * both it and the ticker are built in the constructor.
     */
    Runnable progressRunnable;
    /**
     * The blink phase of the elapsed time while paused: true shows it, false hides it.
     */
    boolean blinkVisible;

    // Action bar
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it survives recreation.
     */
    private boolean refreshProgressStarted;

    /**
     * Each connection is given this activity; the same instances are used to bind and later
     * unbind.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection2(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and cleared.
     */
    private Parcelable listState;

    // Playlist management
    boolean needsListRefresh;
    /**
     * The activity's own playlist; the service may hold a different one, and isPlayingFromPlaylist
     * tells them apart.
     */
    Playlist playlist;
    Cancellable backgroundTask;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable, and
     * both survive recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters and clears it.
     */
    private Audio29478$AudioServiceReceiver audioServiceReceiver;
    private Audio29478$SetRingtoneReceiver ringtoneReceiver;
    private Audio29478$PlaylistManagerReceiver playlistManagerReceiver;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Track info dialog texts: filled by setTrackInfo, kept across recreation and shown by
     * onPrepareDialog, which hides each row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; the receivers compare
     * it with the no_track string and onCreate restores it.
     */
    String statusText;

    /**
     * No-argument flags the helpers read: the position flag after a connect, and the cache-event
     * flag, which is also the auto-resume setting when the service takes a playlist.
     */
    static boolean flagOnPosition() {
        return false;
    }

    static boolean flagOnCacheEvent() {
        return false;
    }

    /**
     * The ticker and the progress runnable are built here, before onCreate, so the receivers and
     * updateSeekBar can use them at any point in the activity's life.
     */
    public Audio29478() {
        super();

        progressTicker = new ProgressTicker(new BlinkRunnable2(this));

        progressRunnable = new ProgressUpdateRunnable(this);
    }

    /**
     * Builds the share text for one item: the title, then artist, album and genre in parentheses,
     * comma-separated and skipping empty ones, then the URI when it is shareable. For title
     * "Song", artist "A", no album and genre "G" the inner text is "Song (A, G)". Without a title
     * the URI alone is used, and a null item gives empty inner text; the result is always the
     * listening_to string formatted with that text.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String genre = item.getGenre();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                if (hasArtist || hasAlbum || hasGenre) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasGenre)
                            nowPlayingText += ", " + genre;
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasGenre)
                            nowPlayingText += ", " + genre;
                    }
                    else if (hasGenre)
                        nowPlayingText += genre;
                    nowPlayingText += ")";
                }
                final boolean hasExtra = item.hasShareableUri();
                if (hasExtra) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.getUri();
                }
            }
            else {
                String t = item.getUri();
                if (t != null && t.length() > 0)
                    nowPlayingText = item.getUri();
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony; the first
     * failed check shows a toast. Otherwise SetRingtoneService does the work and reports back
     * through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            final String message =
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver; maxAgeMillis bounds how old a saved file may be, and callers pass
     * 86400000 (one day) or 0.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("nl.welnofen.singers.Audio29478.PlaylistManager.action.LOAD", null,
                Audio29478.this, Audio29478_PlaylistManager.class);
        loadIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME",
                "Audio29478_playlist.json");
        loadIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position savePreferences stored. The listView argument only guards against null;
     * scrolling always goes through getListView().
     */
    void refreshList(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio29478));
            else {
                final PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null)
                    listAdapter.setPlaylist(playlist);
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                final int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Once per pending refresh: track 0 starts playing when the service has a start
            // pending or is active on some other playlist, and the flag is then cleared.
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean playingFromPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStartPending() ||
                        audioService.isActive() && !playingFromPlaylist)
                    playTrack(0);
                needsListRefresh = false;
            }
        }
    }

    // Fills the track info dialog fields from the item and its stream metadata
    void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Compared by reference with TrackMetadata.empty(), not with equals. item must be
        // non-null on both branches.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // With metadata, the stream's song title follows the item title after a blank line, so
            // "Radio" and "News" give "Radio", two separators, then "News"; a non-zero status
            // reads as online, and listener counts and bitrate follow one per line.
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.getTitle();
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()),
                    Integer.valueOf(metadata.getListenerLimit()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the task and pending item first, so the next waiting dialog starts a new lookup, then
     * hands the result to the main thread through the handler.
     */
    void postTrackInfo(final AudioItem item,
            final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new PrepareTrackRunnable(this, item, metadata));
    }

    /**
     * Every mode other than SHUFFLE shows the off icon; nothing happens if the layout has no
     * shuffle indicator.
     */
    void updateShuffleIndicator(final PlaylistMode mode) {
        ImageView shuffleIndicator;
        shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.
                            setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.
                            setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.
                            setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
     * playlist, stores it under PLAYLIST_MODE where getPlaylistMode reads it, and toasts only a
     * non-empty message; menu callers pass null.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        final Playlist audioServicePlaylist = audioService != null ?
            audioService.getPlaylist(): null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(mode);
            // Skipped when the service's playlist deepEquals this activity's playlist, which was
            // already shuffled above.
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.deepEquals(playlist))
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Persist the new choice
        final SharedPreferences prefs =
                getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and any unlisted mode show the off icon; ONE_TRACK and ALL_TRACKS have their own icons.
     */
    void updateRepeatIndicator(final RepeatMode mode) {
        ImageView repeatIndicator;
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.
                            setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.
                            setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.
                            setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.
                            setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Unlike setPlaylistMode, the service gets the mode directly rather than through its playlist;
     * the choice is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);
        // Persist the new choice
        final SharedPreferences prefs =
                getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * true means playback is running and the pause button should show. It is honoured only while
     * this playlist is the service's, otherwise the play button shows; when both buttons exist
     * exactly one ends up visible.
     */
    void updatePlayPauseButtons(boolean show) {
        // Figure out which button to show
        show = show && isPlayingFromPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // html may be null; is considered new if not identical to mLastBad7Html
    boolean hasNewHtml(final String html) {
        // Uses equals, so an equal string held in another object also counts as not new.
        return html != null && !html.equals(lastBad7Html);
    }

    // True if the cache holds a file for the given uri
    boolean isCached(final String uri) {
        // Needs a bound cache service and a non-empty uri; the file path comes from the service.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Marks the index current, then hands the playlist to the service and asks it by intent to
     * play that index with auto-resume off. The adapter must already be set, since the item is
     * read from it; a null item or unbound service leaves only the index change.
     */
    void playTrack(final int index) {
        // Set current index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoResume(false);
                final Intent playItem = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                playItem.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", index);
                startService(playItem);
                // Clearing the cached title view makes the next setTrackTitle look it up again and
                // lets updateSeekBar fetch the title from the service.
                trackTitleView = null;
                // Binding with the play intent brings the connection up if onStart's binding has
                // not completed; once connected the seek bar is refreshed right away instead.
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(playItem, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * One toast is created lazily and reused; null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException, so callers pass only those.
     */
    private String getRingtoneTypeName(final int type) {
        String typeName = "";
        switch(type) {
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

    /**
     * Like setCurrentTime, finds the view on first use and does nothing if the layout lacks it.
     */
    private void setTotalTime(final String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    final void setCurrentTime(final String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Builds a playlist with the fixed id and the current modes but, unlike onCreate, without
     * setTracks; the track arrays go to the manager as resource ids instead. The built playlist
     * becomes the manager's current playlist before the service is started, and
     * SAVE_AFTER_EXPANDING is set. The answer arrives as PLAYLIST_EXPANDED or ERROR, and either
     * one hides the progress shown here.
     */
    final void expandPlaylist() {
        final Intent expandIntent = new Intent("nl.welnofen.singers.Audio29478.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio29478_PlaylistManager.class);
        final PlaylistExpander pe = new PlaylistExpander(this);
        final Playlist newPlaylist = pe.
                        setId("Audio29478/playlist_272975_266178_29478").
                        setSource(PlaylistSource.AUTOMATIC).
                        setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(getRepeatMode()).
                        setOwner(getClass().getName()).
                        build();
        if (newPlaylist != null) {
            Audio29478_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio29478_track_files);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio29478_track_titles);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio29478_track_descriptions);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio29478_track_types);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME",
                    "Audio29478_playlist.json");
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showRefreshProgress();
        }
        else {
            // When the builder returns null no request is sent and the list is redrawn with the
            // existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    final void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * The stored preference decides, and a stored name matching no RepeatMode makes valueOf throw;
     * the playlist, service and OFF fallbacks apply only when no mode was read.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.getRepeatMode();
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.getPlaylistMode();
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first visible row and its top's pixel offset, so row 12 with top -30 comes back
     * in refreshList as row 12 scrolled 30 pixels up, plus the playlist's player state and current
     * index. getPreferences uses this activity's own file, separate from the mode preferences.
     */
    private void savePreferences() {
        // Save the scroll position
        final int index = getListView().getFirstVisiblePosition();
        final View topView = getListView().getChildAt(0);
        final int top = (topView == null ? 0 : topView.getTop());
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * True only when both are present and the service's playlist is this one; most controls use it
     * to choose between commanding the service and acting on the local playlist.
     */
    final boolean isPlayingFromPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is neither sameAs the activity's playlist nor the
                // same playlist as the new one, the method returns and the service keeps its own.
                // Otherwise the new playlist takes over the service's current track: the service's
                // index is kept if its item is the service's current item, else that item is
                // looked up by identity and then by URI. Example: service index -1 and the current
                // item's URI at 5 in the new playlist give index 5.
                if (!audioServicePlaylist.sameAs(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int i = audioServicePlaylist.getCurrentIndex();
                    if (i == -1 || AudioItem.isSame(audioServicePlaylist.getItem(i),
                            audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = newPlaylist.indexOf(item);
                            if (i == -1)
                                i = newPlaylist.indexOfUri(item.getUri());
                        }
                        else
                            i = -1;
                    }
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                // The player state is copied whenever the service had a playlist, even when no
                // index was carried over.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached when the service had no playlist or the checks above passed; the service
            // takes the new playlist and prepares it.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false, which
     * blocks setting ringtones and hides that menu entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) 
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Share text comes from the service's now-playing title, unless it is the no_track text, plus
     * a shareable URI; else from the playlist's current item; else from the app name.
     */
    private Intent createShareIntent() {
        String nowPlayingText = "";
        if (INCLUDE_STREAM_INFO) {
            if (audioService != null && audioService.hasTrack()) {
                final String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                final AudioItem item = audioService.getCurrentItem();
                final boolean hasExtra = item != null && item.hasShareableUri();
                if (hasExtra) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.getUri();
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
        }
        // Empty when nothing above applied, so the app name is shared instead.
        if (nowPlayingText.length() == 0)
            nowPlayingText = getString(R.string.listening_to, ActionBarHelper.
                    getAppName(this, themeId));

        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        return sendIntent;
    }

    /**
     * If the refresh menu item exists its action view becomes a spinner; otherwise the request is
     * remembered in refreshProgressStarted for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressStarted = false;
        }
        else
            refreshProgressStarted = true;
    }

    /**
     * Also drops any pending replay, so a hidden indicator does not return when the menu is
     * rebuilt.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        refreshProgressStarted = false;
    }

    /**
     * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
     * again, which CacheServiceConnection also starts when the binding completes.
     */
    final void tryStartCacheService() {
        if (!cacheConnected)
            bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        else
            startCacheSyncTask();
    }

    /**
     * A running pass is cancelled first, so only the newest one refreshes the rows.
     */
    final void startCacheSyncTask() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTaskB();
        // The task is given the activity before execute so it can reach it when it runs.
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    /**
     * Always looks the seek bar up again, since onStop clears it. It is enabled only while this
     * playlist is the service's; then the maximum becomes the duration, a position of -1 shows
     * 0:00, a duration of -1 shows a total of 0:00, and while playing the progress runnable is
     * posted one second later. A new listener is attached on each call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingFromPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                // Enable progress bar updates and seeking
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                // Syncs the buttons with the service's actual playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, not through the
     * intent; the receiver takes no step for PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        final Intent saveIntent = new Intent("nl.welnofen.singers.Audio29478.PlaylistManager.action.SAVE",
                null, this, Audio29478_PlaylistManager.class);
        saveIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME",
                "Audio29478_playlist.json");
        Audio29478_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper sees the back press before the superclass finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play, pause and stop always go to the audio service as intents. Previous and next go to the
     * service only while it plays this playlist; otherwise they move the local current index and
     * redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The activity's playlist is handed over first, so pressing play switches
                        // the service to it, starting at the playlist's current index, or 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                        final Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.
                                putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingFromPlaylist()) {
                        final Intent previousIntent = new
                                Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(previousIntent);
                    }
                    else {
                        // Without the service on this playlist, the button only moves the
                        // playlist's current index and redraws the rows.
                        if (playlist != null) {
                            playlist.previous();
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter!= null)
                                listAdapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                break;

                case R.id.next:
                    if (isPlayingFromPlaylist()) {
                        final Intent nextIntent = new Intent(audioService.getNextAction(), 
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(AdvanceReason.MANUAL);
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter!= null)
                                listAdapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle_box:
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                        setPlaylistMode(PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat_box:
                    final RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
                break;
            }
        }
    }

    /**
     * Item ids are list positions set when the menu was built; listOffset turns them into playlist
     * indexes. Groups 1 to 4 and 6 match the entries onCreateContextMenu adds: ringtone,
     * notification, alarm, share and track info. Groups 11 to 19 download, cancel, play, pause,
     * stop, rewind and delete the track. Other groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = -1;
        boolean ret = true;
        
        itemId = item.getItemId();
        if (itemId != -1) {
            itemId += listOffset;
            switch(item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled)
                        setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    if (notificationEnabled)
                        setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    if (alarmEnabled)
                        setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                case 4:
                    // Shares the selected item's text from getNowPlayingText rather than what the
                    // service is playing; no intent starts when the playlist or item is missing.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemId);
                            String nowPlayingText = "";
                            if (INCLUDE_STREAM_INFO) {
                                if (audioItem != null) {
                                    nowPlayingText = getNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0)
                                        nowPlayingText = getString(R.string.listening_to,
                                                ActionBarHelper.getAppName(this, this.themeId));

                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                            nowPlayingText);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if (intent != null)
                            this.startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            // Only records the item and opens the waiting dialog; onPrepareDialog
                            // starts the lookup for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(itemId);
                        // Live streams and non-cacheable items are skipped. Groups 11 and 12
                        // differ only in the last startDownload argument and the AUTOPLAY extra:
                        // true for 11, false for 12. Without a bound cache service the download is
                        // requested by intent.
                        if (item2 != null && item2.isCacheable() &&
                            !item2.getSource().isLiveStream()) {
                            if (cacheService != null)
                                cacheService.startDownload(item2.getUri(), false, true);
                            else {
                                final Intent downloadIntent =
                                        new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("nl.welnofen.singers.extra.FROM_URI",
                                        item2.getUri());
                                downloadIntent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isCacheable() &&
                            !item2.getSource().isLiveStream()) {
                            if (cacheService != null)
                                cacheService.startDownload(item2.getUri(), false, false);
                            else {
                                final Intent downloadIntent =
                                        new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("nl.welnofen.singers.extra.FROM_URI",
                                        item2.getUri());
                                downloadIntent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent route.
                    if (playlist != null && cacheService != null) {
                        final AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                            cacheService.cancelDownload(item2.getUri());
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the track.
                    playTrack(itemId);
                    break;

                case 15:
                    playTrack(itemId);
                    break;

                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (playingCurrent) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (playingCurrent) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Rewind: for the playing track the service seeks to 0 and the cached progress
                    // resets; for any other row only the cached progress resets, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (playingCurrent) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter!= null)
                                listAdapter.notifyDataSetChanged();
                        }
                     }
                     break;

                case 19:
                    // Deletes through the bound cache service, or by a DELETE intent when it is
                    // not bound.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteFromCache(audioItem.getUri());
                            else {
                                Intent deleteIntent = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", 
                                        null, getApplicationContext(), 
                                        AudioCacheService.class);
                                deleteIntent.putExtra("nl.welnofen.singers.extra.FROM_URI", 
                                        audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            ret = super.onContextItemSelected(item);
        return ret;
    }

    /**
     * Builds the controls, action bar and background, restores saved dialog and title state, then
     * obtains the playlist. Restoring comes before the playlist step because pendingItem and
     * showingTrackInfo choose the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // Inflate the layout for the control buttons and track title
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            final View inflatedView = viewStub.inflate();
            if (inflatedView != null) {
                // Customize the track title
                final TextView textView =
                        (TextView) inflatedView.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // A colour string ColorParser rejects leaves the title in its default
                        // colour.
                        textView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
            else
                viewStub.setVisibility(ViewStub.GONE);
        }
        // Initialize buttons in media controller
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        final View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // Resolved only once, so a theme id already set is kept.
        if (this.themeId == -1) 
            this.themeId = ActionBarHelper.getThemeId(this);
        // Customize the action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false,
                homeAsUpPolicy.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView listView = getListView();

        // Long-presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);


        // Background image
        if (backgroundImage == null)
            backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29478_background_image);
        final View frostedGlass = findViewById(R.id.background_frosting);
        // ARGB with alpha 0x7f: a roughly half-transparent dark grey laid over the background
        // image.
        if (frostedGlass != null)
            frostedGlass.setBackgroundColor(0x7f333333);
        // Restore dialog state if it exists
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            String logMessage = "got mLastBad7Html: " + lastBad7Html;
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored text back into the title view as well as into statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Load or build the playlist unless the playlist manager is already busy with one;
        // if it is expanding one, show the progress indicator.
        needsListRefresh = false;
        
        // Skipped while the manager is already loading, since its answer reaches the receiver
        // registered in onStart.
        if (!Audio29478_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29478_track_types, 
                    R.array.Audio29478_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being shown
                long maxAge = 0;
                if (!showingTrackInfo && pendingItem == null)
                    maxAge = 86400000;
                requestPlaylistLoad(maxAge);
            }
            else {
                // No playlist manager
                final PlaylistExpander pe = new PlaylistExpander(this);
                // Without expandable tracks the playlist is built here from the arrays and shown
                // at once; no manager answer is awaited.
                playlist = pe.
                        setId("Audio29478/playlist_272975_266178_29478").
                        setTracks(this, R.array.Audio29478_track_files,
                            R.array.Audio29478_track_titles, R.array.Audio29478_track_descriptions,
                            R.array.Audio29478_track_types).
                        setSource(PlaylistSource.AUTOMATIC).
                        setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(getRepeatMode()).
                        setOwner(getClass().getName()).
                        build();
                refreshList(listView);
            }
        }
        else {
            // On a fresh start the flags are derived again; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio29478_track_types, R.array.Audio29478_track_files);
            }
            if (Audio29478_PlaylistManager.isExpanding(this))
                showRefreshProgress();

        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = 
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Entries carry the row position as their id, and onContextItemSelected adds listOffset
        // again. Nothing is added for an invalid index, and the ringtone entry also needs
        // telephony.
        final int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Managed dialogs are created once per id and then reused; onPrepareDialog fills them each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {

            case DIALOG_ABOUT:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DismissOnClickListenerB(this)).
                    setOnCancelListener(new DismissOnCancelListenerB(this)).
                    create();
                break;

            case DIALOG_WAITING_FOR_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the waiting dialog goes to LoadCancelListenerB with this activity.
                dialog.setOnCancelListener(new LoadCancelListenerB(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share intent is built once here, so the share provider offers the text current when the
     * menu was created. The refresh item is kept only when needRefreshAction is set, and a
     * progress request made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Set up the share action provider
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                final ShareActionProvider shareActionProvider = 
                    (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressStarted)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the metadata loader, drops the service reference, unbinds the cache service and
     * releases the background drawables; the audio service binding is released in onStop.
     */
    @Override
    protected void onDestroy() {
        final AudioService audioService = this.audioService;
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Cleared so later callbacks see no service, which makes isPlayingFromPlaylist false.
        this.audioService = null;

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, final View view, final int position, final long id) {
        // Converts the row position to a playlist index; negative results are ignored.
        int index = position + listOffset;
        if (index >= 0)
            playTrack(index);
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Items that set ret to false are passed on to ActionBarHelper and then to the superclass, so
     * the shuffle items, and the repeat items when there is no playlist, reach them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = 
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it after the
                // expansion.
                savePreferences();
                expandPlaylist();
                break;

            case R.id.share:
                startActivity(createShareIntent());
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                ret = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                ret = false;
                break;


            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    ret = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    ret = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    ret = false;
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    final AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                ret = false;
                break;
        }
        if (!ret)
            ret = ActionBarHelper.handleOptionsItem(this, item);
        if (!ret)
            ret = super.onOptionsItemSelected(item);
        return ret;
    }

    /**
     * Scroll position and player state are saved on every pause, so they are stored before the
     * activity can be stopped.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }



    // Track info dialog
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) (trackInfoView.findViewById(R.id.title_text));
                        if (titleText != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                titleText.setText(trackInfoTitle);
                            else
                                titleText.setText(getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) (trackInfoView.findViewById(R.id.artist_text));
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) (trackInfoView.findViewById(R.id.album_text));
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) (trackInfoView.findViewById(R.id.year_text));
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)
                                (trackInfoView.findViewById(R.id.description_text));
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // Posted so the scroll position is applied after the dialog's
                                // layout pass.
                                if (scrollView != null)
                                    scrollView.post(new ScrollToLastRunnable(this, scrollView));
                            }
                        }
                        else {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                   }
                }
                break;

            case DIALOG_WAITING_FOR_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams: a uri that differs from lastBad7Html starts RingtoneLoader
                    // with a PlaybackErrorListener, while an equal uri skips the load and posts
                    // empty metadata.
                    if (item.getSource().isLiveStream()) {
                        if (hasNewHtml(item.getUri())) {
                            pendingItem = item;
                            final PlaybackErrorListener callback =
                                    new PlaybackErrorListener(this, item);
                            final RingtoneLoader ringtoneLoader = new RingtoneLoader(callback);
                            metadataTask = ringtoneLoader;
                            ringtoneLoader.execute(item.getUri());
                        }
                        else
                            postTrackInfo(item, TrackMetadata.empty());
                    }
                    else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Local items are read from the app's assets.
                        if (item.isAsset()) {
                            final MetadataLoader metadataLoader = new MetadataLoader(callback);
                            metadataTask = metadataLoader;
                            try {
                                final String filename = item.getUri();
                                // Asset path example: folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3"; a null or empty folder leaves "a.mp3".
                                final String folder = playlist != null ? playlist.getFolder() : null;
                                final String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + filename : filename;
                                metadataLoader.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                // A missing asset clears the task and pending item and posts
                                // TrackReadyNoInfoRunnable, so the waiting dialog is still
                                // answered.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new TrackReadyNoInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Non-live items that are not assets are read by StreamInfoLoader from
                            // the uri.
                            final StreamInfoLoader streamInfoLoader = new StreamInfoLoader(callback);
                            metadataTask = streamInfoLoader;
                            streamInfoLoader.execute(item.getUri());
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, TrackInfoToastRunnable is posted instead of starting a
                    // lookup.
                    handler.post(new TrackInfoToastRunnable(this));
                }
                break;

            default:
                break;

        }
    }

    /**
     * Checks the submenu items matching the stored modes each time the menu opens, so they follow
     * changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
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
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for an expandable playlist: status EXPANDED triggers a new expansion and SAVED a load
     * accepting a file up to one day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            final PlaylistStatus status = Audio29478_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000);
        }
    }

    // Restore the list state
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Applied in onResume, once the list exists again.
        listState = state.getParcelable("listState");
    }

    // Restore the list state
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Cleared after use so a later resume does not jump back to an old position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate, and the list state is also kept in listState. The
     * description scroll offset is written only while the track info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the list state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the description scroll position
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once until onStop unbinds it, registers each receiver once, then
     * refreshes the seek bar from what the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(Audio29478.this);
        Intent playIntent = null;
        // bindRequested also covers a bind started by playTrack that has not connected yet.
        if (!serviceConnected) {
            if (!bindRequested) {
                bindRequested = true;
                playIntent = new Intent("nl.welnofen.singers.audio.action.START", null,
                    this, AudioService.class);
                playIntent.
                    putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "nl.welnofen.singers.broadcast.STATE_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio29478$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio29478$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio29478$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // Update the seek bar
        updateSeekBar();
    }

    // Unhook from the audio service
    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is saving or expanding. It then cancels the sync
        // task, unbinds, unregisters the receivers and drops cached views so the next onStart looks
        // them up again.
        super.onStop();
        // Skipped while the manager is itself saving or expanding; a playlist that is not
        // expandable is not saved here.
        if (playlistExpandable && !Audio29478_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Resetting bindRequested lets the next onStart bind again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears any pending replay of the refresh indicator.
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService service = audioService;
    }

}
