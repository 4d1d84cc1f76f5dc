/*
 * Drives the Audio29528 screen under Robolectric from its launch. It taps rows and buttons and
 * picks menu and context items through the ScreenTestBase helpers, then checks views, AudioService
 * state, dialogs, toasts, intents and default sounds. Unlike the setup method, only the track-info
 * tests start the server. Those tests also check that the track-info loader is cleared and that a
 * station whose status could not be read is not fetched again. Context items are picked by row and
 * group, where groups 1 to 3 set ringtone, notification and alarm, 4 shares and 6 shows track
 * info. Most picks go through contextItem, and one goes through contextItemSelected.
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

/**
 * The jobs of the Audio29528 screen, opened from the launcher, with the real AudioService and
 * AudioCacheService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29528Test extends ScreenTestBase<Audio29528> {
	/**
	 * The remote file at row 2, used as its metadata key, as its share suffix and as the key whose
	 * cache status is checked after rotation.
	 */
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-e5.wav";

	@Before
	public void openFromTheLauncher() {
		// No server is started here, so only the tests that start one have it running.
		host = new AndroidHost();
		open(Audio29528.class);
	}

	@Test
	public void listsItsTracksWithBothServicesBound() {
		assertEquals(4, screen.getListView().getAdapter().getCount());
		assertEquals("Evening Bells", ((AudioItem) screen.getListView().getAdapter().getItem(0)).getTitle());
		assertSame(service(), screen.audioService);
		assertSame(cacheService(), screen.audioCacheService);
		// These are identity checks: the screen holds the bound service objects themselves, and
		// its playlist is the service's own.
		assertSame(screen.playlist, service().getPlaylist());
	}

	@Test
	public void aTappedRowPlaysAndTheTimeBlinksWhilePaused() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Reed Song", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		host.run(300);
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		host.run(500);
		// The paused time view must change visibility across this run, which shows it blinking.
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		host.run(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextAndPrevGoToThePlayerOrMoveTheCursor() {
		click(R.id.play);
		click(R.id.next);
		assertEquals("Reed Song", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Evening Bells", text(R.id.track_title));

		// Once the service holds another playlist, next no longer reaches the player. Two clicks
		// move screen.playlist from row 0 to 2 while the service still reports Evening Bells.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals("Evening Bells", service().getNowPlayingText());
	}

	@Test
	public void stopFromTheMenuClearsTheTitleAndTheBar() {
		click(R.id.play);
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		// Stop leaves an empty title, not null, and the bar back at 0.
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
		// Calling the listener with fromUser true stands for a drag. After the host runs, the
		// paused player's position is 600.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusAreKept() {
		// An indicator tap steps the mode and shows a toast, while the menu sets it outright. Both
		// are seen through the shared playlist.
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// The repeat mode is stored by its enum name in the preferences file named after
		// AudioActivity, and a freshly built screen restores it.
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		Audio29528 reopened = Robolectric.buildActivity(Audio29528.class).setup().get();
		assertEquals(RepeatMode.ONE_TRACK, reopened.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoOfTheAssetTheFileAndTheLiveStream() throws Exception {
		// The setup method started no server, so this test starts one before the remote and live
		// rows are read.
		host.withStandInServer();
		// The host's retriever: every bundled file reads as one source, the remote file as its URL.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		// Every bundled row maps to this one source and so shows this artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1968");

		contextItem(0, 6);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Evening Bells", dialogText(R.id.title_text));
		assertEquals("Bell Ringers", dialogText(R.id.artist_text));
		assertEquals("Bundled bells", dialogText(R.id.description_text));
		closeTrackInfo(() -> screen.showingTrackInfo);

		contextItem(2, 6);
		assertEquals("1968", dialogText(R.id.year_text));
		// Only the bundled source was given an artist, so row 2's artist text is null.
		assertNull(dialogText(R.id.artist_text));
		closeTrackInfo(() -> screen.showingTrackInfo);

		contextItem(3, 6);
		// The live row's title is the station name, whitespace and then the played file's name,
		// and its status text begins with the online string.
		assertTrue(dialogText(R.id.title_text), dialogText(R.id.title_text).matches("(?s)Town Radio\\s+tone-\\w+\\.wav"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		// Once the live info is shown, both the pending item and the loader are cleared, and a
		// later request for row 0 still opens its own info.
		assertNull(screen.pendingItem);
		assertNull(screen.trackInfoLoader);
		closeTrackInfo(() -> screen.showingTrackInfo);
		contextItem(0, 6);
		assertEquals("Bundled bells", dialogText(R.id.description_text));
	}

	@Test
	public void aStationWhoseStatusCantBeReadIsNotAskedAgain() throws Exception {
		// The server is started and at once stopped, so the station's status can't be read. The
		// dialog still opens with the title and no status text.
		host.withStandInServer().stopStandInServer();
		contextItem(3, 6);
		assertEquals("Town Radio", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		closeTrackInfo(() -> screen.showingTrackInfo);

		// Starting the server again does not bring the status back, because the earlier failure is
		// kept and the status is not fetched again.
		host.withStandInServer();
		contextItem(3, 6);
		assertEquals("Town Radio", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void ringtoneNotificationAndAlarmFromABundledTrack() {
		java.nio.file.Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Rows 0 and 1 are bundled, so groups 1, 2 and 3 must each leave a default URI for their
		// type.
		contextItem(0, 1);
		contextItem(1, 2);
		contextItem(0, 3);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}
	}

	@Test
	public void soundsAreRefusedForLiveStreamsPhonelessRingtonesAndMissingStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each refusal is checked by its toast: an alarm from the live row, a ringtone with no
		// phone type, and a notification with storage removed. No default sound may be left
		// behind.
		contextItem(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The menu offers no ringtone without phone service; the screen refuses one all the same.
		contextItemSelected(0, 1);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(0, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
				screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() {
		contextItem(2, 4);
		// A remote row's share text ends with its URL, while what plays from bundled row 0 is
		// shared by title alone.
		assertEquals("Listening to Hill Air " + URL_TRACK, sharedText());

		tap(0);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Evening Bells", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutShowsTheVersion() {
		shadowOf(screen).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));
	}

	@Test
	public void rotationKeepsThePlayerAndTheTrackInfoAndTheCacheSyncMarksThePlayingTrack() {
		tap(2);
		// Row 1's info is open while row 2 plays when the activity is recreated. The new screen
		// must still show that info with row 1's title, as well as keep the player, its playlist
		// and the cache status.
		contextItem(1, 6);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Hill Air", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(screen.showingTrackInfo);
		assertEquals("Reed Song", screen.trackInfoTitle);
		assertEquals(CacheState.STREAMING, cacheService().getStatus(URL_TRACK));
		// The old screen let go of both services: only the new one's two bindings are left.
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
	}
}
