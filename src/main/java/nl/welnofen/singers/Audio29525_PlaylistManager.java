/*
 * Runs load, expand and save requests one intent at a time on the IntentService worker thread and
 * reports each outcome by broadcast. Every step records progress through setStatus. That method
 * sets a field used in broadcast extras and commits the value to SharedPreferences, so the static
 * status helpers can read it from any Context. The current playlist sits in a static field. LOAD
 * and EXPAND replace it on success, and EXPAND and SAVE read it, so those two need a prior LOAD or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, where it sets a
 * volatile flag and cancels the active store or expander.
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
 *  This Service Manages the Playlist, as follows:
 *  <ul>
 *  <li>It optionally Loads a Playlist from a file, using PlaylistStore
 *  </li><li>It optionally Expands a Playlist, using PlaylistExpander.
 *  </li><li>It Saves the loaded and expanded Playlist
 *  </li><li>It Broadcasts State transitions
 *  	<ul>
 *  	<li>LOADED
 *  	</li><li>NOT_LOADED
 *  	</li><li>EXPANDED
 *  	</li><li>ERROR
 *  	</li><li>SAVED
 *  	</li>
 *  	</ul>
 *  </li>
 *  </ul>
 * <p>To load a Playlist, send the following Intent:</p>
 * <ul>
 * <li> Intent.setAction(<code>"nl.welnofen.singers.Audio29525.PlaylistManager.action.LOAD"</code>)
 * </li><li> Intent.putExtra(<code>"nl.welnofen.singers.PlaylistManager.extra.FILENAME"</code>, <i>Playlist_Filename</i>)
 * </li><li> Intent.putExtra(<code>"nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS"</code>, <i>MaxAge</i>)
 * </li><li> call <code>startService</code>, this calls <code>onHandleIntent</code>;
 * a Playlist older than <i>MaxAge</i> is not loaded
 * </li>
 * </ul>
 * <p>To retrieve the <i>Current Playlist</i>:</p>
 * <ul>
 * <li> call <code>getCurrentPlaylist()</code>
 * </li>
 * </ul>
 * <p>To cancel all Processing of Requests</p>
 * <ul>
 * <li> <code>startService</code> with the CANCEL action, this calls <code>onStartCommand</code>
 * <li> sets <code>cancelled = true</code>, cancels the store and expander tasks and calls <code>stopSelf</code>
 * </ul>
 */
public class Audio29525_PlaylistManager extends IntentService {
    
    /**
     * Last value given to setStatus, read by broadcastError, the NOT_LOADED broadcast and
     * onDestroy. It is volatile because onDestroy reads it on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the current load or save, replaced by each loadPlaylist and savePlaylist call so
     * that onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile PlaylistStore storage;
    /**
     * Expander built by the last EXPAND request. It is kept so CANCEL and onDestroy can cancel it,
     * and it is checked after the build to tell a cancelled expansion from a finished one.
     */
    private volatile PlaylistExpander expander;

    /**
     * Shared by every instance and by callers of the static accessors. LOAD and EXPAND set it only
     * on success and leave the previous playlist in place otherwise.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before building,
     * turning either request into a CANCELLED status; nothing here resets it to false.
     */
    private volatile boolean cancelled;

	/**
	 * Constructor
	 */
	public Audio29525_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio29525_PlaylistManager");
	}

	/**
	 * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Load a Playlist from a File
     */
    private Playlist loadPlaylist(String filename, long maxAge_milliseconds) {
    	Playlist result = null;
        // Stored in the field before loading so that a CANCEL arriving mid-load can mark this
        // store cancelled.
        storage = new PlaylistStore();
        if (storage != null) {
        	try {
                long age;
                long now = System.currentTimeMillis();
                // The time is taken before the load, so the age is measured from the request and
                // not from the end of reading.
                storage.load(this, filename);
                // A cancelled or failed load sets no status here, so the status stays LOADING and
                // null is returned. onHandleIntent then reports the cancel, or sends NOT_LOADED.
                if ((false == storage.isCancelled()) &&
                    (false == storage.isFailed())) {
                    age = now - storage.timestamp;
                    // A maxAge of 0 or less turns the age test off. Example: now 10000 and
                    // timestamp 4000 give age 6000, which is stale under maxAge 5000 and fresh
                    // under 0 or 7000. A timestamp later than now gives a negative age, which is
                    // also stale when a limit is set.
                    if ((maxAge_milliseconds > 0L) &&
                        ((age < 0L) ||
                         (age > maxAge_milliseconds))) {
                        // cache is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // successfully loaded cache
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass. A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is non-null only for a fresh playlist; every other path returns null with the
        // reason left in status.
        return result;
    }

    /**
     * Reads the status persisted by setStatus, so any Context can query progress without a service
     * instance. Returns UNKNOWN when no status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;
        sp = context.getSharedPreferences("nl.welnofen.singers.Audio29525.PlaylistManager", 0);
        if (sp != null) {
	        if (sp.contains("STATUS")) {
	        	// valueOf throws IllegalArgumentException if the stored string is not a
	        	// PlaylistStatus name.
	        	result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
        }
		return result;
	}

    /**
     * Sends the ERROR broadcast with the current status name so receivers can tell which stage
     * ended it. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
    	Intent i = new Intent();
    	i.setAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
        	i.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (id != null) {
        	i.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID", id);
    	}
		sendBroadcast(i);
	}
    
    /**
     * Lets a caller install a playlist without LOAD, for example before sending EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		Audio29525_PlaylistManager.currentPlaylist = playlist;
	}
    
    /**
     * On success, sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING plus the ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) &&
    		(filename != null) &&
    		!"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves the store alone, so a write in progress
			// is not marked cancelled.
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStore(playlist);
	        if (storage != null) {
	        	try {
					storage.save(this, filename);
                    // successfully saved
                    setStatus(PlaylistStatus.SAVED);
                    {
	                	Intent i = new Intent();
	                	i.setAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                	i.addCategory(Intent.CATEGORY_DEFAULT);
	                	i.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
		        		sendBroadcast(i);
                    }
	                	// Returning here skips the shared error block below, which every failure
	                	// path falls through to.
	                	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
    	}
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
	}

    /**
     * Updates the field first, then writes the name with commit, which returns only after storing.
     * A later getStatus therefore sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        String s = status.name();
        this.status = status;
        SharedPreferences sp;
        sp = getSharedPreferences("nl.welnofen.singers.Audio29525.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", s);
                ed.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}

    /**
     * Reads the persisted status once, so both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (PlaylistStatus.LOADING == s) ||
        	   (PlaylistStatus.EXPANDING == s);
	}

    /**
     * Same single read as above, matching SAVING or EXPANDING instead of LOADING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (PlaylistStatus.SAVING == s) ||
        	   (PlaylistStatus.EXPANDING == s);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
    public void onDestroy() {
        // A pending or running load is marked cancelled so it can stop. A save in progress is left
        // to finish.
        if ((status != PlaylistStatus.SAVING) && (storage != null)) {
            if (storage.isRunning() || storage.isPending()) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for each queued intent in turn. CANCEL and
     * unknown actions have no effect here because CANCEL is acted on in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources ra;
        String action;
        Playlist playlist = null;
        Intent i;
        if (intent != null) {
        	action = intent.getAction();
            if ("nl.welnofen.singers.Audio29525.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // unpack; the maximum age defaults to one day
                final String filename = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; pass 0 to accept a cache of any age.
                final long maxAge_milliseconds = intent.getLongExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                     86400000L);
                if ((filename != null) &&
            		!"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge_milliseconds);
                    // Checked after the load because a CANCEL can arrive on the main thread while
                    // the store is reading. A cancel wins even if a playlist came back, and the
                    // current playlist is then left unchanged.
                    if (cancelled ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    	// Set status to CANCELLED_LOADING
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // success
                            	i = new Intent();
                            	i.setAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            	i.addCategory(Intent.CATEGORY_DEFAULT);
                            	Audio29525_PlaylistManager.currentPlaylist = playlist;
                            	i.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
                        		sendBroadcast(i);
                            }
                        } else {
                        	i = new Intent();
                        	i.setAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        	i.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The status tells the receiver why nothing loaded: STALE, NOT_FOUND
                        	// or ERROR_LOADING, or LOADING when the store failed without an
                        	// exception.
                        	i.putExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS", status.name());
                        	i.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", filename);
                    		sendBroadcast(i);
                        }
                    }
                } else {
                	// A null or empty filename is rejected before any store is created.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("nl.welnofen.singers.Audio29525.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // unpack
                int filesResId, titlesResId, descriptionsResId, typesResId;
                // EXPAND builds on the playlist already held; with none it ends in ERROR_EXPANDING
                // with no id.
                Playlist p = Audio29525_PlaylistManager.currentPlaylist;
                String filename = null;
                String id = null;
                // save playlist after expansion, if filename is not empty
                boolean save_playlist_after_expanding = false;
                if (p != null) {
                	id = p.getId();
	                // Each id names a string-array resource. The four arrays go to addTracks
	                // together, in the order files, titles, descriptions, types.
	                filesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", 0);
	                titlesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", 0);
	                descriptionsResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                typesResId = intent.getIntExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                filename = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
	                // An empty filename keeps the save flag false whatever the extra says.
	                if (!"".equals(filename)) {
	                	save_playlist_after_expanding = intent.getBooleanExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                }
	                // client backed out?
	                if (cancelled) {
	                	// Set status to CANCELLED_EXPANDING
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, p.getId());
	                	return;
	                } else {
		                if (p != null) {
		                    ra = getResources();
		                    if (ra != null) {
		                        // Stored in the field before the build so that CANCEL can reach it
		                        // during expansion.
		                        expander = new PlaylistExpander(p.getId(), p.getName());
		                        if (expander != null) {
		                        	String[] filesArr = ra.getStringArray(filesResId);
		                        	String[] titlesArr = ra.getStringArray(titlesResId);
		                        	String[] descsArr = ra.getStringArray(descriptionsResId);
		                        	String[] typesArr = ra.getStringArray(typesResId);
		                        	// Expand The Playlist
		                        	playlist = expander.setDescription(p.getDescription())
			                				   .setDate(p.getDate())
			                				   .addTracks(filesArr, titlesArr, descsArr, typesArr)
			                				   .build();
		                        }
		                    }
		                }
	                }
	                // A cancelled expander takes precedence over any returned playlist, so the
	                // current playlist is not replaced.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, id);
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                    if (playlist != null) {
	                        // success
	                    	i = new Intent();
	                    	i.setAction("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    	i.addCategory(Intent.CATEGORY_DEFAULT);
	                    	Audio29525_PlaylistManager.currentPlaylist = playlist;
	                    	i.putExtra("nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
	                		sendBroadcast(i);
	                    }
	                    // also save the new Playlist
	                    if (save_playlist_after_expanding) {
	                    	// PLAYLIST_EXPANDED has already gone out, so receivers see it before
	                    	// the later SAVED or ERROR broadcast.
	                    	savePlaylist(playlist, filename);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, id);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if ("nl.welnofen.singers.Audio29525.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist; with none held, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = Audio29525_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("nl.welnofen.singers.Audio29525.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing; cancelling is handled in onStartCommand
            }
        }
        return;
    }
    
    /**
     * Runs on the main thread before the intent joins the worker queue, so CANCEL reaches a
     * request still being handled instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    		if (intent != null) {
    			if ("nl.welnofen.singers.Audio29525.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	                // Tell any running Stages to try to stop
	                cancelled = true;
	                // Only the store and expander held at this moment are cancelled.
	                if (storage != null) {
	                	storage.state = TaskState.CANCELLED;
	                }
	                if (expander != null) {
	                	expander.cancel();
	                }
	                stopSelf();
    			}
    		}
    	// The CANCEL intent still goes to IntentService and is queued; onHandleIntent then ignores
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
