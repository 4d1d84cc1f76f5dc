/*
 * Activity that lists the tracks of one fixed playlist and controls playback through AudioService.
 * onCreate either builds the playlist from resource arrays or, for an expandable playlist, asks
 * Audio29508_PlaylistManager to load the saved JSON copy; the answer arrives through the manager
 * receiver and may lead to expandPlaylist. onStart binds the audio service and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so state broadcasts reach the screen
 * only between those calls. User actions become start intents for the service, while the playlist,
 * the service reference and the preferences holding shuffle and repeat modes are shared with the
 * receivers and helper classes. Much of the screen reacts only when isPlayingThisPlaylist holds,
 * which needs both the playlist and the service to be set.
 */
package nl.welnofen.singers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one fixed playlist. It shows the tracks, drives AudioService through start
 * intents and binding, and keeps shuffle and repeat modes in the "nl.welnofen.singers.AudioActivity"
 * preferences. Tracks come straight from resource arrays or, when the playlist is expandable, from
 * Audio29508_PlaylistManager through broadcasts.
 */
public class Audio29508 extends SherlockListActivity implements
                                                     View.OnClickListener {
	private static boolean enabled = true;
	/**
	 * Its shouldUseHomeAsUp answer is passed to ActionBarHelper.configure in onCreate.
	 */
	private static HomeAsUpPolicy homeAsUpPolicy;
	static {
		homeAsUpPolicy = new HomeAsUpPolicy();
	}
	
    /**
     * Ids passed to showDialog; onCreateDialog builds each managed dialog once and onPrepareDialog
     * fills it again each time it is shown.
     */
    static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * -1 means not resolved yet; onCreate fills it from ActionBarHelper.getThemeId, and share
     * texts fall back to that title.
     */
    int listIndex = -1;
    /**
     * Playlist shown in the list; the manager receiver replaces it when a load or expansion
     * completes, and on the expandable path it stays null until then.
     */
    Playlist playlist;
    /**
     * Bound audio service, set from outside this class through package access; within this class,
     * only onDestroy assigns it, to null, and uses check it for null first.
     */
    AudioService audioService;
    /**
     * Cache service, null unless bound; cache actions fall back to start intents while it is null.
     */
    AudioCacheService audioCacheService;     
    private PlayerType streamType = PlayerType.STREAM;
    private Audio29508$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio29508$AudioServiceReceiver audioServiceReceiver;
    private Audio29508$SetRingtoneReceiver setRingtoneReceiver;
    private Toast toast = null;
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind again before the connection
	 * reports; onStop clears it only when serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Gates for the ringtone, notification, alarm and share context entries; each one is checked
	 * both when the menu is built and when an entry is chosen.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of wiring up a
	 * ShareActionProvider.
	 */
	private boolean shareActionEnabled = true;
	boolean pendingUpdate = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Restored from the saved state; while it or pendingTrackItem is set, onCreate loads the saved
     * playlist with a zero max age.
     */
    boolean showingTrackInfo; 
    private View trackInfoView;
    /**
     * Texts for the info dialog, filled by fillTrackInfo, shown by onPrepareDialog and carried
     * across restarts in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist; 
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's text, captured in onSaveInstanceState and zeroed by
     * resetTrackInfoScrollY.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched for the info dialog; it survives restarts in the saved
     * state and is cleared when loading ends or fails.
     */
    AudioItem pendingTrackItem;
    boolean seeking = false;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; the receivers
     * compare it with the no-track string.
     */
    String statusText;
    /**
     * Created along with the activity on the main thread, so the result runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();    
    DownloadTask trackTaskHolder;
    /**
     * Loader currently fetching track details; onDestroy cancels it.
     */
    Cancellable metadataTask;
    /**
     * Compared by hasNewHtml against an item URI; volatile makes a write on any thread visible to
     * the main-thread read.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
	private ImageView backgroundImage;
	private CacheSyncTask3 cacheSyncTask;
	// True while the cache service is bound
	boolean cacheServiceBound;

	/**
	 * True when tracks come through Audio29508_PlaylistManager; it decides whether onStop saves
	 * and whether onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * While true, the next updateTrackList that finds a service may start track 0; onCreate clears
	 * it, and updateTrackList clears it after checking.
	 */
	boolean needsListRefresh;
	
	private boolean resumingFromRetain;

	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, which applies it once and
	 * clears it.
	 */
	private Parcelable listState;

	/**
	 * Refresh action item, null until the menu is built and when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when the refresh spinner should show but the menu item does not exist yet;
	 * onCreateOptionsMenu applies it once the item exists.
	 */
	private boolean refreshInProgress;

	/**
	 * Keeps the refresh menu item; set for expandable playlists, otherwise the item is removed
	 * from the menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;

	/**
	 * The static helpers below let the listener and runnable classes reach members of the activity.
	 */
	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Called by PlaybackProgressUpdater when there is no seek bar: there is nothing to refresh, and
	 * the next updateSeekBar looks the bar up again.
	 */
	static boolean flagOnPosition() {
		return false;
	}

	static void resetTrackInfoScrollY(Audio29508 audio) {
		audio.trackInfoScrollY = 0;
	}

	static void clearPendingItem(Audio29508 audio) {
		audio.pendingTrackItem = null;
	}

	static void clearTrackInfoTask(Audio29508 audio) {
		audio.metadataTask = null;
	}



	/**
	 * Builds share text from the title, then the artist, album and year in parentheses joined by
	 * commas, then the URI if it is shareable, all wrapped by the listening_to string. Example:
	 * title Song, artist A, no album, year 1999 gives "Song (A, 1999)". A null item gives
	 * listening_to of empty text.
	 */
	private String getTrackDisplayText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0); 
				boolean hasAlbum = (album != null && album.length() > 0); 
				boolean hasYear = (year != null && year.length() > 0); 
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				// Without a title, the bare URI stands in, or empty text when the URI is null or
				// empty; artist, album and year are then ignored.
				text = item.getUri();
				if (text == null || text.length() <= 0) {
					text = "";
				} else {
					text = item.getUri();
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, the device is a phone; each failure shows a
	 * long toast. On success, SetRingtoneService gets the item, the playlist folder and the type,
	 * and replies by broadcast.
	 */
	private void setTrackAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, sending the parameter as the maximum age
	 * in milliseconds; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * Audio29508$PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long minimumAge) {
		Intent intent = new Intent("nl.welnofen.singers.Audio29508.PlaylistManager.action.LOAD", null, this,
				Audio29508_PlaylistManager.class);
		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME",
				"Audio29508_playlist.json");
		intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position saved by saveListPosition. The listView argument only gates the work;
	 * scrolling uses getListView.
	 */
	void updateTrackList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
						this, playlist, nl.welnofen.singers.R.layout.audio_list_row_audio29508));
			} else {
				PlaylistAdapter audioAdapter = (PlaylistAdapter) getListAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}

			// Same activity-private preferences and keys that saveListPosition writes; with
			// nothing saved, the first row goes to the top.
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				int index = sharedPreferences.getInt("listIndex", 0);
				int top = sharedPreferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Starts track 0 when the service is waiting to start or is active on another
			// playlist; the flag is cleared after one check, whether or not playback starts.
			if (needsListRefresh && playlist != null && audioService != null) {
				boolean matchesPlayingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStartPending()
						|| (audioService.isActive() && !matchesPlayingPlaylist)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * TrackMetadata.empty() is compared by reference, so only null or that shared instance takes
	 * the plain branch. Example: item title "Station" with song title "X" gives "Station", two
	 * line separators, then "X". Artist, album and year are always cleared, so those dialog rows
	 * stay hidden. item must not be null.
	 */
	void fillTrackInfo(AudioItem item, TrackMetadata stats) {
		if (stats != null && stats != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + stats.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Five lines joined by the line separator: online or offline (any nonzero status
			// counts as online), current listeners with the limit, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(stats.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.getCurrentListeners()), Integer.valueOf(stats.getListenerLimit())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(stats.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the task and the pending item before posting, so a state saved afterwards no longer
	 * stores the item; ShowTrackInfoRunnable runs later on the handler's thread.
	 */
	void finishMetadataLoad(AudioItem item, TrackMetadata result) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new ShowTrackInfoRunnable(this, item, result));
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(nl.welnofen.singers.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator
							.setImageDrawable(getResources().getDrawable(nl.welnofen.singers.R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator
							.setImageDrawable(getResources().getDrawable(nl.welnofen.singers.R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator
							.setImageDrawable(getResources().getDrawable(nl.welnofen.singers.R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and to the service playlist. On shuffle, the
	 * service keeps the play order it already shares with the local list; if they differ, or there
	 * is no local playlist, the service shuffles on its own. The enum name is stored and read back
	 * with valueOf in getPlaylistMode.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist otherPlaylist = null;
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!otherPlaylist.deepEquals(playlist)) {
						otherPlaylist.shuffle();						
					}
				} else {
					otherPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"nl.welnofen.singers.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
					.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("PLAYLIST_MODE",
						playlistMode.name());
				sharedPreferencesEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(nl.welnofen.singers.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(nl.welnofen.singers.R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator
						.setImageDrawable(getResources().getDrawable(nl.welnofen.singers.R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator
						.setImageDrawable(getResources().getDrawable(nl.welnofen.singers.R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(nl.welnofen.singers.R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Repeat mode goes to the service itself and to the local playlist, then to the icon and the
	 * AudioActivity preferences, where getRepeatMode reads it back by name.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences sharedPreferences = getSharedPreferences(
				"nl.welnofen.singers.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
					.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("REPEAT_MODE",
						repeatMode.name());
				sharedPreferencesEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * When both buttons exist, exactly one is visible: pause shows only when the caller says
	 * playing and the service holds this playlist. Example: true while another playlist plays
	 * gives false, so play shows.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(nl.welnofen.singers.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(nl.welnofen.singers.R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null text counts as new.
	 */
	boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Needs the list adapter, since the item is read from it; without a service, only the playlist
	 * index moves. The service gets the playlist and is prepared before the start intent carries
	 * TRACK_INDEX, and if the service is not yet bound, the same intent is used to bind.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(
				trackIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar take the title from the
			// service again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the previous
	 * one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the service's
	 * current track selected when the playlist comes from the same source.
	 */
	void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service playlist fails sameAs but is the same playlist as the loaded
				// one, its track is carried over: its own index if that still points at its
				// current item, else that item's index in the loaded list, else the index of its
				// URI. Example: service index -1 with current item X at 5 in the loaded list sets
				// index 5. If the service holds another playlist, the method returns and the
				// service keeps it.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(serviceTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrackIndex = loadedPlaylist.indexOf(currentItem);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = loadedPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's own index.
					if (loadedPlaylist.isValidIndex(serviceTrackIndex)) {
						loadedPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The loaded playlist takes the service's current player state before it is handed
				// over.
				loadedPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.prepare();
		}
	}

	/**
	 * Names only the three RingtoneManager types the context menu uses; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(nl.welnofen.singers.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(nl.welnofen.singers.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(nl.welnofen.singers.R.string.alarm_sound);
                break;
                
            default:
            	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(nl.welnofen.singers.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	final void setCurrentTimeText(String timeString) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(nl.welnofen.singers.R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeString);
    	}
    }
	
	/**
	 * Builds a playlist with the same id, modes and owner as the non-expandable path in onCreate
	 * and stores it as the manager's current playlist. It then asks the manager to fill it from
	 * the four resource arrays and save it as Audio29508_playlist.json. The spinner stays until
	 * the PLAYLIST_EXPANDED or ERROR broadcast arrives; if build returns null, a toast shows and
	 * the list is redrawn with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"nl.welnofen.singers.Audio29508.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio29508_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(
				this).setId("Audio29508/playlist_272975_266178_29508").setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio29508_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra(
					"nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID",
					nl.welnofen.singers.R.array.Audio29508_track_files);
			intent.putExtra(
					"nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID",
					nl.welnofen.singers.R.array.Audio29508_track_titles);
			intent.putExtra(
					"nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					nl.welnofen.singers.R.array.Audio29508_track_descriptions);
			intent.putExtra(
					"nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					nl.welnofen.singers.R.array.Audio29508_track_types);
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME",
					"Audio29508_playlist.json");
			intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(
					this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateTrackList(getListView());
		}
	}
	
    /**
     * statusText is updated even when no title view exists, so the receiver checks and the saved
     * state see the latest text.
     */
    final void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(nl.welnofen.singers.R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }
	
	/**
	 * Reads the enum name stored by setRepeatMode, with OFF as the default. valueOf either returns
	 * a constant or throws, so the fallback chain below runs only if getSharedPreferences returns
	 * null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = RepeatMode.valueOf(sharedPreferences
					.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and setPlaylistMode as the
     * writer.
     */
    final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
    	SharedPreferences sharedPreferences = getSharedPreferences("nl.welnofen.singers.AudioActivity", Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
			playlistMode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    	}
    	if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and its pixel offset (0 when no row is laid out), which
	 * updateTrackList reads back, plus the playlist's player state and current index.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
					.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putInt("listIndex", index);
				sharedPreferencesEditor.putInt("listTop", top);
				if (playlist != null) {
					sharedPreferencesEditor.putString("playerState",
							playlist.getPlayerState().name());
					sharedPreferencesEditor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * False until both the service and the playlist exist, and whenever the service holds another
	 * playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Acts only once setCurrentTimeText has looked up currentTimeView; after stopping the ticker,
	 * the time view is made visible.
	 */
	void stopProgressTicker() {
		if (progressHelper != null && currentTimeView != null) {
			progressHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a device that reports PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Prefers what the service is playing: its now-playing text, unless that is the no-track
	 * string, plus a shareable URI. Otherwise getTrackDisplayText describes the playlist's current
	 * item, and empty text falls back to listening_to with the app name for listIndex.
	 */
	private Intent buildShareIntent()
	{
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			text = getTrackDisplayText(audioItem);
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, listIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
	
	/**
	 * If the menu item does not exist yet, only the flag is set, and onCreateOptionsMenu calls
	 * back here once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(nl.welnofen.singers.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Binds the cache service on the first call. Once it is bound, the cache-sync task runs again,
	 * which PlaylistServiceConnection also starts when the binding completes.
	 */
	final void tryStartCacheService() {
		if (!cacheServiceBound) {
			bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
					playlistServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			startCacheSyncTask();
		}
	}

	/**
	 * Cancels any running sync first, so one task at a time works for this activity; the activity
	 * is handed over through the audio field before execute.
	 */
	final void startCacheSyncTask() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask3();
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Clears both the spinner and the pending flag, so a menu built later does not show the
	 * spinner again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks up the seek bar on every call, because onStop drops it. The bar is disabled unless the
	 * service holds this playlist; with a track loaded, its maximum is the duration, and the
	 * listener and the buttons are refreshed on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(nl.welnofen.singers.R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getPosition();
					// A position of -1 resets the bar and the time text to 0:00; a duration of -1
					// likewise shows 0:00 as the total.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Only a playing service schedules seekBarUpdater, one second later; when
					// paused or stopped, the bar stays where it is.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The playlist goes to the manager through its static current playlist, not through the
	 * intent, so it is set before startService.
	 */
	final void savePlaylist() {
  		Intent saveIntent = new Intent(
				"nl.welnofen.singers.Audio29508.PlaylistManager.action.SAVE", null, this,
				Audio29508_PlaylistManager.class);
		saveIntent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME",
				"Audio29508_playlist.json");
		Audio29508_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	void startProgressTicker() {
		if (progressHelper != null) {
			progressHelper.start();
		}
	}

	/**
	 * Reads both modes from preferences, not from the playlist.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
	}
	
    @Override
    public void onBackPressed() {
    	ActivityLifecycleHelper.onBackPressed(this);
    	super.onBackPressed();
    }

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the playlist to the service and prepares it, then sends the playlist's
			// current index, or 0 when there is no playlist.
			if (viewId == nl.welnofen.singers.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"nl.welnofen.singers.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (viewId == nl.welnofen.singers.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == nl.welnofen.singers.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == nl.welnofen.singers.R.id.prev) {
				// When the service holds this playlist, the service moves to the previous track;
				// otherwise only the local cursor moves and the rows redraw, with nothing played.
				// Next works the same way.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == nl.welnofen.singers.R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {				
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == nl.welnofen.singers.R.id.indicator_shuffle_box) {
				// Shuffle toggles between two modes; any mode other than SEQUENTIAL counts as on.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));					
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == nl.welnofen.singers.R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Item ids carry the list positions set in onCreateContextMenu, and listOffset turns them into
	 * playlist indices; the group id selects the action. An id of -1 and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int trackIndex = item.getItemId();
		boolean active = true;
		if (trackIndex != -1) {
			trackIndex += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationAllowed) {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmAllowed) {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Shares the chosen track's description, falling back to the app name when the text is
			// empty.
			case 4:	// share
			{
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = getTrackDisplayText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, listIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Stores the item and opens the progress dialog; onPrepareDialog then starts the
			// matching loader.
			case 6:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Downloads a cacheable track that is not a live stream, with autoplay on; group 12
			// does the same with autoplay off. Without a bound cache service, the request goes out
			// as a start intent; other tracks are ignored.
			case 11:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13:
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}
			case 14:
			{
				playTrack(trackIndex);
				break;
			}
			case 15:
			{
				playTrack(trackIndex);
				break;
			}
			// Pause here, and stop in group 17, act only when the chosen track is the current one
			// in the playlist the service holds.
			case 16:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(trackIndex)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(trackIndex)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Resets saved progress to 0. For the current track of the playing playlist, the
			// service also seeks to 0; other tracks change only when the cache service is bound.
			// Rows redraw only after a change.
			case 18:
			{
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.prepare();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							changed = true;
						}
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the cached file, directly when the cache service is bound or through a
			// DELETE start intent otherwise.
			case 19:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.getUri());
						} else {
							Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.welnofen.singers.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				active = super.onContextItemSelected(item);
			}
		} else {
			active = super.onContextItemSelected(item);
		}
		return active;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ViewStub stub;
		ImageButton previousButton;
		ImageButton nextButton;
		ListView listView;
		View view;

		super.onCreate(savedInstanceState);
		this.setContentView(nl.welnofen.singers.R.layout.audio_list);

		// The controls are inflated into the stub with NO_ID, so the inflated root keeps its own
		// layout id; the title gets a fixed text color, and a parse failure leaves its default
		// color.
		stub = (ViewStub) findViewById(nl.welnofen.singers.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(nl.welnofen.singers.R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated != null) {
				TextView trackTitleView = (TextView) inflated
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(nl.welnofen.singers.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(nl.welnofen.singers.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		previousButton = (ImageButton) findViewById(nl.welnofen.singers.R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		nextButton = (ImageButton) findViewById(nl.welnofen.singers.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		view = findViewById(nl.welnofen.singers.R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		
		view = findViewById(nl.welnofen.singers.R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		
		// listIndex is resolved once per instance and feeds the theme, the action bar and the
		// fallback share text.
		if (listIndex == -1) {
			listIndex = ActionBarHelper.getThemeId((Context) this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configure(actionBar, false, homeAsUpPolicy.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, listIndex);
		}

		listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(nl.welnofen.singers.R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), nl.welnofen.singers.R.drawable.audio29508_background_image);
			}
		view = findViewById(nl.welnofen.singers.R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(0x7f333333);
		}

		// Restores the dialog, title and refresh state saved under the same keys in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
   	    needsListRefresh = false;
   	    // With the manager idle, the source is chosen here. An expandable playlist is loaded from
   	    // the saved file, with 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) as max age, or 0
   	    // while the info dialog is open or pending. Otherwise the playlist is built straight from
   	    // the resource arrays.
   	    if(!Audio29508_PlaylistManager.isLoadingOrExpanding(this)) {
   	    	playlistExpandable = Playlist.isExpandable(this, nl.welnofen.singers.R.array.Audio29508_track_types, nl.welnofen.singers.R.array.Audio29508_track_files);
   	    	if(playlistExpandable) {
   	    		needRefreshAction = true;
   	    		long minimumAge = (showingTrackInfo || pendingTrackItem != null) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistFile(minimumAge);
			} else {
				playlist = new PlaylistExpander(
						this).setId("Audio29508/playlist_272975_266178_29508").setTracks(this,
								nl.welnofen.singers.R.array.Audio29508_track_files, nl.welnofen.singers.R.array.Audio29508_track_titles,
								nl.welnofen.singers.R.array.Audio29508_track_descriptions, nl.welnofen.singers.R.array.Audio29508_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				updateTrackList(listView);
			}
   	    } else {
   	    	if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, nl.welnofen.singers.R.array.Audio29508_track_types, nl.welnofen.singers.R.array.Audio29508_track_files);
   	    	}
   	    	if (Audio29508_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
   	    }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Entries use the raw list position as item id, and onContextItemSelected adds listOffset
	 * again. Nothing is added for an invalid index, and the ringtone entry also needs a phone
	 * device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int trackIndex = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0,
						nl.welnofen.singers.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(nl.welnofen.singers.R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, info.position, 0,
						nl.welnofen.singers.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position, 0,
						nl.welnofen.singers.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, 0,
						nl.welnofen.singers.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, info.position, 0,
						nl.welnofen.singers.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(nl.welnofen.singers.R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(nl.welnofen.singers.R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(
					android.R.string.ok, new ClickFlagListener(this)).setOnCancelListener(new CancelFlagListener(this));
			dialog = builder.create();
			break;
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelLoadListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	
    /**
     * The share intent is built once, when the menu is made. The refresh item is kept only while
     * needRefreshAction holds, and a spinner pending in refreshInProgress is shown now that the
     * item exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
       return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * The audio service is unbound in onStop; here the metadata load is cancelled, the cache
	 * service is unbound and the background drawables are dropped.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

    	AudioService service = audioService; 
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		if (cacheServiceBound) {
			unbindService(playlistServiceConnection);
			cacheServiceBound = false;
		}

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view,
			int position, long id) {
		// Taps are mapped through listOffset, and a negative result is ignored.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		
        switch (item.getItemId()) {
			// Refresh stores the list position first, so the rebuilt list can return to it through
			// updateTrackList.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				break;
			// Shuffle items report unhandled, so ActionBarHelper and the superclass also see them
			// after the mode changes.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
			{
				Intent intent = buildShareIntent();
				startActivity(intent);
				break;
			}
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService _service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				processed = false;
        }
        // Unhandled items go to ActionBarHelper first, then to the superclass.
        return processed || 
        		ActionBarHelper.handleOptionsItem(this, item) || 
        		super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The list position is saved on every pause, so updateTrackList can restore it later.
		saveListPosition();
		resumingFromRetain = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Runs only while showingTrackInfo is set. Each section shows its heading, line and
			// text only for non-empty text, and a missing title shows the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				int visibility = View.GONE;
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					visibility = View.VISIBLE;
					if (artistHeading != null) {
						artistHeading.setVisibility(visibility);
					}
					if (artistLine != null) {
						artistLine.setVisibility(visibility);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (artistHeading != null) {
						artistHeading.setVisibility(visibility);
					}
					if (artistLine != null) {
						artistLine.setVisibility(visibility);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(visibility);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					visibility = View.VISIBLE;
					if (albumHeading != null) {
						albumHeading.setVisibility(visibility);
					}
					if (albumLine != null) {
						albumLine.setVisibility(visibility);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (albumHeading != null) {
						albumHeading.setVisibility(visibility);
					}
					if (albumLine != null) {
						albumLine.setVisibility(visibility);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(visibility);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					visibility = View.VISIBLE;
					if (yearHeading != null) {
						yearHeading.setVisibility(visibility);
					}
					if (yearLine != null) {
						yearLine.setVisibility(visibility);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (yearHeading != null) {
						yearHeading.setVisibility(visibility);
					}
					if (yearLine != null) {
						yearLine.setVisibility(visibility);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(visibility);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					visibility = View.VISIBLE;
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(visibility);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(visibility);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(visibility);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(visibility);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(visibility);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					visibility = View.VISIBLE;
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(visibility);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(visibility);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(visibility);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view's queue, so the saved offset is applied
							// after this method returns.
							scrollView.post(new ScrollToPositionTask(this, scrollView));
						}
					}
				} else {
					visibility = View.GONE;
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(visibility);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(visibility);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(visibility);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// A live stream is queried by URI only when the URI differs from lastBadHtml;
				// otherwise empty metadata is delivered at once through finishMetadataLoad.
				if (audioItem.getSource().isLiveStream()) {
					if (hasNewHtml(audioItem.getUri())) {
						pendingTrackItem = audioItem;
						ItemLoadListener itemDataCallback = new ItemLoadListener(this, audioItem);
						RingtoneLoader taskInfoLoader = new RingtoneLoader(itemDataCallback);
						metadataTask = taskInfoLoader;
						taskInfoLoader.execute(new String[]{audioItem.getUri()});
					} else {
						finishMetadataLoad(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoCallback2 trackInfoCallback = new TrackInfoCallback2(this, audioItem);
					// Needs a playlist for its folder. The asset path gets the folder prefix when
					// the folder is non-empty: folder music with URI a.mp3 gives music/a.mp3. An
					// IOException clears the task and the pending item and posts TrackLoadedTask.
					if (audioItem.isAsset()) {
						MetadataLoader audioInfoLoader = new MetadataLoader(trackInfoCallback);
						metadataTask = audioInfoLoader;
						try {
							String trackPath = audioItem.getUri();
							String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder)) {
								trackPath = folder + "/" + trackPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(trackPath);
							audioInfoLoader.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackLoadedTask(this, audioItem));
							}
						}
					} else {
						// Other tracks that are not live streams are read by StreamInfoLoader from
						// their URI.
						StreamInfoLoader audioStreamInfoLoader = new StreamInfoLoader(trackInfoCallback);
						metadataTask = audioStreamInfoLoader;
						audioStreamInfoLoader.execute(new String[]{audioItem.getUri()});
					}
				}
			} else {
				// With no pending item, TrackInfoErrorTask2 is posted instead of starting a load.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask2(this));
				}
			}
			break;
		}
		}
	}
	
    /**
     * Checks the shuffle and repeat submenu items that match the modes stored in preferences; an
     * unknown repeat mode checks the off item.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenuItem != null) {
    		SubMenu subMenu = shuffleMenuItem.getSubMenu();
    		if (subMenu != null) {
    			MenuItem item = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatMenuItem != null) {
    		SubMenu subMenu = repeatMenuItem.getSubMenu();
    		if (subMenu != null) {
    			int itemId = 0;
    			RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode) {
	    			case OFF:
	    				itemId = R.id.repeat_mode_off;
	    				break;
	    			case ONE_TRACK:
	    				itemId = R.id.repeat_mode_single;
	    				break;
	    			case ALL_TRACKS:
	    				itemId = R.id.repeat_mode_all;
	    				break;
	    			default:
	    				itemId = R.id.repeat_mode_off;
	    				break;
    			}
    			MenuItem item = subMenu.findItem(itemId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Only expandable playlists reload: EXPANDED status expands again, SAVED loads the file with a
	 * one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio29508_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and cleared, so later resumes leave the list where it is.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a restart for a configuration change; onPause clears it.
		resumingFromRetain = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * The keys mirror the reads in onCreate. The dialog scroll offset is taken from the live view
	 * only while the info dialog shows, and refreshInProgress is stored as
	 * StartProgressWhenActionReady.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// The pending item is stored only when set, so onCreate otherwise reads null.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
    @Override
    protected void onStart() {
    	super.onStart();       
    	ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), listIndex);
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds only once per start; each receiver is registered only when its field is null,
		// matching the unregister-and-null pairs in onStop.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("nl.welnofen.singers.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
			filter.addAction("nl.welnofen.singers.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio29508$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
			filter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio29508$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio29508$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the bar at once; with no service bound yet, it is only disabled.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio29508_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped, so the next updateSeekBar and setTrackTitle look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		ActivityLifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService _audioService = audioService;
	}
	
	/**
	 * Both connections are created with the activity, before onCreate, so the binding in onStart,
	 * playTrack and tryStartCacheService can use them.
	 */
	private ServiceConnection audioServiceConnection =
				new AudioServiceConnection3(this);

	private ServiceConnection playlistServiceConnection = 
			new PlaylistServiceConnection(this);
	
	/**
	 * Started on Paused and stopped on Preparing, Stopped and Playing by
	 * Audio29508$AudioServiceReceiver.
	 */
	ProgressTicker progressHelper =
			new ProgressTicker(new BlinkRunnable6(this));

	/**
	 * Posted by updateSeekBar one second later while the service is playing.
	 */
	Runnable seekBarUpdater = new PlaybackProgressUpdater(this);
}
