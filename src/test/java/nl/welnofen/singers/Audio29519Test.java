/*
 * Drives the Audio29519 activity under Robolectric with a host whose server supplies the feed that
 * the playlist manager expands, the url track and the live stream. The list has seven rows: two
 * bundled tracks, the url track on row 2, the live stream on row 3 and three feed episodes. Tests
 * act through the base class helpers and check the playlist, the player state of service(), the
 * views, dialogs, toasts and saved settings, with host.run between an action and its checks. The
 * reload test closes the server on purpose, so its second screen can fill its list only from the
 * saved playlist.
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

/**
 * The jobs of the Audio29519 screen, opened from the launcher, with the real services and its
 * playlist manager, which expands the feed of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29519Test extends ScreenTestBase<Audio29519> {
	/**
	 * Uri of row 2, titled Far Away: its tags, share text and streaming status are keyed to it.
	 */
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-c5.wav";

	@Before
	public void openFromTheLauncher() throws Exception {
		// The server must be up before open, since the list is expanded from its feed while the
		// screen opens.
		host = new AndroidHost().withStandInServer();
		open(Audio29519.class);
	}

	@Test
	public void itsPlaylistIsExpandedFromTheFeedByItsManagerAndSaved() {
		// Two bundled tracks, the file, the live stream and the feed's three episodes.
		assertEquals(7, screen.getListAdapter().getCount());
		assertEquals("Lullaby", screen.playlist.getItem(0).getTitle());
		// Row 6, the last feed episode, comes from a URL.
		assertEquals(MusicSource.URL, screen.playlist.getItem(6).getSource());
		assertEquals(PlaylistStatus.SAVED, Audio29519_PlaylistManager.readStatus(screen));
		assertSame(service(), screen.audioService);
		assertSame(cacheService(), screen.cacheService);
	}

	@Test
	public void theMenuExpandsAgainAndTheSavedCopyIsReusedWithinADay() {
		Playlist expanded = screen.playlist;
		menu(R.id.refresh);
		// Refresh builds a new Playlist object, and the count stays at 7.
		assertNotSame(expanded, screen.playlist);
		assertEquals(7, screen.getListAdapter().getCount());

		// The first screen is destroyed before the next opens, so only the new screen is live.
		controller.pause().stop().destroy();
		// Without the server a new expansion would fail: the list comes from the saved copy.
		host.close();
		open(Audio29519.class);
		assertEquals(7, screen.getListAdapter().getCount());
		// Row 6's uri matches the expanded list, showing the saved copy was loaded.
		assertEquals(expanded.getItem(6).getUri(), screen.playlist.getItem(6).getUri());
	}

	@Test
	public void aTappedRowPlaysAndTheTimeBlinksWhilePaused() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Chorus", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		host.run(300);
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// The blink is detected by comparing the visibility before and after 500 ms of the paused
		// clock.
		int before = time.getVisibility();
		host.run(500);
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		host.run(1200);
		// After play resumes and 1200 ms pass, the time must be visible again.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void prevAndNextMoveTheCursorOrThePlayerAndStopClearsTheTitle() {
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		// Two net steps forward end on index 1 and nothing plays, because the player holds another
		// list.
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());

		// Play starts the cursor's row 1, Chorus; next then plays row 2, Far Away, and prev goes
		// back.
		click(R.id.play);
		click(R.id.next);
		assertEquals("Far Away", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Chorus", service().getNowPlayingText());

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		// Stop empties the title and puts the seek bar back to 0.
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void theSeekBarShowsTheTimesAndSeeksThePlayer() {
		click(R.id.play);
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		// The listener is called directly with fromUser true, and progress 600 arrives as position
		// 600.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusAreKept() {
		click(R.id.indicator_shuffle_box);
		// Shuffle is checked on the screen's playlist, repeat below on the service.
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		click(R.id.indicator_repeat_box);
		// Two clicks on the repeat indicator, from the mode the screen starts with, leave the
		// player on ALL_TRACKS.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
		// The mode is kept under REPEAT_MODE in the preferences named
		// nl.welnofen.singers.AudioActivity.
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetAFileAndALiveStream() {
		// Entry 6 of a row's context menu opens track info; a bundled track without a description
		// tag shows its file name.
		contextItemSelected(0, 6);
		assertEquals("Lullaby", dialogText(R.id.title_text));
		assertEquals("lullaby.wav", dialogText(R.id.description_text));
		closeTrackInfo(() -> screen.showingTrackInfo);

		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1950");
		contextItemSelected(2, 6);
		assertEquals("Choir", dialogText(R.id.artist_text));
		assertEquals("1950", dialogText(R.id.year_text));
		// The url track's description is its own uri.
		assertEquals(URL_TRACK, dialogText(R.id.description_text));
		// Removing the managed dialog makes the next request build it anew, so the live stream's
		// text is read from the dialog itself.
		screen.removeDialog(2);

		contextItemSelected(3, 6);
		// The title and status come from the server.
		assertTrue(dialogText(R.id.title_text).startsWith("On Air"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("A live radio stream", dialogText(R.id.description_text));
	}

	@Test
	public void ringtoneNotificationAndAlarm() {
		// Only storage is prepared here; the phone type is changed further down.
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextItemSelected(1, 2);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// A live stream is refused for the alarm sound, with the sound's name in the toast.
		contextItemSelected(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone type the ringtone is refused and none is set.
		contextItemSelected(0, 1);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareATrackAndWhatIsPlaying() {
		contextItemSelected(0, 4);
		// Entry 4 shares a row; for a bundled track the text holds only the title.
		assertEquals(screen.getString(R.string.listening_to, "Lullaby"), sharedText());

		tap(2);
		menu(R.id.share);
		// For the url track the uri follows the title.
		assertEquals(screen.getString(R.string.listening_to, "Far Away") + " " + URL_TRACK, sharedText());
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
		assertEquals("Far Away", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void rotationWhileABundledTracksTagsAreReadStillShowsItsInfo() throws Exception {
		contextItem(screen, 0, 6);
		// Track info of the first bundled track is requested and the screen rotated before the
		// dialog is read; the restored dialog still shows Lullaby.
		rotateRestoringDialog(3);
		assertEquals("Lullaby", dialogText(R.id.title_text));
	}

	@Test
	public void backOnTheScreenItsCacheSyncTaskGivesTheCacheThePlayersState() {
		tap(2);
		controller.pause().stop();
		host.run();
		controller.restart().resume();
		host.run();
		// After the screen comes back, its sync task marks the url track, still playing, as
		// streaming.
		assertEquals(CacheState.STREAMING, screen.cacheService.getStatus(URL_TRACK));
	}
}
