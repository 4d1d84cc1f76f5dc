/*
 * Processes LOAD, EXPAND, SAVE and CANCEL requests sent as intents, running the first three in
 * turn on a single worker thread. LOAD fetches a stored playlist and rejects it when too old,
 * EXPAND derives a new playlist from the current one and four string-array resources, and SAVE
 * stores the current playlist under a file name. Each outcome updates the static current playlist
 * or a persisted status and is announced by a broadcast. CANCEL is handled in onStartCommand
 * before queueing, which lets it flag and stop a store or expander mid-run.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio29514_PlaylistManager extends IntentService {

    /**
     * One playlist for all instances; it feeds EXPAND and SAVE and is replaced by LOAD and by a
     * successful EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last status given to setStatus; copied into the error and NOT_LOADED broadcasts
     * and checked by onDestroy to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile since the main thread reads these in onStartCommand and onDestroy while the worker
     * thread replaces them in onHandleIntent.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Only CANCEL sets this and nothing resets it, so afterwards each LOAD in this instance ends
     * as CANCELLED_LOADING and each EXPAND with a current playlist as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio29514_PlaylistManager() {
        super("Audio29514_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {

        Playlist p = null;
        // Assigned to the field before load runs, so a CANCEL arriving during the load can mark it
        // cancelled.
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before loading, so the load's own duration is not counted in the age.
                long now = System.currentTimeMillis();
                store.load(this, playlistFileName);
                // When the store ends cancelled or failed without throwing, no status is set here
                // and the caller still sees LOADING unless its cancel check applies.
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    // A maxAgeMillis of zero or less skips the check. With the default 86400000
                    // and a timestamp 100000000 ms old, age is over the limit, giving STALE and a
                    // null result; a future timestamp yields a negative age and is STALE as well.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException handler, as FileNotFoundException is its subclass;
                // otherwise a missing file would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Uses the same preferences file as setStatus, so any context can ask even while the service
     * is stopped; returns UNKNOWN if no status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "nl.welnofen.singers.Audio29514.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs an exact constant name, which is what setStatus stores; other text
            // throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status extra holds whatever the caller set just before, naming the failed step; file
     * name and playlist id extras appear only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME",
                    playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio29514_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist p, String playlistFileName) {
        if (p == null || playlistFileName == null
                || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Held in the field so onDestroy can see this save and, while status is SAVING, let it
            // run on.
            store = new PlaylistStore(p);
            if (store != null) {
                try {
                    store.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME",
                            playlistFileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Updating the field first means a broadcast built right after carries this status; its name
     * is then persisted for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "nl.welnofen.singers.Audio29514.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Based on the last persisted status, not on whether the worker thread is busy at this moment.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store still running or pending is marked cancelled unless status is SAVING, which lets
        // a save finish; the expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isRunning() || store.isPending()) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("nl.welnofen.singers.Audio29514.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String uri = intent
                        .getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(
                        "nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (uri == null || "".equals(uri)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(uri, null);
                } else {
                    Playlist p = loadPlaylist(uri, maxAgeMillis);
                    // Any cancellation outranks the result: the flag, a cancelled store, or an
                    // expander cancelled by an earlier EXPAND yield CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || store != null && store.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(uri, null);
                    } else if (p == null) {
                        // Status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failure
                        // without exception; the status extra lets receivers tell these apart.
                        Intent i = new Intent();
                        i.setAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS",
                                status.name());
                        i.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", uri);
                        sendBroadcast(i);
                    } else {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned ahead of the broadcast so receivers calling
                            // getCurrentPlaylist get this playlist; the persisted status remains
                            // FRESH.
                            currentPlaylist = p;
                            i.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", uri);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if ("nl.welnofen.singers.Audio29514.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do
            } else if ("nl.welnofen.singers.Audio29514.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist parent = currentPlaylist;
                Playlist expanded = null;
                String parentId = null;
                if (parent != null) {
                    parentId = parent.getId();
                    // Each of the four ids has to name a string-array resource, as all go to
                    // getStringArray; a missing extra yields 0.
                    int filesResId = intent
                            .getIntExtra(
                                    "nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId = intent
                            .getIntExtra(
                                    "nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(
                                    "nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    "nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String uri = intent
                            .getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                    // Only an empty name is excluded here; a null name with the flag set reaches
                    // savePlaylist and ends at ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(uri)
                            && intent
                            .getBooleanExtra(
                                    "nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.getId());
                        return;
                    } else if (parent != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Put in the field before building, so a CANCEL from onStartCommand
                            // can cancel it during the build.
                            expander = new PlaylistExpander(parent.getId(),
                                    parent.getName());
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = r
                                        .getStringArray(trackTypesResId);

                                expanded = expander.setCategory(parent.getCategory())
                                        .setOwner(parent.getOwner())
                                        .setAuthor(parent.getAuthor())
                                        .addTracks(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during build takes priority over its result, giving
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);

                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes the current playlist, so a following SAVE or EXPAND operates
                            // on it.
                            currentPlaylist = expanded;
                            i.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.getId());
                            sendBroadcast(i);
                        }
                        // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, uri);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("nl.welnofen.singers.Audio29514.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Called on the main thread for each start request before the intent joins the queue, so a
     * CANCEL acts while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // handle CANCELLING and DESTROYING ourselves
        if (intent != null
                && "nl.welnofen.singers.Audio29514.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent still joins the queue through the superclass, where onHandleIntent
        // skips it.
        return super.onStartCommand(intent, flags, startId);
    }

}
