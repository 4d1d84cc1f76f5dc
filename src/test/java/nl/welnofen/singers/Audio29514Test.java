/*
 * Drives the Audio29514 activity under Robolectric with a host whose server supplies the feed, the
 * url track and the live stream, then checks the playlist, the player state of service(), the
 * views, dialogs and toasts. Each test acts through the base class's tap, click, menu and
 * contextItemSelected helpers and reads the shared host, controller and screen fields. Calls to
 * host.run, with or without a time, sit between an action and the checks that depend on it. A test
 * that recreates the activity must take screen from controller again before reading any view.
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
import android.widget.ListAdapter;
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

import java.nio.file.Path;

/**
 * The jobs of the Audio29514 screen, opened from the launcher, with the real AudioService,
 * AudioCacheService and Audio29514_PlaylistManager behind it and the stand-in server for its feed,
 * its url track and its live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29514Test extends ScreenTestBase<Audio29514> {
	/**
	 * Uri of row 2, the url track: the reload test checks it there, the share test expects it
	 * after the title, and the cache test expects it marked as streaming.
	 */
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-c5.wav";

	@Before
	public void openFromTheLauncher() throws Exception {
		// The server is started before open, so the feed's three episodes are already in the list
		// that the first test counts.
		host = new AndroidHost().withStandInServer();
		open(Audio29514.class);
	}

	@Test
	public void theFeedIsExpandedThroughTheManagerSavedReusedAndRefreshed() {
		ListAdapter rows = screen.getListView().getAdapter();
		// Two assets, the url track, the live stream and the feed's three episodes.
		assertEquals(7, rows.getCount());
		assertEquals("Dawn Chorus", ((AudioItem) rows.getItem(0)).getTitle());
		// Rows 0 and 1 are the assets, 2 the url track and 3 the live stream, so row 4 is the
		// feed's first episode.
		assertEquals("tone-a4", ((AudioItem) rows.getItem(4)).getTitle());
		assertEquals(PlaylistStatus.SAVED, Audio29514_PlaylistManager.readStatus(screen));
		// The screen holds the same cache service instance that the test reaches, not a copy of
		// its own.
		assertSame(cacheService(), screen.cacheService);

		Playlist before = screen.playlist;
		menu(R.id.refresh);
		// Refresh replaces the Playlist object instead of changing it in place, and the count
		// stays at 7.
		assertNotSame(before, screen.playlist);
		assertEquals(7, screen.playlist.size());

		// Within a day a new screen takes the saved copy: the feed is not read again.
		host.close();
		// The second screen is built directly rather than through open, and host.run then lets its
		// list load without the server.
		Audio29514 second = Robolectric.buildActivity(Audio29514.class).setup().get();
		host.run();
		assertEquals(7, second.getListView().getAdapter().getCount());
		assertEquals(URL_TRACK, second.playlist.getItemUri(2));
	}

	@Test
	public void aTappedRowPlaysAndPauseMakesTheTimeBlink() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Dusk Hymn", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The blink is detected by comparing the visibility before and after 500 ms of the paused
		// clock.
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		host.run(500);
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		// After play resumes and 1200 ms pass, the time must be visible again, so the blinking
		// ends with the pause.
		host.run(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void prevAndNextMoveThePlayerOrTheCursorAndStopClearsTheTitle() {
		tap(1);
		// From row 1, next plays row 2 and prev returns to row 1, which the service reports as its
		// now-playing text.
		click(R.id.next);
		assertEquals("Harbour Song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Dusk Hymn", service().getNowPlayingText());

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		// Stop empties the title and puts the seek bar back to 0.
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

		// While the player holds another list only this list's cursor moves.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		// The cursor was on 1 after prev, so next moves it to 2 while the player stays stopped.
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());
	}

	@Test
	public void theSeekBarFollowsAndSeeksThePlayer() {
		tap(0);
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// A max of 1000 shown as 0:01, and progress 600 arriving as position 600, tie the bar's
		// units to the service's position; 600 of them still read 0:00.
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		// The listener is called directly with fromUser true, as a drag would call it, and
		// host.run lets the seek reach the service.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatReachThePlayerAndAreKept() {
		tap(0);
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		click(R.id.indicator_repeat_box);
		// Two clicks on the repeat indicator, from the mode the screen starts with, leave the
		// player on ALL_TRACKS.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		// The repeat mode is kept under REPEAT_MODE in the preferences named
		// nl.welnofen.singers.AudioActivity, the same file and key the other screens' tests check.
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfTheAssetTheUrlTrackAndTheLiveStream() {
		// The host's retriever: tags for any bundled asset and for the url track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour");

		// On this screen entry 6 of a row's context menu opens track info.
		contextItemSelected(0, 6);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Dawn Choir", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		info.cancel();
		host.run();
		// Cancelling the dialog and running the host clears showingTrackInfo.
		assertFalse(screen.showingTrackInfo);

		// The host prepares a dialog only once, so the next two are read from what it is given.
		contextItemSelected(2, 6);
		// The same dialog object is still showing for the url track, so the album is checked on
		// the screen's field.
		assertTrue(info.isShowing());
		assertEquals("Harbour", screen.trackInfoAlbum);

		contextItemSelected(3, 6);
		assertTrue(screen.trackInfoTitle.startsWith("Singers Radio"));
		assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
		// For the live stream the title and status come from the server and no track item is kept.
		assertNull(screen.trackInfoItem);
		contextItemSelected(0, 6);
		assertEquals("A bundled morning track", screen.trackInfoDescription);
	}

	@Test
	public void ringtoneNotificationAndAlarmAreSetAndRefusedWhereTheyCannotBe() {
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

		// Entries 1, 2 and 3 set the ringtone, notification sound and alarm sound, as the three
		// checks below show; storage is mounted and the phone is GSM beforehand.
		contextItemSelected(0, 1);
		contextItemSelected(1, 2);
		contextItemSelected(0, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// A live stream is refused for any of the three sounds, with the sound's name in the
		// toast.
		contextItemSelected(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone type a ringtone is refused with the wifi message.
		contextItemSelected(1, 1);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed a notification sound is refused.
		contextItemSelected(1, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackAndShareWhatIsPlaying() {
		// Entry 4 shares a row; for an asset the text holds only the title, while the url track
		// below also gets its uri.
		contextItemSelected(0, 4);
		assertEquals(screen.getString(R.string.listening_to, "Dawn Chorus"), sharedText());

		tap(2);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Harbour Song") + " " + URL_TRACK, sharedText());
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		menu(R.id.goto_current_track);
		// With nothing playing, going to the current track only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerAndTheTitle() {
		tap(2);
		controller.recreate();
		// recreate makes a new activity, so screen is taken from controller again before any view
		// is read.
		screen = controller.get();
		host.run();
		assertEquals("Harbour Song", text(R.id.track_title));
		// The rebuilt screen holds the very playlist the service plays, with the cursor still on
		// row 2.
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void rotationWhileABundledTracksTagsAreReadStillShowsItsInfo() throws Exception {
		contextItem(screen, 0, 6);
		// Track info of the first asset is requested and the screen rotated before the dialog is
		// read; the restored dialog still shows the asset's title.
		rotateRestoringDialog(3);
		assertEquals("Dawn Chorus", dialogText(R.id.title_text));
	}

	@Test
	public void backFromTheBackgroundTheCacheSyncTaskMarksThePlayingTrack() {
		tap(2);
		controller.pause().stop();
		controller.restart().start().resume();
		host.run();
		assertSame(cacheService(), screen.cacheService);
		// After the round trip through the background, only the url track that was playing is
		// marked as streaming, and asset 0 stays unmarked.
		assertEquals(CacheState.STREAMING, screen.cacheService.getStatus(URL_TRACK));
		assertEquals(CacheState.NONE, screen.cacheService.getStatus(screen.playlist.getItemUri(0)));
	}
}
