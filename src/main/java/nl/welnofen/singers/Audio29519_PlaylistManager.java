package nl.welnofen.singers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE sequentially on the IntentService worker thread, while CANCEL takes
 * effect in onStartCommand on the main thread. Status is persisted in SharedPreferences so
 * readStatus can report it to other components.
 */
public class Audio29519_PlaylistManager extends IntentService {
    /**
     * Static, so it survives the service being destroyed and recreated. LOAD and EXPAND replace
     * it, and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread and read on the worker thread, hence volatile. Nothing resets it, so
     * after CANCEL every later LOAD or EXPAND in this instance reports cancellation.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistExpander expander;
    private volatile PlaylistStore store;
	
    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio29519_PlaylistManager() {
        super("Audio29519_PlaylistManager");
    }

    /** return currentPlaylist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a Playlist from the given file.
     * @param filename1 (String) Name of playlist file to load.
     * @param maxPlaylistAgeMillisecs (long) The number of milliseconds that the
     *                                time stamp in the playlist file may be old 
     *                                for the playlist to be considered "fresh".
     * @return (Playlist) Returns null if no playlist is loaded.
     */
    private Playlist loadPlaylist(String filename1, long maxPlaylistAgeMillisecs) {
        Playlist loadedPlaylist = null;  // If playlist load fails, return null.
        store = new PlaylistStore();
        if (store != null) try {
            // Load the playlist file and check its age:
        	long currentTimeMillisecs = System.currentTimeMillis();
            // The current time is taken before the load, so reading the file does not add to the
            // computed age.
            store.load(this, filename1);
            // A store that ends cancelled or failed without throwing leaves the status unchanged
            // and yields null.
            if (!store.isCancelled() && !store.isFailed()) // successfully loaded Playlist from file.
            {
            	long playlistAgeMillisecs = currentTimeMillisecs - store.timestamp;
                // A max age of zero or less turns the check off, and a future timestamp (negative
                // age) is treated as stale. Example: with the default 86,400,000 ms, a file
                // stamped 30 hours ago has age 108,000,000 and is STALE.
                if (maxPlaylistAgeMillisecs > 0 
                        && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                   // Only a fresh playlist is returned; a stale one leaves the result null.
                   loadedPlaylist = store.getPlaylist(this);
                   setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Returns the PlaylistManager's status.
     * @param context (ContextWrapper) Instance of application context from which to obtain SharedPreferences.
     * @return (Status enum) Loading status of the PlaylistManager. 
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has been stored. A stored string that is not an enum
    	// constant name makes valueOf throw IllegalArgumentException.
    	PlaylistStatus status1 = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must stay identical to those in setStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "nl.welnofen.singers.Audio29519.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString(
                                    "STATUS", PlaylistStatus.UNKNOWN.name());
            status1 = PlaylistStatus.valueOf(statusString);
        }
        return status1;
    }


    /** broadcast errors to caller. */
    private void broadcastError(String loadingFilename, String expandingPlaylistId) {
    	// STATUS is always included and taken from the field, so callers set the status before
    	// calling this. The other extras are added only when non-null.
    	Intent intent = new Intent();
        intent.setAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS", status.name());
        if (loadingFilename != null) {
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", loadingFilename);
        }
        if (expandingPlaylistId != null) {
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylistId);
        }
        sendBroadcast(intent);
    }


    /** set currentPlaylist. */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio29519_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given playlist to a file.
     * @param playlist (Playlist) Contains current playlist to be saved.
     * @param filename (String) Name of file for saving playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and no store is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before the store is replaced so that onDestroy, which does not cancel while SAVING,
        // leaves the write to finish.
        setStatus(PlaylistStatus.SAVING);
        store = new PlaylistStore(playlist);
        if (store != null) try {
            store.save(this, filename);
            // Reached only if save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /** save status. */
    private void setStatus(PlaylistStatus status1) {
    	// The field is set first because the broadcasts read it. commit is synchronous, so
    	// readStatus sees the new value as soon as this returns, also after a process restart.
    	status = status1;
        SharedPreferences sharedPreferences = getSharedPreferences(
                                "nl.welnofen.singers.Audio29519.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status1.name());
                editor.commit();
            }
        }
    }


    /**
     * Checks whether Playlist expansion is currently in progress.
     * @param context (ContextWrapper) Application context on which to call getSharedPreferences().
     * @return (boolean) Returns true if Playlist expansion is in progress, otherwise returns false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status1 = readStatus(context);
        return (status1 == PlaylistStatus.EXPANDING);
    }
    /**
     * Checks whether the PlaylistManager is busy loading or expanding a playlist.
     * @param context (ContextWrapper) Application context on which to call getSharedPreferences().
     * @return (boolean) Returns true if Playlist loading or expansion is in progress, otherwise returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status1 = readStatus(context);
        return (status1 == PlaylistStatus.LOADING || status1 == PlaylistStatus.EXPANDING);
    }
    /**
     * Checks whether the PlaylistManager is in the process of saving or expanding a playlist.
     * @param context (ContextWrapper) Application context on which to call getSharedPreferences().
     * @return (boolean) Returns true if Playlist saving or expansion is in progress, otherwise returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status1 = readStatus(context);
        return (status1 == PlaylistStatus.SAVING || status1 == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save survives destruction; only load or expand work is cancelled here. A
        // CANCEL intent marks the store cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING 
                && store != null && (store.isPending() || store.isRunning()))
            store.state = TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) 
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL was already handled in onStartCommand, but the superclass queues it as well,
            // so it arrives here.
            if ("nl.welnofen.singers.Audio29519.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; the CANCEL Intent is handled by onStartCommand().
            }
            else if ("nl.welnofen.singers.Audio29519.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist.
                // register what we are working on, in case something goes wrong:
                setStatus(PlaylistStatus.LOADING);
                String filename1 = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                // The default limit is one day: 24*60*60*1000 = 86,400,000 ms, within int range.
                // Zero or less accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(
                		"nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename1 == null || "".equals(filename1)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename1, null);
                }
                else {
                	Playlist loadedPlaylist = loadPlaylist(filename1, maxAgeMillisecs);
                    // Checked after the load, so a CANCEL received meanwhile wins even over a
                    // fresh playlist.
                    if (cancelRequested 
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename1, null);
                    }
                    else {
                    if (loadedPlaylist != null) {
                    	if (loadedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so that receivers reading
                            // getCurrentPlaylist get the loaded playlist.
                            Audio29519_PlaylistManager.currentPlaylist = loadedPlaylist;
                            intent2.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename1);
                            sendBroadcast(intent2);
                    	}
                    }
                    else {
                        Intent intent2 = new Intent();
                        intent2.setAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the store failed or was cancelled without an exception.
                        intent2.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename1);
                        sendBroadcast(intent2);
                    }
                    }
                }
            }
            else if ("nl.welnofen.singers.Audio29519.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand current playlist.
                // register what we are working on, in case something goes wrong:
            	setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so replacing currentPlaylist during expansion does not change
                // what is expanded.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String expandingPlaylistId = expandingPlaylist.getId();
                // All four resource ids are required. The default 0 is never a valid resource id,
                // so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename1 = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this check. savePlaylist then reports ERROR_SAVING for
                // it.
                if (!"".equals(filename1) 
                        && intent.getBooleanExtra(
                                "nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                String[] playlistTracks = null;
                String[] playlistTitles = null;
                String[] playlistDescrs = null;
                String[] playlistTypes = null;
                Playlist resultPlaylist = null;
                if (cancelRequested) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.getId());
                    return;
                }
                else if (expandingPlaylist != null) {
                    // Retrieve resources:
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(
                                        expandingPlaylist.getId(), 
                                        expandingPlaylist.getName());
                        if (expander != null) {
                                playlistTracks = resources.getStringArray(filesResId);
                                playlistTitles = resources.getStringArray(titlesResId);
                                playlistDescrs = resources.getStringArray(descrResId);
                                playlistTypes = resources.getStringArray(typesResId);
                                resultPlaylist = expander.setDescription(expandingPlaylist.getDescription())
                                                .addTracks(playlistTracks, playlistTitles, playlistDescrs, playlistTypes)
                                    .build();
                        }
                    }
                }
                // Checked after build, so a CANCEL arriving mid-build drops the result and
                // currentPlaylist stays unexpanded.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                }
                else {
                if (resultPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                    if (resultPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so that receivers see the expanded playlist.
                        Audio29519_PlaylistManager.currentPlaylist = resultPlaylist;
                        intent2.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.getId());
                        sendBroadcast(intent2);
                     }
                    // Saving replaces the EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) // Save playlist after expanding.
                        savePlaylist(resultPlaylist, filename1);
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                }
                }
            }
            else if ("nl.welnofen.singers.Audio29519.PlaylistManager.action.SAVE".equals(action)) {
                // Save current playlist.
                // register what we are working on, in case something goes wrong:
            	setStatus(PlaylistStatus.SAVING);
                // SAVING is recorded before validation. A null playlist or a missing filename
                // becomes ERROR_SAVING inside savePlaylist.
                String filename1 = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio29519_PlaylistManager.currentPlaylist, filename1);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "nl.welnofen.singers.Audio29519.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Runs on the main thread while onHandleIntent may be busy, so the flag and task
            // cancellation reach work already under way.
            cancelRequested = true;
            if (store != null)
                store.state = TaskState.CANCELLED;
            if (expander != null) 
                expander.cancel();
            stopSelf();
        }
        // The superclass still queues this CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
