/*
 * Drives the Audio29513 screen, whose seven-row playlist is expanded from the feed of the host's
 * server, saved, and reread when the server is gone. It checks the player, the cache service and
 * the views after each action. Rows 0 and 1 are Matins and Vespers, row 2 is the url track
 * Evensong and row 3 is the live Choir Radio. Context menu items are reached through contextItem
 * and contextItemSelected with a row and an item number: the shown pairs use 1 to 3 for the
 * sounds, 4 for sharing and 6 for track info.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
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

/**
 * The jobs of the Audio29513 screen, opened from the launcher, with the real services and its
 * playlist manager, which expands the feed of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29513Test extends ScreenTestBase<Audio29513> {
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-a4.wav";

	@Before
	public void openFromTheLauncher() throws Exception {
		// The server must be up before open, so the first expansion of the feed succeeds and is
		// saved.
		host = new AndroidHost().withStandInServer();
		open(Audio29513.class);
	}

	@Test
	public void itsPlaylistIsExpandedFromTheFeedSavedReusedWithinADayAndRefreshed() {
		// Two bundled tracks, the file, the live stream and the feed's three episodes.
		assertEquals(7, screen.getListAdapter().getCount());
		assertEquals("Matins", screen.playlist.getItem(0).getTitle());
		assertEquals(MusicSource.URL, screen.playlist.getItem(6).getSource());
		assertEquals(PlaylistStatus.SAVED, Audio29513_PlaylistManager.readStatus(screen));
		assertSame(service(), screen.audioService);
		assertSame(cacheService(), screen.audioCacheService);

		Playlist expanded = screen.playlist;
		menu(R.id.refresh);
		// Refresh replaces the Playlist object and keeps seven rows.
		assertNotSame(expanded, screen.playlist);
		assertEquals(7, screen.getListAdapter().getCount());

		controller.pause().stop().destroy();
		// Destroying the screen must unbind it from the player before the reopen below.
		assertFalse(screen.playerBound);
		// Without the server a new expansion would fail: the list comes from the saved copy.
		host.close();
		open(Audio29513.class);
		assertEquals(7, screen.getListAdapter().getCount());
		// Row 2 of the saved copy keeps the url track's exact address.
		assertEquals(URL_TRACK, screen.playlist.getItemUri(2));
	}

	@Test
	public void aTappedRowPlaysAndTheTimeBlinksWhilePaused() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Vespers", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		host.run(500);
		// The assert demands only that the paused time label toggled, not which state it ended in.
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		host.run(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void prevAndNextMoveTheCursorOrThePlayerAndStopClearsTheTitle() {
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		// While the player holds another list, the four moves only shift this list's cursor,
		// ending on row 1, and the player stays stopped.
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());

		// Play starts the cursor's row 1, Vespers. Next reaches Evensong and prev returns to
		// Vespers, now through the player.
		click(R.id.play);
		click(R.id.next);
		assertEquals("Evensong", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Vespers", service().getNowPlayingText());

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void theSeekBarShowsTheTimesAndSeeksThePlayer() {
		tap(0);
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		// As in Audio29508, one user progress callback seeks the player to 600 at once.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusReachThePlayerAndAreKept() {
		// A track plays first, so the modes can be read from the service as well as from the
		// playlist.
		tap(0);
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetAFileAndALiveStream() {
		// The host's retriever: tags for any bundled asset and for the url track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abbey Choir");
		// The url track has only a year tag, so its artist field below stays null.
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1950");

		contextItem(0, 6);
		assertEquals("Matins", dialogText(R.id.title_text));
		assertEquals("Abbey Choir", dialogText(R.id.artist_text));
		closeTrackInfo(() -> screen.showingTrackInfo);

		contextItem(2, 6);
		assertEquals("Evensong", dialogText(R.id.title_text));
		assertEquals("1950", dialogText(R.id.year_text));
		assertNull(dialogText(R.id.artist_text));
		screen.removeDialog(2);

		contextItem(3, 6);
		assertTrue(dialogText(R.id.title_text).startsWith("Choir Radio"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		// Once the live status shows, pendingItem and infoTask are both cleared.
		assertNull(screen.pendingItem);
		assertNull(screen.infoTask);
		closeTrackInfo(() -> screen.showingTrackInfo);
		contextItem(0, 6);
		// Row 0 now shows its description, so the dialog is refilled for each track.
		assertEquals("A bundled morning prayer", dialogText(R.id.description_text));
	}

	@Test
	public void ringtoneNotificationAndAlarmAreSetOrRefused() {
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Items 1, 2 and 3 on rows 0, 1 and 2 set the ringtone, notification and alarm; only
		// non-null defaults are checked.
		contextItem(0, 1);
		contextItem(1, 2);
		contextItem(2, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		contextItem(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Without a phone radio the menu offers no ringtone, and the screen refuses one.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// contextItemSelected reaches the screen without the menu, so the screen's own refusal
		// toast is what shows.
		contextItemSelected(1, 1);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the notification sound is refused with the no-storage toast naming
		// it.
		contextItem(1, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
				screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackAndWhatIsPlaying() {
		contextItem(0, 4);
		// A bundled track is shared with the listening_to text alone, while the playing url track
		// adds a space and its address.
		assertEquals(screen.getString(R.string.listening_to, "Matins"), sharedText());

		tap(2);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Evensong") + " " + URL_TRACK, sharedText());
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
	public void rotationKeepsThePlayerTheTitleAndTheTrackInfo() {
		tap(2);
		// Track info for the live row must survive recreate: the flag stays set and the title
		// still starts with the station.
		contextItem(3, 6);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Evensong", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(screen.showingTrackInfo);
		assertTrue(screen.trackInfoTitle.startsWith("Choir Radio"));
	}

	@Test
	public void rotationWhileABundledTracksTagsAreReadStillShowsItsInfo() throws Exception {
		contextItem(screen, 0, 6);
		// Unlike Audio29506, where the same rotation ends in a could-not-read toast, this screen
		// still shows Matins in the restored dialog.
		rotateRestoringDialog(3);
		assertEquals("Matins", dialogText(R.id.title_text));
	}

	@Test
	public void backOnTheScreenItsCacheSyncTaskGivesTheCacheThePlayersState() {
		tap(2);
		controller.pause().stop();
		host.run();
		// Evensong played from its URL before the screen left. On return, the sync task must mark
		// it STREAMING and leave the unplayed row 0 at NONE.
		controller.restart().start().resume();
		host.run();
		assertEquals(CacheState.STREAMING, screen.audioCacheService.getStatus(URL_TRACK));
		assertEquals(CacheState.NONE, screen.audioCacheService.getStatus(screen.playlist.getItemUri(0)));
	}
}
