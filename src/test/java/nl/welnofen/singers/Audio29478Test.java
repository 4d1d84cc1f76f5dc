/*
 * Tests drive the screen through the base-class helpers plus the local longPress, choose and
 * trackInfo helpers, which go through the real context menu and dialogs. Every test starts with
 * the test server running and the screen opened from the launcher, so the feed is already expanded
 * when a test body runs. broadcasts reads the playlist manager's progress from every broadcast the
 * application sent since the start or the last clearBroadcastIntents.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the Audio29478 screen, opened from the launcher, with the real services behind it,
 * its playlist manager expanding its feed, and the stand-in server for the feed and the network
 * tracks. The expanded list: Morning, Evening (assets), Song (url), Live, then the feed's three
 * tones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29478Test extends ScreenTestBase<Audio29478> {
	/**
	 * Prefix of the manager's broadcast actions; the suffix names the step, such as
	 * PLAYLIST_EXPANDED or PLAYLIST_LOADED.
	 */
	private static final String MANAGER = "nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.";
	/**
	 * URL of row 2, Song; it serves both as a tag key and in the shared text.
	 */
	private static final String SONG = "http://localhost:8089/audio/tone-e5.wav";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void openFromTheLauncher() throws Exception {
		host = new AndroidHost().withStandInServer();
		open(Audio29478.class);
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** Long-presses a row; returns the groups of the context menu that opens. */
	private List<Integer> longPress(int position) {
		ListView list = screen.getListView();
		// Selecting and running first brings the row into the laid-out children; getChildAt takes
		// an index among the visible children, which is why the first visible position is
		// subtracted.
		list.setSelection(position);
		host.run();
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		// The context menu shows as an AlertDialog whose list entries are the MenuItems, in menu
		// order.
		ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < entries.getCount(); i++) {
			groups.add(((MenuItem) entries.getItem(i)).getGroupId());
		}
		return groups;
	}

	/** Chooses the entry of the given group from a row's context menu. */
	private void choose(int position, int group) {
		// indexOf picks the first entry of the group, and the click goes to that entry's position
		// in the dialog's list.
		int entry = longPress(position).indexOf(group);
		assertTrue("an entry of group " + group, entry >= 0);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
		host.run();
	}

	@Test
	public void expandsItsFeedThroughItsManagerAndListsTheTracks() {
		ListAdapter rows = screen.getListView().getAdapter();
		// Seven rows: the screen's own four, then the feed's three tones, the first of them at row
		// 4.
		assertEquals(7, rows.getCount());
		assertEquals("Morning", ((AudioItem) rows.getItem(0)).getTitle());
		assertEquals("tone-a4", ((AudioItem) rows.getItem(4)).getTitle());
		assertTrue(broadcasts().contains(MANAGER + "PLAYLIST_EXPANDED"));
		// The expanded list has been saved, and the player holds the same list object the screen
		// shows.
		assertEquals(PlaylistStatus.SAVED, Audio29478_PlaylistManager.getStatus(screen));
		assertSame(service().getPlaylist(), screen.playlist);
	}

	@Test
	public void aSecondOpenWithinADayReusesTheSavedCopyAndRefreshExpandsAgain() {
		// The broadcasts are cleared between destroying and reopening, so only the second open's
		// actions are checked: it loads the saved copy and does not expand.
		controller.pause().stop().destroy();
		host.run();
		shadowOf(app).clearBroadcastIntents();
		open(Audio29478.class);
		assertEquals(7, screen.getListView().getAdapter().getCount());
		assertTrue(broadcasts().contains(MANAGER + "PLAYLIST_LOADED"));
		assertFalse(broadcasts().contains(MANAGER + "PLAYLIST_EXPANDED"));

		// Refresh expands again and yields the same seven rows.
		menu(R.id.refresh);
		assertTrue(broadcasts().contains(MANAGER + "PLAYLIST_EXPANDED"));
		assertEquals(7, screen.getListView().getAdapter().getCount());
	}

	@Test
	public void aTappedRowPlaysAndPauseMakesTheTimeBlink() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Evening", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Same timing as Audio29477Test: 300 ms playing, then 500 ms paused must change the
		// label's visibility.
		host.run(300);
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		host.run(500);
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		host.run(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextAndPrevGoThroughThePlayerOrMoveTheCursorWhileItHoldsAnotherList() {
		tap(1);
		// While the player holds this list, next and prev go through it, from row 1 to row 2 and
		// back.
		click(R.id.next);
		assertEquals("Song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Evening", service().getNowPlayingText());

		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		// Once the player holds another list, the screen's cursor moves from 1 to 2, then to 3,
		// then back to 2, while the player keeps Evening.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals("Evening", service().getNowPlayingText());
	}

	@Test
	public void stopFromTheMenuClearsTheTitleAndTheBar() {
		click(R.id.play);
		assertEquals("Morning", text(R.id.track_title));
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void theSeekBarFollowsAndSeeksThePlayer() {
		click(R.id.play);
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusAreKept() {
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, service().getPlaylist().getPlaylistMode());

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());

		// A full destroy and a new launcher open still read back ONE_TRACK.
		controller.pause().stop().destroy();
		host.run();
		open(Audio29478.class);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoOfItsAssetUrlAndLiveTracks() throws Exception {
		long morning;
		// The asset's start offset inside the package tells it apart from the other bundled file,
		// since the transform names each descriptor by its offset.
		try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio29478/morning.wav")) {
			morning = asset.getStartOffset();
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Only Morning gets an artist and only Song gets an album; as the GONE checks show, the
		// dialog hides a field that has no value.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + morning),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		Dialog info = trackInfo(0);
		assertEquals("Morning", text(info, R.id.title_text));
		assertEquals("Dawn Choir", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

		info = trackInfo(2);
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// The live row's status comes from the test server, and its title begins with the row's
		// name.
		info = trackInfo(3);
		assertTrue(text(info, R.id.title_text).startsWith("Live"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		// Row 0 is opened again after the live row to check that its description is its own.
		assertEquals("A bundled track", text(trackInfo(0), R.id.description_text));
	}

	/**
	 * Opens a row's track info, then closes it with OK and drops it for the next row's info.
	 */
	private Dialog trackInfo(int position) {
		// Group 6 is the track-info entry; the dialog must be showing and the flag set before it
		// is closed.
		choose(position, 6);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(screen.showingTrackInfo);
		closeTrackInfo(() -> screen.showingTrackInfo);
		return info;
	}

	@Test
	public void ringtoneNotificationAndAlarmFromTheContextMenu() {
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		// External storage points to a temporary folder and is mounted, so the sound writes have
		// somewhere to go.
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Groups 1, 2 and 3 set the ringtone, notification and alarm defaults, matching the types
		// array at group minus one.
		for (int group = 1; group <= 3; group++) {
			choose(1, group);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}

		// A live row can't become a sound: alarm group 3 on row 3 shows the
		// unable_to_set_live_stream toast.
		choose(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		// Without a phone, the ringtone entry, group 1, is left out of the menu.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(longPress(0).contains(1));
	}

	@Test
	public void shareATrackAndShareWhatIsPlaying() {
		// Group 4 shares a row, with the text Listening to, then the title, a space and the URL.
		choose(2, 4);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Song " + SONG, shared.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.share);
		// With nothing played yet, the menu share names the app; after row 0 plays, it names
		// Morning, without a URL.
		assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
		tap(0);
		menu(R.id.share);
		assertEquals("Listening to Morning", sharedText());
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerAndTheTitle() {
		// Row 1 stays current and playing through recreate, and the player still holds the
		// screen's list.
		tap(1);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Evening", text(R.id.track_title));
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void rotationWhileABundledTracksTagsAreReadStillShowsItsInfo() throws Exception {
		// Opens row 0's info and rotates while dialog 3 is restored; once the load completes, the
		// info still shows Morning.
		contextItem(screen, 0, 6);
		rotateRestoringDialog(3);
		assertEquals("Morning", dialogText(R.id.title_text));
	}

	@Test
	public void itsCacheServiceIsBoundAndAReconnectRunsTheCacheSyncTask() {
		AudioCacheService cache = cacheService();
		assertSame(cache, screen.cacheService);
		// A stale mark of a track that is not playing is set back by the sync task.
		cache.setItem(SONG, 100, CacheState.PLAYING);
		// A pause, stop, restart and resume cycle reconnects the services; running the posted work
		// then lets the sync task set the mark back to STOPPED.
		controller.pause().stop().restart().resume();
		host.run();
		assertEquals(CacheState.STOPPED, cache.getStatus(SONG));
	}
}
