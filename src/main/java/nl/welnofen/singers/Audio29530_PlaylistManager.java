/*
 * Handles playlist work queued as intents: LOAD reads a playlist file through PlaylistStore and
 * rejects it when too old, EXPAND builds a new playlist from the current one plus tracks taken
 * from four string-array resources via PlaylistExpander, optionally saving it, and SAVE writes the
 * current playlist out. Results are announced by broadcasts with the default category, and each
 * status change is committed to private SharedPreferences, which the static query helpers read.
 * The current playlist sits in a static field shared with callers through getCurrentPlaylist and
 * setCurrentPlaylist. CANCEL is caught on the main thread in onStartCommand, where it flags the
 * store, the expander and the instance; the worker checks these flags once its load or build
 * returns. EXPAND and SAVE rely on a current playlist from an earlier LOAD or from
 * setCurrentPlaylist.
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

public class Audio29530_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file for the last status, written by setStatus and read by readStatus under the
	 * STATUS_PREF key.
	 */
	private static final String PREFS_NAME = "nl.welnofen.singers.Audio29530.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Matched in onHandleIntent to pick the job; CANCEL takes effect in onStartCommand and falls
	 * through every branch there.
	 */
	public static final String ACTION_BODY_LOAD   = "nl.welnofen.singers.Audio29530.PlaylistManager.action.LOAD";
	public static final String ACTION_BODY_SAVE   = "nl.welnofen.singers.Audio29530.PlaylistManager.action.SAVE";
	public static final String ACTION_BODY_EXPAND = "nl.welnofen.singers.Audio29530.PlaylistManager.action.EXPAND";	
	public static final String ACTION_BODY_CANCEL = "nl.welnofen.singers.Audio29530.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcast actions; every broadcast also adds the default category, so receiver
	 * filters must include it.
	 */
	public static final String BODY_PREFIX_PLAYLIST_LOADED     = "nl.welnofen.singers.Audio29530.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BODY_PREFIX_PLAYLIST_NOT_LOADED = "nl.welnofen.singers.Audio29530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BODY_PREFIX_PLAYLIST_EXPANDED   = "nl.welnofen.singers.Audio29530.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BODY_PREFIX_PLAYLIST_SAVED      = "nl.welnofen.singers.Audio29530.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BODY_PREFIX_ERROR               = "nl.welnofen.singers.Audio29530.PlaylistManager.broadcast.ERROR";	
	/**
	 * Keys for extras in requests and broadcasts; FILENAME serves LOAD, EXPAND and SAVE, while the
	 * four resource IDs are read only for EXPAND.
	 */
	public static final String EXTRA_BODY_FILENAME    			  = "nl.welnofen.singers.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_BODY_SAVE_AFTER_EXPANDING = "nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_BODY_FILES_RES_ID         = "nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_BODY_TITLES_RES_ID        = "nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_BODY_DESCRIPTIONS_RES_ID  = "nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_BODY_TRACK_TYPES_RES_ID   = "nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PREFIX_MAX_AGE_MILLISECS  = "nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_PREFIX_PLAYLIST_ID        = "nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PREFIX_STATUS             = "nl.welnofen.singers.PlaylistManager.extra.STATUS";	
	
	/**
	 * Static, so it survives the service instance and is shared with callers in the process; only
	 * a successful LOAD or EXPAND replaces it here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product stays within int range before
	 * becoming long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Volatile since onStartCommand and onDestroy read these on the main thread while the worker
	 * thread writes them.
	 */
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore fileStore;	
	private volatile PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets it, and nothing here resets it, so it stays set for this instance.
	 */
	private volatile boolean cancelled;
		
	public Audio29530_PlaylistManager() {
		super("Audio29530_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Unless saving, a running or pending store task is marked cancelled; a store busy saving
		// is left alone so the file write completes.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) 
				if (fileStore.isRunning() || fileStore.isPending()) 
					fileStore.state = TaskState.CANCELLED;
		}
			
		// The expander gets cancelled in every status.
		if (expander != null)
			if (expander.isRunning() || expander.isPending()) 
				expander.cancel();			
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread ahead of queuing, so a CANCEL can flag the current job
		// immediately rather than wait for it to finish.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_BODY_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null)
					fileStore.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping triggers onDestroy, which cancels any task still running or pending.
				stopSelf();
			}
		}		
		// Every intent, CANCEL included, is queued by the superclass for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Worker thread; intents arrive here one at a time, in order.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_BODY_LOAD.equals(action)) { 
				// Load playlist from a file
				setStatus(PlaylistStatus.LOADING);
				String fname = intent.getStringExtra(EXTRA_BODY_FILENAME);
				// Without the extra, files up to one day old are accepted.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name skips loading and ends in ERROR_LOADING plus an error
				// broadcast.
				if ((fname != null) && !("".equals(fname))) {
					Playlist playlist;
					playlist = loadPlaylist(fname, maxAgeMillisecs);
					// Check if an explicit cancellation request has been received
					if ((cancelled) || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The flags are checked after loading, so a cancel during the load throws
						// away even a loaded playlist and reports CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);												
					} else {
						// Did we load a playlist?
						if (playlist != null) {
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BODY_PREFIX_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// see the loaded playlist.
								currentPlaylist = playlist;
								resultIntent.putExtra(EXTRA_BODY_FILENAME, fname);
								sendBroadcast(resultIntent);
							}
						} else {
							// The playlist file could not be loaded (or expired). We need to notify the Activity.
							Intent resultIntent = new Intent();
							// The status extra explains the miss: STALE, NOT_FOUND, ERROR_LOADING,
							// LOADING when the store failed without throwing, or FRESH when
							// getPlaylist gave null.
							resultIntent.setAction(BODY_PREFIX_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_PREFIX_STATUS, status.name());							
							resultIntent.putExtra(EXTRA_BODY_FILENAME, fname);
							sendBroadcast(resultIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				}
			} else if (ACTION_BODY_EXPAND.equals(action)) {
				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// With no current playlist the job ends in ERROR_EXPANDING and the broadcast
				// carries neither name nor ID.
				if (currentPlaylist != null) {
					String playlistId  = currentPlaylist.getId();
					// Missing extras default to 0, not a valid resource ID, so getStringArray
					// below would throw Resources.NotFoundException; all four must be sent.
					int    files_res   = intent.getIntExtra(EXTRA_BODY_FILES_RES_ID, 0),
						    titles_res  = intent.getIntExtra(EXTRA_BODY_TITLES_RES_ID, 0),
						    descrs_res  = intent.getIntExtra(EXTRA_BODY_DESCRIPTIONS_RES_ID, 0),
						    types_res   = intent.getIntExtra(EXTRA_BODY_TRACK_TYPES_RES_ID, 0);
					String fname = intent.getStringExtra(EXTRA_BODY_FILENAME);
					// An empty name disables saving; a null name leaves the flag as sent, and
					// savePlaylist then fails it with ERROR_SAVING.
					boolean saveAfterExpanding  = ("".equals(fname) ? false : intent.getBooleanExtra(EXTRA_BODY_SAVE_AFTER_EXPANDING, false));
  
					// Only a cancel that arrived before the build returns early here; a cancel
					// during the build is checked after it ends.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Held in the field so CANCEL or onDestroy on the main thread can
								// cancel the running build.
								expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
								if (expander != null) {
									String[] files  = resources.getStringArray(files_res),
											     titles = resources.getStringArray(titles_res),
											     descrs = resources.getStringArray(descrs_res),
											     types  = resources.getStringArray(types_res);
									
									// ID and name pass through the constructor and description,
									// category, author and cover art are copied, so the result
									// differs from the current playlist only in its tracks.
									newPlaylist = expander
																			.setDescription(currentPlaylist.getDescription())
																			.setCategory(currentPlaylist.getCategory())
																			.setAuthor(currentPlaylist.getAuthor())
																			.setCoverArt(currentPlaylist.getCoverArt())
																			.addTracks(files, titles, descrs, types)
																			.build();
									
								} else {
										// No list builder available
								}
							} else {
									// App resources not available
							}
						} else {
 								// No current playlist available
						}
					}
					// Check if an explicit cancellation request has been received
					if ((expander != null && expander.isCancelled())) {
						// Checked after the build so a cancel during it discards the result; the
						// broadcast uses playlistId captured before the build.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BODY_PREFIX_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers read the expanded playlist.
								currentPlaylist = newPlaylist;
								resultIntent.putExtra(EXTRA_PREFIX_PLAYLIST_ID, newPlaylist.getId());
								sendBroadcast(resultIntent);
							}
							// Saving follows the EXPANDED broadcast, so a second broadcast,
							// PLAYLIST_SAVED or ERROR, follows with SAVED or ERROR_SAVING.
							if (saveAfterExpanding) 
								savePlaylist(newPlaylist, fname);
						} else {
							// A null result from build ends in ERROR_EXPANDING.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_BODY_SAVE.equals(action)) {
				// Saves the current playlist; if there is none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_BODY_FILENAME));
			}
		}
	}

	/**
	 * Gives back a playlist only when the status ends at FRESH; otherwise it returns null with a
	 * status set for the caller's broadcast. The store is kept in the field so CANCEL can mark it
	 * during the load.
	 */
	private Playlist loadPlaylist(String fname, long maxStaleMillisecs) {
		Playlist result = null;
		
		fileStore = new PlaylistStore();
		if (fileStore != null) {
			try {
				// Captured before loading, so age counts from when the request began.
				long currentTime = System.currentTimeMillis();
				
				fileStore.load(this, fname); 
				// On cancel or failure the status stays LOADING and null is returned; the caller's
				// flag check separates the two.
				if ((fileStore.isCancelled()) ||
						(fileStore.isFailed())) {
					// A problem occurred or the Activity cancelled this thread already.
				} else {				
					// Check if the file hasn't expired
					long staleness = currentTime - fileStore.timestamp;
					// Example: with the one-day default, a file stamped 90,000,000 ms ago has
					// staleness above 86,400,000, giving STALE and null. A future timestamp makes
					// staleness negative and is also stale; a limit of 0 or below skips the check.
					if ((maxStaleMillisecs > 0) && ((staleness < 0) || (staleness > maxStaleMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Placed before the IOException catch because FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	//! Get last known status of the PlaylistManager
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
			if (sharedPref.contains(STATUS_PREF))
				result = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	//! Broadcast a message about an error
	private void broadcastError(String fname, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BODY_PREFIX_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_PREFIX_STATUS, status.name());
    if (fname != null) errorIntent.putExtra(EXTRA_BODY_FILENAME, fname);
    if (playlistId != null) errorIntent.putExtra(EXTRA_PREFIX_PLAYLIST_ID, playlistId);
    sendBroadcast(errorIntent);		
	}
	
	
	//! Set a new current playlist
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING with nothing written; otherwise a
	 * new store wrapping the playlist saves it and PLAYLIST_SAVED is broadcast with the name.
	 */
	private void savePlaylist(Playlist playlist, String fname) {
		// Check the parameters
		if ((playlist == null) ||
				(fname == null) ||
				("".equals(fname))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistStore(playlist);
			if (fileStore != null) 
				try {
					fileStore.save(this, fname);
					setStatus(PlaylistStatus.SAVED);
					// broadcast that the playlist has been saved
	        Intent intent = new Intent();
	        intent.setAction(BODY_PREFIX_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_BODY_FILENAME, fname);
	        sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fname, null);
				}
		}
	}

	//! Update and record the current state of the PlaylistManager
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
	      prefsEditor.putString(STATUS_PREF, status.name());
	      prefsEditor.commit();
			}
		}
	}	
  
	//! Return whether this PlaylistManager is in the middle of saving a file or expanding a playlist and hence will send a broadcast upon completion of the job. 
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//! Return whether this PlaylistManager is in the middle of expanding a playlist and hence will send a broadcast upon completion of the job. 
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	//! Return whether this PlaylistManager is in the middle of loading or expanding a playlist and hence will send a broadcast upon completion of the job. 
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
}
