/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. LOAD reads a stored playlist through PlaylistStore and
 * rejects it when it is older than a maximum age. On success it puts the playlist into the static
 * current playlist. EXPAND builds a new playlist from that current one plus four string-array
 * resources through PlaylistExpander, and SAVE writes the current playlist to a file. Every step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * progress through the static status helpers. A CANCEL intent is acted on in onStartCommand,
 * before it is queued, by flagging the running store and expander.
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

public class Audio29506_PlaylistManager extends IntentService {

	/**
	 * Action, broadcast and status-preference names start with this prefix, while the extra keys
	 * use the shorter package prefix, so senders and receivers must use these constants rather
	 * than build the strings themselves.
	 */
	private static final String GLOBAL_PREFIX = "nl.welnofen.singers.Audio29506";
	private static final String PKG = "nl.welnofen.singers";
	private static final String LOCAL_PREFIX = GLOBAL_PREFIX + ".PlaylistManager";
	private static final String EXTRA_PREFIX = PKG + ".PlaylistManager";
	public static final String PLAYLIST_LOADED_BROADCAST = LOCAL_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =  LOCAL_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST =  LOCAL_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =  LOCAL_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST =  LOCAL_PREFIX + ".broadcast.ERROR";
	public static final String CANCEL_ACTION = LOCAL_PREFIX + ".action.CANCEL";
	public static final String LOAD_ACTION = LOCAL_PREFIX + ".action.LOAD";
	public static final String EXPAND_ACTION = LOCAL_PREFIX + ".action.EXPAND";
	public static final String SAVE_ACTION = LOCAL_PREFIX + ".action.SAVE";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	/**
	 * Shared preferences file where updateStatus stores the status name under STATUS_PREF_FIELD;
	 * readStatus reads the same file and key.
	 */
	public static final String STATUS_PREF = GLOBAL_PREFIX + ".PlaylistManager";
	public static final String STATUS_PREF_FIELD = "STATUS";
	/**
	 * Static, so it outlives each service instance: a successful LOAD or EXPAND replaces it,
	 * EXPAND and SAVE read it, and other classes reach it through the accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
	 * Nothing in this class clears it, so once set, this instance reports any later LOAD or EXPAND
	 * as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the store of the latest load or save so the cancel path and onDestroy can reach it;
	 * each load or save replaces it.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to updateStatus; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status;
	
	public Audio29506_PlaylistManager() {
		
		super("Audio29506_PlaylistManager");
		// Starts as UNKNOWN so the switch in onDestroy and broadcastError have a non-null value
		// before any request has run.
		this.status = PlaylistStatus.UNKNOWN;
		
	}

	static Playlist getCurrentPlaylist() {
		
		return Audio29506_PlaylistManager.currentPlaylist;
		
	}
	
	/**
	 * Returns the stored playlist only when the store finished without cancel or failure and its
	 * age is within the limit. Otherwise it returns null and leaves the reason in the status. A
	 * maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		Playlist result = null;
		
		this.store = new PlaylistStore();
		
		if(this.store != null) {
			
			try {

				// The time is taken before the read, so the age is measured from the start of
				// loading.
				long nowMillisec = System.currentTimeMillis();
				
				this.store.load(Audio29506_PlaylistManager.this, fileName);
				
				if( ( ! this.store.isCancelled() ) && ( ! this.store.isFailed() ) ) {
					
					long ageMillisec = nowMillisec - this.store.timestamp;
					
					// With the default limit of 86,400,000 ms, a timestamp of 1,000 read at
					// 90,000,000 gives an age of 89,999,000. That is over the limit, so the result
					// stays null and the status becomes STALE. A timestamp later than now gives a
					// negative age and is also treated as stale.
					if( ( maxAgeMillis > 0 ) && ( ( ageMillisec < 0 ) || ( ageMillisec > maxAgeMillis ) ) ) {
						
						this.updateStatus(PlaylistStatus.STALE);
						
					} else {
					
						result = this.store.getPlaylist(Audio29506_PlaylistManager.this);
						
						this.updateStatus(PlaylistStatus.FRESH);
					
					}
					
				}
				
			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				this.updateStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {

				e.printStackTrace();
				
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		
		}
		
		return result;
		
	}

	/**
	 * Returns UNKNOWN when the field has never been written. Enum.valueOf throws
	 * IllegalArgumentException for text that is not a constant name, so the field should only be
	 * written through updateStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
			STATUS_PREF, 
			Context.MODE_PRIVATE
		);
		
		if(preferences != null) {
			
			if(preferences.contains(STATUS_PREF_FIELD)) {
				
				String status = preferences.getString(STATUS_PREF_FIELD, PlaylistStatus.UNKNOWN.name());
				
				result = PlaylistStatus.valueOf(status);
				
			}
			
		}
		
		return result;
		
	}

	/**
	 * The status extra is taken from the field, so callers set the status with updateStatus first.
	 * File name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String id) {
		
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(ERROR_BROADCAST);
		
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(
			EXTRA_STATUS,
			this.status.name()
		);
		
		if(fileName != null) {
		
			errorIntent.putExtra(
				EXTRA_FILENAME, 
				fileName
			);
		
		}
		
		if(id != null) {
			
			errorIntent.putExtra(
				EXTRA_PLAYLIST_ID, 
				id
			);
			
		}
		
		this.sendBroadcast(errorIntent);
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		Audio29506_PlaylistManager.currentPlaylist = playlist;
		
	}

	/**
	 * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves to SAVING and then to SAVED with a PLAYLIST_SAVED
	 * broadcast, or to ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if((playlist == null) || (fileName == null) || "".equals(fileName)) {

			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			
			this.broadcastError(fileName, null);
			
		} else {

			this.updateStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so that onDestroy sees it, but onDestroy leaves the store alone
			// while the status is SAVING.
			this.store = new PlaylistStore(playlist);
			
			if(this.store == null) {

				return;
				
			} else {
			
				try {
					
					this.store.save(Audio29506_PlaylistManager.this, fileName);

					this.updateStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra(EXTRA_FILENAME, fileName);
					
					this.sendBroadcast(intent);
					
				} catch (IOException e) {
	
					e.printStackTrace();
	
					this.updateStatus(PlaylistStatus.ERROR_SAVING);
					
					this.broadcastError(fileName, null);
					
				}
				
			}
			
		}

	}

	/**
	 * The field is set first for broadcastError. commit writes synchronously, so a readStatus call
	 * from another component right afterwards sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);

		if(prefs != null) {
		
			SharedPreferences.Editor editor = prefs.edit();
	
			if(editor != null) {
	
				editor.putString(STATUS_PREF_FIELD, status.name());
				
				editor.commit();

			}
		
		}
		
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio29506_PlaylistManager.readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio29506_PlaylistManager.readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio29506_PlaylistManager.readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
 	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();

	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// While saving, the store is left alone so the write can finish; in every other status a
		// pending or running store is marked CANCELLED.
		switch(this.status) {
		
		case SAVING:
			// a running save is not cancelled
			break;
			
		default:
			
			if(
				this.store != null
				&& (
					this.store.isPending()
					|| this.store.isRunning()
				)
			) {
				
				this.store.state = TaskState.CANCELLED;
				
			}
			
		}
			
		// The expander is cancelled whatever the status is.
		if(
			this.expander != null
			&& (
				this.expander.isPending()
				|| this.expander.isRunning()
			)
		) {
			
			this.expander.cancel();
			
		}
		
		super.onDestroy();
		
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist newPlaylist;
		
		if(intent != null) {
			
			final String action = intent.getAction();
			
			if(LOAD_ACTION.equals(action)) {

				this.updateStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which
				// fits in an int before it is widened to long.
				long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if(fileName == null || "".equals(fileName)) {
					
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					
					this.broadcastError(fileName, null);
					
				} else {
				
					Playlist loaded = this.loadPlaylist(fileName, maxAgeMillisec);
					
					// Cancellation is checked before the null result, so a cancelled load sends
					// CANCELLED_LOADING on the error broadcast instead of PLAYLIST_NOT_LOADED. An
					// expander cancelled during an earlier EXPAND also counts here.
					if(
						this.cancelRequested
						|| (
							this.store != null
							&& this.store.isCancelled()
						)
						|| (
							this.expander != null
							&& this.expander.isCancelled()
						)
					) {

						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						
						this.broadcastError(fileName, null);
						
					} else if(loaded == null) {
					
				        Intent errorIntent = new Intent();
				        
				        errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				        
				        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status tells the receiver why nothing was loaded: for example STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING if the store failed without
						// throwing.
						errorIntent.putExtra(
							EXTRA_STATUS, 
							status.name()
						);
				        
						errorIntent.putExtra(
							EXTRA_FILENAME, 
							fileName
						);
						
				        this.sendBroadcast(errorIntent);

					} else {
				
						if(loaded != null) {
				        
					        Intent loadedIntent = new Intent();
					        
					        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					        
					        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					        // Stored before the broadcast goes out, because the broadcast carries
					        // only the file name and receivers fetch the playlist through
					        // getCurrentPlaylist.
					        Audio29506_PlaylistManager.currentPlaylist = loaded;
					        
					        loadedIntent.putExtra(
								EXTRA_FILENAME, 
								fileName
							);
							
					        this.sendBroadcast(loadedIntent);
					        
						}
						
					}
				 	
				}
				
			} else if(EXPAND_ACTION.equals(action)) {

				this.updateStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever the last successful LOAD or EXPAND, or
				// setCurrentPlaylist, left here. With nothing there it fails with ERROR_EXPANDING
				// and no id.
				Playlist initialPlaylist = Audio29506_PlaylistManager.currentPlaylist;
				
				newPlaylist = null;
				
				// Get the playlist that will be expanded
				
				if(initialPlaylist == null) {
					
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
					this.broadcastError(null, null);
					
				} else {
					
					String id = initialPlaylist.getId();

					// Each resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, and this method
					// does not catch it.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// Only an empty file name turns saving off here. A null name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpandingTo = 
						( ! "".equals(fileName) ) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Returns before any expander is built; the error broadcast names the playlist
					// by its id.
					if(this.cancelRequested) {
						
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						this.broadcastError(null, initialPlaylist.getId());
						
						return;
						
					} else if(initialPlaylist == null) {
						
						newPlaylist = null;
						
					} else {
						
						Resources res = this.getResources();
						
						if(res == null) {
							
							newPlaylist = null;
							
						} else {
						
							this.expander = new PlaylistExpander(
								initialPlaylist.getId(), 
								initialPlaylist.getName()
							);
							
							if(this.expander == null) {
								
								newPlaylist = null;
								
							} else {
		
								String[] files = res.getStringArray(fileResId);
								
								String[] titles = res.getStringArray(titlesResId);
								
								String[] descriptions = res.getStringArray(descriptionsResId);
								
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Id and name go to the constructor. Description, category and
								// date are copied from the
								// current playlist before the resource arrays are added.
								newPlaylist = this.expander
									.setDescription(initialPlaylist.getDescription())
									.setCategory(initialPlaylist.getCategory())
									.setDate(initialPlaylist.getDate())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
								
							}
							
						}
						
					}
	
					// An expander cancelled from onStartCommand while the build ran takes
					// precedence over both the error and the success paths.
					if(
						this.expander != null
						&& this.expander.isCancelled()
					) {
				
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						this.broadcastError(null, id);
						
					} else if(newPlaylist == null) {
						
				        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
						this.broadcastError(null, id);
						
					} else {
						
						this.updateStatus(PlaylistStatus.EXPANDED);
						
						if(newPlaylist != null) {
				
					        Intent expandedIntent = new Intent();
					        
					        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					        
					        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
					        // Replaced before the broadcast so that receivers calling
					        // getCurrentPlaylist see the expanded playlist.
					        Audio29506_PlaylistManager.currentPlaylist = newPlaylist;
					        
					        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
					        
					        this.sendBroadcast(expandedIntent);
					        
					        // Saving runs after the EXPANDED broadcast and moves the persisted
					        // status on to SAVING, then to SAVED or ERROR_SAVING.
					        if(saveAfterExpandingTo) {
					        	
					        	this.savePlaylist(newPlaylist, fileName);
					        	
					        }
					        
						}
						
					}
					
				}
				
			} else if(SAVE_ACTION.equals(action)) {

				// Saves the static current playlist, not one carried by the intent; savePlaylist
				// sets SAVING again and handles a null playlist or file name.
				this.updateStatus(PlaylistStatus.SAVING);

				Playlist toBeSaved = Audio29506_PlaylistManager.currentPlaylist;
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(toBeSaved, fileName);
				
			} else if(CANCEL_ACTION.equals(action)) {
				
				// Don't do anything here, the work is done in
				// the onStartCommand() method

			}
			
		}
		
		
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel reaches the store and
		// expander while onHandleIntent is still busy on the worker thread. The cancel intent is
		// still passed to the superclass and later reaches onHandleIntent, which does nothing with
		// it.
		if(
				intent != null
				&& CANCEL_ACTION.equals(intent.getAction())
		) {
			
			this.cancelRequested = true;
			
			if(this.store != null) {
				
				this.store.state = TaskState.CANCELLED;
				
			}
			
			if(this.expander != null) {
				
				this.expander.cancel();
				
			}
			
			// Asks the service to stop; onDestroy then applies its own cancel rules.
			this.stopSelf();
			
		}
		
		int result = super.onStartCommand(intent, flags, startId);
		
		return result;
		
	}
	
}
