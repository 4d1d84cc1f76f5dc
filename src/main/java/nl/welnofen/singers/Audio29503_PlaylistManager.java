/*
 * Runs playlist jobs one at a time on a background worker thread. A LOAD intent reads a playlist
 * file and checks its age, an EXPAND intent rebuilds the current playlist with tracks from four
 * string-array resources, and a SAVE intent writes the current playlist to a file. Every outcome
 * is sent out as a broadcast intent, and the job's progress is kept in a field and in a private
 * preferences file, so the static status queries can read it from any context. The loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE act on, so a LOAD or
 * setCurrentPlaylist call must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running job and its store or expander.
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
 * Being an IntentService, it handles queued intents in arrival order on a single worker thread
 * through onHandleIntent, and the service stops when the queue runs empty.
 */
public class Audio29503_PlaylistManager extends IntentService {

	////////////////////////////////////////////////////////////////////////////////////////////////
	///                                    CLASS CONSTANTS                                       ///
	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String INTENT_SERVICE_NAME = "Audio29503_PlaylistManager";

	/**
	 * 86,400,000 ms, which fits in an int. It is the LOAD age limit when the intent has no max-age
	 * extra.
	 */
	private static final long MILLISECONDS_PER_DAY = 24 * 3600 * 1000;

	/**
	 * Name of the private preferences file holding the persisted status under PREFS_KEY_STATUS.
	 * Because it includes the manager's number, each manager keeps a separate status.
	 */
	private static final String PATH = "nl.welnofen.singers.Audio29503.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Action strings include the manager's number, so each manager's requests and broadcasts have
	 * actions of their own.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "nl.welnofen.singers.Audio29503.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "nl.welnofen.singers.Audio29503.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "nl.welnofen.singers.Audio29503.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "nl.welnofen.singers.Audio29503.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_ERROR = "nl.welnofen.singers.Audio29503.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "nl.welnofen.singers.Audio29503.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "nl.welnofen.singers.Audio29503.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "nl.welnofen.singers.Audio29503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "nl.welnofen.singers.Audio29503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Unlike the actions, the extra keys contain no manager number.
	 */
	private static final String EXTRA_PLAYLIST_STATUS = "nl.welnofen.singers.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_FILE = "nl.welnofen.singers.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "nl.welnofen.singers.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_FILE_AGE = "nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	////////////////////////////////////////////////////////////////////////////////////////////////
	///                                   STATIC REFERENCES                                      ///
	////////////////////////////////////////////////////////////////////////////////////////////////

	// The current instance of Playlist that was most recently loaded. May be null.
	private static Playlist mCurrentPlaylist;

	////////////////////////////////////////////////////////////////////////////////////////////////
	///                                      INSTANCE DATA                                       ///
	////////////////////////////////////////////////////////////////////////////////////////////////
	private volatile PlaylistStore mPlaylistStore;
	/**
	 * Fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistExpander mPlaylistExpander;
	/**
	 * In-memory copy of the last status given to setStatus. Error and NOT_LOADED broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus mPlaylistStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand. The LOAD and EXPAND branches read it to
	 * discard their result.
	 */
	private volatile boolean mJobCancelled;

	////////////////////////////////////////////////////////////////////////////////////////////////
	///                                   CONSTRUCTORS                                           ///
	////////////////////////////////////////////////////////////////////////////////////////////////

	public Audio29503_PlaylistManager() {
        super(INTENT_SERVICE_NAME);
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	///                            SIMPLE ACCESSOR/QUERY METHODS                                 ///
	////////////////////////////////////////////////////////////////////////////////////////////////

	static void setCurrentPlaylist(Playlist pl) {
		// Replaces the shared playlist used by EXPAND and SAVE. Because it is static, every
		// instance sees the change.
		mCurrentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}

	/**
	 * Returns the status persisted by setStatus, or UNKNOWN when nothing has been written yet. It
	 * is static, so code outside the service can call it with any ContextWrapper.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PATH, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * Each predicate calls readStatus again, so it reflects the latest committed status rather
	 * than the field.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	///                                      INSTANCE METHODS                                    ///
	////////////////////////////////////////////////////////////////////////////////////////////////

	private void broadcastError(String file, String playlistId) {
		// The current status name always goes with the error broadcast, which lets a receiver
		// separate NOT_FOUND, CANCELLED_LOADING, ERROR_SAVING and the others. The file and id
		// extras are added only when non-null.
		Intent intent = new Intent();

		intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PLAYLIST_STATUS, mPlaylistStatus.name());
		if (file != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILE, file);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Gives back a playlist only when the store loaded it and it is fresh, and null otherwise. The
	 * status records why: STALE, NOT_FOUND or ERROR_LOADING, or it stays LOADING if the store
	 * reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filepath, long maxAge) {
		Playlist ret = null;

		mPlaylistStore = new PlaylistStore();

		if (mPlaylistStore == null) {
			return null;
		}

		try {
			// The time is read before loading starts, so the age is measured from the start of the
			// load.
			long now = System.currentTimeMillis();
			mPlaylistStore.load(this, filepath);

			if (!mPlaylistStore.isCancelled() && !mPlaylistStore.isFailed()) {

				// a playlist older than maxAge (or dated in the future) is considered stale
				long age = now - mPlaylistStore.timestamp;
				// Example with the default maxAge of 86,400,000: a timestamp 90,000,000 ms old
				// gives age greater than maxAge, so STALE and null. A timestamp 1,000 ms ahead
				// gives an age of -1,000, also STALE. A maxAge of 0 or less disables the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					ret = mPlaylistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so catching it first is what yields
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return ret;
	}

	/**
	 * With a null playlist (such as SAVE before any LOAD) or a null or empty path, nothing is
	 * written. The result is ERROR_SAVING and an error broadcast with the path.
	 */
	private void savePlaylist(Playlist pl, String filepath) {

		boolean ok = true;
		if (pl == null || filepath == null || "".equals(filepath)) {
			// abort
			ok = false;
		}

		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			// A new store wraps the playlist and replaces any store left by a load, so a CANCEL
			// now applies to this save.
			mPlaylistStore = new PlaylistStore(pl);
			if (mPlaylistStore == null) {   // should never happen but let's be safe
				return;
			}

			try {
				mPlaylistStore.save(this, filepath);

				// SAVED is committed before the broadcast, so a receiver calling readStatus
				// already sees it.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_PLAYLIST_FILE, filepath);

				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				ok = false;
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so the status is stored before the next
	 * broadcast is sent.
	 */
	private void setStatus(PlaylistStatus s) {
		mPlaylistStatus = s;

		SharedPreferences prefs = getSharedPreferences(PATH, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, s.name());
				editor.commit();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	///                                   STUB OVERRIDES                                         ///
	///                               lifecycle and IntentService                                ///
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// The store is cancelled only when the status is not SAVING, so a write under way keeps
		// running. A pending or running expander is always cancelled.
		if (mPlaylistStatus != PlaylistStatus.SAVING &&
				mPlaylistStore != null && (mPlaylistStore.isPending() || mPlaylistStore.isRunning())) {
			mPlaylistStore.state = TaskState.CANCELLED;
		}

		if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
			mPlaylistExpander.cancel();
		}


		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is set before the extras are checked, so isLoadingOrExpanding reports
				// true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filepath = intent.getStringExtra(EXTRA_PLAYLIST_FILE);
				// When the extra is absent, a file more than one day old is treated as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_FILE_AGE, MILLISECONDS_PER_DAY);

				if (filepath == null || "".equals(filepath)) {
					// nothing to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
					return;
				}

				// If we have a file, work on it.
				Playlist pl = loadPlaylist(filepath, maxAge);

				// A CANCEL may arrive on the main thread during the load, so the flags are checked
				// afterwards. Any playlist just loaded is then dropped and CANCELLED_LOADING is
				// reported.
				if (mJobCancelled || (mPlaylistStore != null && mPlaylistStore.isCancelled()) ||
						(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
					// Ignore pl if we got cancelled just now
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filepath, null);
					return;
				}

				if (pl != null) {
					if (null != pl) {
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load replaces the shared playlist. A failed load keeps
                        // the previous one.
                        mCurrentPlaylist = pl;

						// extras
						i.putExtra(EXTRA_PLAYLIST_FILE, filepath);
						sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// The status lets the receiver tell STALE, NOT_FOUND and ERROR_LOADING apart.
					i.putExtra(EXTRA_PLAYLIST_STATUS, mPlaylistStatus.name());
					i.putExtra(EXTRA_PLAYLIST_FILE, filepath);
					sendBroadcast(i);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Build a detailed playlist from the current one and the given resource arrays

				Resources res;

                // EXPAND reads the shared playlist. With none set, the job ends in ERROR_EXPANDING
                // and an error broadcast with no id.
                Playlist pl = mCurrentPlaylist;

				if (pl != null) {

					final String summaryPlaylistId  = pl.getId();

					// resources
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// saved playlist data
					final String savePath = intent.getStringExtra(EXTRA_PLAYLIST_FILE);
					// A null path passes the empty-string test, leaving doSave to the flag alone.
					// savePlaylist then turns the null path into ERROR_SAVING.
					final boolean doSave = !"".equals(savePath)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist detailedPlaylist = null;
					// A CANCEL that came before expansion started ends the job here, before
					// anything is built.
					if (mJobCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.getId()); // we were cancelled before expanding
						return;
					} else if (pl != null && (res = getResources()) != null) {
						// The expander gets the summary playlist's id and name. The description
						// and date follow, then the tracks.
						mPlaylistExpander = new PlaylistExpander(pl.getId(), pl.getName());
						if (mPlaylistExpander != null) {

							// The four arrays are handed to addTracks() together, in this order.
							String[] ids = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] tracktypeIds = res.getStringArray(tracktypesRes);

							detailedPlaylist = mPlaylistExpander
									.setDescription(pl.getDescription())
									.setDate(pl.getDate())
									.addTracks(ids, titles, descriptions, tracktypeIds)
									.build();

						}
					}
					// Cancellation wins over success, so a cancel that lands during build()
					// reports CANCELLED_EXPANDING even when a playlist was returned.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, summaryPlaylistId);
					} else if (detailedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (null != detailedPlaylist) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The detailed playlist replaces the summary one, so a later SAVE
							// writes the expanded version.
							mCurrentPlaylist = detailedPlaylist;

							// extras
							i.putExtra(EXTRA_PLAYLIST_ID, detailedPlaylist.getId());
							sendBroadcast(i);
						}

						// The save follows the EXPANDED broadcast on the same worker thread. It
						// moves the status to SAVING and then to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(detailedPlaylist, savePath);
						}

					} else {
						// we're not in /expanding/ state anymore
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, summaryPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);  // we're not in /expanding/ state anymore
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Save the current playlist to the given file.
				setStatus(PlaylistStatus.SAVING);
				final String path = intent.getStringExtra(EXTRA_PLAYLIST_FILE);

				// With no current playlist, savePlaylist ends this in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(mCurrentPlaylist, path);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand(); nothing left to do here.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String intentAction = intent.getAction();
			// This runs on the main thread as each intent arrives, before the intent is queued, so
			// a CANCEL reaches a job already running on the worker rather than waiting behind it.
			if (ACTION_CANCEL.equals(intentAction)) {
				mJobCancelled = true;
				if (mPlaylistStore != null) {
					mPlaylistStore.state = TaskState.CANCELLED;
				}
				if (mPlaylistExpander != null) {
					mPlaylistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// expander.
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and is queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

} /* end class Audio29503_PlaylistManager extends IntentService */
