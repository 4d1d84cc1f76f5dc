/*
 * Drives the Audio29487 screen under Robolectric through the inherited helpers and checks the
 * AudioService, the AudioCacheService and the views after each action. The host starts without a
 * server, so the url track and live stream answer only in tests that start one themselves. Host
 * time only advances inside host.run, so checks on timers, the seek bar, status reads and the
 * cache sync task follow such a call. The rows are two bundled tracks, the url track Far Chant,
 * and the live stream.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.widget.ListView;
import android.widget.SeekBar;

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

import java.nio.file.Path;

/**
 * The jobs of the Audio29487 screen, opened from the launcher, with the real AudioService,
 * AudioCacheService and SetRingtoneService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29487Test extends ScreenTestBase<Audio29487> {
	/**
	 * Row 2's address; the cache and share checks key on this exact string.
	 */
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-e5.wav";
	/**
	 * Row 3's address, which the live row's track info shows as its description.
	 */
	private static final String LIVE_TRACK = "http://localhost:8089/live";

	@Before
	public void openFromTheLauncher() {
		// No server here; the live-stream tests call withStandInServer themselves.
		host = new AndroidHost();
		open(Audio29487.class);
	}

	@Test
	public void listsItsTracksAndEveryStartSyncsTheCache() {
		ListView list = screen.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Morning Psalm", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
		// The screen holds the same service objects the host runs, not copies.
		assertSame(service(), screen.audioService);
		AudioCacheService cache = cacheService();
		assertSame(cache, screen.cacheService);

		// The sync task stops a track marked as playing that the player does not play, and marks
		// the one it plays, a bundled one here.
		tap(0);
		// URL_TRACK is marked PLAYING by hand while the player plays row 0, which gives the sync
		// task a wrong mark to correct.
		cache.setStatus(URL_TRACK, CacheState.PLAYING);
		// One full background and foreground cycle runs the sync task, and host.run lets it
		// finish.
		controller.pause().stop().restart().start().resume();
		host.run();
		assertEquals(CacheState.STOPPED, cache.getStatus(URL_TRACK));
		// A bundled track is keyed in the cache by its file name, not by a URL.
		assertEquals(CacheState.PLAYING, cache.getStatus("morning.wav"));
	}

	@Test
	public void aTappedRowPlaysAndItsTitleShows() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Evening Carol", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseAndTheTimeBlinkingWhilePaused() {
		// Play with no row tapped starts row 0.
		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Morning Psalm", text(R.id.track_title));

		host.run(300);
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
		assertEquals(PlayerState.Playing, service().getState());
		host.run(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextAndPrevMoveTheCursorWhileThePlayerHoldsAnotherList() {
		// The service is handed a different playlist, so next and prev only move this screen's
		// cursor and the player stays stopped.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(0, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());

		// Play then starts this list again, from row 0, and next and prev drive the player once
		// more.
		click(R.id.play);
		assertEquals("Morning Psalm", service().getNowPlayingText());
		click(R.id.next);
		assertEquals("Evening Carol", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Morning Psalm", text(R.id.track_title));
	}

	@Test
	public void stopFromTheMenuClearsTheTitleAndTheBar() {
		click(R.id.play);
		// Stop from the menu resets the title to an empty string and the seek bar to 0.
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
		// Progress 600 of a 1000 max lands the service at 600 ms, which reads 0:00 because it is
		// under a second.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusAreKept() {
		// The indicator sets shuffle on the service and shows a toast; the menu entry turns it off
		// on the screen's playlist.
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		// Two clicks from the starting mode reach ALL_TRACKS; the menu then switches to a single
		// track.
		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());

		// A new screen built afterwards reads ONE_TRACK, so the mode outlives the screen that set
		// it.
		Audio29487 reopened = Robolectric.buildActivity(Audio29487.class).setup().get();
		assertEquals(RepeatMode.ONE_TRACK, reopened.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTagsAndAddressUntilClosed() {
		// Every bundled file descriptor reads as the one source "asset", so the artist tag applies
		// to any bundled row.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abbey Choir");

		contextItem(0, 6);
		assertEquals("Morning Psalm", dialogText(R.id.title_text));
		assertEquals("Abbey Choir", dialogText(R.id.artist_text));
		// For a bundled row, the description is its file name.
		assertEquals("morning.wav", dialogText(R.id.description_text));
		closeTrackInfo(() -> screen.infoDialogShown);
	}

	@Test
	public void trackInfoOfTheUrlTrackShowsItsGenre() {
		// Only a genre is registered, so the title falls back to the row title, Far Chant. The
		// genre fills the year field, whose heading switches to the genre label, and no artist is
		// shown.
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_GENRE, "Chant");

		contextItem(2, 6);
		assertEquals("Far Chant", dialogText(R.id.title_text));
		assertEquals("Chant", dialogText(R.id.year_text));
		assertEquals(screen.getString(R.string.track_info_genre), dialogText(R.id.year_heading));
		assertNull(dialogText(R.id.artist_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsServersStatus() throws Exception {
		// The server is started inside the test, after the screen opened without it.
		host.withStandInServer();
		contextItem(3, 6);
		String title = dialogText(R.id.title_text);
		// The title is the station name, a blank line, then the tone file the server reports as
		// playing.
		assertTrue(title, title.matches("Singers Live\\n\\ntone-\\w+\\.wav"));
		String status = dialogText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals(LIVE_TRACK, dialogText(R.id.description_text));
	}

	@Test
	public void aStationWhoseStatusCantBeReadIsNotAskedAgain() throws Exception {
		// Started then stopped at once, so reading the live status fails.
		host.withStandInServer().stopStandInServer();
		contextItem(3, 6);
		// The failed address is kept in retryTag, and no status is shown.
		assertEquals(LIVE_TRACK, screen.retryTag);
		assertNull(dialogText(R.id.shoutcast_text));
		closeTrackInfo(() -> screen.infoDialogShown);

		// With the server back, a second open shows the station name alone and still no status,
		// because the address in retryTag is not asked again.
		host.withStandInServer();
		contextItem(3, 6);
		assertEquals("Singers Live", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setsANotificationSoundAndRefusesTheLiveStream() {
		// Storage points at a mounted temp folder and the phone is GSM, so setting a sound can
		// succeed.
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

		// Row 0 becomes the notification sound.
		contextItem(0, 2);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		contextItem(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// The refused live stream leaves no default alarm behind.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesARowAndWhatIsPlaying() {
		// Sharing a row starts an ACTION_SEND activity whose text has the url track's title and
		// address. A playing bundled track is shared by its title alone.
		contextItem(2, 4);
		Intent row = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, row.getAction());
		assertEquals("Listening to Far Chant " + URL_TRACK, row.getStringExtra(Intent.EXTRA_TEXT));

		tap(0);
		menu(R.id.share);
		assertEquals("Listening to Morning Psalm", sharedText());
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		// Nothing has played since opening, so go-to-current-track only shows a toast.
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerTheTitleAndTheTrackInfo() {
		tap(2);
		contextItem(1, 6);
		// recreate yields a new activity, so screen is reassigned and host.run lets it bind and
		// restore.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Far Chant", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(screen.infoDialogShown);
		// The info dialog opened for row 1 still shows Evening Carol after the rotation, while row
		// 2 keeps playing.
		assertEquals("Evening Carol", dialogText(R.id.title_text));
	}
}
