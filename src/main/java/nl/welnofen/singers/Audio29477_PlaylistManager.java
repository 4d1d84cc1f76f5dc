/*
 * Background worker that makes a stored or freshly built playlist the process-wide current
 * playlist and reports each outcome by broadcast. A LOAD reads the file through PlaylistStore and
 * checks its age; when nothing usable is found it broadcasts PLAYLIST_NOT_LOADED with the status
 * that says why. An EXPAND rebuilds the playlist with PlaylistExpander from string-array resources
 * around the shell that a caller stored with setPlaylist, and may then save it. Each status goes
 * to the field and to SharedPreferences in one call, and every broadcast carries the status set
 * just before it. Cancellation marks the store and the expander, and is checked after each long
 * step.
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

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread; CANCEL
 * is acted on in onStartCommand on the main thread. Each step's status is also persisted to
 * SharedPreferences, so Audio29477 can read it through the static helpers without binding.
 */
public class Audio29477_PlaylistManager extends IntentService {
    /**
     * Unlike the others, the extra prefix has no Audio29477 part; it is the same prefix Audio29483
     * puts on the extras it sends.
     */
    private static final String PREFS_NAME = "nl.welnofen.singers.Audio29477.PlaylistManager";
    private static final String ACTION_PREFIX = "nl.welnofen.singers.Audio29477.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "nl.welnofen.singers.PlaylistManager.extra.";

    /**
     * Static, so a playlist handed over by the screen is still there when the EXPAND or SAVE
     * intent is handled, even by a new instance in the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted STATUS for this instance; broadcastError and the NOT_LOADED broadcast
     * read it, and onDestroy checks it so that it does not cut off a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStore store;

    public Audio29477_PlaylistManager() {
        super("Audio29477_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Must be called before an EXPAND or SAVE intent is started, because those handlers read
     * currentPlaylist and not an extra.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // The stored name is turned back into an enum with valueOf, so a name that is not a
        // PlaylistStatus throws IllegalArgumentException.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Loading or expanding: a PLAYLIST_LOADED, NOT_LOADED or EXPANDED broadcast is still to come.
     */
    static boolean isActive(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Saving or expanding (an expansion ends with a save).
     */
    static boolean isBusy(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously, so the stored status is current before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
    }

    /**
     * Sends the current status, so callers set it first. FILENAME and PLAYLIST_ID are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns null unless the store loads and the data is young enough; the status says why
     * (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the store was cancelled).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Each load gets a new store; onStartCommand and onDestroy reach the running one through
        // this field.
        store = new PlaylistStore();
        try {
            // Read before load, so time spent loading is not counted in the age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            // When the store ends cancelled or failed without throwing, no branch here sets a
            // status, so LOADING stays and the result is null.
            if (!store.isCancelled() && !store.isFailed()) {
                // Example: with a timestamp of 1000 and now at 90001000, the age is 90000000,
                // which is above the default one-day 86400000, so the status becomes STALE.
                long age = now - store.timestamp;
                // A maxAge of 0 or less disables the age check. A negative age (timestamp after
                // now) counts as stale.
                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set here as well because the EXPAND path comes in without the SAVE
            // handler's earlier set.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for a save that threw; the error broadcast
        // carries the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut off when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isRunning() || store.isPending())) {
            store.state = TaskState.CANCELLED;
        }
        // Unlike the store, the expander is cancelled whatever the status.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can hand over a null intent, which is ignored here.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((ACTION_PREFIX + "LOAD").equals(action)) {
            // LOADING is stored before validation, so isActive reports true from the very start.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Default is 24*60*60*1000 = 86400000 ms, one day.
            final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist replaces the store field, so the cancel check below reads the store of
            // this load.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over a loaded playlist.
            if (cancelled || store.isCancelled() || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // Stored before the broadcast, so the receiver's getPlaylist sees it.
                currentPlaylist = playlist;
                Intent broadcast = new Intent(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                sendBroadcast(broadcast);
            } else {
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                // store neither loaded nor threw.
                Intent broadcast = new Intent(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                sendBroadcast(broadcast);
            }
        } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shell supplies id, name, description, category, author and cover art; the tracks
            // come from the four resource arrays named in the intent.
            Playlist shell = currentPlaylist;
            if (shell == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = shell.getId();
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
            final boolean doSave = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
            // Checked before any resource is read, so a CANCEL that arrived earlier skips the
            // build entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            Resources res = getResources();
            // Stored in the field before the build, so a CANCEL handled on the main thread can
            // reach this expander while it runs.
            expander = new PlaylistExpander(id, shell.getName());
            Playlist playlist = expander.setDescription(shell.getDescription())
                    .setCategory(shell.getCategory()).setAuthor(shell.getAuthor())
                    .setCoverArt(shell.getCoverArt())
                    .addTracks(res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0)),
                            res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0)),
                            res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0)),
                            res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0)))
                    .build();
            // Checked after build because CANCEL can arrive while the expander runs.
            if (expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (playlist != null) {
                // EXPANDED is stored and broadcast before any save, so receivers get the playlist
                // even when the save that follows fails.
                setStatus(PlaylistStatus.EXPANDED);
                currentPlaylist = playlist;
                Intent broadcast = new Intent(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.getId());
                sendBroadcast(broadcast);
                // Status then goes SAVING, then SAVED or ERROR_SAVING.
                if (doSave) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE uses whatever playlist was last stored, by setPlaylist or by a successful load
            // or expand.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
        }
        // CANCEL has already taken effect in onStartCommand.
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
     * already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
            // Read by the LOAD and EXPAND handlers on the worker thread after their long steps.
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy then cancels whatever store or expander is still pending or running,
            // unless a save is in progress.
            stopSelf();
        }
        // The CANCEL intent is still handed to super and queued; onHandleIntent matches no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
