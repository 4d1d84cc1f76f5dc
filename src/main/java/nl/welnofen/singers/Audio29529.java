/*
 * Runs the track-list screen: it obtains a playlist, shows it in the list, and drives the audio
 * service with start-service intents for play, pause, stop, previous and next. The playlist is
 * built straight from four resource arrays, or, when those are expandable, loaded or expanded by
 * Audio29529_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies.
 * AudioServiceReceiver mirrors playback state onto the seek bar, buttons and title. Binding and
 * the three receivers are set up in onStart and undone in onStop. Shuffle and repeat modes live in
 * the "nl.welnofen.singers.AudioActivity" preferences, list scroll position in this activity's own
 * preferences.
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
 * This activity shows a list of all of the audio tracks, together with music controls.
 *
 * Clicking on a list item plays that track. The music controls have buttons to
 * play, pause, and select the previous/next track.
 * In addition, shuffle and repeat modes can be selected.
 *
 * While the playlist is being expanded, the refresh action in the action bar is
 * replaced by a progress indicator (see showProgressSpinner/hideProgressSpinner).
 */
public class Audio29529
    extends SherlockListActivity
    implements View.OnClickListener
{
    private static boolean mDebugFlag = true;
    /**
     * Static, so one policy serves every instance; onCreate asks it whether the action bar home
     * button acts as up.
     */
    private static HomeAsUpPolicy mHomeAsUpPolicy = new HomeAsUpPolicy();

    /**
     * -1 until onCreate reads the theme once; later also used to look up the app name for share
     * text.
     */
    int mThemeId = -1;
    /**
     * When true as updatePlaylistView runs, it may start track 0 and is then cleared, so the
     * restore acts once.
     */
    boolean mRestorePending;
    /**
     * Created with the activity on the main thread, so the track-info tasks posted to it run on
     * the UI thread.
     */
    private final Handler mHandler = new Handler();

    private ImageView mBackgroundImage;

    /**
     * Only SHUFFLE shows the on icon; SEQUENTIAL and any other mode show off. Layouts without the
     * indicator skip this.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle == null) {
            return; //there is no indicator
        }

        switch (mode) {
            case SEQUENTIAL:
                //shuffle off
                shuffle.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                // shuffle on
                shuffle.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                //shuffle off
                shuffle.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
        }
    }

    /**
     * Applies a shuffle mode wherever it is used: the activity's playlist, the service's playlist,
     * the indicator, and the preference that getPlaylistMode reads back. Switching to SHUFFLE
     * reorders the playlists; SEQUENTIAL only sets the mode on them.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        if (mPlaylist != null) {
            mPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        // The service may hold a different playlist object from mPlaylist, so it gets the mode
        // separately.
        Playlist backgroundPlaylist = null;
        if (mAudioService != null) {
            backgroundPlaylist = mAudioService.getPlaylist();
        }
        if (backgroundPlaylist != null) {
            backgroundPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // A service playlist that deepEquals reports as matching mPlaylist's order is
                // left as it is and not reshuffled.
                if (mPlaylist == null || !backgroundPlaylist.deepEquals(mPlaylist)) {
                    backgroundPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Same file and key that getPlaylistMode reads; commit writes synchronously, so a read
        // right after sees the new mode.
        SharedPreferences mainPrefs = getSharedPreferences("nl.welnofen.singers.AudioActivity", Context.MODE_PRIVATE);
        if (mainPrefs != null) {
            SharedPreferences.Editor ed = mainPrefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator tap passes a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Three icons for off, one track and all tracks; any other value shows off, and layouts
     * without the indicator skip this.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return; //there is no indicator
        }

        switch (mode) {
            case OFF:
                //repeat off
                repeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                // repeat one track
                repeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                //repeat all
                repeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                //repeat off
                repeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
        }
    }

    /**
     * Same fan-out as setPlaylistMode but with no reordering: the service, the playlist, the
     * indicator, then the REPEAT_MODE preference that getRepeatMode reads.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);
        SharedPreferences mainPrefs = getSharedPreferences("nl.welnofen.singers.AudioActivity", Context.MODE_PRIVATE);
        if (mainPrefs != null) {
            SharedPreferences.Editor ed = mainPrefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this screen's playlist. Buttons are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean amPlaying = playing && this.isPlayingPlaylist();
        if (mPlayButton == null) {
            // first time: get the button
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (amPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            // first time: get the button
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (amPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the transport controls and the two mode indicators by view id; a null view is
     * ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent playIntent;
        if (id == R.id.play) {
            // The service is given this playlist and prepared before the play intent is sent, so
            // TRACK_INDEX refers to it; with no playlist the index is 0.
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.prepare();
                playIntent = new Intent(
                        mAudioService.getPlayAction(),
                        null,
                        this,
                        mAudioService.getClass());
                int trackIndex = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
                playIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (mAudioService != null) {
                playIntent = new Intent(
                        mAudioService.getPauseAction(),
                        null,
                        this,
                        mAudioService.getClass());
                this.startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                playIntent = new Intent(
                        mAudioService.getStopAction(),
                        null,
                        this,
                        mAudioService.getClass());
                this.startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it handles the step; isPlayingPlaylist
            // being true also guarantees mAudioService is set. Otherwise only the playlist's
            // cursor moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                playIntent = new Intent(
                        mAudioService.getPreviousAction(),
                        null,
                        this,
                        mAudioService.getClass());
                this.startService(playIntent);
            } else if (mPlaylist != null) {
                mPlaylist.previous();
                BaseAdapter listadapter = (BaseAdapter) this.getListAdapter();
                if (listadapter != null) {
                    listadapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous; a local step is recorded as a MANUAL advance.
            if (isPlayingPlaylist()) {
                playIntent = new Intent(
                        mAudioService.getNextAction(),
                        null,
                        this,
                        mAudioService.getClass());
                this.startService(playIntent);
            } else if (mPlaylist != null) {
                mPlaylist.next(AdvanceReason.MANUAL);
                BaseAdapter listadapter = (BaseAdapter) this.getListAdapter();
                if (listadapter != null) {
                    listadapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // SEQUENTIAL toggles to SHUFFLE; any other mode toggles to SEQUENTIAL.
            PlaylistMode playlistMode = getPlaylistMode();
            if (playlistMode == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = getRepeatMode();
            // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
            // toast naming the new mode.
            switch (repeatMode) {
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

    /**
     * False for null; otherwise true unless the string equals mLastBad7Html. onPrepareDialog
     * passes a live stream's URI here, so a stream matching mLastBad7Html skips the fetch and gets
     * empty metadata.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(mLastBad7Html));
    }

    /**
     * Clears the in-flight markers before posting, so a state save that happens before
     * PlayTrackTask runs does not record GettingTrackInfo and restart the fetch on recreation.
     */
    private void postTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        mTrackInfoTask = null;
        mGettingTrackItem = null;
        if (mHandler != null) {
            mHandler.post(new PlayTrackTask(this, item, metadata));
        }
    }

    /**
     * Starts the track at index in the service: the playlist cursor moves, the service gets this
     * playlist with auto-resume off, and a play intent carries the index. The item comes from the
     * list adapter at the same index, and nothing is played when it is null or mAudioService is
     * null.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.prepare();
            mAudioService.setAutoResume(false);
            Intent playIntent = new Intent(
                    mAudioService.getPlayAction(),
                    null,
                    this,
                    mAudioService.getClass());
            playIntent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // refreshSeekBar reloads the title only while this is null, so the next refresh picks
            // up the new track's title.
            mTrackTitleView = null; // force refresh
            // Not yet bound: bind with the same intent and set bindRequested so onStart does not
            // bind a second time. Already bound: update the seek bar now.
            if (!isServiceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Passed to bindService in onStart and playTrack and to unbindService in onStop.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection3(this);
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null whenever the activity has no service reference, including after onDestroy; code here
     * checks it, directly or through isPlayingPlaylist, before use.
     */
    AudioService mAudioService;
    AudioCacheService mAudioCacheService;
    boolean isServiceBound = false;
    /**
     * Set when a bind is requested and cleared along with isServiceBound in onStop, so a bind
     * still pending is not issued again.
     */
    private boolean bindRequested = false;
    /**
     * Read by tryStartCacheService to choose between binding and syncing, and by onDestroy to
     * decide whether to unbind.
     */
    boolean isCacheServiceBound;
    boolean mAutoPlay = false;
    /**
     * Used for binding in tryStartCacheService and for unbinding in onDestroy.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection7(this);
    /**
     * The five menu flags all start true; they gate the context-menu items and the share action,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean mRingtoneMenuEnabled = true;
    private boolean mNotificationMenuEnabled = true;
    private boolean mAlarmMenuEnabled = true;
    private boolean mShareMenuEnabled = true;
    private boolean mShareActionEnabled = true;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and nulls the
     * field.
     */
    private Audio29529$AudioServiceReceiver audioServiceReceiver;
    private Audio29529$SetRingtoneReceiver setRingtoneReceiver;
    private Audio29529$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null means the title view must be looked up again; playTrack and onStop null it so that
     * refreshSeekBar reloads the title.
     */
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * The playlist this screen shows; isSamePlaylist against the service's playlist decides
     * whether the controls act on the service.
     */
    Playlist mPlaylist;
    /**
     * At most one sync task runs from here, because startCacheSyncTask cancels the previous one
     * first.
     */
    CacheSyncTask7 mPlaylistTask;

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through the
     * manager's static current playlist, which is set before the service is started.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("nl.welnofen.singers.Audio29529.PlaylistManager.action.SAVE", null,
                Audio29529.this, Audio29529_PlaylistManager.class);
        intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29529_playlist.json");
        Audio29529_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Sends the manager a LOAD request with anyOlderThanMsecs as MAX_AGE_MILLISECS;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     * onCreate passes 0 while track info is involved and 86,400,000 ms, one day, otherwise.
     */
    private void requestPlaylistLoad(long anyOlderThanMsecs)
    {
        Intent intent = new Intent("nl.welnofen.singers.Audio29529.PlaylistManager.action.LOAD", null,
                Audio29529.this, Audio29529_PlaylistManager.class);
        intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29529_playlist.json");
        intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                anyOlderThanMsecs);
        startService(intent);
    }

    /**
     * Builds a playlist shell with the fixed id, the current modes and the owner, without calling
     * setTracks. It publishes that shell as the manager's current playlist and asks the manager to
     * expand it from the four track resource arrays and save it afterwards.
     * PlaylistManagerReceiver ends the spinner started here on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("nl.welnofen.singers.Audio29529.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio29529_PlaylistManager.class);

        PlaylistExpander pex = new PlaylistExpander(this)
                .setId("Audio29529/playlist_272975_266178_29529")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName());

        Playlist playlist = pex.build();
        if (playlist != null) {
            Audio29529_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio29529_track_files);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio29529_track_titles);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio29529_track_descriptions);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio29529_track_types);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29529_playlist.json");
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showProgressSpinner();
        } else {
            // If the builder gives nothing, the user is told and the list is redrawn with the
            // current mPlaylist.
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updatePlaylistView(getListView());
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Shows mPlaylist in the list, creating the adapter on the first call and otherwise handing
     * the existing one the playlist, then restores the scroll position that savePreferences
     * stored. A null list view skips all of it.
     */
    private void updatePlaylistView(ListView listview) {
        if (listview != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, mPlaylist, R.layout.audio_list_row_audio29529));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
            // Restore previous position
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Index of the first visible row and its top offset in pixels; both are 0 when
                // nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                (this.getListView()).setSelectionFromTop(index, top);
            }

            // A pending restore plays track 0 when the service is waiting to start, or when it is
            // active with a different playlist; either way the flag is cleared so this happens
            // once.
            if (mRestorePending && mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                boolean restoredMatchesService = mPlaylist.isSamePlaylist(servicePlaylist);
                if (mAudioService.isStartPending()
                        || (mAudioService.isActive()
                        && !restoredMatchesService)) {
                    playTrack(0);
                }
                mRestorePending = false;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The lifecycle helper sees the press before the default handling finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The music controls are inflated from a stub into the list layout;
        // setInflatedId(View.NO_ID) keeps the inflated root's own id instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // With no inflated view the stub is hidden, and the button lookups below find nothing
            // and skip their listeners.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A color the parser rejects is ignored, and the title keeps its default
                        // color.
                        int color = ColorParser.parseColor("#bebebe");
                        trackTitle.setTextColor(color);
                    } catch (IllegalArgumentException iae) {
                    }
                }
            }
        }
        // Play/Pause
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        // Every control that exists gets this activity as its click listener; missing ones are
        // skipped.
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        // Prev
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Next
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Shuffle indicator
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        // Repeat indicator
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        if (mThemeId == -1) {
            // preserve the action bar theme
            mThemeId = ActionBarHelper.getThemeId(this);
        }
        // Configures the action bar with the home-as-up decision and applies the saved theme.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false, mHomeAsUpPolicy.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, mThemeId);
        }

        final ListView listview = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listview);
        mBackgroundImage = (ImageView) findViewById(R.id.background_image);
        if (mBackgroundImage != null) {
            ImageLoader.load(mBackgroundImage, getResources(), R.drawable.audio29529_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            int tint = 0x7f333333; //50% transparent dark grey
            frosting.setBackgroundColor(tint);
        }

        // showingTracks becomes true when the track info dialog was open or its info was still
        // being fetched; it forces a fresh playlist load below.
        boolean showingTracks = false;
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTracks = mShowingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");

            mGettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackItem != null) {
                showingTracks = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Puts back the last status text shown in the title.
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            // Restored so the spinner and the refresh action survive recreation.
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        mRestorePending = false;
        // When the manager is idle, expandable track resources are loaded through the manager,
        // which answers by broadcast; otherwise the playlist is built directly from the four
        // arrays and shown now. When it is busy, its running work's broadcast will deliver the
        // playlist.
        if (!Audio29529_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio29529_track_types,
                    R.array.Audio29529_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true; // playlist must be expandable in order to refresh it
                // Max age 0 while track info is involved, otherwise 24*60*60*1000 = 86,400,000 ms,
                // one day.
                requestPlaylistLoad(((mShowingTrackInfo || showingTracks) ? 0 : 24 * 60 * 60 * 1000));
            } else {
                mPlaylist = new PlaylistExpander(this)
                        .setId("Audio29529/playlist_272975_266178_29529")
                        .setTracks(
                            this,
                            R.array.Audio29529_track_files,
                            R.array.Audio29529_track_titles,
                            R.array.Audio29529_track_descriptions,
                            R.array.Audio29529_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                updatePlaylistView(listview);
            }
        } else {
            // A recreated activity already restored these flags from its saved state.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio29529_track_types,
                        R.array.Audio29529_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable; // playlist must be expandable in order to refresh it
            }
            // a background task is still busy after a configuration change
            if (Audio29529_PlaylistManager.isExpanding(this)) {
                showProgressSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        // Records the rotation at creation in mLastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }
    }

    /**
     * The label is the title plus, if any are present, "(composers, soloists, ensemble)" and the
     * URI when hasShareableUri. The result goes into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.getTitle();
            // Without a title the URI, or an empty string, is the whole label, and the credits and
            // URI suffix are skipped.
            if (label == null || label.length() <= 0) {
                String recordingTitle = item.getUri();
                if (recordingTitle != null && recordingTitle.length() > 0) {
                    label = item.getUri();
                } else {
                    label = "";
                }
            } else {
                String composers = item.getComposer();
                String soloists = item.getSoloists();
                String ensemble = item.getEnsemble();
                boolean haveComposers = composers != null && composers.length() > 0;
                boolean haveSoloists = soloists != null && soloists.length() > 0;
                boolean haveEnsemble = ensemble != null && ensemble.length() > 0;

                // Credits are joined with ", " in the order composers, soloists, ensemble,
                // skipping empty ones. Example: title "A", composer "B", no soloists, ensemble "C"
                // gives "A (B, C)".
                if (haveComposers || haveSoloists || haveEnsemble) {
                    label += " (";
                    if (haveComposers) {
                        label += composers;
                        if (haveSoloists) {
                            label += ", "+soloists;
                            if (haveEnsemble) {
                                label += ", "+ensemble;
                            }
                        } else if (haveEnsemble) {
                            label += ", "+ensemble;
                        }
                    } else if (haveSoloists) {
                        label += soloists;
                        if (haveEnsemble) {
                            label += ", "+ensemble;
                        }
                    } else if (haveEnsemble) {
                        label += ensemble;
                    }
                    label += ")";
                }
                // A shareable URI is appended after a space, giving for example "A (B, C)"
                // followed by the URI.
                if (item.hasShareableUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.getUri();

                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Context-menu item ids are list positions and group ids select the action; trackIndex adds
     * mListOffset back to turn a position into a playlist index. onCreateContextMenu adds groups
     * 1, 2, 3, 4 and 6; groups 11 to 19 are dispatched the same way by group id.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int id = item.getItemId();
        // Items with no id are left to the default handling.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int trackIndex = mListOffset + id;

        switch (item.getGroupId()) {
            case 1:
                // Disabled actions are still reported as handled, so the selection is consumed
                // either way.
                if (mRingtoneMenuEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                return true;
            case 2:
                if (mNotificationMenuEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                return true;
            case 3:
                if (mAlarmMenuEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                return true;
            case 4:
                if (mShareMenuEnabled) {
                    Intent shareIntent = null;
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText =  buildTrackLabel(audioItem);
                            // An empty label falls back to "listening to" the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    ActionBarHelper.getAppName(this, mThemeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Remembers the item and opens the progress dialog; onPrepareDialog starts the actual
            // fetch.
            case 6: {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.getSource().isLiveStream();
                        mGettingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
            }
            break;
            case 11: //cache and play
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    // Cacheable items that are not live streams only. A cache service reference is
                    // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                    // cache service.
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.getSource().isLiveStream()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.startDownload(audioItem.getUri(),
                                    false, true /*autoplay*/);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "nl.welnofen.singers.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "nl.welnofen.singers.extra.FROM_URI",
                                    audioItem.getUri());
                            downloadIntent.putExtra(
                                    "nl.welnofen.singers.extra.AUTOPLAY",
                                    true);
                            this.startService(downloadIntent);
                        }

                    }
                }
                break;
            case 12: //cache
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    // Same as cache and play, but with autoplay false.
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.getSource().isLiveStream()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.startDownload(audioItem.getUri(),
                                    false, false /*autoplay*/);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "nl.welnofen.singers.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "nl.welnofen.singers.extra.FROM_URI",
                                    audioItem.getUri());
                            downloadIntent.putExtra(
                                    "nl.welnofen.singers.extra.AUTOPLAY",
                                    false);
                            this.startService(downloadIntent);
                        }

                    }
                }
                break;
            case 13:
                // Without a cache service reference nothing happens; unlike caching and deleting,
                // there is no intent fallback.
                if (mPlaylist != null && mAudioCacheService != null){
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case 14: //play
                playTrack(trackIndex);
                break;
            case 15: //play-next
                playTrack(trackIndex);
                break;
            case 16: //pause
                // Pause acts only when the service holds this playlist and trackIndex is its
                // current track; otherwise the selection is ignored. The service is prepared with
                // auto-resume off before the pause intent.
                if (mAudioService != null && mPlaylist != null) {
                    boolean sameService = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    boolean sameTrack = sameService && mPlaylist.isCurrentIndex(trackIndex);
                    if (sameService && sameTrack) {
                        mAudioService.prepare();
                        mAudioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(mAudioService.getPauseAction(),
                                null, this, mAudioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: //stop
                // Same guard as pause, but sending the stop action.
                if (mAudioService != null && mPlaylist != null) {
                    boolean sameService = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    boolean sameTrack = sameService && mPlaylist.isCurrentIndex(trackIndex);
                    if (sameService && sameTrack) {
                        mAudioService.prepare();
                        mAudioService.setAutoResume(false);
                        Intent stopIntent = new Intent(mAudioService.getStopAction(),
                                null, this, mAudioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: //reset
                // On the playing track the service seeks to 0 and the cached progress is zeroed.
                // On any other track only the cached progress is zeroed, and only with a cache
                // service reference. The list is redrawn only when something changed.
                boolean alterProgressValue = false;
                if (mAudioService != null && mPlaylist != null) {
                    boolean sameService = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    boolean sameTrack = sameService && mPlaylist.isCurrentIndex(trackIndex);
                    if (sameService && sameTrack) {
                        alterProgressValue = true;
                        mAudioService.prepare();
                        mAudioService.setAutoResume(false);
                        mAudioService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getItemUri(trackIndex), 0);
                        }
                    } else {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getItemUri(trackIndex), 0);
                            alterProgressValue = true;
                        }
                    }
                }
                if (alterProgressValue) {
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: //delete
                // Deletes the item's cached file, through the cache service reference or else a
                // DELETE intent.
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteFromCache(audioItem.getUri());
                        } else {
                            Intent deleteIntent = new Intent(
                                    "nl.welnofen.singers.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "nl.welnofen.singers.extra.FROM_URI",
                                    audioItem.getUri());
                            this.startService(deleteIntent);
                        }

                    }
                }
                break;
            // Unknown groups go to the default handler; the handled cases end at the return true
            // below.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Hands a track to SetRingtoneService after checks made in this order: external storage
     * mounted, a playlist, a valid index, not a live stream, and for the ringtone type a device
     * with telephony. Each failure shows a toast and returns; on success the item, its folder and
     * the type go in the intent's extras.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getTypeLabel throws for any type other than ringtone, notification or alarm; in this
            // method it is called only for the two failure toasts that name the type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards the index before getItem.
        AudioItem audioItem = mPlaylist.isValidIndex(trackIndex) ?
                mPlaylist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.getSource().isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without telephony can still set notification and alarm sounds.
        if (!isPhone()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Creates the managed dialogs: 0 is the about dialog, TRACK_INFO_DIALOG the track info view
     * and GETTING_TRACK_INFO an indeterminate progress dialog. The info view is kept in
     * mTrackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 0:
                //About dialog
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG:
                // Track info dialog
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissClickListenerB(this))
                        .setOnCancelListener(new DismissCancelListenerB(this))
                        .create();
                break;
            case GETTING_TRACK_INFO: {
                // Indeterminate progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskCancelListenerB2(this));
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog each time it is shown: the track info dialog from the mTrackInfo fields, and
     * the progress dialog by starting the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Filled only while mShowingTrackInfo is set and the view exists; the title falls back
            // to track_has_no_title.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleText.setText(mTrackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, server metadata and description follow one pattern:
                // heading, divider line and text are shown for non-empty text and all hidden
                // otherwise. This is why setTrackInfo's empty artist, album and year hide those
                // sections.
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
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

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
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

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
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

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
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

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the layout is done
                            scrollView.post(new ScrollToPositionTaskB(this, scrollView));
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
        } else if (id == GETTING_TRACK_INFO) {
            // Three paths, each storing its task in mTrackInfoTask so onDestroy can cancel it: a
            // live stream is read with RingtoneLoader, an asset with MetadataLoader on its file
            // descriptor, and anything else with StreamInfoLoader on its URI.
            AudioItem audioItem = mGettingTrackItem;
            if (audioItem != null) {
                if (audioItem.getSource().isLiveStream()) {
                    if (isNewHtml(audioItem.getUri())) {
                        mGettingTrackItem = audioItem;
                        RingtoneLoader streamTask =
                                new RingtoneLoader(new TrackLoadListenerB(this, audioItem));
                        mTrackInfoTask = streamTask;
                        streamTask.execute(audioItem.getUri());
                    } else {
                        // A stream whose URI equals mLastBad7Html gets empty metadata without a
                        // fetch.
                        postTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    mGettingTrackItem = audioItem;
                    TrackInfoListenerB listener = new TrackInfoListenerB(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataLoader assetTask = new MetadataLoader(listener);
                        mTrackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.getUri();
                            // Throwing here sends a missing playlist down the same path as an
                            // unopenable asset: the task and item are cleared and
                            // ShowTrackInfoTaskB is posted.
                            if (mPlaylist == null) {
                                throw new IOException("Playlist not loaded");
                            }
                            String folder = mPlaylist.getFolder();
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackItem = null;
                            if (mHandler != null) {
                                mHandler.post(new ShowTrackInfoTaskB(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoLoader urlTask = new StreamInfoLoader(listener);
                        mTrackInfoTask = urlTask;
                        urlTask.execute(audioItem.getUri());
                    }
                }
            } else if (mHandler != null) {
                // With no item to query, ShowTrackInfoErrorTaskB is posted.
                mHandler.post(new ShowTrackInfoErrorTaskB(this));
            }
        }
    }

    /**
     * Inflates the list menu, then the default menu. The share provider gets an intent built now,
     * so it reflects playback at menu creation. The refresh item is kept only when
     * mNeedRefreshAction is set, and a spinner requested before the item existed is shown at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (mShareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (mNeedRefreshAction) {
            // Kept so showProgressSpinner and hideProgressSpinner can swap its action view.
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                showProgressSpinner();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the per-row menu. Items are added with info.position as their id, not the playlist
     * index, and onContextItemSelected adds mListOffset back. Nothing is added for a position that
     * is not a valid playlist index, and the track info item also needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because the menu is registered only on the list view, in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position + mListOffset;

        if (mPlaylist != null && mPlaylist.isValidIndex(pos)) {
            AudioItem audioItem = mPlaylist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item appears only on devices with telephony, matching the check in
            // setAsRingtone.
            if (mRingtoneMenuEnabled && isPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cancels a running track-info fetch, drops the service reference, unbinds the cache service
     * and releases the background image; the audio service binding is undone in onStop.
     */
    @Override
    protected void onDestroy()
    {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackItem = null;
        mAudioService = null;
        if (isCacheServiceBound) {
            unbindService(cacheConnection);
            isCacheServiceBound = false;
        }
        if (mBackgroundImage != null) {
            mBackgroundImage.setImageDrawable(null);
            mBackgroundImage.setBackgroundDrawable(null);
            mBackgroundImage = null;
        }
    }

    /**
     * Handles the action bar items; anything not marked handled goes on to ActionBarHelper and
     * then the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (mAudioService != null) {
                    Intent stopIntent = new Intent(
                            mAudioService.getStopAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so updatePlaylistView can return
                // to it when the expanded list is shown.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            // The shuffle items leave handled false, so they still reach ActionBarHelper and the
            // default handler.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when there is a playlist; without one nothing
                // changes.
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (handled || ActionBarHelper.handleOptionsItem(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Share text, in order of preference: the service's now-playing text, unless empty or
     * no_track, plus the current item's shareable URI; else the label of the playlist's current
     * item when the service has no track; else "listening to" the app name when both give nothing.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if (mAudioService != null && mAudioService.hasTrack()) {
            String trackText = mAudioService.getNowPlayingText();
            if (trackText != null &&
                trackText.length() > 0 &&
                !trackText.equals(getString(R.string.no_track))) {

                shareText = getString(R.string.listening_to, trackText);
            }
            AudioItem audioItem = mAudioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audioItem.getUri();
            }
        } else if (mPlaylist != null &&
            mPlaylist.getCurrentIndex() != -1) {

            // Reached only with a current index other than -1, which marks no current track.
            AudioItem item =  mPlaylist.getCurrentItem();
            shareText = buildTrackLabel(item);
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActionBarHelper.getAppName(this, mThemeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Replace the refresh icon with a progress bar; if the refresh action isn't
     * available yet, the progress bar is shown as soon as it is.
     */
    private void showProgressSpinner() {
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenActionReady = false;
        } else {
            // Remembered and also saved in instance state; onCreateOptionsMenu applies it once the
            // refresh item exists.
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * Replace the progress bar with the refresh icon.
     */
    final void hideProgressSpinner() {
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(null);
        }
        // Clearing the flag stops a later onCreateOptionsMenu from bringing back a spinner that is
        // no longer wanted.
        mStartProgressWhenActionReady = false;
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call, rather than
     * creating a toast per message; empty text shows nothing.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(toastString);
                mToast.show();
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Scroll position, player state and current track are stored on every pause, whenever the
        // screen leaves the foreground.
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        savePreferences();
        // Reset here; onRetainNonConfigurationInstance sets it true during a configuration change.
        retainingConfig = false;
    }

    /**
     * Saved and restored with the instance state; onPrepareDialog fills the info dialog only while
     * it is true.
     */
    boolean mShowingTrackInfo;
    private Cancellable mTrackInfoLoader;
    /**
     * The running track-info fetch; it is cancelled in onDestroy and cleared when its result is
     * posted.
     */
    Cancellable mTrackInfoTask;
    /**
     * The track-info strings are written by setTrackInfo, displayed by onPrepareDialog and carried
     * across recreation in the instance state.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    private View mTrackInfoView;
    /**
     * Scroll offset of the description, saved from the live view in onSaveInstanceState.
     */
    int mTrackInfoScrollY;
    /**
     * The item whose info is being fetched; it is non-null while a fetch is in progress and is
     * saved so a recreated activity knows.
     */
    AudioItem mGettingTrackItem;
    /**
     * Dialog ids for showDialog; 0 is the about dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO = 3;
    /**
     * Volatile, so a value written on any thread is seen by isNewHtml on the UI thread.
     */
    volatile String mLastBad7Html;
    private Toast mToast = null;
    private int mLastRotation = -1;

    private boolean mPlaylistIsExpandable;

    /**
     * Set when the spinner is requested before the refresh item exists.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the menu; onCreate sets it from mPlaylistIsExpandable or
     * restores it from saved state.
     */
    private boolean mNeedRefreshAction;
    private MenuItem mRefreshMenuItem;

    /**
     * Save the ListView's scroll position, and the playlist's player state and current track.
     */
    private void savePreferences() {
        int index = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        // Pixel offset of the first visible row's top, so setSelectionFromTop can restore the
        // exact scroll: a row scrolled 12 px past the top gives -12. An empty list gives 0.
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);
                if (mPlaylist != null) {
                    // These go to this activity's own preferences, separate from the shared mode
                    // preferences.
                    ed.putString("playerState", mPlaylist.getPlayerState().name());
                    ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * The central test for whether the controls act on the service: true only when mAudioService
     * is set and holds this screen's playlist by isSamePlaylist.
     */
    final boolean isPlayingPlaylist() {
        boolean same = false;
        if (mAudioService != null && mPlaylist != null) {
            same = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
        }
        return same;
    }

    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not one.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the submenu item matching the current shuffle and repeat modes; any mode other than
     * SEQUENTIAL checks shuffle on, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        PlaylistMode shuffleMode;
        RepeatMode repeatMode;
        MenuItem shuffleItem, repeatItem;
        SubMenu submenu;
        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                shuffleMode = getPlaylistMode();
                int id;
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                shuffleItem = submenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = submenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onListItemClick(
            ListView listview,
            View v,
            int listIndex,
            long id)
    {
        // List positions become playlist indexes by adding mListOffset; a negative result is
        // ignored.
        int trackIndex = mListOffset + listIndex;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(listview, v, listIndex, id);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    private boolean retainingConfig;
    /**
     * List view state held from onRestoreInstanceState until onResume, then cleared so it is
     * applied once.
     */
    private Parcelable listState;
    /**
     * Added to list positions to get playlist indexes, both in clicks and in the context menu.
     */
    private int mListOffset;

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED status expands again, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (mPlaylistIsExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio29529_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
        // Applied in onResume rather than here.
        listState = savedState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys here match those read in onCreate and onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Present only while a fetch is in progress; onCreate uses it to force a fresh playlist
        // load.
        if (mGettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackItem);
        }
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Last text given to setTrackTitle, kept even without a title view; the receivers compare it
     * with no_track and onCreate restores it.
     */
    String mStatusText;

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), mThemeId);
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start: bindRequested covers a bind still pending and
        // isServiceBound covers one already made.
        if ((!isServiceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "nl.welnofen.singers.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, pairing with onStop, which
        // unregisters it and nulls the field. Registered without a handler, they deliver on the
        // main thread, where they touch views directly.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "nl.welnofen.singers.broadcast.STATE_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
            filter.addAction("nl.welnofen.singers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio29529$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio29529$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio29529$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Syncs the seek bar with the service if it is already bound.
        refreshSeekBar();
    }

    /**
     * seekBar and timeCurrentView are package-visible for the receivers and static helpers;
     * seekBar is dropped in onStop and looked up again by refreshSeekBar or resetSeekBar.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * what onStart set up: the binding, the three receivers, cached views and the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (mPlaylistIsExpandable) {
            if (!Audio29529_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (mTrackInfoLoader != null) {
            mTrackInfoLoader.cancel(true);
            mTrackInfoLoader = null;
        }
        if (isServiceBound) {
            this.unbindService(audioConnection);
            isServiceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        mTrackTitleView = null; //force refresh
        seekBar = null;
        hideProgressSpinner();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Records the text even when no title view exists, so it still reaches the saved state.
     */
    final void setTrackTitle(String title) {
        mStatusText = title;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }
    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Reads the mode from the shared mode preferences, defaulting to SEQUENTIAL; valueOf throws if
     * the stored name is not a PlaylistMode constant. The fallbacks to the playlist, then the
     * service, then SEQUENTIAL run only when no preferences object is returned.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences mainPrefs = getSharedPreferences("nl.welnofen.singers.AudioActivity", Context.MODE_PRIVATE);
        if (mainPrefs != null) {
            mode = PlaylistMode.valueOf(mainPrefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.getPlaylistMode();
            } else if (mAudioService != null) {
                mode = mAudioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Same lookup for the repeat mode, defaulting to OFF and falling back the same way.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences mainPrefs = getSharedPreferences("nl.welnofen.singers.AudioActivity", Context.MODE_PRIVATE);
        if (mainPrefs != null) {
            mode = RepeatMode.valueOf(mainPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.getRepeatMode();
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Looks the seek bar up afresh on each call and disables it unless the service is playing this
     * playlist. With a track, the maximum is the duration and the progress is the position, both
     * in milliseconds: duration 200000 and position 50000 put the thumb a quarter of the way. A
     * position of -1 shows 0 and "0:00".
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (mAudioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);

        if (mAudioService.hasTrack()) {
            int totalTime = mAudioService.getDuration();
            seekBar.setMax(totalTime);
            if (mTrackTitleView == null) {
                setTrackTitle(mAudioService.getNowPlayingText());
            }
            int currentTime = mAudioService.getPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.format(currentTime));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // The duration is fetched again for the total-time label; -1 shows "0:00".
            currentTime = mAudioService.getDuration();
            if (currentTime != -1) {
                setTotalTime(TimeFormatter.format(currentTime));
            } else {
                setTotalTime("0:00");
            }
            // progressUpdater is scheduled one second out only while playing.
            if (mAudioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on every refresh, and the play/pause buttons are set last from
        // the service's playing state.
        seekBar.setOnSeekBarChangeListener(new SeekBarListener6(this));
        updatePlayPauseButtons(mAudioService.isPlaying());
    }

    /**
     * Both time labels are looked up on first use and then cached.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    final void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Drives the pause blink: startProgressBlink and stopProgressBlink start and stop it, and
     * stopping leaves the current time visible.
     */
    ProgressTicker progressIndicator = new ProgressTicker(new BlinkTask2(this));
    // The blink phase of the current time: BlinkTask2 shows the time when true, then flips it.
    boolean blinkOn;

    /**
     * Posted on the seek bar by refreshSeekBar while playing.
     */
    Runnable progressUpdater = new ProgressUpdateTask(this);

    static boolean flagOnPosition() {
        return false;
    }

    /**
     * The argument of the service's setAutoResume after it takes this playlist.
     */
    static boolean flagOnCacheEvent() {
        return false;
    }

    /**
     * Static wrapper so code outside the class can call the private isNewHtml.
     */
    static boolean hasNewHtmlOf(Audio29529 activity, String html) {
        return activity.isNewHtml(html);
    }

    /**
     * Binds the cache service on the first call. Once it is bound, the cache-sync task runs
     * again, which CacheServiceConnection7 also starts when the binding completes.
     */
    final void tryStartCacheService() {
        if (!isCacheServiceBound) {
            bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        } else {
            startCacheSyncTask();
        }
    }

    /**
     * Cancels any running sync with interruption, then starts a new one with its activity
     * reference set before execute.
     */
    final void startCacheSyncTask() {
        if (mPlaylistTask != null) {
            mPlaylistTask.cancel(true);
        }
        mPlaylistTask = new CacheSyncTask7();
        mPlaylistTask.activity = this;
        mPlaylistTask.execute();
    }

    /**
     * Static wrappers like this one give code outside the class, such as the receivers, access to
     * private members.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    static void showPlaylist(Audio29529 activity, ListView listview) {
        activity.updatePlaylistView(listview);
    }

    /**
     * Fill the track info fields from the item and, for a stream, from its server metadata.
     */
    static void setTrackInfo(Audio29529 activity, AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by identity, so only that instance counts as "no
        // metadata".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // The live song title goes under the item title after a blank line: "Item" and "Song"
            // give "Item", an empty line, then "Song".
            if (metadata.getSongTitle().length() > 0) {
                activity.mTrackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                activity.mTrackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline (status 0 means offline), current listeners against
            // the limit, peak, maximum, and bitrate.
            activity.mTrackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline)).append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getListenerLimit())).append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            activity.mTrackInfoTitle = item.getTitle();
            activity.mTrackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so the dialog hides those sections; the
        // description comes from the item.
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoDescription = item.getDescription();
    }

    static boolean isCached(Audio29529 activity, String uri) {
        // False when there is no cache service reference or the URI is empty; otherwise true if a
        // file exists at the service's path for that URI.
        return activity.mAudioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.mAudioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Wraps postTrackInfo, which clears the fetch markers and posts the result.
     */
    static void deliverTrackInfo(Audio29529 activity, AudioItem item, TrackMetadata metadata) {
        activity.postTrackInfo(item, metadata);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track
     * selected when the service was playing the same playlist.
     */
    static void syncServicePlaylist(Audio29529 activity, Playlist newPlaylist) {
        // PlaylistManagerReceiver sets mPlaylist to newPlaylist before calling, so when the
        // service already holds a playlist sameAs it, the index fix-up is skipped. If the service
        // holds a playlist that is not the same as newPlaylist by isSamePlaylist, the method
        // returns and the service keeps its own. With no service playlist, newPlaylist is handed
        // over as it is.
        if (activity.mAudioService != null && newPlaylist != null) {
            Playlist backgroundPlaylist = activity.mAudioService.getPlaylist();
            if (backgroundPlaylist != null) {
                // Must run before sameAs.
                Playlist.checkState();
                if (!backgroundPlaylist.sameAs(activity.mPlaylist)) {
                    if (!backgroundPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = backgroundPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Example: index 3 holding some other item leads to a search of
                    // newPlaylist for the current item, first by identity and then by URI; a miss
                    // gives -1 and the index is left unchanged.
                    if (playlistIndex == -1 ||
                            !AudioItem.isSame(backgroundPlaylist.getItem(playlistIndex),
                                    activity.mAudioService.getCurrentItem())) {
                        AudioItem selectedItem = activity.mAudioService.getCurrentItem();
                        if (selectedItem != null) {
                            playlistIndex = newPlaylist.indexOf(selectedItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(selectedItem.getUri());
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new playlist takes the service's player state before it is handed over and
                // prepared.
                newPlaylist.setPlayerState(activity.mAudioService.getState());
            }
            activity.mAudioService.setPlaylist(newPlaylist);
            activity.mAudioService.prepare();
        }
    }

    static void showPlayPause(Audio29529 activity, boolean playing) {
        activity.updatePlayPauseButtons(playing);
    }

    /**
     * The clear helpers each reset one field and return the cleared value: 0, null or false.
     */
    static int clearTrackInfoScrollY(Audio29529 activity) {
        activity.mTrackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearGettingTrackItem(Audio29529 activity) {
        activity.mGettingTrackItem = null;
        return null;
    }

    static Cancellable clearTrackInfoTask(Audio29529 activity) {
        activity.mTrackInfoTask = null;
        return null;
    }

    /**
     * Does nothing until the current-time view has been looked up; then it stops the blink and
     * makes the time visible.
     */
    static void stopProgressBlink(Audio29529 activity) {
        if (activity.progressIndicator != null && activity.timeCurrentView != null) {
            activity.progressIndicator.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes it and the clock.
     */
    static void resetSeekBar(Audio29529 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    static void startProgressBlink(Audio29529 activity) {
        if (activity.progressIndicator != null) {
            activity.progressIndicator.start();
        }
    }

    /**
     * Both indicators follow the preference values, not mPlaylist's own modes.
     */
    static void updateIndicators(Audio29529 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    static void playFirstTrack(Audio29529 activity) {
        activity.playTrack(0);
    }

    static boolean clearRestorePending(Audio29529 activity) {
        activity.mRestorePending = false;
        return false;
    }

    static CacheSyncTask7 clearPlaylistTask(Audio29529 activity) {
        activity.mPlaylistTask = null;
        return null;
    }
}
