/*
 * Runs playlist work on the IntentService worker thread, one queued Intent at a time, with a LOAD,
 * EXPAND or SAVE action. A load reads a file through PlaylistStore and checks its age. An expand
 * builds a larger playlist from four string-array resources through PlaylistExpander. A save
 * writes the playlist through a new PlaylistStore. The static currentPlaylist links the actions:
 * load and expand replace it, and expand and save read it. Each step records its status in memory
 * and in SharedPreferences, so other components can poll it through the static is… helpers.
 * Results go out as broadcasts. A CANCEL Intent is handled on the main thread in onStartCommand,
 * which flags and cancels the running store or expander.
 */
package nl.welnofen.singers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio29515_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. It is set only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the expander of the latest EXPAND, so onStartCommand and onDestroy can cancel it while
	 * it builds.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last value given to setStatus. It is used for the STATUS extra of
	 * broadcasts and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so a cancel always reaches the store of the current
	 * operation.
	 */
	private volatile PlaylistStore store;
	
	
    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio29515_PlaylistManager() {
        super("Audio29515_PlaylistManager");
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
        // A fresh store per load lets a CANCEL arriving mid-load mark exactly this load as
        // cancelled.
        store = new PlaylistStore();
        if (store != null) try {
            // Load the playlist file and check its age:
        	long currentTimeMillisecs = System.currentTimeMillis();
            // The clock is read before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            store.load(this, filename1);
            if (!store.isCancelled() && !store.isFailed()) // successfully loaded Playlist from file.
            {
            	// Example: with maxPlaylistAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
            	// old, the age exceeds the limit, so the playlist is STALE and null is returned. A
            	// negative age (a timestamp in the future) is stale too. A limit of 0 or less
            	// turns the age check off.
            	long playlistAgeMillisecs = currentTimeMillisecs - store.timestamp;
                if (maxPlaylistAgeMillisecs > 0 
                        && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs))
                    setStatus (PlaylistStatus.STALE);
                else {
                   // The Playlist object is only built when the file is fresh.
                   loadedPlaylist = store.getPlaylist(this);
                   setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException e) {
            // This catch must come before IOException, because FileNotFoundException is its
            // subclass and would otherwise be taken by the broader handler.
            setStatus (PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Returns null for stale, missing, unreadable, cancelled or failed loads. For a cancelled
        // or failed store no status is set here, so status stays LOADING.
        return loadedPlaylist;
    }

    /**
     * Returns the PlaylistManager's status.
     * @param context (ContextWrapper) Instance of application context from which to obtain SharedPreferences.
     * @return (Status enum) Loading status of the PlaylistManager. 
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status was ever stored.
    	PlaylistStatus status1 = PlaylistStatus.UNKNOWN;
        // The preferences name and the STATUS key must match those used in setStatus, or the
        // written status is never seen.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "nl.welnofen.singers.Audio29515.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString(
                                    "STATUS", PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
            // name.
            status1 = PlaylistStatus.valueOf(statusString);
        }
        return status1;
    }


    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status, so callers must call
     * setStatus before this. The filename and playlist-id extras are added only when non-null.
     */
    private void broadcastError(String loadingFilename, String expandingPlaylistId) {
    	Intent intent = new Intent();
        intent.setAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.ERROR");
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
        Audio29515_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given playlist to a file.
     * @param playlist (Playlist) Contains current playlist to be saved.
     * @param filename (String) Name of file for saving playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. A null
        // filename is then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus (PlaylistStatus.SAVING);
        // onDestroy does not cancel the store while status is SAVING, so a save started here is
        // not interrupted by shutdown.
        store = new PlaylistStore(playlist);
        if (store != null) try {
            store.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees the
            // final state.
            setStatus (PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /** save status. */
    private void setStatus(PlaylistStatus status1) {
    	// The memory copy is set first for broadcasts. commit writes the preference synchronously,
    	// so readStatus in another component sees the new value once this returns.
    	status = status1;
        SharedPreferences sharedPreferences = getSharedPreferences(
                                "nl.welnofen.singers.Audio29515.PlaylistManager", Context.MODE_PRIVATE);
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
        // Works from any component with a context, because it reads the persisted status rather
        // than this instance's field.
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
        // The store is cancelled on destroy only when it is not saving, so a half-written file is
        // avoided. A pending or running expander is always cancelled.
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
            // CANCEL Intents still reach this queue through super.onStartCommand, and are ignored
            // here.
            if ("nl.welnofen.singers.Audio29515.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; the CANCEL Intent is handled by onStartCommand().
            }
            else if ("nl.welnofen.singers.Audio29515.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist.
                // register what we are working on, in case something goes wrong:
                setStatus(PlaylistStatus.LOADING);
                String filename1 = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                // The default age is 24*60*60*1000 = 86,400,000 ms (one day). The product fits in
                // an int and is widened to long.
                long maxAgeMillisecs = intent.getLongExtra(
                		"nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                // A missing or empty filename ends the load with ERROR_LOADING and does not touch
                // the store.
                if (filename1 == null || "".equals(filename1)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename1, null);
                }
                else {
                	Playlist loadedPlaylist = loadPlaylist(filename1, maxAgeMillisecs);
                    // Cancellation is checked after loading. It is caught through the flag, a
                    // cancelled store, or a cancelled expander left from an earlier EXPAND.
                    if (cancelRequested 
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename1, null);
                    }
                    else {
                    // currentPlaylist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist. The status stays FRESH.
                    if (loadedPlaylist != null) {
                    	if (loadedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio29515_PlaylistManager.currentPlaylist = loadedPlaylist;
                            intent2.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename1);
                            sendBroadcast(intent2);
                    	}
                    }
                    else {
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING if the store failed or cancelled itself.
                        Intent intent2 = new Intent();
                        intent2.setAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename1);
                        sendBroadcast(intent2);
                    }
                    }
                }
            }
            else if ("nl.welnofen.singers.Audio29515.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand current playlist.
                // register what we are working on, in case something goes wrong:
            	setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so the rest of the expand uses one
                // playlist even if setCurrentPlaylist is called meanwhile.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String expandingPlaylistId = expandingPlaylist.getId();
                // The four resource ids come from extras and default to 0 when absent.
                int filesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename1 = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // Saving after expansion needs the flag and a non-empty filename. A null filename
                // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename1) 
                        && intent.getBooleanExtra(
                                "nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                String[] playlistTracks = null;
                String[] playlistTitles = null;
                String[] playlistDescrs = null;
                String[] playlistTypes = null;
                Playlist resultPlaylist = null;
                // A CANCEL received before building stops the expand before any resources are
                // read.
                if (cancelRequested) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.getId());
                    return;
                }
                else if (expandingPlaylist != null) {
                    // Retrieve resources:
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building, so a CANCEL during the build can
                        // reach it.
                        expander = new PlaylistExpander(
                                        expandingPlaylist.getId(), 
                                        expandingPlaylist.getName());
                        if (expander != null) {
                                playlistTracks = resources.getStringArray(filesResId);
                                playlistTitles = resources.getStringArray(titlesResId);
                                playlistDescrs = resources.getStringArray(descrResId);
                                playlistTypes = resources.getStringArray(typesResId);
                                // The builder copies the description, adds tracks from four
                                // parallel arrays (files, titles, descriptions, types), then build
                                // returns the new playlist.
                                resultPlaylist = expander.setDescription(expandingPlaylist.getDescription())
                                                .addTracks(playlistTracks, playlistTitles, playlistDescrs, playlistTypes)
                                    .build();
                        }
                    }
                }
                // The expander can be cancelled from onStartCommand while build runs. That outcome
                // takes priority over any result.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                }
                else {
                // On success the status goes to EXPANDED, currentPlaylist is replaced, and the id
                // is broadcast. An optional save then moves the status to SAVING and then SAVED or
                // ERROR_SAVING.
                if (resultPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                    if (resultPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = resultPlaylist;
                        intent2.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.getId());
                        sendBroadcast(intent2);
                     }
                    if (saveAfterExpanding) // Save playlist after expanding.
                        savePlaylist(resultPlaylist, filename1);
                }
                else {
                	// A null result, for example when getResources returned null, is reported as
                	// ERROR_EXPANDING.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                }
                }
            }
            else if ("nl.welnofen.singers.Audio29515.PlaylistManager.action.SAVE".equals(action)) {
                // Save current playlist.
                // register what we are working on, in case something goes wrong:
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now. savePlaylist sets SAVING again or
                // reports ERROR_SAVING when it is null.
                String filename1 = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio29515_PlaylistManager.currentPlaylist, filename1);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the Intent is queued. A CANCEL therefore
        // takes effect while the worker is still busy with an earlier Intent.
        if (intent != null && "nl.welnofen.singers.Audio29515.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (store != null)
                store.state = TaskState.CANCELLED;
            if (expander != null) 
                expander.cancel();
            stopSelf();
        }
        // super queues every Intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
