/*
 * Runs playlist work on a single background worker thread. Each queued intent either loads a
 * playlist from a file with an age limit, expands the current playlist with tracks taken from
 * string-array resources, or saves the current playlist to a file, and each outcome is reported by
 * a broadcast. The working playlist lives in a static field shared across service instances, so a
 * load or an earlier setPlaylist must come before an expand or a save. Every status change is also
 * written to private shared preferences, which lets other components query progress through the
 * static helpers without a service instance. A cancel intent is handled in onStartCommand before
 * it is queued, so it can flag the store and expander of work that is already running.
 */
package nl.welnofen.singers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and handles them one at a time on a worker thread, so load, expand
 * and save never overlap within one instance.
 */
public class Audio29531_PlaylistManager extends IntentService {

    // ----------------------------------------------------------------------------------------------------
    // STATIC MEMBERS
    // ----------------------------------------------------------------------------------------------------

    public static final String ACTION_CANCEL = "nl.welnofen.singers.Audio29531.PlaylistManager.action.CANCEL";
    /**
     * Actions accepted by onHandleIntent, or by onStartCommand for CANCEL.
     */
    public static final String ACTION_EXPAND = "nl.welnofen.singers.Audio29531.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "nl.welnofen.singers.Audio29531.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "nl.welnofen.singers.Audio29531.PlaylistManager.action.SAVE";

    /**
     * Result broadcasts; each carries CATEGORY_DEFAULT, and error and not-loaded broadcasts also
     * carry the status name.
     */
    public static final String BROADCAST_ERROR = "nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Shared by all instances and by callers through getPlaylist and setPlaylist; a load or expand
     * replaces it before broadcasting.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Keys for intent and broadcast extras; the resource-id extras feed the expand action only.
     */
    private static final String EXTRA_FILENAME = "nl.welnofen.singers.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "nl.welnofen.singers.PlaylistManager.extra.STATUS";

    /**
     * Preferences file holding the last status, which outlives the service instance.
     */
    private static final String PREF_FILE_NAME = "nl.welnofen.singers.Audio29531.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";


    // ----------------------------------------------------------------------------------------------------
    // INSTANCE MEMBERS
    // ----------------------------------------------------------------------------------------------------

    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes these fields, while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;

    // ----------------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------------------

    public Audio29531_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio29531_PlaylistManager");
        // Only the in-memory value starts here; the persisted status keeps whatever an earlier
        // instance last wrote until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    // ----------------------------------------------------------------------------------------------------
    // ACCESSORS AND LOADING
    // ----------------------------------------------------------------------------------------------------

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is young enough. For example, with maxAgeMillis =
     * 86,400,000 (24 hours) and a stored timestamp 90,000,000 ms old, the status becomes STALE and
     * null is returned. A maxAgeMillis of 0 or less turns off the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        long now, created, age;

        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the age.
                now = System.currentTimeMillis();
                store.load(this, fileName);
                // If the store reports cancelled or failed without throwing, no status is set
                // here, so the caller's LOADING status remains and null is returned.
                if (!(store.isCancelled() || store.isFailed())) {
                    created = store.timestamp;
                    age = now - created;
                    // A negative age, where the timestamp lies in the future, is treated as stale
                    // as well.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException nf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so any context can call it. It returns
     * UNKNOWN when the key is absent. PlaylistStatus.valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio29531_PlaylistManager.PREF_FILE_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(Audio29531_PlaylistManager.PREF_KEY_STATUS))) {
            String sStatus = prefs.getString(Audio29531_PlaylistManager.PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sStatus);
        }

        return result;
    }

    // ----------------------------------------------------------------------------------------------------
    // INSTANCE MEMBERS: Broadcasts
    // ----------------------------------------------------------------------------------------------------

    private void broadcastError(String fileName, String playlistId) {
        // Sends the status the caller has just set, so callers must call setStatus before this. A
        // null filename or id leaves out that extra.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

    /**
     * Replaces the shared playlist that the next expand or save will use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // ----------------------------------------------------------------------------------------------------
    // INSTANCE MEMBERS: Persistence
    // ----------------------------------------------------------------------------------------------------

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast that has no playlist id.
        if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        store = new PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
            // On success the status is set and the broadcast is sent. The return then skips the
            // error tail, which is reached only after an IOException.
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // ----------------------------------------------------------------------------------------------------
    // INSTANCE MEMBERS: Status
    // ----------------------------------------------------------------------------------------------------

    private void setStatus(PlaylistStatus status) {
        // Updates the field and the preferences together. commit writes synchronously, so
        // readStatus in other components sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These three helpers derive busy states from the persisted status for callers that hold only
     * a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // ----------------------------------------------------------------------------------------------------
    // METHODS OVERRIDDEN FROM BASE CLASS
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A pending or running load store is marked CANCELLED
        // directly through its state field.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }

        // Cancels an expansion that is still pending or running when the service is torn down.
        if (expander != null) {
            if ( expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86,400,000 ms when the extra is missing.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default value = 24 hours.
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancel that arrives during
                    // the load wins even if a playlist came back.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast so that receivers
                            // calling getPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the store stopped without an exception.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // A missing or empty filename fails without touching the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever an earlier load or setPlaylist left in the shared
                // field.
                Playlist source = currentPlaylist;

                Playlist playlist = null;
                if (source != null) {
                    final String playlistId = source.getId();
                    // Each resource id is 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saving off. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that was received before expansion begins stops here, with an error
                    // broadcast that carries the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.getId());
                        return;
                    }
                    else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(source.getId(), source.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The id and name come through the constructor, and the
                                // description, author and date are copied from the source. The
                                // four resource arrays supply the tracks.
                                playlist = expander.setDescription(source.getDescription()).setAuthor(source.getAuthor()).setDate(source.getDate())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the expander was cancelled during build, the result is discarded even if
                    // a playlist came back.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a later
                            // save or getPlaylist uses the expanded one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        // The save runs only after the EXPANDED broadcast, and then moves the
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Already handled by onStartCommand()
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist. A null playlist or filename ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work that the
     * worker thread is still doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag after a load and before an expansion.
                cancelled = true;
                if (store != null) {
                    // The store is flagged through its state field, while the expander is stopped
                    // through cancel().
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels any pending or running
                // expander again.
                stopSelf();
            }
        }
        // Cancel intents are still passed on to the queue, where onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
