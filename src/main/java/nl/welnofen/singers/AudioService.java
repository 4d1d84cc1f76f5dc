/*
 * Runs one MediaPlayer for the whole app and steers it with a small state machine of Stopped,
 * Preparing, Playing and Paused. Commands arrive through onStartCommand, which moves the
 * playlist's index and calls play or load. load resets the player, sets a data source and prepares
 * asynchronously, and onPrepared starts playback only if the state is still Preparing. Every state
 * change goes through setState, which copies it into the playlist and broadcasts it. When a track
 * ends, the playlist is asked for the next one; on an error, the player stops and a message is
 * broadcast.
 */
package nl.welnofen.singers;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player that every screen shares. A screen binds with the START action, hands over its
 * Playlist and sends commands as started intents with the actions that getPlayAction and the other
 * getters return. Each change goes out as a broadcast in category DEFAULT. A track plays through
 * MediaPlayer: an asset from the playlist's folder, a url or live track from its address. Repeat
 * mode and play order are the playlist's.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener {

	/**
	 * The action strings are private; screens get them from the get...Action methods.
	 */
	private static final String ACTION_PLAY = "nl.welnofen.singers.audio.action.PLAY";
	private static final String ACTION_PAUSE = "nl.welnofen.singers.audio.action.PAUSE";
	private static final String ACTION_STOP = "nl.welnofen.singers.audio.action.STOP";
	private static final String ACTION_NEXT = "nl.welnofen.singers.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "nl.welnofen.singers.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "nl.welnofen.singers.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "nl.welnofen.singers.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "nl.welnofen.singers.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "nl.welnofen.singers.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "nl.welnofen.singers.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "nl.welnofen.singers.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "nl.welnofen.singers.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "nl.welnofen.singers.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "nl.welnofen.singers.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "nl.welnofen.singers.broadcast.ERROR";

	/**
	 * Created on the first load and reused after reset for every later track; released only in
	 * onDestroy.
	 */
	private MediaPlayer player;
	private Playlist playlist;
	/** The track in the player, null before the first one. */
	private AudioItem currentItem;
	/**
	 * Only setState assigns this, so the playlist and the broadcasts always agree with it.
	 */
	private PlayerState state = PlayerState.Stopped;
	/** True once the player has prepared the current track, until it stops. */
	private boolean prepared;
	/**
	 * Read only by isStartPending; the service never starts playing on its own because of it.
	 */
	private boolean autoResume;
	/** The PLAYER_TYPE the screens send; it goes back with every state change. */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		// When the binding intent has no PLAYER_TYPE, the last value is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			if (playlist != null) {
				// Without a TRACK_INDEX extra, the playlist's current index is used, which resumes
				// a paused track instead of reloading it.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// Passes MANUAL here, while onCompletion passes COMPLETED. When next returns false,
			// nothing changes and the current track goes on.
			if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
				load();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				load();
			}
		}
		// Playback does not resume by itself if the system kills the service, and no restart
		// delivers a null intent here.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// Release frees the native player; setting the field to null keeps later code from
			// using the freed object.
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The playlist that play, next, previous and the end of a track move through. A track that is
	 * playing goes on.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Settles the playlist just handed over: it takes the player's state, which the service keeps
	 * up to date in it from then on.
	 */
	public void prepare() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	/**
	 * True asks for an automatic start, which isStartPending reports to a screen so that it plays
	 * its first track. A screen switches it off before each command of its user.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * True while an automatic start is asked for and nothing plays yet.
	 */
	public boolean isStartPending() {
		return autoResume && state == PlayerState.Stopped;
	}

	/**
	 * True while the player holds a track: preparing, playing or paused.
	 */
	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True when the current track plays from a network address rather than from the app.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/**
	 * True when a track is prepared, so that its duration, position and title are known.
	 */
	public boolean hasTrack() {
		return prepared;
	}

	/**
	 * The position in the current track in milliseconds, -1 when no track is prepared.
	 */
	public int getPosition() {
		// prepared is true only after onPrepared, by which time player exists, so a null player is
		// never asked.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * The length of the current track in milliseconds, -1 when no track is prepared or the player
	 * knows none (a live stream).
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * Moves within the prepared track; POSITION_CHANGED follows when the player is there.
	 */
	public void seekTo(int position) {
		if (prepared) {
			// A seek asked for before preparing ends is dropped, not queued.
			player.seekTo(position);
		}
	}

	/**
	 * The title of the current track, "" before the first one.
	 */
	public String getNowPlayingText() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	/**
	 * Plays the track at index (the first one when the index is outside the list). The track
	 * already in the player goes on, from where it was paused.
	 */
	private void play(int index) {
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		// Reloads when nothing is loaded or the chosen track differs from the one in the player.
		// The same track while Playing or Preparing passes through with no effect.
		if (state == PlayerState.Stopped || !AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
			load();
		} else if (state == PlayerState.Paused) {
			if (prepared) {
				player.start();
				setState(PlayerState.Playing);
			} else {
				// Paused before preparing finished: going back to Preparing lets onPrepared start
				// the track when it is ready.
				setState(PlayerState.Preparing);
			}
		}
	}

	/**
	 * Loads the playlist's current track into the player and starts preparing it; onPrepared
	 * starts it.
	 */
	private void load() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnSeekCompleteListener(this);
		} else {
			// reset puts a used player back in its idle state, so a new data source can be set on
			// it.
			player.reset();
		}
		// Cleared first, so getPosition, getDuration and seekTo ignore the old track while the new
		// one prepares.
		prepared = false;
		currentItem = item;
		// Screens hear TRACK_CHANGED before the Preparing state and the new title.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlayerState.Preparing);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, item.getTitle()));
		try {
			if (item.isAsset()) {
				String folder = playlist.getFolder();
				AssetFileDescriptor file = getAssets().openFd(
						folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri());
				try {
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				} finally {
					// The descriptor is closed in finally, even when setDataSource throws.
					file.close();
				}
			} else {
				player.setDataSource(item.getUri());
			}
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failure to open or set the source ends the same way as a player error reported
			// through onError.
			fail();
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			// onPrepared then leaves the track paused at its start.
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		if (player != null) {
			// reset, not release, so the same player object serves the next load.
			player.reset();
		}
		prepared = false;
		setState(PlayerState.Stopped);
		// stopSelf ends only the started state; while a screen is still bound, the service stays
		// alive.
		stopSelf();
	}

	/**
	 * Stops, then tells why; in that order, so that a screen's title keeps the message.
	 */
	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST_ERROR)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, currentItem.getTitle())));
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries DEFAULT, so receivers that filter on that category get it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set even when the track stays paused, so that a later play can resume it with start
		// instead of loading it again.
		prepared = true;
		// If pause came first, the state is Paused and the track waits at its start.
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * The playlist says what comes next (repeat mode and play order); at its end the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// True means the playlist moved to another track, which load then prepares; false ends
		// playback.
		if (playlist != null && playlist.next(AdvanceReason.COMPLETED)) {
			load();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Reports the position the player reads after the seek rather than echoing the requested
		// one.
		broadcast(new Intent(BROADCAST_POSITION_CHANGED)
				.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}
}
