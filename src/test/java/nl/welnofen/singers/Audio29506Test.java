/*
 * Drives the Audio29506 screen through its list, buttons, options menu and long-press context
 * menu, then checks what the player service, the cache service, the saved playlist status and the
 * shown views hold. Every test starts from a screen opened while the host's server runs, so the
 * playlist is already expanded from its feed. The helpers work as a chain: longPress yields the
 * context menu dialog, contextMenu clicks an entry by its shown title and runs the host's queue,
 * and trackInfo reads the dialog that entry opened and then closes it. Tests that recreate or
 * reopen the screen reassign screen, so later asserts read the new instance.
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

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.io.IOException;
import java.nio.file.Path;

/**
 * The jobs of the Audio29506 screen, opened from the launcher, with the real AudioService,
 * AudioCacheService and playlist manager behind it. Its playlist is expanded from the feed of the
 * stand-in server: Chorus and Hymn (assets), Open Air (url), Choir Radio (live), then the feed's
 * three episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29506Test extends ScreenTestBase<Audio29506> {
	/**
	 * Address of row 2's url track, Open Air. The share and track info tests compare against it,
	 * so it must equal exactly the address the screen holds for that row.
	 */
	private static final String OPEN_AIR = "http://localhost:8089/audio/tone-a4.wav";

	@Before
	public void openFromTheLauncher() throws IOException {
		// The server must be up before open, so the screen's first expansion of the feed can reach
		// it. Tests that later close or stop it rely on the saved copy or on the failure path
		// instead.
		host = new AndroidHost().withStandInServer();
		open(Audio29506.class);
	}

	/**
	 * Selects the row and runs the host for 100 before asking the list for the row's view, so the
	 * selection has been applied when the context menu is opened on it. Returns the latest dialog,
	 * which callers use as the menu.
	 */
	private AlertDialog longPress(int row) {
		ListView list = screen.getListView();
		list.setSelection(row);
		host.run(100);
		// ListView children are only the visible rows, so the child index is the row minus the
		// first visible position. For example, row 5 with row 3 first visible is child 2.
		assertTrue(list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Long-presses a row and picks the context menu entry with that title.
	 */
	private void contextMenu(int row, int title) {
		AlertDialog menu = longPress(row);
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by their shown text. A title that the menu leaves out, such as
			// the ringtone entry when there is no phone, falls through to the AssertionError
			// rather than clicking another row.
			if (entries.getItem(i).toString().equals(screen.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				// The host runs after the click, so whatever the entry starts, such as reading
				// tags or sending a share intent, has finished before the caller asserts.
				host.run();
				return;
			}
		}
		throw new AssertionError("no entry " + screen.getString(title));
	}

	/**
	 * The text of the track info dialog, which is then closed; the "getting track info" dialog
	 * must be removed.
	 */
	private String trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		StringBuilder shown = new StringBuilder();
		// Only fields whose text is not null are joined, each followed by '|'. A dialog with only
		// a title of Chorus tag therefore gives "Chorus tag|", which is the form the asserts below
		// compare against.
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text,
				R.id.description_text }) {
			if (text(dialog, id) != null) {
				shown.append(text(dialog, id)).append('|');
			}
		}
		// The dialog is closed before returning, so each call reads only the dialog that its own
		// contextMenu opened.
		closeTrackInfo(() -> screen.showingTrackInfo);
		return shown.toString();
	}

	@Test
	public void itsPlaylistIsExpandedFromTheFeedAndItsSavedCopyReusedWithinADay() {
		// Row 3 must be the live stream and row 6 a feed episode with a URL source, so the order
		// of the expansion is fixed.
		assertEquals(7, screen.getListAdapter().getCount());
		assertEquals("Choir Radio", ((AudioItem) screen.getListAdapter().getItem(3)).getTitle());
		assertEquals(MusicSource.URL, ((AudioItem) screen.getListAdapter().getItem(6)).getSource());
		assertEquals(PlaylistStatus.SAVED, Audio29506_PlaylistManager.readStatus(screen));

		// Without the feed's server only the saved copy can give the list.
		host.close();
		// The old screen is torn down fully, so open builds a new instance that has to load the
		// playlist again.
		controller.pause().stop().destroy();
		open(Audio29506.class);
		// Seven rows with Chorus first and the server closed can only have come from the saved
		// copy.
		assertEquals(7, screen.getListAdapter().getCount());
		assertEquals("Chorus", screen.playlist.getItem(0).getTitle());
	}

	@Test
	public void theRefreshItemExpandsTheFeedAgain() {
		Playlist before = screen.playlist;
		menu(R.id.refresh);
		// A different Playlist object proves that refresh rebuilt the list instead of keeping it.
		// The SAVED status shows the rebuilt copy was written again.
		assertNotSame(before, screen.playlist);
		assertEquals(7, screen.playlist.size());
		assertEquals(PlaylistStatus.SAVED, Audio29506_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aTappedRowPlaysAndItsTitleShows() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		// The service must play the screen's own Playlist object.
		// prevAndNextPlayOrOnlyMoveTheCursor shows the buttons drive the player only while it
		// holds this same list.
		assertSame(screen.playlist, service().getPlaylist());
		assertEquals("Hymn", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseAndTheTimeBlinkingWhilePaused() {
		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Chorus", text(R.id.track_title));

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// The assert demands only that the visibility changed while paused, not which state it
		// ended in.
		host.run(500);
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		// After resuming, the label must end up visible, so the blinking does not outlast the
		// pause.
		host.run(1200);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void prevAndNextPlayOrOnlyMoveTheCursor() {
		tap(1);
		// Tapping row 1 and then next lands on row 2, Open Air, in the player itself.
		click(R.id.next);
		assertEquals("Open Air", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Hymn", text(R.id.track_title));

		// While the player holds another list, they only move this list's cursor.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		// Cursor trace: prev left it at 1 (Hymn). Next, next and prev give 2, 3 and 2. The player
		// still reports Hymn because none of these clicks reached it.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertEquals("Hymn", service().getNowPlayingText());
	}

	@Test
	public void stopFromTheMenuClearsTheTitleAndTheBar() {
		tap(0);
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		// Stopping resets the title to empty and the seek bar to 0, not only the player state.
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void theSeekBarShowsTheTimesAndSeeksOnlyWhenReleased() {
		tap(0);
		// After this run the bar is enabled with a maximum of 1000, and the total time reads 0:01.
		host.run(1500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// A drag is simulated by setting the progress and calling onProgressChanged with fromUser
		// true. The player must not move yet; only onStopTrackingTouch plus a host run seeks it to
		// 600.
		bar.setProgress(600);
		listener.onProgressChanged(bar, 600, true);
		assertFalse(service().getPosition() == 600);
		listener.onStopTrackingTouch(bar);
		host.run();
		assertEquals(600, service().getPosition());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusAreKept() {
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		// Two taps on the repeat indicator are needed to reach ALL_TRACKS, and the toast after the
		// second tap names that mode.
		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		menu(R.id.repeat_mode_single);
		// The menu choice reaches the service and is written under REPEAT_MODE in the
		// AudioActivity preferences, so it outlives this screen.
		assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetAndOfAUrlTrackComesFromTheirTags() {
		// Every asset descriptor maps to the key "asset", so tags added under it answer for any
		// bundled track. The url track is looked up by its URL instead.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Chorus tag");
		ShadowMediaMetadataRetriever.addMetadata(OPEN_AIR, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(OPEN_AIR, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Outdoors");

		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Chorus tag|", trackInfo());
		contextMenu(2, R.string.audio_context_menu_track_info);
		// The url track has no title tag, so its dialog starts with the track_has_no_title string,
		// followed by the artist and album.
		assertEquals(screen.getString(R.string.track_has_no_title) + "|Choir|Outdoors|", trackInfo());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusAndAnUnreadableOneIsNotAskedAgain() throws IOException {
		// Row 3 is the live stream. With the server up, its status text starts with the station
		// name and a blank line, includes Online and the listener maximum, and leaves lastBad7Html
		// null.
		contextMenu(3, R.string.audio_context_menu_track_info);
		String info = trackInfo();
		assertTrue(info, info.startsWith("Choir Radio\n\n"));
		assertTrue(info, info.contains("Online\n") && info.contains("Maximum listeners: 5\n"));
		assertNull(screen.lastBad7Html);

		// With the server stopped, the status request fails. The dialog falls back to the title
		// and description, and the failing address is kept in lastBad7Html.
		host.stopStandInServer();
		contextMenu(3, R.string.audio_context_menu_track_info);
		assertEquals("Choir Radio|A live stream|", trackInfo());
		assertEquals("http://localhost:8089/live", screen.lastBad7Html);
		// The station is up again, but it is not asked.
		host.withStandInServer();
		// With the server back, that address is not asked again: the fallback text repeats and
		// loadTask stays null, so no load was started.
		contextMenu(3, R.string.audio_context_menu_track_info);
		assertEquals("Choir Radio|A live stream|", trackInfo());
		assertNull(screen.loadTask);
	}

	@Test
	public void ringtoneNotificationAndAlarmAreSetAndLiveStreamsRefused() {
		// External storage must be a mounted, existing directory before a sound can be set. The
		// same temp path serves as both storage roots.
		Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}

		// The live stream row cannot be a sound, so a toast naming the alarm sound is expected
		// instead.
		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		// Without a phone there is no ringtone to set.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The menu is scanned here instead of using contextMenu, because contextMenu would throw
		// on the ringtone entry that must now be absent.
		ListAdapter entries = longPress(0).getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			assertFalse(entries.getItem(i).toString().equals(screen.getString(R.string.audio_context_menu_ringtone)));
		}
	}

	@Test
	public void aTrackAndWhatIsPlayingAreShared() {
		contextMenu(2, R.string.audio_context_menu_share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// A url track is shared with its address after the title, while the playing bundled Hymn
		// below is shared by title alone.
		assertEquals("Listening to Open Air " + OPEN_AIR, shared.getStringExtra(Intent.EXTRA_TEXT));

		tap(1);
		menu(R.id.share);
		assertEquals("Listening to Hymn", sharedText());
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		// Nothing has played in this test, so going to the current track only shows the
		// no_current_track toast.
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerTheTrackAndTheTitle() {
		tap(2);
		// recreate builds a new activity, so screen is reassigned and the host is run before the
		// title, cursor and shared playlist are checked.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Open Air", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void rotationWhileABundledTracksTagsAreReadSaysTheyCouldNotBeRead() throws Exception {
		contextItem(screen, 0, 6);
		rotateRestoringDialog(3);
		// The toast names Chorus, the row whose tags were being read when the screen was rotated.
		assertEquals(screen.getString(R.string.could_not_get_info_for_track, "Chorus"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCacheServiceReachesTheRowsAndItsSyncTaskMarksThePlayingTrack() {
		AudioCacheService cache = cacheService();
		assertSame(cache, screen.audioCacheService);
		tap(1);
		// Stopping and then restarting brings the screen back to the foreground. The host run
		// afterwards lets the cache sync task finish before the asserts.
		controller.pause().stop();
		controller.restart().start().resume();
		host.run();
		// The playing asset is keyed in the cache by its file name, hymn.wav, and its row's second
		// line adds "(playing)" to the description.
		assertEquals(CacheState.PLAYING, cache.getStatus("hymn.wav"));
		View row = screen.getListAdapter().getView(1, null, screen.getListView());
		assertEquals("Another bundled piece (playing)", ((TextView) row.findViewById(android.R.id.text2)).getText());

		// After destroy, the screen must have dropped its cache service binding.
		controller.pause().stop().destroy();
		assertFalse(screen.cacheServiceBound);
	}
}
