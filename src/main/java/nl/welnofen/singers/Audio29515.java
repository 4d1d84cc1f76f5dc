/*
 * List activity that shows a playlist of audio tracks defined by resource arrays, with play,
 * pause, skip and seek controls that drive a bound AudioService by sending it intents. When the
 * playlist isn't expandable it is built directly from the arrays. Otherwise
 * Audio29515_PlaylistManager loads or expands it, and PlaylistManagerReceiver handles the
 * broadcasts it sends back. AudioServiceReceiver updates the seek bar, time and title from the
 * service's broadcasts. onStart binds the player service and registers the three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so broadcasts are handled only between
 * those two calls. Shuffle and repeat modes persist in shared preferences and are applied to both
 * the activity's playlist and the service's.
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
import android.text.format.DateUtils;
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

public class Audio29515 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Passed as the FILENAME extra on every load, save and expand request to the playlist manager,
     * so all three work on the same stored file.
     */
    static final String PLAYLIST_FILENAME = "Audio29515_playlist.json";
    /**
     * Shared-preferences file holding the shuffle and repeat modes. The list position goes to
     * getPreferences instead, which is a separate per-activity store.
     */
    private static final String PREFS_NAME = "nl.welnofen.singers.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids handed to showDialog and resolved in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * and the row position as its item id. onContextItemSelected switches on the group and adds
     * listOffset to the item id to reach the playlist index.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_REPLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REMOVE_TRACK = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Static, so every instance shares one policy for the home-as-up decision made in onCreate.
     */
    private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();
    /**
     * -1 means not yet resolved. onCreate asks ActionBarHelper for the theme, and the value is
     * then reused for the action bar and for the app name in share text.
     */
    int themeId = -1;

    private Audio29515$AudioServiceReceiver audioReceiver;
    private Audio29515$SetRingtoneReceiver ringtoneReceiver;
    /**
     * The activity's own playlist, which can differ from the one the service is playing.
     * isPlayingPlaylist compares the two, and most controls branch on the result.
     */
    Playlist playlist;
    DownloadTask pendingTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Checked for null before most uses; onDestroy clears it.
     */
    AudioService audioService = null;
    AudioCacheService cacheService = null;
    /**
     * True while the player service is bound. onStop unbinds only when this is set, then clears it
     * together with bindRequested.
     */
    boolean bound = false;
    // True while the cache service is bound
    boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart doesn't bind a second time while a bind is
     * pending; onStop resets it.
     */
    private boolean bindRequested = false;

    /**
     * True while the track info dialog is showing. It is saved in instance state and, like a
     * pending item, makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track info dialog fields, filled by fillTrackInfo and read by onPrepareDialog. They are
     * saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo so a recreated activity
     * can resume the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;
    private View infoView;
    int infoScrollY;
    boolean pendingStop;
    /**
     * When set, bindListAdapter starts track 0 once if the service has a pending start or is
     * playing another list, then clears it. onCreate clears it on every creation.
     */
    boolean pendingAutoSeek;

    /**
     * Gate the ringtone, notification, alarm and share entries; they are initialised true and not
     * changed in this class.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean pendingRestore = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread. Track info results
     * are delivered through it.
     */
    private final Handler handler = new Handler();
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleText;
    /**
     * timeCurrentText, seekBar and statusText are package-level because the receivers and the
     * static helpers read and write them.
     */
    TextView timeCurrentText;
    private TextView timeTotalText;
    SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no-track string.
     */
    String statusText;

    /**
     * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressWhenReady;
    private boolean retainingConfig;
    /**
     * Whether the track arrays describe a playlist that needs expansion. It decides between
     * loading through the manager and building directly, and whether onStop and onRestart involve
     * the manager.
     */
    private boolean playlistExpandable;
    private CacheSyncTask5 loadTask;
    Cancellable infoTask;
    /**
     * URI compared by hasNewHtml: a live stream whose URI equals it gets empty metadata instead of
     * a new load. It is volatile, so a write from any thread is visible on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * List scroll state captured in onRestoreInstanceState and applied once in onResume, after the
     * list exists.
     */
    private Parcelable listState;
    /**
     * Added to row positions to get playlist indexes. Nothing in this class assigns it, so it
     * stays 0.
     */
    private int listOffset;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new PlayerServiceConnection3(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection5(this);

    /**
     * Drives the blinking of the elapsed time while paused. It is started and stopped through
     * startTimeBlink and stopTimeBlink.
     */
    ProgressTicker progressTicker = new ProgressTicker(new ControlBlinkRunnable(this));

    /**
     * Posted on the seek bar one second after refreshPlaybackState runs while the service is
     * playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable3(this);

    private Audio29515$PlaylistManagerReceiver playlistReceiver;

    private static boolean initialized = true;

    /**
     * Used by the receiver for POSITION_CHANGED, so positions are formatted the same way
     * refreshPlaybackState formats them.
     */
    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the listening-to text: the title, then any of artist, album and year in parentheses
     * separated by commas, then the URI when it is shareable. For title "Song", artist "A", no
     * album, year "1999" and a shareable URI u, the name is "Song (A, 1999) u". Without a title
     * the name is just the URI. A null item gives an empty name, which is still wrapped in the
     * format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String name = "";

        if (item != null) {
            String s = item.getTitle();
            if (s != null && s.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                name = s;
                if (haveArtist || haveAlbum || haveYear) {
                    name = name + " (";

                    if (haveArtist) {
                        name = name + artist;

                        if (haveAlbum) {
                            name = name + ", " + album;
                        }

                        if (haveYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        name = name + album;

                        if (haveYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        name = name + year;
                    }

                    name = name + ")";
                }

                // On the titled path the URI is appended only when it is shareable; the untitled
                // path below uses it regardless of hasShareableUri.
                if (item.hasShareableUri()) {
                    String shoutcast = item.getUri();

                    if (name.length() > 0) {
                        name = name + " " ;
                    }

                    name = name + shoutcast;
                }
            }
            else {
                String shoutcast = item.getUri();

                if (shoutcast != null && shoutcast.length() > 0) {
                    name = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item isn't a live stream and, for ringtones only, that the device has phone service. The
     * first failed check shows a toast. On success SetRingtoneService is started with the item,
     * folder and type, and its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int index, int type) {
        AudioItem selected = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selected = playlist.getItem(index);
                }

                if (selected != null) {
                        if (selected.getSource().isLiveStream()) {
                                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        }
                        else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", selected);
                            ringtoneIntent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            ringtoneIntent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, with maxAge sent as the
     * MAX_AGE_MILLISECS extra. onCreate passes 0 when track info is shown or being restored and
     * one day otherwise; onRestart passes one day. The result comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromManager(long maxAge) {
        Intent loadIntent = new Intent("nl.welnofen.singers.Audio29515.PlaylistManager.action.LOAD", null, this, Audio29515_PlaylistManager.class);
        loadIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the PlaylistAdapter on first use and otherwise swaps its playlist, so the list keeps
     * one adapter across reloads. It then restores the scroll position saved by saveListPosition.
     * Does nothing when listView is null.
     */
    private void bindListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29515));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // Uses getListView rather than the parameter, so the restore always targets the
                // activity's list. Absent keys restore to row 0 at offset 0.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (pendingAutoSeek && playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                boolean onList = playlist.isSamePlaylist(p);

                // Starts track 0 when the service has a start pending or is active on another
                // playlist. In every case the flag is cleared, so this happens at most once each
                // time the flag is set.
                if (audioService.isStartPending() || (audioService.isActive() && !onList)) {
                    playTrack(0);
                }

                pendingAutoSeek = false;
            }
        }
    }

    /**
     * Static entry for the receivers, which call it after replacing the playlist.
     */
    static void refreshList(Audio29515 audio, ListView listView) {
        audio.bindListAdapter(listView);
    }

    // Fills the track info dialog fields, adding stream status lines when metadata is present.
    static void fillTrackInfo(Audio29515 audio, AudioItem item, TrackMetadata meta) {
        // meta is compared by reference with TrackMetadata.empty(), so only that exact instance
        // takes the else path. With metadata, a non-empty song title is put under the item title
        // after a blank line. The status block shows online or offline depending on whether
        // getStatus is nonzero, then current and limit, peak and max listeners and the bitrate,
        // each on its own line.
        if (meta != null && meta != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (meta.getSongTitle().length() > 0) {
                audio.trackTitle = item.getTitle() + separator + separator + meta.getSongTitle();
            }
            else {
                audio.trackTitle = item.getTitle();
            }

            audio.trackShoutcast = new StringBuilder()
                    .append(meta.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline)).append(separator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    meta.getCurrentListeners(), meta.getListenerLimit())).append(separator)
                    .append(audio.getString(R.string.metadata_peak_listeners, meta.getPeakListeners())).append(separator)
                    .append(audio.getString(R.string.metadata_max_listeners, meta.getMaxListeners())).append(separator)
                    .append(audio.getString(R.string.metadata_bitrate, meta.getBitrate()))
                    .toString();
        }
        else {
            audio.trackTitle = item.getTitle();
            audio.trackShoutcast = "";
        }

        // Artist, album and year are cleared on both paths, so onPrepareDialog hides those
        // sections for every item shown through this method.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackDescription = item.getDescription();
    }

    /**
     * Only SHUFFLE lights the icon; SEQUENTIAL and any other mode show it off. Does nothing when
     * the indicator isn't in the layout.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and, separately, to the service's. It then
     * updates the icon, persists the mode and shows the toast if one is given.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastString) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;

        if (p != null) {
            p.setPlaylistMode(mode);

            // The service's playlist is reshuffled only when it isn't deep-equal to the
            // activity's, so a list identical to the one just shuffled isn't shuffled a second
            // time.
            if (mode == PlaylistMode.SHUFFLE &&
                    (playlist == null || !p.deepEquals(playlist))) {
                p.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so the mode is stored before getPlaylistMode next reads it.
        SharedPreferences prefs = getSharedPreferences(Audio29515.PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }

        // Menu selections pass null and get no toast; the on-screen toggle passes a message.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode: service first, then the activity's playlist, the icon,
     * preferences and the optional toast. No reshuffle is involved.
     */
    private void setRepeatMode(RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(Audio29515.PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * The pause button shows only when the argument is true and the service is playing this
     * activity's playlist; otherwise the play button shows. When both buttons exist, exactly one
     * is visible. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean playing = animate && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml; null never counts as new.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A URI counts as cached only when the cache service is available and the file at its cache
     * path exists. With no cache service the answer is false.
     */
    static boolean isCached(Audio29515 audio, String uri) {
        return audio.cacheService != null && uri != null && uri.length() > 0
                && new File(audio.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Sets the index on the activity's playlist, hands the playlist to the service, prepares it,
     * turns off auto-resume and sends the play action with TRACK_INDEX. Requires a list adapter to
     * be set, because the item is read from it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem selected = (AudioItem)getListAdapter().getItem(index);
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes refreshPlaybackState, which sets the title
                // only when this field is null, fetch the new now-playing text.
                trackTitleText = null;

                // If the service isn't bound yet, the same play intent is used to bind it;
                // otherwise the controls refresh at once.
                if (!bound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Reuses one Toast, so repeated mode changes replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String item) {
        if (item != null && item.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(item);
                toast.show();
            }
        }
    }

    /**
     * Static entry used by callbacks to deliver metadata.
     */
    static void postTrackInfo(Audio29515 audio, AudioItem item, TrackMetadata meta) {
        audio.showTrackInfo(item, meta);
    }

    // Copies the current service playlist's position and state onto the given playlist and hands it to the service.
    static void syncServicePlaylist(Audio29515 audio, Playlist playlist) {
        // Returns without handing over when the service is playing some other playlist. When the
        // service playlist matches but isn't sameAs the activity's, the service's current item is
        // located in the new list. Its index is kept if it still holds that item; otherwise the
        // item is searched by equality and then by URI. Example: the service's index 3 no longer
        // holds its current item, which the new list has at 5, so 5 becomes current.
        if (audio.audioService != null && playlist != null) {
            Playlist current = audio.audioService.getPlaylist();

            if (current != null) {
                Playlist.checkState();
                if (!current.sameAs(audio.playlist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }

                    int replacement = current.getCurrentIndex();

                    if (replacement == -1 || !AudioItem.isSame(current.getItem(replacement), audio.audioService.getCurrentItem())) {
                        AudioItem item = audio.audioService.getCurrentItem();

                        if (item != null) {
                            replacement = playlist.indexOf(item);

                            if (replacement == -1) {
                                replacement = playlist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            // With no current item in the service, no index is set.
                            replacement = -1;
                        }
                    }

                    if (playlist.isValidIndex(replacement)) {
                        playlist.setCurrentIndex(replacement);
                    }
                }

                // The player state is copied whenever the service has a playlist, even when the
                // index step was skipped.
                playlist.setPlayerState(audio.audioService.getState());
            }

            // Also reached when the service has no playlist, so a fresh service gets the playlist
            // too.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.prepare();
        }
    }

    /**
     * Wraps updatePlayPauseButtons. A true argument still shows pause only while the service plays
     * this playlist.
     */
    static void setPlaying(Audio29515 audio, boolean playing) {
        audio.updatePlayPauseButtons(playing);
    }

    static boolean isNewHtml(Audio29515 audio, String url) {
        return audio.hasNewHtml(url);
    }

    /**
     * Clears the pending item and task first, so a later save or cancel sees no fetch in progress.
     * It then posts the dialog work to the main thread.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata meta) {
        pendingItem = null;
        infoTask = null;
        
        if (handler != null) {
            handler.post(new AltPlaybackStartRunnable(this, item, meta));
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Throws for any type other than ringtone, notification or alarm; the three callers pass only
     * those.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Static setters like this one return the value they store, so a caller can use them inside an
     * expression.
     */
    static int resetInfoScroll(Audio29515 audio) {
        audio.infoScrollY = 0;
        return 0;
    }

    /**
     * Looks the view up lazily; a layout without time_current makes this a no-op.
     */
    final void setTimeCurrent(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    static AudioItem clearPendingItem(Audio29515 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Publishes a playlist built with the fixed id, source, modes and owner as the manager's
     * current playlist, then sends the EXPAND action and asks the manager to save afterwards.
     * Unlike the direct path in onCreate, the builder gets no track arrays; the arrays travel as
     * resource ids in the intent instead. The spinner shows until the receiver gets
     * PLAYLIST_EXPANDED or an expansion error.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("nl.welnofen.singers.Audio29515.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio29515_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);

        Playlist expanded = expander.setId("Audio29515/playlist_272975_266178_29515").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

        if (expanded != null) {
            Audio29515_PlaylistManager.setCurrentPlaylist(expanded);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29515_track_files);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29515_track_titles);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29515_track_descriptions);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29515_track_types);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            expandIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);
            showProgress();
        }
        else {
            // If the builder returns null, the current playlist is bound to the list as it is.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * statusText is updated before the view lookup, so it records the title even when the view is
     * absent.
     */
    final void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    static Cancellable clearInfoTask(Audio29515 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * The stored name defaults to OFF. valueOf never returns null and throws on a name that isn't
     * a RepeatMode, so the fallbacks below run only if getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(Audio29515.PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            mode = RepeatMode.valueOf(settings.getString(Audio29515.REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as getRepeatMode, with SEQUENTIAL as the default; the fallbacks run only if
     * getSharedPreferences returns null.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences settings = getSharedPreferences(Audio29515.PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            mode = PlaylistMode.valueOf(settings.getString(Audio29515.PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and its pixel top, which bindListAdapter passes to
     * setSelectionFromTop. For example, row 12 scrolled 30 px up gives listIndex 12 and listTop
     * -30. The player state and current index are stored too when a playlist exists.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);

                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    /**
     * False when either side is missing; otherwise true when the service's playlist is the same
     * playlist as the activity's.
     */
    final boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    static void stopTimeBlink(Audio29515 audio) {
        // Does nothing until the time view has been found.
        if (audio.progressTicker != null && audio.timeCurrentText != null) {
            // While the progress runs the time stops blinking and is made visible.
            audio.progressTicker.stop();
            audio.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony manager counts as phone service; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Chooses the text in this order. If the service has a track: its now-playing text plus a
     * shareable URI. Otherwise: the label of the playlist's current item. Otherwise: listening-to
     * with the app name. The no-track string is never shared as a title.
     */
    private Intent createShareIntent() {
        Intent shareIntent = null;
        String message = "";

        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (message.length() > 0) {
                    message += " ";
                }

                message += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = buildTrackLabel(playlist.getCurrentItem());
        }

        if (message.length() == 0) {
            message = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        return shareIntent;
    }

    /**
     * Before the options menu exists refreshMenuItem is null, so the request is remembered and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Finds the seek bar if needed, sets it to zero and shows 0:00.
     */
    static void resetProgress(Audio29515 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        }

        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }

        audio.setTimeCurrent("0:00");
    }

    /**
     * Clears the pending flag too, so a later menu creation won't show the spinner.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up each time, because onStop nulls it. The bar is enabled only when the
     * service plays this activity's playlist. It then gets the duration as max, the current
     * position (with -1 shown as 0:00) and a fresh change listener. While playing, a progress
     * update is scheduled one second later. Otherwise the bar is disabled and left unchanged.
     */
    final void refreshPlaybackState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the title view was dropped, by
                    // playTrack or onStop, so a title set by a receiver isn't overwritten.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTimeTotal(TimeFormatter.format(total));
                    }
                    else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new AltProgressSeekListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }

        }
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through its
     * static current playlist, so that must be set before the service starts.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("nl.welnofen.singers.Audio29515.PlaylistManager.action.SAVE", null, this, Audio29515_PlaylistManager.class);
        saveIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio29515_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    static void startTimeBlink(Audio29515 audio) {
        if (audio.progressTicker != null) {
            // Paused: the time blinks.
            audio.progressTicker.start();
        }
    }

    /**
     * Reads both modes from preferences, not from the playlist.
     */
    static void updateModeIcons(Audio29515 audio) {
        audio.updateShuffleIcon(audio.getPlaylistMode());
        audio.updateRepeatIcon(audio.getRepeatMode());
    }

    /**
     * Static entry to playTrack(0).
     */
    static void playFirstTrack(Audio29515 audio) {
        audio.playTrack(0);
    }

    static boolean clearAutoSeek(Audio29515 audio) {
        audio.pendingAutoSeek = false;
        return false;
    }

    static DownloadTask clearPendingTask(Audio29515 audio) {
        audio.pendingTask = null;
        return null;
    }

    static boolean flagOnPosition() {
        return false;
    }

    static boolean flagOnCacheEvent() {
        return false;
    }

    /**
     * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
     * again, which CacheServiceConnection5 also starts when the binding completes.
     */
    final void tryStartCacheService() {
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            startPrefetchTask();
        }
    }

    /**
     * Cancels any running sync task before starting a new one, so at most one task started here
     * runs at a time. The task is given the activity before execute.
     */
    final void startPrefetchTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new CacheSyncTask5();
        loadTask.player = this;
        loadTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Lets the helper react before the default back handling finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service. Prev and next go to the service only while it plays
     * this playlist; otherwise they move the activity's own index and redraw the rows. The two
     * indicator boxes toggle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 without a playlist;
                    // PLAYER_TYPE is always 0 here.
                    service.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                    startService(service);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist is true only with a non-null audioService, which covers the
                // unchecked use below.
                if (isPlayingPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                RepeatMode mode = getRepeatMode();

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
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu, and listOffset turns it into a
     * playlist index. An id of -1, or a group not handled here, goes to the superclass. Every
     * handled group returns true, even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;

            switch (item.getGroupId()) {
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.getSource().isLiveStream();
                            pendingItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_PLAY:
                    playTrack(index);
                    break;

                // Replay takes the same path as play.
                case MENU_REPLAY:
                    playTrack(index);
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; for other rows nothing is sent.
                case MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                // Sets the saved position of the track's URI to 0. When it is the track playing,
                // it also seeks to 0. The rows are redrawn whenever something changed.
                case MENU_REMOVE_TRACK:
                    // playing records that a saved progress was reset, so the rows are redrawn.
                    // With no cache service and a row that isn't current, nothing changes.
                    if (audioService != null && playlist != null) {
                        boolean playing = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }

                            playing = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            playing = true;
                        }

                        if (playing) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Only cacheable items that aren't live streams are downloaded. A bound cache
                // service is called directly. Otherwise the cache service is started with the
                // DOWNLOAD action and the URI, with AUTOPLAY true here and false for
                // download-only.
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selected.getUri(), false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("nl.welnofen.singers.extra.FROM_URI", selected.getUri());
                                downloadIntent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                case MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selected.getUri(), false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("nl.welnofen.singers.extra.FROM_URI", selected.getUri());
                                downloadIntent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;

                // Deletion works without a binding by starting the cache service with the DELETE
                // action.
                case MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(selected.getUri());
                            }
                            else {
                                Intent deleteIntent = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("nl.welnofen.singers.extra.FROM_URI", selected.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // The enable flags are checked again here, as well as when the menu is built.
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Shares the selected row's label, not the playing track's. A toast replaces the
                // share when the row or the playlist is missing.
                case MENU_SHARE: {
                        Intent shareIntent = null;

                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(index);

                                if (selected != null) {
                                    String message = buildTrackLabel(selected);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                                    }

                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the layout and the controls stub, wires each control to onClick and applies the
     * theme. It then gets a playlist: built directly from the track arrays when it isn't
     * expandable, or obtained through the playlist manager. The manager's result arrives by
     * broadcast once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the ids from the inflated layout, so lookups such as
            // R.id.track_title and R.id.play still work.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView title = (TextView)inflated.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // On a parse failure the title keeps the layout's color.
                        title.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException x) {
                        // keep the default color
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Resolved only while still -1.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ActionBarHelper.configure(ab, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, ab, themeId);
        }

        ListView v = getListView();
        registerForContextMenu(v);

        backgroundImage = (ImageView)findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29515_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean restoringTrackInfo = false;

        // Restores the track info dialog state, the spinner flags and the title.
        // restoringTrackInfo is true when an info fetch was pending or the dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String badHtml = "got mLastBad7Html: " + lastBadHtml;

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title straight away after recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-seek is cleared on every creation, so bindListAdapter starts nothing until the flag
        // is set again.
        pendingAutoSeek = false;

        // When the manager isn't busy, expandable playlists are loaded from its file. Other
        // playlists are built now from the four track arrays and bound at once.
        if (!Audio29515_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29515_track_types,
                    R.array.Audio29515_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used while track info is shown or restored, and one day
                // otherwise.
                loadPlaylistFromManager((showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.setId("Audio29515/playlist_272975_266178_29515").setTracks(this,
                        R.array.Audio29515_track_files,
                        R.array.Audio29515_track_titles,
                        R.array.Audio29515_track_descriptions,
                        R.array.Audio29515_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

                bindListAdapter(v);
            }
        }
        else {
            // The manager is already working. A fresh start recomputes expandability, while a
            // restored start keeps the saved value, and an expansion in progress shows the
            // spinner. The playlist arrives later through the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio29515_track_types,
                                R.array.Audio29515_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio29515_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.setup(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * Entries are added only for a valid playlist index. The track info entry needs a non-null
     * item and the ringtone entry needs phone service. Each entry's item id is the row position,
     * not the playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selected = playlist.getItem(index);

            if (selected != null) {
                String title = selected.getTitle();
                menu.setHeaderTitle(title);
                menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The track info view is kept in infoView so onPrepareDialog can fill it each time the dialog
     * is shown. The getting-info dialog only shows progress; its loaders are started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new ClickFlagListener2(this))
                    .setOnCancelListener(new CancelFlagListener2(this))
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog prog = new ProgressDialog(this);
                    dialog = prog;
                    prog.setMessage(getString(R.string.getting_track_info));
                    prog.setIndeterminate(true);
                    prog.setOnCancelListener(new CancelTaskListener3(this));
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share provider gets an intent built now, so it reflects the track at the moment the menu
     * is created. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is shown once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();

                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the audio menu, so its items follow.
        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(menu);

        return result;
    }

    /**
     * Cancels any info fetch, drops the pending item and the service reference, unbinds the cache
     * service if it is bound and releases the background image drawables. The player service
     * binding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService audio = audioService;

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Plays the tapped row at its playlist index; negative indexes are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Share and refresh are always handled, and refresh saves the list position first so the
     * expanded list can return to it. Shuffle items leave handled false, so they still go on to
     * the helper and the superclass. Repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean consued = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                handled = (playlist != null);

                if (handled) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = (playlist != null);

                if (handled) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = (playlist != null);

                if (handled) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;

                if (playlist != null) {
                    AudioService audio = audioService;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
        }

        // ActionBarHelper gets the item only when it wasn't handled above, and the superclass gets
        // it only when the helper declines.
        consued = handled || ActionBarHelper.handleOptionsItem(this, item);

        if (!consued) {
            consued = super.onOptionsItemSelected(item);
        }

        return consued;
    }

    /**
     * Saves the list position so a later bindListAdapter can restore it.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Fills the track info dialog from the track fields. Each of artist, album, year, stream
     * status and description shows its heading, line and text when non-empty, and hides all three
     * otherwise. For the getting-info dialog, it starts the loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or null title shows the no-title string.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView text = (TextView)infoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                text = (TextView)infoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                text = (TextView)infoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView)infoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                text = (TextView)infoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted to the scroll view's queue, so the runnable runs after the
                            // description text has been set.
                            scroll.post(new ScrollToPositionRunnable2(this, scroll));
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams load through RingtoneLoader, unless their URI equals lastBadHtml, in
            // which case empty metadata is shown at once. Assets are opened from the app's assets;
            // other items use StreamInfoLoader on their URI. Each loader is stored in infoTask so
            // it can be cancelled.
            AudioItem selected = pendingItem;
            if (selected != null) {
                if (selected.getSource().isLiveStream()) {
                    String uri = selected.getUri();

                    if (hasNewHtml(uri)) {
                        pendingItem = selected;

                        ItemLoadListener2 callback = new ItemLoadListener2(this, selected);
                        RingtoneLoader task = new RingtoneLoader(callback);
                        infoTask = task;
                        task.execute(uri);
                    }
                    else {
                        showTrackInfo(selected, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = selected;

                    ItemInfoCallback callback = new ItemInfoCallback(this, selected);
                    if (selected.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(callback);
                        infoTask = loader;

                        try {
                            String filename = selected.getUri();

                            String dataFolder = playlist.getFolder();
                            if (dataFolder != null && !"".equals(dataFolder)) {
                                // For example, folder "songs" and URI "a.mp3" give "songs/a.mp3";
                                // an empty or null folder leaves the URI unchanged.
                                filename = dataFolder + "/" + filename;
                            }

                            loader.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and a
                            // runnable for the item is posted instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new InfoDialogRunnable(this, selected));
                            }
                        }
                    }
                    else {
                        StreamInfoLoader loader = new StreamInfoLoader(callback);
                        infoTask = loader;
                        loader.execute(selected.getUri());
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, an error runnable is posted.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared, so
     * they follow changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu m = item.getSubMenu();

            if (m != null) {
                // select current item
                int id = (getPlaylistMode() == PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem toCheck = m.findItem(id);

                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu m = item.getSubMenu();

            if (m != null) {
                // select current item
                RepeatMode mode = getRepeatMode();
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
                        break;
                }

                MenuItem toCheck = m.findItem(id);

                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, acts on the manager's stored status: EXPANDED re-runs the
     * expansion, SAVED reloads with a max age of one day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio29515_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The list state is only kept here; onResume applies it once the list is ready and then
        // clears it.
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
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

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores the list state, the pending item, the info dialog fields and scroll offset, the
     * spinner flags and the title. onCreate and onRestoreInstanceState read them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is saved, and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start, registers the three receivers if they aren't
     * registered yet and refreshes the controls. Broadcasts are handled from here until onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!bound && !bindRequested) {
            bindRequested = true;
            // PLAYER_TYPE 0 matches the value the play button sends.
            Intent service = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
            service.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio29515$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio29515$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio29515$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the sync task. It then unbinds the player, unregisters the receivers and forgets the title
     * view and seek bar, which refreshPlaybackState and setTrackTitle look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio29515_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (bound) {
            unbindService(serviceConnection);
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

        trackTitleText = null;
        seekBar = null;

        // Clears the spinner and any pending request for it.
        hideProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audio = audioService;
    }
}
