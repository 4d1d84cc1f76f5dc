/*
 * Runs the playlist screen. It binds the player service and shows the tracks as a list with
 * transport buttons, shuffle and repeat indicators, a seek bar and a title. It also offers share,
 * ringtone and track-info actions. The playlist makes a round trip through
 * Audio29530_PlaylistManager: onCreate and onRestart ask for a load or an expansion,
 * Audio29530$PlaylistManagerReceiver takes the answer, and onStop asks for a save. Playback state
 * returns through Audio29530$AudioServiceReceiver, which exists only between onStart and onStop.
 * For that reason view fields are looked up lazily and dropped in onStop.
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
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * This activity shows a list of all of the audio tracks, together with music controls.
 *
 * Clicking on a list item plays that track. The music controls have buttons to play, pause, and
 * select the previous/next track; shuffle and repeat modes can be selected.
 *
 * The playlist has a feed entry, so it comes through Audio29530_PlaylistManager: a saved copy up
 * to a day old is loaded, otherwise the track resources are expanded and saved. While the playlist
 * is being expanded, the refresh action is replaced by a progress indicator.
 */
public class Audio29530
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Shared by every instance; onCreate asks it whether to show home-as-up for the "classic"
     * style.
     */
    private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();

    /**
     * The id given to the empty playlist that expandPlaylist builds.
     */
    private static final String PLAYLIST_ID = "Audio29530/playlist_272975_266178_29530";
    /**
     * One file name for the load, expand and save requests, so all three act on the same saved
     * copy.
     */
    private static final String PLAYLIST_FILE = "Audio29530_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 ms: a saved playlist up to one day old is loaded instead of expanded.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Dialog ids used with showDialog. Id 0 is the about dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The indeterminate progress dialog; preparing it starts the lookup for pendingItem, and
     * cancelling it goes to CancelTaskListener4.
     */
    private static final int GETTING_TRACK_INFO = 3;

    // The player service and the cache service; their connections set the bound flags.
    AudioService audioService;
    /**
     * onStop unbinds only while this is set, and clears it together with bindRequested so that the
     * next onStart binds again.
     */
    boolean serviceBound;
    /**
     * Blocks a second bindService call while the first is pending; onStop clears it.
     */
    private boolean bindRequested;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    private final ServiceConnection audioConnection = new PlayerServiceConnection4(this);
    private final ServiceConnection cacheConnection = new CacheServiceConnection8(this);
    /**
     * At most one worker at a time: startCacheSyncWorker cancels any previous one, and onStop
     * cancels it and drops the reference.
     */
    private CacheSyncWorker cacheSyncWorker;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and nulls it, so a repeated onStart never registers twice.
     */
    private Audio29530$AudioServiceReceiver audioServiceReceiver;
    private Audio29530$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null until the manager's first load or expansion reply arrives, which is why most actions
     * check it first.
     */
    Playlist playlist;
    /**
     * When set, PlayerServiceConnection4 starts the first track once the service has the
     * playlist, then clears it; nothing on this screen sets it yet.
     */
    boolean needsSync;

    // Music controls
    SeekBar seekBar;
    /**
     * Looked up on first use by setCurrentTimeText; until then showSteadyTime leaves the
     * visibility alone.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Its drawable is cleared in onDestroy before the reference is dropped.
     */
    private ImageView backgroundImage;
    /**
     * The text of the title view, kept for onSaveInstanceState.
     */
    String statusText;
    /**
     * Posted on the seek bar one second ahead by refreshSeekBar, and only while the service
     * reports that it is playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable5(this);
    /**
     * Blinks the current time while playback is paused: VisibilityToggleRunnable shows the time
     * when blinkVisible is set, then flips it.
     */
    ProgressTicker progressTicker = new ProgressTicker(new VisibilityToggleRunnable(this));
    boolean blinkVisible;

    // Track info: the item being looked up, its task and what dialog 2 shows.
    boolean showingTrackInfo;
    /**
     * The item that the progress dialog looks up. It is saved as GettingTrackInfo so a recreated
     * activity can resume the lookup, and onTrackLoaded and clearTrackInfo clear it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup: cancelled in onDestroy, and dropped by onTrackLoaded and
     * stopTrackInfoLoad once it ends.
     */
    Cancellable trackInfoTask;
    /**
     * A station whose status page could not be read; it is not asked again and gets empty info.
     * Saved across restarts under "LastBad7Html".
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll position of dialog 2; onSaveInstanceState reads it from the live dialog, onCreate
     * restores it, and prepareTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Created with the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the theme; onStart passes it to updateActionBar and buildShareIntent
     * passes it to getAppName.
     */
    private int themeId = -1;
    /**
     * Null until onCreateOptionsMenu runs, which can come after onCreate or a receiver has already
     * asked for the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is asked for before the refresh item exists.
     */
    private boolean progressPending;
    /**
     * The list's scroll state from onRestoreInstanceState, applied once in onResume.
     */
    private Parcelable listState;
    /**
     * Created on the first showToast and reused afterwards.
     */
    private Toast statusToast;

    /**
     * Inflates the controls, wires the listeners, applies the theme, then asks the manager for
     * the playlist unless it is already loading or expanding it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The controls come from a stub; with NO_ID the inflated layout keeps its own root id
        // instead of taking one from the stub.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        ((TextView)stub.inflate().findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));

        // Both buttons are kept because updatePlayPauseButtons switches their visibility on every
        // state change.
        playButton = (ImageButton)findViewById(R.id.play);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        // All six views share onClick, which tells them apart by view id.
        final int[] controls = { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box };
        for (final int id : controls)
            findViewById(id).setOnClickListener(this);

        themeId = ActionBarHelper.getThemeId(this);
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
        {
            ActionBarHelper.configure(actionBar, false, homeAsUpPolicy.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        ImageLoader.load(backgroundImage, getResources(), R.drawable.audio29530_background_image);
        // 50% transparent dark grey
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

        // Shown or pending track info makes the load take any saved copy, whatever its age.
        boolean restoringTrackInfo = false;
        // Only a recreated activity restores these fields; on a first start they stay null, false
        // or 0.
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo || null != pendingItem;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored so that a spinner requested before the restart shows again once the menu is
            // rebuilt.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            if (null != savedInstanceState.getString("StatusText"))
                setTrackTitle(savedInstanceState.getString("StatusText"));
        }

        // A running load or expansion answers through the receiver.
        if (!Audio29530_PlaylistManager.isLoadingOrExpanding(this))
            requestPlaylistLoad(restoringTrackInfo ? 0 : ONE_DAY);
        else if (Audio29530_PlaylistManager.isExpanding(this))
            showProgressSpinner();

        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.setup(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
    }

    /**
     * Binds the player service and registers the two receivers until onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // serviceBound covers a finished binding and bindRequested one that is still pending, so
        // neither case binds a second time.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 go with the bind, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
            intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver)
        {
            // TRACK_CHANGED is included here, but the receiver has no branch for it, so it changes
            // nothing on screen.
            final IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.ERROR");
            // A broadcast matches only if every category it carries is in the filter, so adding
            // the default category lets such broadcasts through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio29530$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, filter);
        }
        if (null == playlistManagerReceiver)
        {
            final IntentFilter filter = new IntentFilter(Audio29530_PlaylistManager.BODY_PREFIX_PLAYLIST_LOADED);
            filter.addAction(Audio29530_PlaylistManager.BODY_PREFIX_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio29530_PlaylistManager.BODY_PREFIX_PLAYLIST_SAVED);
            filter.addAction(Audio29530_PlaylistManager.BODY_PREFIX_PLAYLIST_EXPANDED);
            filter.addAction(Audio29530_PlaylistManager.BODY_PREFIX_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio29530$PlaylistManagerReceiver(this);
            registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings the seek bar and the buttons in line with a service that may already be playing.
        refreshSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied once, so a later resume doesn't jump back.
        if (null != listState)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    protected void onPause()
    {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // The list position is stored after super.onPause, so showPlaylist can return to it when a
        // playlist arrives later.
        saveListPosition();
    }

    /**
     * Saves the playlist, unbinds the player service and unregisters the receivers. Playback goes
     * on.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expansion already saves its own result through SAVE_AFTER_EXPANDING, so the activity
        // sends its own save only when the manager is neither saving nor expanding.
        if (!Audio29530_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (null != cacheSyncWorker)
        {
            // The worker holds this activity, so it is cancelled and dropped before the bindings
            // go.
            cacheSyncWorker.cancel(true);
            cacheSyncWorker = null;
        }
        if (serviceBound)
        {
            // Only the player is unbound here; the cache binding lasts until onDestroy, and
            // audioService keeps its reference until then.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Both receivers were created in onStart, which precedes every onStop, so neither is null
        // here.
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // Looked up again after a restart, when refreshSeekBar refills the title.
        trackTitleView = null;
        seekBar = null;
        // The refresh item returns to its normal view, and progressPending is cleared so a later
        // menu build does not bring the spinner back.
        hideProgressSpinner();
        ActivityLifecycleHelper.onStop(this);
    }

    /**
     * An expanded playlist is expanded again; a saved one is reloaded if it is up to a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        ActivityLifecycleHelper.onRestart();
        // The manager's stored status decides what happens; any other status leaves the current
        // playlist as it is.
        final PlaylistStatus status = Audio29530_PlaylistManager.readStatus(this);
        if (PlaylistStatus.EXPANDED == status)
            expandPlaylist();
        else if (PlaylistStatus.SAVED == status)
            requestPlaylistLoad(ONE_DAY);
    }

    @Override
    protected void onDestroy()
    {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        // A running track-info lookup is cancelled and dropped, along with the item it was looking
        // up.
        if (null != trackInfoTask)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Only the reference is dropped here; the player service was already unbound in onStop.
        audioService = null;
        // The cache binding, made by onServiceReady, is the one binding kept across onStop; it
        // ends here.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // The image is detached from the view before the reference is dropped.
        backgroundImage.setImageDrawable(null);
        backgroundImage = null;
    }

    @Override
    public void onBackPressed()
    {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The state also stays in the field, so if the activity continues without being recreated,
        // onResume applies it once more.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Written only while a lookup is pending; onCreate reads a missing key as null, so no
        // lookup restarts.
        if (null != pendingItem)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putString("StatusText", statusText);
    }

    /**
     * The list position, restored by showPlaylist.
     */
    private void saveListPosition()
    {
        // Example: with row 12 first visible and scrolled 30 pixels up, this stores listIndex 12
        // and listTop -30, which setSelectionFromTop restores exactly. With no rows, first is null
        // and listTop is 0.
        final View first = getListView().getChildAt(0);
        getPreferences(MODE_PRIVATE).edit()
                .putInt("listIndex", getListView().getFirstVisiblePosition())
                .putInt("listTop", null == first ? 0 : first.getTop())
                .commit();
    }

    // ---------------------------------------------------------------- the playlist manager

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no saved copy
     * younger than the given age (0: any age).
     */
    private void requestPlaylistLoad(final long maxAgeMillis)
    {
        // onCreate passes 0 when restoring track info and ONE_DAY otherwise; onRestart passes
        // ONE_DAY after a save. Example: a copy saved two days ago passes with 0, but with ONE_DAY
        // it is refused, so PLAYLIST_NOT_LOADED arrives and the receiver expands instead.
        final Intent intent = new Intent(Audio29530_PlaylistManager.ACTION_BODY_LOAD, null, this, Audio29530_PlaylistManager.class);
        intent.putExtra(Audio29530_PlaylistManager.EXTRA_BODY_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio29530_PlaylistManager.EXTRA_PREFIX_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager expands an empty playlist, handed over statically, from the track resources,
     * saves it and answers with PLAYLIST_EXPANDED; the spinner shows until then.
     */
    final void expandPlaylist()
    {
        // The builder gets the stored modes, so a fresh expansion starts in the shuffle and repeat
        // state last chosen; a null result is handled below.
        final Playlist shell = new PlaylistExpander(this)
                .setId(PLAYLIST_ID)
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (null != shell)
        {
            // The shell goes into the manager's static slot before the request is sent, because
            // the intent carries only resource ids and the file name.
            Audio29530_PlaylistManager.setCurrentPlaylist(shell);
            final Intent intent = new Intent(Audio29530_PlaylistManager.ACTION_BODY_EXPAND, null, getApplicationContext(), Audio29530_PlaylistManager.class);
            intent.putExtra(Audio29530_PlaylistManager.EXTRA_BODY_FILES_RES_ID, R.array.Audio29530_track_files);
            intent.putExtra(Audio29530_PlaylistManager.EXTRA_BODY_TITLES_RES_ID, R.array.Audio29530_track_titles);
            intent.putExtra(Audio29530_PlaylistManager.EXTRA_BODY_DESCRIPTIONS_RES_ID, R.array.Audio29530_track_descriptions);
            intent.putExtra(Audio29530_PlaylistManager.EXTRA_BODY_TRACK_TYPES_RES_ID, R.array.Audio29530_track_types);
            intent.putExtra(Audio29530_PlaylistManager.EXTRA_BODY_FILENAME, PLAYLIST_FILE);
            intent.putExtra(Audio29530_PlaylistManager.EXTRA_BODY_SAVE_AFTER_EXPANDING, true);
            startService(intent);
            // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status.
            showProgressSpinner();
        }
        else
        {
            // Without a shell, the list is still built from whatever playlist is current, null
            // included.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            showPlaylist();
        }
    }

    final void savePlaylist()
    {
        // Like an expansion, the playlist to save travels through the manager's static slot, not
        // through the intent. The shared file name makes the save overwrite the copy that later
        // loads read.
        final Intent intent = new Intent(Audio29530_PlaylistManager.ACTION_BODY_SAVE, null, this, Audio29530_PlaylistManager.class);
        intent.putExtra(Audio29530_PlaylistManager.EXTRA_BODY_FILENAME, PLAYLIST_FILE);
        Audio29530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, later only swaps its playlist, then restores the list
     * position.
     */
    final void showPlaylist()
    {
        // The adapter is made once and reused, so the notifyDataSetChanged calls in onClick and
        // the receiver reach the adapter the list shows.
        if (null == getListAdapter())
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio29530));
        else
            ((PlaylistAdapter)getListAdapter()).setPlaylist(playlist);
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The stored position is applied every time a playlist arrives; with nothing stored, the
        // list starts at the top.
        getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
    }

    /**
     * Hands a newly loaded playlist to the player service, keeping the service's current track
     * selected when the service holds the same playlist. A service playing another playlist keeps
     * it.
     */
    final void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Without a bound service there is nothing to sync; the playlist reaches the service later
        // through play or playTrack.
        if (null == audioService)
            return;
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (null != servicePlaylist)
        {
            Playlist.checkState();
            // If sameAs holds, no index is carried over. If it fails and isSamePlaylist also
            // fails, the method returns early and the service keeps its own playlist.
            if (!servicePlaylist.sameAs(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service's index is kept while it still points at the service's current
                // item; otherwise the item is looked up in the new playlist, then its address.
                int index = servicePlaylist.getCurrentIndex();
                final AudioItem current = audioService.getCurrentItem();
                // Example: if the service's index 4 still holds its current item, 4 is kept. If
                // the index is -1 or points elsewhere, the item is searched in the new playlist,
                // first by indexOf, then by uri. A result that is still -1 or invalid leaves the
                // new playlist's own current index.
                if (-1 == index || !AudioItem.isSame(servicePlaylist.getItem(index), current))
                {
                    index = null == current ? -1 : newPlaylist.indexOf(current);
                    if (-1 == index && null != current)
                        index = newPlaylist.indexOfUri(current.getUri());
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The service's state is copied onto the new playlist in both the same-object and the
            // carried-index case.
            newPlaylist.setPlayerState(audioService.getState());
        }
        // Also reached when the service has no playlist at all; prepare follows setPlaylist here,
        // as it does in onClick and playTrack.
        audioService.setPlaylist(newPlaylist);
        audioService.prepare();
    }

    private void showProgressSpinner()
    {
        // Before the menu exists the request is only remembered, and onCreateOptionsMenu calls
        // this again once refreshMenuItem is set.
        if (null != refreshMenuItem)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    final void hideProgressSpinner()
    {
        if (null != refreshMenuItem)
            refreshMenuItem.setActionView(null);
        // Cleared even without a menu item, so a remembered request cannot show the spinner later.
        progressPending = false;
    }

    // ---------------------------------------------------------------- the player and its controls

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(final View view)
    {
        final int id = view.getId();
        if (R.id.play == id)
        {
            // Without a bound service the button does nothing.
            if (null != audioService)
            {
                // The service takes this playlist first, so TRACK_INDEX refers to it.
                audioService.setPlaylist(playlist);
                audioService.prepare();
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is sent index 0.
                intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (R.id.pause == id)
        {
            // Pause goes to the service whichever playlist it plays, with no isPlaylistActive
            // check.
            if (null != audioService)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (R.id.prev == id || R.id.next == id)
        {
            // While this playlist plays, the service moves; otherwise only the list's cursor.
            if (isPlaylistActive())
                startService(new Intent(R.id.prev == id ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, audioService.getClass()));
            else if (null != playlist)
            {
                // When this playlist is not playing, prev and next only move its cursor (next with
                // MANUAL as the reason), and the list redraws to show the new current row; nothing
                // starts playing.
                if (R.id.prev == id)
                    playlist.previous();
                else
                    playlist.next(AdvanceReason.MANUAL);
                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (R.id.indicator_shuffle_box == id)
        {
            // The toggle reads the stored mode, not the playlist's own mode, so it works even
            // before a playlist exists.
            if (PlaylistMode.SEQUENTIAL == getPlaylistMode())
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (R.id.indicator_repeat_box == id)
        {
            // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
            switch (getRepeatMode())
            {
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
    protected void onListItemClick(final ListView list, final View view, final int position, final long id)
    {
        // The list position is passed on as the playlist index.
        playTrack(position);
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Makes the track current and asks the service to play it, binding first if the service is
     * not bound.
     */
    private void playTrack(final int index)
    {
        // Nothing happens until both the playlist and the service reference exist.
        if (null == playlist || null == audioService)
            return;
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.prepare();
        // Every track started from this screen goes out with auto resume switched off.
        audioService.setAutoResume(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", index);
        // The same play intent is used for the bind below, so when the binding was dropped in
        // onStop while audioService was kept, the service is bound again with the play action.
        startService(intent);
        // refreshSeekBar reloads the title while this view is null.
        trackTitleView = null;
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
            refreshSeekBar();
    }

    /**
     * True only when the service plays this activity's playlist.
     */
    final boolean isPlaylistActive()
    {
        // False before the first playlist arrives and whenever the service holds another screen's
        // playlist, so both receivers' active checks fail then.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pause shows only while the service plays this playlist; play shows otherwise.
     */
    final void updatePlayPauseButtons(final boolean playing)
    {
        // Example: playing=true while the service plays another playlist gives active=false, so
        // the play button stays visible and pause stays hidden.
        final boolean active = playing && isPlaylistActive();
        playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Disabled unless the service plays this playlist; otherwise loads duration, position and
     * times, polls the position while playing, and sets the listener and the buttons.
     */
    final void refreshSeekBar()
    {
        // The bar is looked up again on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (!isPlaylistActive())
        {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            final int duration = audioService.getDuration();
            final int position = audioService.getPosition();
            // Max and progress share the service's unit, so the thumb sits at position divided by
            // duration. Example: duration 200000 and position 50000 put it a quarter of the way
            // along.
            seekBar.setMax(duration);
            // After onStop or playTrack the title view is null, so the title is taken from the
            // service here and setTrackTitle looks the view up again.
            if (null == trackTitleView)
                setTrackTitle(audioService.getNowPlayingText());
            // -1 means no position or duration yet: "0:00".
            seekBar.setProgress(Math.max(position, 0));
            setCurrentTimeText(-1 != position ? formatTime(position) : "0:00");
            setTotalTimeText(-1 != duration ? formatTime(duration) : "0:00");
            // Polling starts only while playing; a paused or stopped track is never polled from
            // here.
            if (audioService.isPlaying())
                seekBar.postDelayed(positionUpdater, 1000);
        }
        else
            seekBar.setProgress(0);
        // A new listener on every call replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new ProgressSeekListener2(this));
        updatePlayPauseButtons(audioService.isPlaying());
    }

    final void resetSeekBar()
    {
        // Only progress and the current time return to zero; the max and total time stay until the
        // next refreshSeekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    final void setCurrentTimeText(final String text)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        currentTimeView.setText(text);
    }

    private void setTotalTimeText(final String text)
    {
        if (null == totalTimeView)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        totalTimeView.setText(text);
    }

    /**
     * The text is kept in statusText as well, for onSaveInstanceState.
     */
    final void setTrackTitle(final String text)
    {
        // The receiver also compares statusText with no_track to decide whether a stopped player
        // blanks the title.
        statusText = text;
        if (null == trackTitleView)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        trackTitleView.setText(text);
    }

    /**
     * Paused: the current time blinks.
     */
    final void showPausedState()
    {
        progressTicker.start();
    }

    /**
     * Preparing, playing or stopped: the current time stops blinking and stays visible.
     */
    final void showSteadyTime()
    {
        progressTicker.stop();
        // The blink may have left the time hidden, so it is made visible again once the ticker
        // stops.
        if (null != currentTimeView)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    static String formatTime(final int millis)
    {
        // Both the seek position and the duration pass through here, so both are shown in the same
        // format.
        return TimeFormatter.format(millis);
    }

    /**
     * The flag the siblings ask after the player connects and when the seek bar is gone: there is
     * nothing more to refresh.
     */
    static boolean refreshPlaybackUi()
    {
        return false;
    }

    /**
     * The argument of the service's setAutoResume after it takes this playlist: no automatic
     * resume.
     */
    static boolean currentPlaybackMode()
    {
        return false;
    }

    /**
     * Called by PlayerServiceConnection4 while needsSync is set: plays the first track.
     */
    final void restoreTrackInfo()
    {
        // Index 0 is the first row; playTrack returns early while the playlist or the service is
        // still missing.
        playTrack(0);
    }

    /**
     * Called by PlayerServiceConnection4 after restoreTrackInfo: the first track is started once.
     */
    final void restoreSeekBar()
    {
        needsSync = false;
    }

    /**
     * The last step of the player connection: binds the cache service on the first call; once it
     * is bound, the cache-sync worker runs again, as CacheServiceConnection8 starts it when the
     * binding completes.
     */
    final void onServiceReady()
    {
        if (!cacheServiceBound)
            bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        else
            startCacheSyncWorker();
    }

    final void startCacheSyncWorker()
    {
        // A worker that is still running is cancelled, so only one syncs at a time; the new worker
        // gets this activity before execute.
        if (null != cacheSyncWorker)
            cacheSyncWorker.cancel(true);
        cacheSyncWorker = new CacheSyncWorker();
        cacheSyncWorker.activity = this;
        cacheSyncWorker.execute();
    }

    final void onCacheDisconnected()
    {
        // The reference is dropped without cancelling the worker.
        cacheSyncWorker = null;
    }

    /**
     * True only with a bound cache service and an existing file at the key's cache path.
     */
    final boolean isItemProtected(final String key)
    {
        // The cheap checks come first, so the file system is queried only when a cache service and
        // a non-empty key both exist.
        return null != audioCacheService && null != key && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    // ---------------------------------------------------------------- shuffle and repeat

    /**
     * Sets the mode on this playlist and on the service's; the service's is shuffled only if it
     * does not already have this playlist's order. The mode is stored for getPlaylistMode.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String toastText)
    {
        // Without a playlist only the service's playlist and the stored mode change.
        if (null != playlist)
        {
            playlist.setPlaylistMode(mode);
            if (PlaylistMode.SHUFFLE == mode)
                playlist.shuffle();
        }
        final Playlist servicePlaylist = null != audioService ? audioService.getPlaylist() : null;
        if (null != servicePlaylist)
        {
            servicePlaylist.setPlaylistMode(mode);
            // The deepEquals check compares with this playlist after its shuffle above, so a
            // service playlist that matches it is not shuffled again, while one with a different
            // order is shuffled on its own.
            if (PlaylistMode.SHUFFLE == mode && (null == playlist || !servicePlaylist.deepEquals(playlist)))
                servicePlaylist.shuffle();
        }
        // The mode is stored before updateIndicators, which reads it back from preferences.
        getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateIndicators();
        showToast(toastText);
    }

    private void setRepeatMode(final RepeatMode mode, final String toastText)
    {
        // Unlike shuffle, repeat goes to the service itself rather than to its playlist, and onto
        // this playlist too.
        if (null != audioService)
            audioService.setRepeatMode(mode);
        if (null != playlist)
            playlist.setRepeatMode(mode);
        getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        updateIndicators();
        showToast(toastText);
    }

    /**
     * The stored mode; the preferences file is shared by every playlist screen.
     */
    final PlaylistMode getPlaylistMode()
    {
        // A missing key gives SEQUENTIAL; a stored name that no longer names a constant makes
        // valueOf throw.
        return PlaylistMode.valueOf(getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE)
                .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    final RepeatMode getRepeatMode()
    {
        // A missing key gives OFF.
        return RepeatMode.valueOf(getSharedPreferences("nl.welnofen.singers.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final void updateIndicators()
    {
        ((ImageView)findViewById(R.id.indicator_shuffle)).setImageResource(PlaylistMode.SHUFFLE == getPlaylistMode()
                ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
        // Both icons are read back from preferences, so they show the stored modes even before a
        // playlist exists.
        final RepeatMode repeatMode = getRepeatMode();
        ((ImageView)findViewById(R.id.indicator_repeat)).setImageResource(RepeatMode.ONE_TRACK == repeatMode
                ? R.drawable.ic_indicator_repeat_one
                : RepeatMode.ALL_TRACKS == repeatMode ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off);
    }

    /**
     * One Toast is reused, so quick changes replace its text; no text shows nothing.
     */
    private void showToast(final String text)
    {
        // Menu changes pass null text, so they change the mode without a toast.
        if (null == text || 0 == text.length())
            return;
        if (null == statusToast)
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        statusToast.setText(text);
        statusToast.show();
    }

    // ---------------------------------------------------------------- options menu

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built now, for the track of the moment.
        final ShareActionProvider provider = (ShareActionProvider)menu.findItem(R.id.share).getActionProvider();
        provider.setShareHistoryFileName("share_history.xml");
        provider.setShareIntent(buildShareIntent());
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        // Once the refresh item exists, a spinner requested earlier is shown on it now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressPending)
            showProgressSpinner();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries of the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        // One entry per group is checked; any stored mode other than SEQUENTIAL counts as shuffle
        // on.
        shuffle.findItem(PlaylistMode.SEQUENTIAL == getPlaylistMode() ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        final SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        final RepeatMode repeatMode = getRepeatMode();
        repeat.findItem(RepeatMode.ONE_TRACK == repeatMode ? R.id.repeat_mode_single
                : RepeatMode.ALL_TRACKS == repeatMode ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled items, the shuffle ones included, go on to ActionBarHelper and then to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
        case R.id.stop:
            if (null != audioService)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
        case R.id.refresh:
            // The position is saved first, so showPlaylist opens the re-expanded playlist where
            // the list was.
            saveListPosition();
            expandPlaylist();
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            break;
        case R.id.shuffle_mode_on:
            // After setting the mode, the item is passed on unhandled to ActionBarHelper and then
            // super.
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
            // Only with a playlist; otherwise the item goes on unhandled.
            handled = null != playlist;
            if (handled)
                setRepeatMode(R.id.repeat_mode_off == item.getItemId() ? RepeatMode.OFF
                        : R.id.repeat_mode_single == item.getItemId() ? RepeatMode.ONE_TRACK : RepeatMode.ALL_TRACKS, null);
            break;
        case R.id.goto_current_track:
            // This screen always answers goto_current_track with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------- share and ringtones

    /**
     * "Title (artist, album, year)" in listening_to, leaving out empty parts, with a shareable
     * address after it; the address alone when there is no title.
     */
    private String buildTrackLabel(final AudioItem item)
    {
        // Example: title T, artist A, an empty album, year Y and a shareable address U give
        // listening_to with "T (A, Y) U".
        String label = item.getTitle();
        if (null == label || 0 == label.length())
            label = null != item.getUri() ? item.getUri() : "";
        else
        {
            String credits = "";
            for (final String credit : new String[] { item.getArtist(), item.getAlbum(), item.getYear() })
                if (null != credit && credit.length() > 0)
                    credits += (credits.length() > 0 ? ", " : "") + credit;
            if (credits.length() > 0)
                label += " (" + credits + ")";
            if (item.hasShareableUri())
                label += " " + item.getUri();
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * The service's now-playing text (unless it is no_track) with a shareable address, else this
     * playlist's current track, else the app name.
     */
    private Intent buildShareIntent()
    {
        String text = "";
        // The service's track takes precedence even when the service plays another screen's
        // playlist.
        if (null != audioService && audioService.hasTrack())
        {
            final String nowPlaying = audioService.getNowPlayingText();
            if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                text = getString(R.string.listening_to, nowPlaying);
            final AudioItem item = audioService.getCurrentItem();
            // Example: now-playing N and a shareable address U give listening_to(N), a space and
            // U; when the text is no_track, only U is left.
            if (null != item && item.hasShareableUri())
                text += (text.length() > 0 ? " " : "") + item.getUri();
        }
        else if (null != playlist && -1 != playlist.getCurrentIndex())
            text = buildTrackLabel(playlist.getCurrentItem());
        // Also reached when this playlist has no current track (index -1) and no service track
        // exists.
        if (0 == text.length())
            text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE does not.
     */
    private boolean isPhone()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone option is kept.
        return null == manager || TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
    }

    private String getTypeLabel(final int type)
    {
        // Any type other than ringtone or notification gets the alarm label.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            return getString(R.string.alarm_sound);
        }
    }

    /**
     * Checks in order: external storage mounted, a track at the index, not a live stream, and a
     * phone for a ringtone. SetRingtoneService does the rest.
     */
    private void setAsRingtone(final int index, final int type)
    {
        // A missing playlist or an invalid index gives a null item, which is reported only after
        // the storage check has passed.
        final AudioItem item = null != playlist && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        else if (null == item)
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        else if (item.getSource().isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        else if (RingtoneManager.TYPE_RINGTONE == type && !isPhone())
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        else
        {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
            // playlist is non-null here, because the item was found in it.
            intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    // ---------------------------------------------------------------- context menu

    /**
     * The item id is the row: track info (6), ringtone (1, phones only), notification sound (2),
     * alarm sound (3) and share (4).
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Rows of this list are the only views registered, so menuInfo is an
        // AdapterContextMenuInfo.
        final int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        if (null == playlist || !playlist.isValidIndex(position))
            return;
        menu.setHeaderTitle(playlist.getItem(position).getTitle());
        // Each entry carries the row as its item id, so onContextItemSelected takes the action
        // from the group and the track index from getItemId.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Devices without telephony never get the ringtone entry, which matches the check in
        // setAsRingtone.
        if (isPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        final int index = item.getItemId();
        switch (item.getGroupId())
        {
        case 1:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            return true;
        case 2:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            return true;
        case 3:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            return true;
        case 4:
            if (null != playlist && null != playlist.getItem(index))
            {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, buildTrackLabel(playlist.getItem(index)));
                startActivity(intent);
            }
            return true;
        case 6:
            // The progress dialog starts the lookup of pendingItem when it is prepared.
            if (null != playlist && null != playlist.getItem(index))
            {
                pendingItem = playlist.getItem(index);
                // The dialog is prepared on showDialog, which is where the lookup begins.
                showDialog(GETTING_TRACK_INFO);
            }
            return true;
        default:
            // Groups this screen did not add go on to super.
            return super.onContextItemSelected(item);
        }
    }

    // ---------------------------------------------------------------- track info

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
        case 0:
            return AboutDialogFactory.createAboutDialog(this);
        case TRACK_INFO_DIALOG:
            // The view is kept, so onPrepareDialog, showSection and onSaveInstanceState can reach
            // its fields and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DismissClickListener2(this))
                    .setOnCancelListener(new DismissCancelListener2(this))
                    .create();
        case GETTING_TRACK_INFO:
            // Created once by showDialog and reused; onPrepareDialog runs on every showing, so
            // each showing starts a fresh lookup.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new CancelTaskListener4(this));
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the track info fields, each section only with text. Dialog 3 starts the
     * lookup that fits the item: the station's status page for a live stream, the tags of an
     * asset or of a remote file.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Filled only while showingTrackInfo is set; otherwise the dialog keeps what it showed
        // before.
        if (TRACK_INFO_DIALOG == id && showingTrackInfo && null != trackInfoView)
        {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(null != trackInfoTitle && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Posted, so the saved scroll position applies after layout.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new ScrollToRunnable(this, scrollView));
        }
        else if (GETTING_TRACK_INFO == id)
        {
            final AudioItem item = pendingItem;
            // With no item to look up, the error runnable is posted rather than run, so it
            // executes after preparation has finished.
            if (null == item)
                handler.post(new TrackInfoErrorRunnable2(this));
            else if (item.getSource().isLiveStream())
            {
                // A station recorded in lastBadHtml is not asked again; empty info goes straight
                // to onTrackLoaded.
                if (hasNewHtml(item.getUri()))
                {
                    final RingtoneLoader loader = new RingtoneLoader(new TrackLoadCallback2(this, item));
                    trackInfoTask = loader;
                    loader.execute(item.getUri());
                }
                else
                    onTrackLoaded(this, item, TrackMetadata.empty());
            }
            else if (item.isAsset())
            {
                final MetadataLoader loader = new MetadataLoader(new TrackInfoCallback4(this, item));
                trackInfoTask = loader;
                try
                {
                    if (playlist == null)
                        throw new IOException("Playlist not loaded");
                    // Assets are opened at the playlist folder plus "/" plus the item's uri.
                    loader.execute(getAssets().openFd(playlist.getFolder() + "/" + item.getUri()));
                }
                catch (final IOException e)
                {
                    // The title alone is shown, so the progress dialog does not stay.
                    handler.post(new TrackInfoRunnable2(this, item));
                }
            }
            else
            {
                // Everything that is neither a live stream nor an asset is read from its address.
                final StreamInfoLoader loader = new StreamInfoLoader(new TrackInfoCallback4(this, item));
                trackInfoTask = loader;
                loader.execute(item.getUri());
            }
        }
    }

    /**
     * Heading, line and text show only for a non-empty value, so an earlier track's value never
     * stays.
     */
    private void showSection(final int headingId, final int lineId, final int textId, final String value)
    {
        final int visibility = null != value && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView text = (TextView)trackInfoView.findViewById(textId);
        // The text is set even when its section is hidden, so the previous track's value is
        // replaced either way.
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * False for null and for the station remembered in lastBadHtml.
     */
    private boolean hasNewHtml(final String uri)
    {
        return null != uri && !uri.equals(lastBadHtml);
    }

    /**
     * Asked by TrackLoadRunnable once a station's info shows: whether its status page is still
     * worth reading. The answer is not used.
     */
    final boolean startTrackInfoLoad(final String key)
    {
        return hasNewHtml(key);
    }

    /**
     * A live stream's status page arrived (empty info when it could not be read): the lookup is
     * over and TrackLoadRunnable shows it on the main thread.
     */
    static void onTrackLoaded(final Audio29530 activity, final AudioItem item, final TrackMetadata info)
    {
        // The fields are cleared at once on the calling thread; only the display is posted to the
        // main thread.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.handler.post(new TrackLoadRunnable(activity, item, info));
    }

    /**
     * Fills the fields from a station's status: the item title with the song title after a blank
     * line, and five lines of listener statistics. Without info only the title shows.
     */
    final void finishTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        // Example: item title T and song title S give T, two line separators, then S; an empty
        // song title leaves T alone.
        trackInfoTitle = item.getTitle();
        trackInfoShoutcast = "";
        // TrackMetadata.empty() is compared by identity: only that instance means "no info".
        if (null != info && TrackMetadata.empty() != info)
        {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle += newline + newline + info.getSongTitle();
            // Any non-zero status reads as online.
            trackInfoShoutcast = (0 != info.getStatus() ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + newline + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getListenerLimit())
                    + newline + getString(R.string.metadata_peak_listeners, info.getPeakListeners())
                    + newline + getString(R.string.metadata_max_listeners, info.getMaxListeners())
                    + newline + getString(R.string.metadata_bitrate, info.getBitrate());
        }
        // Artist, album and year are blanked for a station, so showSection hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, not from the station's info.
        trackInfoDescription = item.getDescription();
    }

    /**
     * A new dialog 2 opens at its top.
     */
    final void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup of pendingItem is over.
     */
    final void clearTrackInfo()
    {
        pendingItem = null;
    }

    /**
     * The finished or cancelled task is dropped.
     */
    final void stopTrackInfoLoad()
    {
        trackInfoTask = null;
    }
}
