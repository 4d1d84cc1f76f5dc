/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a stored playlist through
 * PlaylistStore and keeps it only if it is recent enough. EXPAND rebuilds the current playlist
 * with tracks from four string-array resources through PlaylistExpander, and SAVE writes the
 * current playlist back through PlaylistStore. A loaded or expanded playlist lives in a static
 * field read with getCurrentPlaylist, outcomes go out as broadcasts, and each status change is
 * committed to a private SharedPreferences file so the static query methods can report progress
 * from any context. A CANCEL intent acts at once in onStartCommand on the main thread, flagging
 * the in-flight store or expander, and the worker checks those flags after loading and after
 * expanding.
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

public class Audio29483_PlaylistManager extends IntentService {
    /**
     * Static, so every instance of this service shares it and it outlives any one of them; LOAD
     * and EXPAND replace it only on success, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread,
     * hence volatile; this class never clears it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; broadcasts read it for their STATUS
     * extra, so the status has to be set before the broadcast goes out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the expander of the running EXPAND job so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Shared by loading and saving: each load or save puts a new store here, and cancellation from
     * the main thread acts on whichever one is current.
     */
    private volatile PlaylistStore store;
    
    
    public Audio29483_PlaylistManager() {
        super("Audio29483_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns the stored playlist only when the load completes, is neither cancelled nor failed,
     * and is no older than maxAge; otherwise returns null with STALE, NOT_FOUND or ERROR_LOADING
     * set, or with the caller's LOADING left in place when the store reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before the load, so the load's own duration is not counted in
                // the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if ((store.isCancelled() == false) && (store.isFailed() == false)) {
                    long age = now - store.timestamp;
                    // A maxAge of zero or less disables the check. With the default 86,400,000 ms,
                    // data saved 90,000,000 ms ago is over the limit and becomes STALE; a
                    // timestamp in the future gives a negative age and is STALE too.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException extends IOException, so its handler must come first; a
                // missing file is reported as NOT_FOUND instead of a loading error.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the status last committed by setStatus; any ContextWrapper can ask, and UNKNOWN is
     * returned when nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences("nl.welnofen.singers.Audio29483.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String statusName;
            if (sharedPrefs.contains("STATUS")) {
                statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    /**
     * Sends the generic ERROR broadcast; STATUS is taken from the status field, so callers set the
     * failing status first, and FILENAME and PLAYLIST_ID are included only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastError.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastError);
        
    }
    /**
     * Publishes a playlist for later EXPAND and SAVE jobs and for receivers of the loaded and
     * expanded broadcasts; after a null, the next EXPAND reports ERROR_EXPANDING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio29483_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * Writes a playlist under the given file name and reports SAVED with a PLAYLIST_SAVED
     * broadcast; a null playlist, a null or empty name, or an IOException each end as ERROR_SAVING
     * with an ERROR broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (filename.equals("") == false)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                // saved turns true only once save has returned without throwing, so SAVED means
                // the write completed.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastSaved = new Intent();
                broadcastSaved.setAction("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSaved.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastSaved);
            }
            catch(IOException e) {
                saved = false;
                e.printStackTrace();
            }
        }
        if (saved == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the field and commits the name to preferences; commit writes synchronously on the
     * calling thread, so getStatus already sees the new value when a broadcast follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("nl.welnofen.singers.Audio29483.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        } 
    }
    
    
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading too, so callers get true while a playlist is being read or
     * rebuilt.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running or pending store is marked cancelled unless the status is SAVING, leaving a
        // write in progress to finish; a running or pending expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (store != null) && ((store.isRunning()) || (store.isPending()))) {
            store.state = TaskState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, and branches
     * on the action string; a null intent or an unknown action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("nl.welnofen.singers.Audio29483.PlaylistManager.action.LOAD".equals(action)) {
               // LOADING is set first so isLoading is true during the work; if the store ends
               // cancelled or failed without throwing, this status is what remains.
               setStatus(PlaylistStatus.LOADING);
               final String filename = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
               // The default max age is 24 hours, 86,400,000 ms, small enough for int arithmetic
               // before widening to long.
               final long maxAge = intent.getLongExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
               if ((filename != null) && (filename.equals("") == false)) {
                   Playlist playlist = loadPlaylist(filename, maxAge);
                   // Cancellation is tested before the result, so a CANCEL during the load reports
                   // CANCELLED_LOADING even when a playlist was returned.
                   if ((cancelled == true) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled() == true))) {
                       setStatus(PlaylistStatus.CANCELLED_LOADING);
                       this.broadcastError(filename, null);
                   }
                   else if (playlist != null) {
                       if (playlist != null) {
                           Intent broadcastLoaded = new Intent();
                           broadcastLoaded.setAction("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_LOADED");
                           broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                           // Published before broadcasting so receivers can read it through
                           // getCurrentPlaylist.
                           Audio29483_PlaylistManager.setCurrentPlaylist(playlist);
                           broadcastLoaded.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
                           sendBroadcast(broadcastLoaded);
                       }
                   }
                   else {
                       // Reached when the load returned null; the STATUS extra gives the reason,
                       // such as STALE, NOT_FOUND or ERROR_LOADING.
                       Intent broadcastError = new Intent();
                       broadcastError.setAction("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                       broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
                       broadcastError.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS", status.name());
                       broadcastError.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
                       sendBroadcast(broadcastError);
                   }
               }
               else {
                   // A null or empty file name is refused before any store is created.
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   this.broadcastError(filename, null);
               }
            }
            else if ("nl.welnofen.singers.Audio29483.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND operates on the playlist already published by an earlier LOAD or by
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio29483_PlaylistManager.getCurrentPlaylist();
                
                if (playlist != null) {
                    // The id is saved before the variable is replaced, so later error broadcasts
                    // still name the original playlist.
                    String id = playlist.getId();
                    // These extras are resource ids of string arrays for track files, titles,
                    // descriptions and types, handed to addTracks in that order.
                    int filesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING extra; only an empty name
                    // is excluded, so a missing name can leave doSave true and savePlaylist then
                    // ends in ERROR_SAVING.
                    final boolean doSave = ((!"".equals(filename)) && intent.getBooleanExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL received before this point ends the job before any resources are
                    // read.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Kept in the field before building so a CANCEL during the build
                                // can reach it and call cancel.
                                expander = new PlaylistExpander(playlist.getId(),  playlist.getName());
                                if (expander != null) {
                                    final String[] lnks = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descs = res.getStringArray(descsResId);
                                    final String[] types = res.getStringArray(typesResId);
                                    // The rebuilt playlist copies id, name, description, category,
                                    // author and cover art from the current one and adds the
                                    // resource tracks before build.
                                    playlist = expander.setDescription(playlist.getDescription()).setCategory(playlist.getCategory()).setAuthor(playlist.getAuthor()).setCoverArt(playlist.getCoverArt()).addTracks(lnks, titles,  descs,  types).build();
                                }
                                else {
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                    }
                    // Tested after the build: if cancel was called in the meantime, the result is
                    // dropped and CANCELLED_EXPANDING is reported.
                    if ((expander != null) && (expander.isCancelled() == true)) {
                        // STATUS == CANCELLED_EXPANDING. SEE STOPSELF()
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio29483_PlaylistManager.setCurrentPlaylist(playlist);
                            expandedBroadcast.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandedBroadcast);
                        }
                        // When requested, a save follows, moving the status from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (doSave == true) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // No current playlist means nothing to expand, so the error carries neither
                    // file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("nl.welnofen.singers.Audio29483.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whichever playlist is currently published; a null one ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");      
                savePlaylist(Audio29483_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if ("nl.welnofen.singers.Audio29483.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL was already acted on in onStartCommand; its queued copy has nothing left
                // to do here.
                ;
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
     * job already running: it sets the flag, marks the store cancelled, cancels the expander and
     * asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("nl.welnofen.singers.Audio29483.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
