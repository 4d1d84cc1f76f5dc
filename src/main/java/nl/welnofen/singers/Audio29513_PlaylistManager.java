/*
 * Runs playlist jobs, queued as intents, one at a time on a background thread: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a new playlist from the current one plus tracks from
 * string-array resources, and SAVE writes the current playlist to a named file. Results replace
 * the static current playlist and go out as broadcasts whose action tells success or error.
 * setStatus persists each status so the static checks work from any context, and CANCEL is
 * intercepted in onStartCommand so it can reach a busy worker.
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
public class Audio29513_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and the static accessors; LOAD and a successful EXPAND replace it,
     * while EXPAND and SAVE take it as input.
     */
    private static Playlist currentPlaylist;
    /**
     * Last value passed to setStatus; the error and NOT_LOADED broadcasts copy it, and onDestroy
     * checks it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared, so in this instance every later LOAD ends as
     * CANCELLED_LOADING and every later EXPAND with a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio29513_PlaylistManager() {
        super("Audio29513_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {

        Playlist p = null;
        // Published in the field before loading, so a CANCEL arriving meanwhile can mark this
        // store cancelled.
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Read before the load, so time spent loading doesn't add to the age.
                long now = System.currentTimeMillis();
                store.load(this, playlistFileName);
                // A cancelled or failed store sets no status here, so the caller still sees
                // LOADING unless its own cancel check catches it.
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    // Zero or negative maxAgeMillis disables the check. With 86400000 and a
                    // timestamp 90000000 ms before now, age exceeds the limit, so status is STALE
                    // and null is returned; a timestamp in the future gives a negative age and is
                    // STALE too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this handler must come first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the preferences file setStatus writes, so it answers even when the service isn't
     * running; UNKNOWN when nothing is stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "nl.welnofen.singers.Audio29513.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf accepts only an exact constant name, as setStatus writes; any other stored
            // text throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Callers set the failing status just before calling, so the status extra tells receivers
     * which step failed; the file name and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("nl.welnofen.singers.Audio29513.PlaylistManager.broadcast.ERROR");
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
        Audio29513_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist p, String playlistFileName) {
        if (p == null || playlistFileName == null
                || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy sees this save; while status is SAVING, onDestroy
            // leaves it running.
            store = new PlaylistStore(p);
            if (store != null) {
                try {
                    store.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("nl.welnofen.singers.Audio29513.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * The field is set first so a broadcast built right after carries the new status; the name is
     * then persisted for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "nl.welnofen.singers.Audio29513.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * These report the last persisted status, not whether a worker thread is busy right now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless status is SAVING, a store still running or pending is marked cancelled, so a save
        // in progress is left to finish; the expander is cancelled whatever the status.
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
            if ("nl.welnofen.singers.Audio29513.PlaylistManager.action.LOAD".equals(action)) {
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
                    // Cancellation beats any result: the instance flag, a cancelled store, or an
                    // expander cancelled during an earlier EXPAND all give CANCELLED_LOADING even
                    // when a playlist was read.
                    if (cancelled || store != null && store.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(uri, null);
                    } else if (p == null) {
                        // Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // store failed without throwing; receivers read the status extra to tell
                        // which.
                        Intent i = new Intent();
                        i.setAction("nl.welnofen.singers.Audio29513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS",
                                status.name());
                        i.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", uri);
                        sendBroadcast(i);
                    } else {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("nl.welnofen.singers.Audio29513.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so a receiver calling getCurrentPlaylist
                            // sees this playlist; the persisted status stays FRESH.
                            currentPlaylist = p;
                            i.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", uri);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if ("nl.welnofen.singers.Audio29513.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do
            } else if ("nl.welnofen.singers.Audio29513.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist parent = currentPlaylist;
                Playlist expanded = null;
                String parentId = null;
                if (parent != null) {
                    parentId = parent.getId();
                    // All four ids must name string-array resources, since each is passed to
                    // getStringArray; an absent extra gives 0.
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
                    // Only an empty name is blocked here; a null name with the flag set reaches
                    // savePlaylist, which ends at ERROR_SAVING after the EXPANDED broadcast.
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
                            // Stored in the field before building so a CANCEL from onStartCommand
                            // can call cancel on it mid-build.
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

                    // A cancel during build outranks its result, giving CANCELLED_EXPANDING even
                    // if build returned a playlist.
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
                            i.setAction("nl.welnofen.singers.Audio29513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later SAVE or EXPAND
                            // works on it.
                            currentPlaylist = expanded;
                            i.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.getId());
                            sendBroadcast(i);
                        }
                        // The save follows the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, uri);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("nl.welnofen.singers.Audio29513.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL
     * takes effect while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // handle CANCELLING and DESTROYING ourselves
        if (intent != null
                && "nl.welnofen.singers.Audio29513.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued through the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
