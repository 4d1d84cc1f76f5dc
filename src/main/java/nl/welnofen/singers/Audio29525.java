/*
 * Shows one fixed playlist of tracks described by resource arrays and plays them through a bound
 * AudioService. onCreate either builds the playlist straight from the arrays or, when the arrays
 * need expansion, asks Audio29525_PlaylistManager to load a saved JSON copy; results come back as
 * broadcasts to receivers that onStart registers and onStop removes, and onStart also binds the
 * playback service. Playback commands go out as startService intents built from the service's
 * action strings, while the service's state broadcasts update the seek bar, buttons and title.
 * Shuffle and repeat modes live in shared preferences and are read again on each use.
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

public class Audio29525 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Starting value for the five feature flags below; as true, the context-menu and share-menu
     * entries they guard all appear.
     */
    private static boolean defaultEnabled = true;
    /**
     * Consulted once in onCreate to decide whether the action bar shows home-as-up for the
     * "classic" style.
     */
    private static HomeAsUpPolicy themeSelector = new HomeAsUpPolicy();
    private Audio29525$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running cache sync task; startCacheSyncTask cancels any earlier one before starting
     * another, and onStop cancels and clears it.
     */
    private CacheSyncTaskB2 pendingLoadTask;
    /**
     * Body of dialog 2, inflated once in onCreateDialog and refilled in onPrepareDialog each time
     * the dialog is shown; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, written to and read from the saved instance state.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2; each null or empty one hides its section's heading, line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3), saved as GettingTrackInfo so
     * a recreated activity counts the info as still in progress, and cleared when loading finishes
     * or fails.
     */
    AudioItem pendingItem;
    /**
     * The loader that onPrepareDialog starts for dialog 3; onDestroy cancels it.
     */
    Cancellable infoLoadTask;
    /**
     * Volatile, so a value written on another thread is seen by the UI thread; isNewStatusHtml
     * compares a live stream's URI with it to decide whether to fetch again.
     */
    volatile String lastStatusHtml;

    /**
     * Whether the track arrays need expanding through the playlist manager; it decides whether
     * onCreate loads a saved copy, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updatePlaylistView restarts playback at track 0 if the service waits to
     * start or is playing another playlist, then clears it.
     */
    boolean needsPlaylistRefresh;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume.
     */
    private Parcelable listState;
    /**
     * The refresh action bar item, or null before the options menu exists or when the menu has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show the spinner once the item exists; it is also kept across
     * recreation.
     */
    private boolean refreshProgressRequested;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether track info is loading or on screen; saved across recreation and checked before
     * dialog 2 is filled.
     */
    boolean showingTrackInfo;
    /**
     * Offset from a list position to a playlist index, added in list clicks and context menu
     * handling.
     */
    private int listOffset;
    /**
     * The activity's playlist; the manager's broadcasts replace it, and isPlayingCurrentPlaylist
     * compares it with the service's list to decide whether service state applies to this screen.
     */
    Playlist playlist;
    Cancellable pendingRequest;
    /**
     * Views found lazily by id; onStop nulls seekBar and trackTitleView so both are looked up
     * again after a restart.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing and saved across
     * recreation; the receivers compare it with the no-track string.
     */
    String statusText;
    /**
     * The bound playback service, null until assigned and again after onDestroy; most callers
     * check it before use.
     */
    AudioService audioService;
    private Audio29525$AudioServiceReceiver audioServiceReceiver;
    
    /**
     * While false, tryStartCacheService binds the cache service; while true, it runs the sync task
     * instead and onDestroy unbinds the cache connection.
     */
    boolean pendingRefresh;

    /**
     * When null, download and delete requests go to AudioCacheService as intents instead of direct
     * calls.
     */
    AudioCacheService audioCacheService;

    private Audio29525$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 means not read yet; onCreate fills it from ActionBarHelper and it is passed to the theme
     * and app-name helpers.
     */
    int themeId = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private Toast toast = null;
    
    /**
     * onStop unbinds the audio connection only while serviceBound is true, then clears both flags.
     */
    boolean serviceBound = false;
    /**
     * Set when a bind is issued so onStart does not bind again before the connection completes.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationSoundEnabled = defaultEnabled;
    private boolean alarmSoundEnabled = defaultEnabled;
    private boolean shareContextEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    
    boolean dialogPending = false;
    
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted through
     * it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    
    /**
     * Connection objects passed to bindService and unbindService, each built with this activity.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection2(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection6(this);

    /**
     * loadingIndicator starts for a paused service and stops on preparing, playing or stopped;
     * progressTicker is posted on the seek bar one second after updateSeekBar runs while the
     * service plays.
     */
    ProgressTicker loadingIndicator = new ProgressTicker(new BlinkRunnable5(this));
    Runnable progressTicker = new ProgressUpdateRunnable4(this);

    /**
     * Builds the share text for one item: with a title, artist, album and year go in brackets and
     * a shareable URI follows after a space; without a title only the URI is used. For example
     * title Song, artist Ann and year 1999 with no album give "Song (Ann, 1999)". A null item puts
     * an empty description into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String describedTrack = "";
        
        if (item != null) {
            describedTrack = item.getTitle();
            if (describedTrack == null || describedTrack.length() <= 0) {
                String text = item.getUri();
                if (text != null && text.length() > 0) {
                    describedTrack = item.getUri();
                } else {
                    describedTrack = "";
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    describedTrack += " (";
                    if (hasArtist) {
                        describedTrack += artist;
                        if (hasAlbum) {
                            describedTrack += ", " + album;
                        }
                        if (hasYear) {
                            describedTrack += ", " + year;
                        }
                    } else if (hasAlbum) {
                        describedTrack += album;
                        if (hasYear) {
                            describedTrack += ", " + year;
                        }
                    } else if (hasYear) {
                        describedTrack += year;
                    }
                    describedTrack += ")";
                }
                // Only titled items reach here, so an untitled item's URI is not added a second
                // time.
                if (item.hasShareableUri()) {
                    if (describedTrack.length() > 0) {
                        describedTrack += " ";
                    }
                    describedTrack += item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, describedTrack);
    }

    private void setAsSound(int itemIndex, int type) {
        // Checks, in order, mounted external storage, a playlist, a valid index, a non-live source
        // and, for ringtones, a phone radio; each failure shows its own toast. Otherwise
        // SetRingtoneService does the work, receiving the item, the playlist folder and the
        // RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        String unable = getString(R.string.unable_to_set_live_stream, 
                                                ringtoneTypeName(type));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else  {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        service.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unable = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to read Audio29525_playlist.json with maxAge in milliseconds;
        // onCreate and onRestart pass 24*60*60*1000 = 86,400,000, and onCreate passes 0 when track
        // info was showing. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent serviceIntent = new Intent("nl.welnofen.singers.Audio29525.PlaylistManager.action.LOAD", null, 
                this, Audio29525_PlaylistManager.class);
        serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29525_playlist.json");
        serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    void updatePlaylistView(ListView listView) {
        if (listView != null) {
            // Creates the adapter the first time and afterwards only swaps its playlist, so an
            // existing adapter must be a PlaylistAdapter or the cast throws.
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29525);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            
            // Restores the position savePlaylistState wrote, top row index and its pixel offset,
            // defaulting to the top of the list.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                listView = getListView();
                listView.setSelectionFromTop(listIndex, listTop);
            }
            
            // A pending refresh restarts playback at track 0 when the service waits to start or is
            // active on a different playlist, then is cleared either way.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean changingTracks = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStartPending() || (audioService.isActive() && changingTracks)) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    // Stores the details shown in the track info dialog
    void setTrackInfo(AudioItem item, TrackMetadata info) {
        // Real metadata extends the title with the song title after a blank line and builds the
        // stream block: online or offline from a non-zero status, then listener counts and
        // bitrate, one per line. For example item title Radio and song title News give Radio, two
        // line separators, then News. Null metadata or the empty() instance keeps the bare title
        // and no stream block.
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getListenerLimit()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared for every item, so dialog 2 hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    void onTrackInfoLoaded(AudioItem item, TrackMetadata info) {
        // Clears the task and item so a later request starts fresh, then posts ShowTrackRunnable
        // through handler so the dialog work runs on the UI thread.
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new ShowTrackRunnable(this, item, info));
        }
    }
    
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        // Applies the mode to the activity's playlist, shuffling it for SHUFFLE.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // The service's list is shuffled only when there is no activity playlist or deepEquals
        // reports the two lists differ.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE && (playlist == null || !serviceList.deepEquals(playlist))) {
                serviceList.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        // commit writes synchronously, so getPlaylistMode reads the new value right away.
        SharedPreferences settings = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Menu selections pass null and get no toast; the shuffle indicator click passes a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void updateShuffleIndicator(PlaylistMode mode) {
        // Any mode other than SHUFFLE shows the off icon.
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

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // Unknown modes fall back to the off icon, as onPrepareOptionsMenu falls back to the off
        // entry.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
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

    void updateModeIndicators() {
        // Both modes are read from preferences, not from the playlist, so the icons match what was
        // last stored.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // Pushes the mode to the service and the playlist, updates the icon, then stores it under
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences settings = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // The requested state counts only for this screen's playlist, so while the service plays
        // another list the play button shows; once both buttons are found exactly one is visible.
        isPlaying &= isPlayingCurrentPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean isNewStatusHtml(String statusHtml) {
        // Null never counts as new; any other value differing from lastStatusHtml does.
        return statusHtml != null && !statusHtml.equals(lastStatusHtml);
    }

    boolean isCached(String uri) {
        // True only with the cache service bound, a non-empty URI and an existing file at the path
        // the service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void playTrack(int listIndex) {
        // Moves the playlist cursor, hands the whole playlist to the service, prepares it and
        // turns off auto-resume before sending the play intent with the track index. The item is
        // read from getListAdapter, which must already be set. Without a service only the cursor
        // moves.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        
        AudioItem item = (AudioItem) getListAdapter().getItem(listIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoResume(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Audio29525.this, audioService.getClass());
                startIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", listIndex);
                startService(startIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // An unbound activity binds with the same intent; a bound one refreshes the seek
                // bar at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    void playFirstTrack() {
        playTrack(0);
    }

    /**
     * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
     * again, which CacheServiceConnection6 also starts when the binding completes.
     */
    final void tryStartCacheService() {
        // BIND_AUTO_CREATE creates the cache service if it is not running.
        if (!pendingRefresh) {
            bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        } else {
            startCacheSyncTask();
        }
    }

    final void startCacheSyncTask() {
        // cancel(true) may interrupt the previous task; the new one is given the activity before
        // execute runs it.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
        }
        pendingLoadTask = new CacheSyncTaskB2();
        pendingLoadTask.activity = this;
        pendingLoadTask.execute();
    }

    /**
     * The static helpers below let the connection, callback and runnable classes reach the
     * activity's fields.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    static boolean flagOnPosition() {
        // Always false.
        return false;
    }

    static boolean flagOnCacheEvent() {
        // Always false.
        return false;
    }

    static int resetTrackInfoScrollY(Audio29525 activity) {
        // Each clear helper resets one field and returns the value it stored, so callers can use
        // it inside an expression.
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio29525 activity) {
        activity.pendingItem = null;
        return null;
    }

    static Cancellable clearInfoLoadTask(Audio29525 activity) {
        activity.infoLoadTask = null;
        return null;
    }

    static boolean clearNeedsPlaylistRefresh(Audio29525 activity) {
        activity.needsPlaylistRefresh = false;
        return false;
    }

    static Cancellable clearPendingRequest(Audio29525 activity) {
        activity.pendingRequest = null;
        return null;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Keeps the service's playlist and current track in step with the given playlist
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service holds no list, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // If the service's list does not match the activity's current playlist and is not
                // the same playlist as newPlaylist, it returns without handing anything over,
                // leaving the service on its own list.
                if (!serviceList.sameAs((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise looks that item up in newPlaylist, first as an item and then
                    // by URI, giving -1 when absent. Example: service on index 2 whose item sits
                    // at 4 in the new list, so index 4 is set. An invalid result leaves the new
                    // list's index unchanged.
                    int currentItemIndex = serviceList.getCurrentIndex();
                    if (currentItemIndex == -1
                            || !AudioItem.isSame(serviceList.getItem(currentItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentItemIndex = newPlaylist.indexOf(currentItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The new list takes the service's player state before it replaces the service's
                // list.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    private String ringtoneTypeName(int type) {
        String typeName;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setTimeTotal(String totalTime) {
        // Both time setters look their view up once and ignore the call when the layout has no
        // such view.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }
    
    final void setTimeCurrent(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    final void expandPlaylist() {
        // Builds a playlist shell with this screen's id, source, current modes and owner,
        // publishes it as the manager's current playlist, and asks the manager to fill it from the
        // four track arrays and save it to Audio29525_playlist.json. The refresh spinner shows
        // until a PLAYLIST_EXPANDED or ERROR broadcast hides it.
        Intent serviceIntent = new Intent("nl.welnofen.singers.Audio29525.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Audio29525_PlaylistManager.class);
        Playlist expandedPlaylist = new PlaylistExpander(this)
                .setId("Audio29525/playlist_272975_266178_29525")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
        if (expandedPlaylist != null) {
            Audio29525_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio29525_track_files);
            serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio29525_track_titles);
            serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio29525_track_descriptions);
            serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio29525_track_types);
            serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29525_playlist.json");
            serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            showRefreshProgress();
        } else {
            // When no shell can be built, the user is told and the list is redrawn with whatever
            // playlist the activity already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            updatePlaylistView(listView);
        }
    }

    final void setTrackTitle(String title) {
        // statusText changes even when the view is missing, so onSaveInstanceState and the
        // receivers see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * @return the repeatMode
     */
    final RepeatMode getRepeatMode() {
        // Read from the shared "nl.welnofen.singers.AudioActivity" preferences with OFF as the
        // default. A stored name that is no longer a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", 
                    RepeatMode.OFF.name()));
        }
        
        // The fallbacks below run only when no preferences object is returned, since valueOf
        // either yields a mode or throws.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * @return the playlist mode
     */
    final PlaylistMode getPlaylistMode() {
        // Same lookup as the repeat mode: stored under PLAYLIST_MODE by setPlaylistMode,
        // SEQUENTIAL by default, and an unknown stored name makes valueOf throw
        // IllegalArgumentException.
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", 
                    PlaylistMode.SEQUENTIAL.name()));
        }
        
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void savePlaylistState() {
        // Records the first visible row and its top edge in pixels; row 5 drawn 30 px above the
        // list top gives 5 and -30, which updatePlaylistView passes to setSelectionFromTop. An
        // empty list gives offset 0.
        final int listIndex = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                // Player state and current index are stored as well when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingCurrentPlaylist() {
        // False without a service or playlist; otherwise the playlist's isSamePlaylist decides.
        boolean currentPlaylist = audioService != null 
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return currentPlaylist;
    }

    void stopLoadingIndicator() {
        // Does nothing until setTimeCurrent has found the elapsed time view; that view is made
        // visible again once the indicator stops.
        if (loadingIndicator != null && timeCurrentView != null) {
            loadingIndicator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        // A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has no telephony; when
        // no TelephonyManager is returned, telephony is assumed.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }
    
    private Intent buildShareIntent() {
        Intent shareIntent;
        
        String text = "";
        
        // Prefers the service's now-playing text unless it is the no-track string, plus the
        // current track's shareable URI; without a service track it describes the playlist's
        // current item; text still empty becomes listening_to with the app name.
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }

            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null && currentTrack.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += currentTrack.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, 
                    ActionBarHelper.getAppName(Audio29525.this, themeId));
        }
        
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        return shareIntent;
    }
    
    private void showRefreshProgress() {
        // With the menu item present, swaps in the indeterminate progress layout; otherwise
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressRequested = false;
        } else {
            refreshProgressRequested = true;
        }
    }

    void resetSeekBar() {
        // Unlike updateSeekBar, this keeps an already found seek bar instead of looking it up each
        // time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the deferred request stops a later menu rebuild from showing the spinner.
        refreshProgressRequested = false;
    }

    final void updateSeekBar() {
        // Always looks the bar up again because onStop clears it; it is enabled only when the
        // service plays this screen's playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the service's duration; a position or duration of -1
                    // shows 0 and "0:00".
                    seekBar.setMax(audioService.getDuration());
                    // A title is taken from the service only while the title view has not been
                    // found.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeCurrent = TimeFormatter.format(seekPosition);
                        setTimeCurrent(timeCurrent);
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    final int seekMax = audioService.getDuration();
                    if (seekMax != -1) {
                        final String timeTotal = TimeFormatter.format(seekMax);
                        setTimeTotal(timeTotal);
                    } else {
                        setTimeTotal("0:00");
                    }
                    // While playing, progressTicker is posted one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener5(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylistToFile() {
        // The save intent carries only the filename, so the playlist reaches the manager through
        // setCurrentPlaylist, called before the service is started.
        Intent serviceIntent = new Intent("nl.welnofen.singers.Audio29525.PlaylistManager.action.SAVE", 
                null, this, Audio29525_PlaylistManager.class);
        serviceIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29525_playlist.json");
        Audio29525_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    void startLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // The helper runs before the default back handling finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
    	super.onBackPressed();
    }

    public void onClick(View v) {
        if (v != null) {
            // Handles the transport buttons and the two mode indicators by view id.
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            Audio29525.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, 
                            Audio29525.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, 
                            Audio29525.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the activity's own cursor moves and the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio29525.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio29525.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each click steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode rpeatMode = getRepeatMode();
                switch (rpeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed;
        
        // The item id is the list position given to menu.add in onCreateContextMenu, and the group
        // id picks the action; an id of -1 goes to super.
        int itemId = item.getItemId();
        if (itemId != -1) {
            // Adding listOffset turns the list position back into a playlist index.
            final int listIndex = itemId + listOffset;
            int groupId = item.getGroupId();
            processed = true;
            switch (groupId) {
                // Groups 1 to 3 repeat their enabled check before setAsSound with the matching
                // RingtoneManager type.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Shares the selected row's description, not the playing track.
                case 4: // Share
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(listIndex);
                            if (selectedItem != null) {
                                String text = describeTrack(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, 
                                            ActionBarHelper.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens dialog 3; onPrepareDialog then starts the loader for
                // pendingItem.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            selectedItem.getSource().isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Cacheable, non-live items only; 11 requests autoplay and 12 does not. Without a
                // bound cache service the request goes as a DOWNLOAD intent carrying the same
                // autoplay flag.
                case 11: // Play after download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.getUri(), false, true);
                            } else {
                                Intent serviceIntent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("nl.welnofen.singers.extra.FROM_URI", selectedItem.getUri());
                                serviceIntent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.getUri(), false, false);
                            } else {
                                Intent serviceIntent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("nl.welnofen.singers.extra.FROM_URI", selectedItem.getUri());
                                serviceIntent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                case 14: // Play
                    playTrack(listIndex);
                    break;
                case 15:
                    playTrack(listIndex);
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean isNow = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(listIndex);
                        boolean changingTracks = isNow && isCurrentTrack;
                        if (changingTracks) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, 
                                    Audio29525.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isNow = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(listIndex);
                        boolean changingTracks = isNow && isCurrentTrack;
                        if (changingTracks) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, 
                                    Audio29525.this, audioService.getClass()));
                        }
                    }
                    break;
                // Restarts a track from 0: for the playing track it seeks the service and resets
                // cached progress; for another row it resets only cached progress, which needs the
                // cache service. The list redraws when anything changed.
                case 18:
                    AudioService service = audioService;
                    if (service != null && playlist != null) {
                        boolean isNow = playlist.isSamePlaylist(service.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(listIndex);
                        boolean changingTracks = isNow && isCurrentTrack;
                        boolean refresh = false;
                        if (changingTracks) {
                            service.prepare();
                            service.setAutoResume(false);
                            service.seekTo(0);
                            refresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                            refresh = true;
                        }
                        
                        if (refresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes directly when the cache service is bound, otherwise through a DELETE
                // intent.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(selectedItem.getUri());
                            } else {
                                Intent serviceIntent = new Intent("nl.welnofen.singers.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("nl.welnofen.singers.extra.FROM_URI", selectedItem.getUri());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(item);
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub; an inflated id of -1, View.NO_ID, keeps the
            // id set in that layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
                    
            if (inflated != null) {
                TextView nowPlayingView = (TextView) inflated.findViewById(R.id.track_title);
                if (nowPlayingView != null) {
                    // An unparsable colour is ignored and the default text colour stays.
                    try {
                        nowPlayingView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                    }
                }
            } else {
                stub.setVisibility(View.GONE);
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
        
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
            
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
            
        View indicatorShuffle = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
            
        View indicatorRepeat = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
            
        // Read only while still -1.
        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId((Context) this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(
                    actionBar, 
                    false, 
                    themeSelector.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }

        final ListView listView = getListView();
        // Long presses on the list open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29525_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }
        
        boolean showingTrackInfo = false;
        // Restores the fields onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            String savedHtml = "got mLastBad7Html: " + lastStatusHtml;
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item also counts as showing info, which makes the load below use
            // a max age of 0.
            showingTrackInfo |= pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            refreshProgressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        this.needsPlaylistRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file,
        // accepting a copy up to a day old, or 0 with info pending; otherwise the playlist is
        // built at once from the four arrays and shown.
        if (!Audio29525_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29525_track_types, R.array.Audio29525_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                playlist = new PlaylistExpander(this)
                        .setId("Audio29525/playlist_272975_266178_29525")
                        .setTracks(this, R.array.Audio29525_track_files, R.array.Audio29525_track_titles,
                                R.array.Audio29525_track_descriptions, R.array.Audio29525_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updatePlaylistView(listView);
            }
        } else {
            // While the manager is loading or expanding, the playlist is left to its broadcast;
            // only a first launch recomputes expandability, and an expansion in progress shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio29525_track_types, R.array.Audio29525_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            if (Audio29525_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Records the rotation at creation time.
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each entry's item id is the list position, which onContextItemSelected turns back into
        // an index with listOffset; nothing is added for an invalid index.
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int itemListIndex = listOffset + info.position;
        if (playlist != null && playlist.isValidIndex(itemListIndex)) {
            final AudioItem selectedItem = playlist.getItem(itemListIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                // Track info is offered only when the row has an item; the ringtone entry further
                // needs a phone radio.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        // Dialogs are created once per id and reused by the activity's managed dialogs, with
        // onPrepareDialog run before each showing; 0 is the about box, 2 the track details and 3
        // the indeterminate progress shown while info loads.
        switch (dialogId) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ResetBusyClickListener(this))
                        .setOnCancelListener(new ResetBusyCancelListener(this))
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskCancelListenerB(this));
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the audio list menu first, then the default menu after the share handling.
        MenuInflater menuInflater = getSupportMenuInflater();

        // Add the audio list options menu
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built now, so it reflects the track at menu creation
                    // time.
                    Intent shareIntent = buildShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // Add the default options menu
        menuInflater.inflate(R.menu.default_options_menu,  menu);
        
        // Add Refresh if needed
        if (needRefreshAction) {
            // Kept only with needRefreshAction; a deferred progress request is applied now that
            // the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRequested) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh action the field is cleared so showRefreshProgress defers instead
            // of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        
        final AudioService serviceConnection = this.audioService;

        // After the framework cleanup, the info loader is cancelled and the service reference
        // dropped.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        
        pendingItem = null;
        
        this.audioService = null;
        
        // The cache connection is unbound only while pendingRefresh is set, then cleared so it is
        // not unbound twice.
        if (pendingRefresh) {
            unbindService(cacheConnection);
            pendingRefresh = false;
        }
        
        // Drawables are detached from the background view before the reference is dropped.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // Tapping a row plays it; the list position plus listOffset is the playlist index.
        int listIndex = position + listOffset;
        if (listIndex >= 0) {
            playTrack(listIndex);
        }
        super.onListItemClick(listView, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled, including the shuffle entries, go on to ActionBarHelper and then
        // super.
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, 
                            Audio29525.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list built from the expanded playlist
                // reopens at the same row.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they stay unhandled and go on to the
                // helpers.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    final AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
        
         return handled;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        
        // The scroll position is written on every pause for updatePlaylistView to restore.
        savePlaylistState();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled only while track info is showing; each of the five sections is
        // visible with a non-empty text and hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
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
                        ScrollView descriptionScroll = 
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (descriptionScroll != null) {
                            // The scroll runnable is posted so it runs after this pass, once the
                            // new text is in place.
                            descriptionScroll.post(new ScrollToBottomRunnableB(this, descriptionScroll));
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
        } else if (id == 3) {
            // Dialog 3 starts the info load for pendingItem and keeps the task in infoLoadTask so
            // onDestroy can cancel it.
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is fetched only when its URI differs from lastStatusHtml;
                // otherwise empty metadata is reported at once.
                if (item.getSource().isLiveStream()) {
                    if (isNewStatusHtml(item.getUri())) {
                        pendingItem = item;
                        TrackLoadCallback htmlCallback = new TrackLoadCallback(this, item);
                        RingtoneLoader fetchTask = new RingtoneLoader(htmlCallback);
                        infoLoadTask = fetchTask;
                        String baseUrl = item.getUri();
                        fetchTask.execute(baseUrl);
                    } else {
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback3 callback = new TrackInfoCallback3(this, item);
                    // Assets are read through a file descriptor with the playlist folder as
                    // prefix, so folder audio and URI a.mp3 open audio/a.mp3; openFd throws for
                    // assets stored compressed.
                    if (item.isAsset()) {
                        MetadataLoader loadTask = new MetadataLoader(callback);
                        infoLoadTask = loadTask;
                        try {
                            String file = item.getUri();
                            String assetPath = playlist.getFolder();
                            if (assetPath != null && !"".equals(assetPath)) {
                                file = assetPath + "/" + file;
                            }
                            AssetFileDescriptor[] afds = new AssetFileDescriptor[] {
                                getAssets().openFd(file)
                            };
                            loadTask.execute(afds);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ResetTrackRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are read from their URI.
                        StreamInfoLoader loadTask = new StreamInfoLoader(callback);
                        infoLoadTask = loadTask;
                        String baseUrl = item.getUri();
                        loadTask.execute(baseUrl);
                    }
                }
            } else {
                // Without a pending item, UnknownTrackToastRunnable is posted instead.
                if (handler != null) {
                    handler.post(new UnknownTrackToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Checks the shuffle and repeat submenu entries that match the stored modes.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                PlaylistMode playlistMode = getPlaylistMode();
                int itemId = playlistMode == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh: status EXPANDED expands again, SAVED reloads the file
        // with a one-day max age, and any other status changes nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Audio29525_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Kept for onResume, which applies it once.
        this.listState = state.getParcelable("listState");
    }

    @Override 
    protected void onResume() {
        super.onResume();
        
        // Applied once and then dropped so a later resume does not jump back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityLifecycleHelper.onResume(this);
    }

    @Override     
    public Object onRetainNonConfigurationInstance() { 
        // Marks a configuration change in progress; onPause clears it.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance(); 
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys mirror those read in onCreate and onRestoreInstanceState.
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog view exists; otherwise onCreate
        // reads the default 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateActionBar(actionBar, themeId);

        // Player type is read again so preference changes made while stopped apply.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds once per start; bindService is asynchronous, so updateSeekBar at the end may still
        // find no service and disable the bar.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("nl.welnofen.singers.audio.action.START", null, 
                    Audio29525.this, AudioService.class);
            startIntent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when absent and removed in onStop, so broadcasts sent
        // while stopped are not seen.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "nl.welnofen.singers.broadcast.STATE_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio29525$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio29525$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio29525$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio29525_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropped views are found again after a restart; the spinner is hidden and any deferred
        // progress request cleared.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService service = this.audioService;
    }
}
