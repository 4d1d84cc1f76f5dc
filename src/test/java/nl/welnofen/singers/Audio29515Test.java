/*
 * Drives the Audio29515 activity under Robolectric with a four-row list: two bundled tracks, the
 * url track and the live stream. Row menus are reached by a real long press through
 * chooseFromRowMenu, and options menu items through shadowOf(screen).clickMenuItem. The host
 * starts without a server; only the live stream test adds one after the screen is open. Checks
 * read the player state of service(), the cache statuses, the views, dialogs, toasts and started
 * intents, with host.run between each action and its checks.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
 * The jobs of the Audio29515 screen, opened from the launcher, with the real AudioService,
 * AudioCacheService and SetRingtoneService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29515Test extends ScreenTestBase<Audio29515> {
	/**
	 * Uri of row 2, titled Open Air: the year tag, the share text and the streaming status are
	 * keyed to it.
	 */
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-a4.wav";

	@Before
	public void openFromTheLauncher() {
		// No server here, so only tests that do not reach the network run with this host.
		host = new AndroidHost();
		open(Audio29515.class);
	}

	/** Scrolls to a row, long-presses it and picks an entry of the context menu built for it. */
	private void chooseFromRowMenu(int row, int entry) {
		ListView list = screen.getListView();
		// setSelection scrolls the row into view and host.run lays it out before its view is
		// looked up.
		list.setSelection(row);
		host.run();
		// ListView children cover only the visible rows, so the child index is the row minus the
		// first visible position; row 3 with row 1 first visible is child 2.
		assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick());
		// The row's context menu shows as the latest AlertDialog, and its items are clicked by
		// position.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
		host.run();
	}

	@Test
	public void listsItsTracksAndEveryStartSyncsTheCache() {
		ListView list = screen.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Dawn Chorus", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
		// The screen is bound to the same audio and cache service instances that the test reaches.
		assertSame(service(), screen.audioService);
		AudioCacheService cache = cacheService();
		assertSame(cache, screen.cacheService);

		// A track marked as playing that the player does not play is stopped by the sync task.
		cache.setStatus(URL_TRACK, CacheState.PLAYING);
		// A full trip through the background and back makes the screen start again, which runs the
		// sync task.
		controller.pause().stop().restart().start().resume();
		host.run();
		assertEquals(CacheState.STOPPED, cache.getStatus(URL_TRACK));
	}

	@Test
	public void aTappedRowPlaysAndItsTitleShows() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Dusk Hymn", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseAndTheTimeBlinkingWhilePaused() {
		// Play with no row tapped starts row 0.
		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Dawn Chorus", text(R.id.track_title));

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
		// The net one step forward ends on index 0 and nothing plays, because the player holds
		// another list; the play below then starts Dawn Chorus from there.
		click(R.id.prev);
		assertEquals(0, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());

		click(R.id.play);
		assertEquals("Dawn Chorus", service().getNowPlayingText());
		// Once the player holds this list again, next and prev go through the player and move its
		// now-playing text.
		click(R.id.next);
		assertEquals("Dusk Hymn", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Dawn Chorus", text(R.id.track_title));
	}

	@Test
	public void stopFromTheMenuClearsTheTitleAndTheBar() {
		click(R.id.play);
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		// Stop empties the title and puts the seek bar back to 0.
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void theSeekBarFollowsAndSeeksThePlayer() {
		click(R.id.play);
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// A max of 1000 shown as 0:01, and progress 600 arriving as position 600, tie the bar's
		// units to the service's position.
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.run();
		assertEquals(600, service().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusAreKept() {
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		click(R.id.indicator_repeat_box);
		// Two clicks on the repeat indicator, from the mode the screen starts with, leave the
		// player on ALL_TRACKS.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());

		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		// A second screen built afterwards reads the saved repeat mode back into its own playlist.
		Audio29515 reopened = Robolectric.buildActivity(Audio29515.class).setup().get();
		assertEquals(RepeatMode.ONE_TRACK, reopened.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTagsUntilClosed() {
		// Every file descriptor source reads as asset, and the metadata is stored under that
		// string's DataSource.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Morning Choir");

		chooseFromRowMenu(0, 0);
		assertEquals("Dawn Chorus", dialogText(R.id.title_text));
		assertEquals("Morning Choir", dialogText(R.id.artist_text));
		// With no description tag, the bundled track's file name shows as its description.
		assertEquals("dawn.wav", dialogText(R.id.description_text));
		// closeTrackInfo gets a supplier so it can check showingTrackInfo after the dialog is
		// closed.
		closeTrackInfo(() -> screen.showingTrackInfo);
	}

	@Test
	public void trackInfoOfTheUrlTrackShowsItsTags() {
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");

		chooseFromRowMenu(2, 0);
		assertEquals("Open Air", dialogText(R.id.title_text));
		assertEquals("1939", dialogText(R.id.year_text));
		// The url track has a year tag but no artist tag, so the artist line is hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsServersStatus() throws Exception {
		// Only this test needs the server, which must be up before the live stream's row menu is
		// used.
		host.withStandInServer();
		chooseFromRowMenu(3, 0);
		String title = dialogText(R.id.title_text);
		// The title holds the stream name, a blank line and the file the server is sending.
		assertTrue(title, title.matches("Choir Live\\n\\ntone-\\w+\\.wav"));
		String status = dialogText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("A live choir stream", dialogText(R.id.description_text));
	}

	@Test
	public void setsAnAlarmSoundAndRefusesTheLiveStream() {
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

		// Entries: track info, ringtone, notification sound, alarm sound, share.
		chooseFromRowMenu(1, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Entry 1 on the live stream is refused, and no ringtone is set.
		chooseFromRowMenu(3, 1);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesARowAndWhatIsPlaying() {
		chooseFromRowMenu(2, 4);
		Intent row = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, row.getAction());
		// Sharing a url track sends its title and then its uri in an ACTION_SEND intent.
		assertEquals("Listening to Open Air " + URL_TRACK, row.getStringExtra(Intent.EXTRA_TEXT));

		tap(0);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent playing = shadowOf(screen).getNextStartedActivity();
		// Row 0 is a bundled track, so the share text of what is playing holds only the title.
		assertEquals("Listening to Dawn Chorus", playing.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		shadowOf(screen).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, going to the current track only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerAndTheTitleAndTheCacheMarksThePlayingTrack() {
		tap(2);
		controller.recreate();
		// recreate makes a new activity, so screen is taken from controller again before any view
		// is read.
		screen = controller.get();
		host.run();
		assertEquals("Open Air", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The url track that keeps playing through the rotation is marked as streaming.
		assertEquals(CacheState.STREAMING, cacheService().getStatus(URL_TRACK));
	}
}
