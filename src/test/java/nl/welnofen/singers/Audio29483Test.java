/*
 * Drives the Audio29483 screen under Robolectric through the helpers it inherits: tapping rows,
 * clicking buttons, and picking menu and context entries. After each action it checks the
 * AudioService, the AudioCacheService and the views. Every test starts from the screen that
 * openFromTheLauncher opens after the server from withStandInServer is running, so the feed has
 * already been read and its episodes sit after the bundled, url and live rows. Host time only
 * moves inside host.run, so checks on timers, the seek bar, and anything bound after a recreate or
 * background cycle follow such a call.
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
 * The jobs of the Audio29483 screen, opened from the launcher, with the real AudioService,
 * AudioCacheService and Audio29483_PlaylistManager behind it and the stand-in server for its feed,
 * its url track and its live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29483Test extends ScreenTestBase<Audio29483> {
	/**
	 * Row 2 of the playlist; the share and cache checks below compare against this exact string.
	 */
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-a4.wav";

	@Before
	public void openFromTheLauncher() throws Exception {
		// A fresh host for each test, with the server started before the screen opens so the feed
		// read during opening gets an answer.
		host = new AndroidHost().withStandInServer();
		open(Audio29483.class);
	}

	@Test
	public void theFeedIsExpandedThroughTheManagerSavedReusedAndRefreshed() {
		ListAdapter rows = screen.getListView().getAdapter();
		// Two assets, the url track, the live stream and the feed's three episodes.
		assertEquals(7, rows.getCount());
		assertEquals("Matins", ((AudioItem) rows.getItem(0)).getTitle());
		assertEquals("tone-a4", ((AudioItem) rows.getItem(4)).getTitle());
		// Right after opening, the manager reports SAVED, and the screen holds the very Playlist
		// object the service plays, not an equal copy.
		assertEquals(PlaylistStatus.SAVED, Audio29483_PlaylistManager.getStatus(screen));
		assertSame(service().getPlaylist(), screen.playlist);
		assertSame(cacheService(), screen.cacheService);

		Playlist before = screen.playlist;
		// Refresh must replace the Playlist object yet yield the same seven rows.
		menu(R.id.refresh);
		assertNotSame(before, screen.playlist);
		assertEquals(7, screen.playlist.size());

		// Within a day a new screen takes the saved copy: the feed is not read again.
		host.close();
		Audio29483 second = Robolectric.buildActivity(Audio29483.class).setup().get();
		// host.run lets the second screen finish binding and loading before its rows are counted.
		host.run();
		assertEquals(7, second.getListView().getAdapter().getCount());
		// The url track still at index 2 shows the saved copy keeps the row order.
		assertEquals(URL_TRACK, second.playlist.getItemUri(2));
	}

	@Test
	public void aTappedRowPlaysAndPauseMakesTheTimeBlink() {
		// Row 1 is Vespers; while it plays, only the pause button is shown.
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Vespers", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// While paused, the current time toggles its visibility, and 500 ms of host time must
		// bring at least one toggle.
		host.run(500);
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		// After resuming, the time must end up visible rather than stay in a hidden blink phase.
		host.run(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void prevAndNextMoveThePlayerOrTheCursorAndStopClearsTheTitle() {
		tap(1);
		// From Vespers, next plays row 2, Canticle, and prev goes back to Vespers, read here from
		// the service rather than the view.
		click(R.id.next);
		assertEquals("Canticle", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Vespers", service().getNowPlayingText());

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

		// While the player holds another list only this list's cursor moves.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		// The cursor sat at 1 after prev, so next moves it to 2 but does not start the stopped
		// player.
		click(R.id.next);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());
	}

	@Test
	public void theSeekBarFollowsAndSeeksThePlayer() {
		tap(0);
		// 1500 ms of playback lets the bar enable itself and the total time read 0:01.
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		// The listener is called directly, as for a user drag to 600 of a 1000 max. The service
		// lands at position 600, and 600 ms is under a second, so the current time reads 0:00.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatReachThePlayerAndAreKept() {
		tap(0);
		// The shuffle box sets the mode on the service and announces it in a toast; the menu entry
		// then turns shuffle off on the screen's playlist.
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		// Two clicks on the repeat box, from the mode the screen starts in, reach ALL_TRACKS.
		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// Picking single repeat stores the enum name ONE_TRACK under REPEAT_MODE, in the
		// preferences file named for AudioActivity rather than for this screen.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfTheAssetTheUrlTrackAndTheLiveStream() {
		// The host's retriever: every bundled file reads as one source, the url track as its URL.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
				MediaMetadataRetriever.METADATA_KEY_GENRE, "Plainchant");
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hours");

		// Entry 6 opens the track info. For a bundled row, the genre tag fills the year field and
		// the file name fills the description.
		contextItem(0, 6);
		assertEquals("Matins", dialogText(R.id.title_text));
		assertEquals("Plainchant", dialogText(R.id.year_text));
		assertEquals("matins.wav", dialogText(R.id.description_text));
		closeTrackInfo(() -> screen.infoDialogShown);

		// The url track's album comes from the metadata registered for its URL, and its address
		// becomes the description.
		contextItem(2, 6);
		assertEquals("Hours", dialogText(R.id.album_text));
		assertEquals(URL_TRACK, dialogText(R.id.description_text));
		closeTrackInfo(() -> screen.infoDialogShown);

		contextItem(3, 6);
		// The live title is the station name, whitespace, then the tone file the server reports.
		// The status begins with the online text, and no artist is shown.
		assertTrue(dialogText(R.id.title_text), dialogText(R.id.title_text).matches("(?s)Chapel Radio\\s+tone-\\w+\\.wav"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertNull(dialogText(R.id.artist_text));
		// Once the dialog is filled, no item is left pending.
		assertNull(screen.pendingItem);
	}

	@Test
	public void ringtoneNotificationAndAlarmAreSetAndRefusedWhereTheyCannotBe() {
		// External storage points at a temp folder and is mounted, and the phone is GSM, so each
		// set action can succeed.
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

		// Entries 1, 2 and 3 set rows 0, 1 and 0 as ringtone, notification and alarm; afterwards
		// each default must have a URI.
		contextItem(0, 1);
		contextItem(1, 2);
		contextItem(0, 3);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}

		// The live row cannot become the alarm sound, and the toast names the alarm sound.
		contextItem(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Without a phone the ringtone entry is not offered; picked anyway, it is refused.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// contextItemSelected is used because the entry is no longer in the menu.
		contextItemSelected(1, 1);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// With storage removed, setting a notification sound is refused with a toast that names
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(1, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackAndShareWhatIsPlaying() {
		// A bundled row is shared by its title alone; the playing url track is shared by its title
		// and address joined by a space.
		contextItem(0, 4);
		assertEquals(screen.getString(R.string.listening_to, "Matins"), sharedText());

		tap(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Canticle " + URL_TRACK), sharedText());
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		shadowOf(screen).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Nothing has played since opening, so go-to-current-track only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerTheTitleAndTheOpenTrackInfo() {
		tap(2);
		contextItem(1, 6);
		// recreate yields a new activity, so screen is reassigned and host.run lets it bind and
		// restore before the checks.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Canticle", text(R.id.track_title));
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The open dialog, and its title from row 1, survive the rotation.
		assertTrue(screen.infoDialogShown);
		assertEquals("Vespers", screen.infoTitle);
		// The old screen let go of both services: only the new one's two bindings are left.
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
	}

	@Test
	public void rotationWhileABundledTracksTagsAreReadStillShowsItsInfo() throws Exception {
		// Row 0's info is opened and the screen rotated while its tags are still being read; the
		// restored dialog must still carry the Matins title.
		contextItem(screen, 0, 6);
		rotateRestoringDialog(3);
		assertEquals("Matins", dialogText(R.id.title_text));
	}

	@Test
	public void backFromTheBackgroundTheCacheSyncTaskMarksThePlayingTrack() {
		tap(2);
		// A full background and foreground cycle starts the cache sync task, and host.run lets it
		// finish.
		controller.pause().stop();
		controller.restart().start().resume();
		host.run();
		assertSame(cacheService(), screen.cacheService);
		// The sync marks the playing url track STREAMING and leaves bundled row 0 at NONE.
		assertEquals(CacheState.STREAMING, screen.cacheService.getStatus(URL_TRACK));
		assertEquals(CacheState.NONE, screen.cacheService.getStatus(screen.playlist.getItemUri(0)));
	}
}
