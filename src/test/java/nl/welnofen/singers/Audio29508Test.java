/*
 * Drives the Audio29508 screen and checks the player service, the cache service and the views
 * after each action. Its list has four rows: Morning Choir and Evening Hymn at rows 0 and 1, the
 * url track Harbour Chant at row 2, and the live Choir Radio at row 3. The host starts without its
 * server; only the track info test starts it, for the live track's status. Context menu items are
 * picked by row and item number through contextItemSelected. Tests that recreate or reopen the
 * screen read the new instance.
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
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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

/**
 * The jobs of the Audio29508 screen, opened from the launcher, with the real AudioService and
 * AudioCacheService behind it, and the stand-in server for the live track's status.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29508Test extends ScreenTestBase<Audio29508> {
	/**
	 * Address of row 2's url track. The tag, cache and share tests key on it.
	 */
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-a4.wav";

	@Before
	public void openFromTheLauncher() {
		// The server stays off here; trackInfoOfItsAssetUrlAndLiveTracks starts it when it needs
		// the live status.
		host = new AndroidHost();
		open(Audio29508.class);
	}

	@Test
	public void listsItsTracksWithBothServicesBound() {
		ListView list = screen.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Morning Choir", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
		// Right after opening, the screen holds the very service objects, and the player already
		// plays the screen's playlist.
		assertSame(service(), screen.audioService);
		assertSame(service().getPlaylist(), screen.playlist);
		assertSame(cacheService(), screen.audioCacheService);
	}

	@Test
	public void theCacheSyncTaskRunsAgainWhenTheScreenComesBack() {
		AudioCacheService cache = cacheService();
		// A mark left by another run: playing, and cached without a file.
		cache.setItem(URL_TRACK, 100, CacheState.PLAYING);
		cache.setPlayable(URL_TRACK, true);
		// This full cycle brings the screen back to the foreground, and the host run lets the sync
		// task finish before the asserts.
		controller.pause().stop().restart().start().resume();
		host.run();
		// The stale mark is cleared: the track is not playing, so it becomes STOPPED, and it has
		// no file, so it is not cached.
		assertEquals(CacheState.STOPPED, cache.getStatus(URL_TRACK));
		assertFalse(cache.isCached(URL_TRACK));
	}

	@Test
	public void aTappedRowPlaysAndItsTitleShows() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Evening Hymn", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseAndTheTimeBlinkingWhilePaused() {
		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Morning Choir", text(R.id.track_title));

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
	public void nextAndPrevMoveTheCursorWhileThePlayerHoldsAnotherList() {
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		click(R.id.next);
		// Four moves end on row 1, and the player stays stopped because it holds the other list.
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());

		// Play starts the cursor's row, Evening Hymn. From then on the buttons move the player
		// itself: next gives Harbour Chant and prev returns to Evening Hymn.
		click(R.id.play);
		assertEquals("Evening Hymn", service().getNowPlayingText());
		click(R.id.next);
		assertEquals("Harbour Chant", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Evening Hymn", text(R.id.track_title));
	}

	@Test
	public void stopFromTheMenuClearsTheTitleAndTheBar() {
		click(R.id.play);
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
		// Unlike Audio29506, a user progress change seeks at once. One host run puts the player at
		// 600, while the current time still reads 0:00.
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
		assertEquals(PlaylistMode.SEQUENTIAL, service().getPlaylistMode());

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());

		// A second activity, built from scratch, reads ONE_TRACK, so the repeat mode outlives the
		// instance that set it.
		Audio29508 reopened = Robolectric.buildActivity(Audio29508.class).setup().get();
		assertEquals(RepeatMode.ONE_TRACK, reopened.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoOfItsAssetUrlAndLiveTracks() throws Exception {
		host.withStandInServer();
		// The host's tags: the asset's by its slice of the app's file, the url track's by its URL.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The real start offset of morning.wav makes the key exactly the one the transform yields
		// for that asset, so only it gets the artist tag.
		long offset = screen.getAssets().openFd("Audio29508/morning.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Town Choir");
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour Songs");

		contextItemSelected(0, 6);
		assertEquals("Morning Choir", dialogText(R.id.title_text));
		assertEquals("Town Choir", dialogText(R.id.artist_text));

		// The host prepares a managed dialog only when it creates it, so the refilled fields are
		// read from the screen from here on.
		contextItemSelected(2, 6);
		// The title comes from the row, while the album comes from the tag stored under the
		// track's URL.
		assertEquals("Harbour Chant", screen.trackInfoTitle);
		assertEquals("Harbour Songs", screen.trackInfoAlbum);

		// For the live row, the title starts with the station, the status starts with the online
		// string and the album is empty. The dialog stays shown, and metadataTask is cleared
		// afterwards.
		contextItemSelected(3, 6);
		assertTrue(screen.trackInfoTitle, screen.trackInfoTitle.startsWith("Choir Radio"));
		assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("", screen.trackInfoAlbum);
		assertTrue(screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
		assertNull(screen.metadataTask);
		contextItemSelected(0, 6);
		// Row 0 again shows its own description, so the fields are refilled for each track rather
		// than kept from the live one.
		assertEquals("A bundled choir piece", screen.trackInfoDescription);
	}

	@Test
	public void setsAnAssetAsRingtoneNotificationAndAlarmAndRefusesWhatCantBeSet() {
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage"));
		ShadowEnvironment.setExternalStoragePublicDirectory(RuntimeEnvironment.getTempDirectory().create("public"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM phone type makes the ringtone entry settable; the mounted storage roots above are
		// needed for all three sounds.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Items 1 to 3 map to ringtone, notification and alarm through types[group - 1]. Each
		// resulting URI must resolve to a media row titled Evening Hymn, the track of row 1.
		for (int group = 1; group <= 3; group++) {
			contextItemSelected(1, group);
			Uri entry = RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]);
			try (Cursor cursor = screen.getContentResolver().query(entry, null, null, null, null)) {
				assertTrue(cursor.moveToFirst());
				assertEquals("Evening Hymn", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			}
		}

		// Row 3 is live, so item 2 is refused with a toast naming the notification sound.
		contextItemSelected(3, 2);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone, item 1 gets the wifi refusal; once storage is removed, item 3 gets the
		// no-storage refusal naming the alarm sound.
		contextItemSelected(0, 1);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItemSelected(0, 3);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() {
		contextItemSelected(1, 4);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Evening Hymn", shared.getStringExtra(Intent.EXTRA_TEXT));

		tap(2);
		menu(R.id.share);
		// A playing url track is shared with its address after the title, while Evening Hymn from
		// the context menu was shared by title only.
		assertEquals("Listening to Harbour Chant " + URL_TRACK, sharedText());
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
		contextItemSelected(1, 6);
		// Row 1's track info, opened before recreate, must be showing again on the new instance
		// with Evening Hymn as its title, alongside the kept player state.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Harbour Chant", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Evening Hymn", dialogText(R.id.title_text));
	}
}
