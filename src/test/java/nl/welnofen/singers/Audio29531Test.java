/*
 * Checks each job of the Audio29531 screen, whose rows come from its own arrays rather than from
 * an expanded feed, so no network is needed to open it. Tests that need the server for the url
 * track or the live stream start it themselves through the host. Each test works on the screen
 * opened in openFromTheLauncher, with the player and cache services bound, and checks the service,
 * the views and the fields that the screen keeps for its track info dialog.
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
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
 * The jobs of the Audio29531 screen, opened from the launcher, with the real AudioService and
 * AudioCacheService behind it and, for the track info of its url track and live stream, the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29531Test extends ScreenTestBase<Audio29531> {
	/**
	 * The uri of row 2, "Night Office", which is a track fetched by url rather than a bundled
	 * asset.
	 */
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-e5.wav";

	@Before
	public void openFromTheLauncher() {
		// No server here: opening this screen needs none, and only the track info tests start one.
		host = new AndroidHost();
		open(Audio29531.class);
	}

	@Test
	public void listsItsTracksFromItsArraysWithBothServicesBound() {
		ListAdapter rows = screen.getListView().getAdapter();
		// Four rows: row 0 "Matins", row 1 "Evensong", row 2 the url track and row 3 the live
		// stream.
		assertEquals(4, rows.getCount());
		assertEquals("Matins", ((AudioItem) rows.getItem(0)).getTitle());
		assertEquals(URL_TRACK, ((AudioItem) rows.getItem(2)).getUri());
		assertSame(service(), screen.audioService);
		assertSame(service().getPlaylist(), screen.playlist);
		assertSame(cacheService(), screen.audioCacheService);
		// Not expandable: nothing is asked of the manager.
		assertEquals(PlaylistStatus.UNKNOWN, Audio29531_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aTappedRowPlaysAndPauseMakesTheTimeBlink() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Evensong", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		host.run(500);
		// A paused player must toggle the time's visibility within 500 ms of host time.
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		// After play resumes, 1200 ms later the time is visible again, so the blinking has
		// stopped.
		host.run(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void prevAndNextMoveThePlayerOrTheCursorAndStopClearsTheTitle() {
		tap(1);
		// next from "Evensong" plays "Night Office"; prev goes back and is checked against the
		// service.
		click(R.id.next);
		assertEquals("Night Office", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Evensong", service().getNowPlayingText());

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

		// While the player holds another list only this list's cursor moves.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());
	}

	@Test
	public void theSeekBarFollowsAndSeeksThePlayer() {
		tap(0);
		// 1500 ms of playback lets the bar enable and learn the total, "0:01".
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		// The listener is called directly, as a user drag would; position 600 then reads "0:00".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatReachThePlayerAndAreKept() {
		// Tapping first makes the service hold this list, so the shuffle set on the indicator
		// reaches it.
		tap(0);
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		// A newly built screen reads ONE_TRACK back from the preferences when it starts.
		Audio29531 reopened = Robolectric.buildActivity(Audio29531.class).setup().get();
		assertEquals(RepeatMode.ONE_TRACK, reopened.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoOfTheAssetTheUrlTrackAndTheLiveStream() throws Exception {
		host.withStandInServer();
		// The host's retriever: tags for any bundled asset and for the url track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cantors");
		// The url track's tags are keyed by its uri.
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1962");

		contextItem(0, 6);
		assertEquals("Cantors", dialogText(R.id.artist_text));
		assertEquals("A morning chant, bundled", dialogText(R.id.description_text));
		// Closes the dialog and waits until showingTrackInfo is false.
		closeTrackInfo(() -> screen.showingTrackInfo);

		contextItem(2, 6);
		assertTrue(screen.showingTrackInfo);
		assertEquals("1962", screen.trackInfoYear);
		// Cancelling the dialog also clears showingTrackInfo once the host runs.
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		assertFalse(screen.showingTrackInfo);

		contextItem(3, 6);
		// The live stream's title is the station name, a blank line, then text from the server;
		// its status starts with the online text.
		assertTrue(screen.trackInfoTitle, screen.trackInfoTitle.startsWith("Choir Radio\n\ntone-"));
		assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
		// After the live row's info is shown, neither a pending item nor a task is left.
		assertNull(screen.pendingItem);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void aStationWhoseStatusCantBeReadIsNotAskedAgain() throws Exception {
		// The server is started and then stopped, so the station can't be reached.
		host.withStandInServer().stopStandInServer();
		contextItem(3, 6);
		assertEquals("Choir Radio", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
		// A failed read leaves the status empty and keeps the station's url in lastBadHtml.
		assertEquals("http://localhost:8089/live", screen.lastBadHtml);

		// With the server back up, the remembered station still isn't asked, so the status stays
		// empty.
		host.withStandInServer();
		contextItem(3, 6);
		assertEquals("Choir Radio", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
	}

	@Test
	public void ringtoneNotificationAndAlarmAreSetAndRefusedWhereTheyCannotBe() {
		// The same directory serves as both the storage and the public directory, mounted, and the
		// phone type is set to GSM before any sound is set.
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

		// Groups 1, 2 and 3 set the ringtone, notification and alarm from the asset rows 0, 1 and
		// 0.
		contextItem(0, 1);
		contextItem(1, 2);
		contextItem(0, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// The live stream is refused with a toast naming the alarm sound.
		contextItem(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Once storage is removed, even an asset row is refused, this time with the no-storage
		// toast naming the notification sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(1, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackAndShareWhatIsPlaying() {
		contextItem(0, 4);
		// A row shared from its context menu gives only its title; the share menu on the url track
		// adds a space and its url.
		assertEquals(screen.getString(R.string.listening_to, "Matins"), sharedText());

		tap(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Night Office") + " " + URL_TRACK, sharedText());
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		shadowOf(screen).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerTheTitleAndTheTrackInfo() {
		tap(2);
		// Row 2 plays while row 1's info is open; after the rotation both the playback and that
		// info's description come back.
		contextItem(1, 6);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Night Office", text(R.id.track_title));
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(screen.showingTrackInfo);
		assertEquals("An evening chant, bundled", screen.trackInfoDescription);
	}

	@Test
	public void backFromTheBackgroundTheCacheSyncTaskMarksThePlayingTrack() {
		tap(2);
		// restart() is on the path back from the background; after it the player binds again and
		// host.run lets the sync task run.
		controller.pause().stop();
		controller.restart().start().resume();
		host.run();
		AudioCacheService cache = cacheService();
		assertSame(cache, screen.audioCacheService);
		// The playing url track is marked STREAMING, and the bundled row 0, which never played,
		// stays NONE.
		assertEquals(CacheState.STREAMING, cache.getStatus(URL_TRACK));
		assertEquals(CacheState.NONE, cache.getStatus(screen.playlist.getItemUri(0)));

		controller.pause().stop().destroy();
		// Destroying the screen unbinds the cache service and clears the flag.
		assertFalse(screen.cacheServiceBound);
	}
}
