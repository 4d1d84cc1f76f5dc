/*
 * Drives the Audio29503 screen under Robolectric through the inherited helpers and checks the
 * AudioService, the AudioCacheService and the views after each tap, click or menu pick. The server
 * is running before the screen opens, so the live row's status can be read until a test stops it.
 * Track info is gathered by trackInfo, which opens the dialog for a row, records each non-null
 * field and closes the dialog again so the next call starts clean. Host time only advances inside
 * host.run, so timers, the seek bar and the cache sync task are checked after such a call. The
 * last test follows the screen to destroy to see its bindings released.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The jobs of the Audio29503 screen, opened from the launcher, with the real AudioService and
 * AudioCacheService behind it. Its playlist is built from its arrays: Psalm and Carol (assets),
 * Far Bells (url), Hall Radio (live).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29503Test extends ScreenTestBase<Audio29503> {
	/**
	 * Row 2's address; the tag, share and cache checks key on this exact string.
	 */
	private static final String FAR_BELLS = "http://localhost:8089/audio/tone-e5.wav";

	@Before
	public void openFromTheLauncher() throws IOException {
		host = new AndroidHost().withStandInServer();
		open(Audio29503.class);
	}

	/**
	 * The shown texts of the track info dialog, which is then closed.
	 */
	private String trackInfo(int row) {
		// Entry 6 of the row's context menu opens the track info, read here as the latest dialog.
		contextItem(row, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		StringBuilder shown = new StringBuilder();
		// Fields are read in this fixed order, and each non-null one is followed by '|'. A dialog
		// showing only the title "Psalm tag" yields "Psalm tag|"; one showing nothing yields "".
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text }) {
			if (text(dialog, id) != null) {
				shown.append(text(dialog, id)).append('|');
			}
		}
		// Closing here means each call finds a fresh dialog as the latest one.
		closeTrackInfo(() -> screen.showingTrackInfo);
		return shown.toString();
	}

	@Test
	public void listsItsTracksFromItsArraysWithBothServicesBound() {
		assertEquals(4, screen.getListAdapter().getCount());
		assertEquals("Hall Radio", ((AudioItem) screen.getListAdapter().getItem(3)).getTitle());
		// Row 2 is the url track, and the playlist's folder is the screen's name.
		assertEquals(MusicSource.URL, ((AudioItem) screen.getListAdapter().getItem(2)).getSource());
		assertEquals("Audio29503", screen.playlist.getFolder());
		// Screen and service share one Playlist instance, and the cache field holds the very
		// service the host runs.
		assertSame(screen.playlist, service().getPlaylist());
		assertSame(host.service(AudioCacheService.class), screen.audioCacheService);
	}

	@Test
	public void aTappedRowPlaysAndItsTitleShows() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Carol", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseAndTheTimeBlinkingWhilePaused() {
		// Play with no row tapped starts row 0, Psalm.
		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Psalm", text(R.id.track_title));

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// While paused, 500 ms of host time must toggle the current time's visibility at least
		// once. After resuming, 1200 ms must leave it visible.
		host.run(500);
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		host.run(1200);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void prevAndNextPlayOrOnlyMoveTheCursor() {
		tap(1);
		// From Carol, next plays Far Bells and prev goes back to Carol.
		click(R.id.next);
		assertEquals("Far Bells", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Carol", text(R.id.track_title));

		// While the player holds another list, they only move this list's cursor.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		// The cursor was at 1 after prev, so next, next and prev take it to 2, 3 and 2, while the
		// service still reports Carol.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals("Carol", service().getNowPlayingText());
	}

	@Test
	public void stopFromTheMenuClearsTheTitleAndTheBar() {
		tap(0);
		// Stop from the menu resets the title to an empty string and the bar to 0.
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void theSeekBarShowsTheTimesAndSeeksOnlyWhenReleased() {
		tap(0);
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// The bar is set to 600 first so that it holds that value when released.
		bar.setProgress(600);
		listener.onProgressChanged(bar, 600, true);
		// onProgressChanged alone, even flagged as from the user, does not move the service. The
		// seek waits for onStopTrackingTouch, and host.run then lets it land at 600.
		assertFalse(service().getPosition() == 600);
		listener.onStopTrackingTouch(bar);
		host.run();
		assertEquals(600, service().getPosition());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusAreKept() {
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		// The second click reaches ALL_TRACKS and announces it in a toast.
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		// A new screen built after the single-repeat pick reads ONE_TRACK, so the mode is kept.
		Audio29503 reopened = Robolectric.buildActivity(Audio29503.class).setup().get();
		assertEquals(RepeatMode.ONE_TRACK, reopened.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoOfTheAssetsAndTheUrlTrackComesFromTheirTags() {
		// Every bundled descriptor reads as "bundled", so the title tag is seen by both assets.
		// The url track gets its artist and year by its address.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Psalm tag");
		ShadowMediaMetadataRetriever.addMetadata(FAR_BELLS, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Choir");
		ShadowMediaMetadataRetriever.addMetadata(FAR_BELLS, MediaMetadataRetriever.METADATA_KEY_YEAR, "1950");

		assertEquals("Psalm tag|", trackInfo(0));
		// Row 0 shows only its title tag. Row 2 has no title tag, so it shows the no-title text,
		// then artist and year, in the helper's order.
		assertEquals(screen.getString(R.string.track_has_no_title) + "|Bell Choir|1950|", trackInfo(2));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusAndAnUnreadableOneIsNotAskedAgain() throws IOException {
		// With the server up, the info starts with the station name, a blank line and the reported
		// tone file, and the status lists Online and a maximum of 5 listeners. Nothing is recorded
		// in lastBad7Html.
		String info = trackInfo(3);
		assertTrue(info, info.startsWith("Hall Radio\n\ntone-"));
		assertTrue(info, info.contains("Online\n") && info.contains("Maximum listeners: 5\n"));
		assertNull(screen.lastBad7Html);

		// Once the server is down, the info falls back to the name and "A live stream", and the
		// live address is kept in lastBad7Html.
		host.stopStandInServer();
		assertEquals("Hall Radio|A live stream|", trackInfo(3));
		assertEquals("http://localhost:8089/live", screen.lastBad7Html);
		// The station is up again, but it is not asked.
		host.withStandInServer();
		assertEquals("Hall Radio|A live stream|", trackInfo(3));
		// No loadTask is started for the address held in lastBad7Html.
		assertNull(screen.loadTask);
	}

	@Test
	public void ringtoneNotificationAndAlarmAreSetAndRefusedWhereTheyCantBe() {
		// Storage points at a mounted temp folder, so each set action below can succeed.
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Rows 0, 1 and 2 become ringtone, notification and alarm; unlike the live row, the url
		// track is accepted as an alarm.
		contextItem(0, 1);
		contextItem(1, 2);
		contextItem(2, 3);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}

		contextItem(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// With storage removed, setting a notification sound is refused with a toast that names
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(0, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
				screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// Without a phone there is no ringtone entry.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// contextItem(0, 1) must now fail with an AssertionError, which assertThrows expects.
		assertThrows(AssertionError.class, () -> contextItem(0, 1));
	}

	@Test
	public void aTrackAndWhatIsPlayingAreShared() {
		contextItem(2, 4);
		// Sharing a row starts an ACTION_SEND activity whose text has the url track's title and
		// address; a playing bundled track is shared by title alone.
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Far Bells " + FAR_BELLS, shared.getStringExtra(Intent.EXTRA_TEXT));

		tap(1);
		menu(R.id.share);
		assertEquals("Listening to Carol", sharedText());
	}

	@Test
	public void aboutShowsTheVersion() {
		menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));
	}

	@Test
	public void rotationKeepsThePlayerTheTrackTheTitleAndTheBlink() {
		tap(2);
		// Far Bells is paused before the recreate, and the new screen must keep both the track and
		// the blinking time.
		click(R.id.pause);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Far Bells", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		host.run(500);
		assertFalse("the time blinks", before == time.getVisibility());
	}

	@Test
	public void theCacheSyncTaskMarksThePlayingTrackAndTheCacheServiceIsLetGo() {
		// Taken from the host before anything plays, so the same object can be checked after the
		// background cycle.
		AudioCacheService cache = host.service(AudioCacheService.class);
		tap(2);
		controller.pause().stop();
		controller.restart().start().resume();
		host.run();
		assertEquals(CacheState.STREAMING, cache.getStatus(FAR_BELLS));
		// The row's second line follows the cache state, with "(streaming)" for STREAMING.
		View row = screen.getListAdapter().getView(2, null, screen.getListView());
		assertEquals("A track downloaded over HTTP (streaming)",
				((TextView) row.findViewById(android.R.id.text2)).getText());

		// Destroying the screen clears cacheServiceBound and leaves the app with no bound service
		// connections.
		controller.pause().stop().destroy();
		assertFalse(screen.cacheServiceBound);
		assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
	}
}
