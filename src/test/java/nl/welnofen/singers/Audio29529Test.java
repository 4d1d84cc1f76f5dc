/*
 * Drives the Audio29529 screen, whose playlist arrives through the playlist manager, under
 * Robolectric. Tests count the manager's broadcasts to tell a fresh feed expansion from loading
 * the saved copy. They compare row titles to show that either path yields the same list. The rest
 * taps rows and buttons or picks menu and context items, then checks the player, views, dialogs,
 * toasts, intents, default sounds and the cache service. Context items are picked by row and
 * group, where groups 1 to 3 set ringtone, notification and alarm, 4 shares and 6 shows track
 * info.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the Audio29529 screen, opened from the launcher. Its playlist has a feed entry, so
 * it comes through Audio29529_PlaylistManager, expanded from the stand-in server's feed; the real
 * AudioService and AudioCacheService are behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29529Test extends ScreenTestBase<Audio29529> {
	/**
	 * The prefix of the manager's broadcast actions, to which broadcasts appends the word
	 * broadcast, a dot and an event name.
	 */
	private static final String MANAGER = "nl.welnofen.singers.Audio29529.PlaylistManager.";
	/**
	 * The remote file at row 2, used as its metadata key and as the URL appended when it is shared
	 * as now playing.
	 */
	private static final String CHORALE = "http://localhost:8089/audio/tone-c5.wav";

	@Before
	public void openFromTheLauncher() throws IOException {
		host = new AndroidHost().withStandInServer();
		open(Audio29529.class);
	}

	/**
	 * Reads each row's title from the adapter in order, so two calls can be compared as lists to
	 * show a reload kept the same rows.
	 */
	private List<String> titles() {
		ListAdapter adapter = screen.getListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/**
	 * Counts the application's broadcasts so far whose action is exactly the prefix plus
	 * broadcast. plus the word. For example, right after the first open, PLAYLIST_EXPANDED counts
	 * 1.
	 */
	private int broadcasts(String word) {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			count += (MANAGER + "broadcast." + word).equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void itsFeedIsExpandedOnceThenTheSavedCopyServesADayAndRefreshExpandsAgain() {
		List<String> titles = titles();
		assertEquals(titles.toString(), 7, titles.size());
		assertEquals("Cantata", titles.get(0));
		assertEquals("Concert Hall", titles.get(3));
		assertFalse(titles.contains("Recitals"));
		// A first open finds nothing saved, so it sends one PLAYLIST_NOT_LOADED and expands the
		// feed once.
		assertEquals(1, broadcasts("PLAYLIST_NOT_LOADED"));
		assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
		assertSame(service(), screen.mAudioService);
		assertSame(screen.mPlaylist, service().getPlaylist());

		Playlist expanded = screen.mPlaylist;
		// Refresh expands again, raising the count to 2 and replacing the Playlist object, with
		// the same titles.
		menu(R.id.refresh);
		assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
		assertNotSame(expanded, screen.mPlaylist);
		assertEquals(titles, titles());

		// Destroying and reopening loads the saved copy: PLAYLIST_LOADED reaches 1 and
		// PLAYLIST_EXPANDED stays at 2, so nothing is expanded anew.
		controller.pause().stop().destroy();
		host.run();
		open(Audio29529.class);
		assertEquals(1, broadcasts("PLAYLIST_LOADED"));
		assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
		assertEquals(titles, titles());
	}

	@Test
	public void aTappedRowPlaysAndTheTimeBlinksWhilePaused() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Motet", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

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
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		host.run(700);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextPrevAndStop() {
		// With another playlist in the service and the player stopped, next and prev only move
		// screen.mPlaylist's index and never start playback.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		click(R.id.next);
		assertEquals(1, screen.mPlaylist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());

		// Play starts Motet, the row the cursor was left on, and next and prev then step the
		// player between Chorale and Motet.
		click(R.id.play);
		assertEquals("Motet", service().getNowPlayingText());
		click(R.id.next);
		assertEquals("Chorale", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Motet", text(R.id.track_title));

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void theSeekBarFollowsAndSeeksThePlayer() {
		click(R.id.play);
		host.run(500);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		// After the seek the service reports 700 while the current time still reads 0:00.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 700, true);
		host.run();
		assertEquals(700, service().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenusAreKept() {
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, screen.mPlaylist.getPlaylistMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, service().getPlaylistMode());

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.mPlaylist.getRepeatMode());
		// The single-track menu choice is stored by its enum name in the preferences file named
		// after AudioActivity.
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	/**
	 * Opens the info dialog for a row and returns the newest dialog. Removing dialog 2 first makes
	 * the host create, and so prepare, it for this row rather than reshow the last row's content.
	 */
	private AlertDialog trackInfo(int row) {
		// The host prepares a managed dialog only when it creates it; Android does at every showing.
		screen.removeDialog(2);
		contextItem(row, 6);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoOfItsAssetUrlAndLiveTracks() {
		AlertDialog dialog = trackInfo(0);
		assertEquals("Cantata", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.artist_text));
		// The positive button closes the info, and after the host runs mShowingTrackInfo is false.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertFalse(screen.mShowingTrackInfo);

		// The album is keyed by the URL itself, so it shows for remote row 2 and not for the live
		// row.
		ShadowMediaMetadataRetriever.addMetadata(CHORALE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chorales");
		dialog = trackInfo(2);
		assertEquals("Chorale", text(dialog, R.id.title_text));
		assertEquals("Chorales", text(dialog, R.id.album_text));

		dialog = trackInfo(3);
		String title = text(dialog, R.id.title_text);
		// The live title is the station name, a blank line and then the file name. The status must
		// include the max-listeners line built with 5.
		assertTrue(title, title.startsWith("Concert Hall\n\ntone-"));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 5)));
		assertEquals(null, text(dialog, R.id.album_text));
		assertEquals("A bundled cantata", text(trackInfo(0), R.id.description_text));
	}

	@Test
	public void anUnreadableStationIsRememberedAndACancelledLoadShowsNothing() {
		// With the server down the live row still shows its title, and the station's URL is kept
		// in mLastBad7Html.
		host.stopStandInServer();
		AlertDialog dialog = trackInfo(3);
		assertEquals("Concert Hall", text(dialog, R.id.title_text));
		assertEquals("http://localhost:8089/live", screen.mLastBad7Html);

		// Cancelled while the asset's tags are still on their way.
		contextItem(screen, 0, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling the progress dialog before the tags arrive must leave it the newest dialog
		// and clear both the pending item and the task.
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		host.run();
		// No info dialog follows.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(screen.mGettingTrackItem);
		assertNull(screen.mTrackInfoTask);
	}

	@Test
	public void ringtoneNotificationAndAlarmFromAnAssetButNotFromTheStream() {
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Group g sets types[g - 1], so group 2 on bundled row 1 must leave a default notification
		// sound.
		for (int group = 1; group <= 3; group++) {
			contextItem(1, group);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
		}

		// A live stream is refused as a ringtone, and the toast names the sound.
		contextItem(screen, 3, 1);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackAndWhatIsPlaying() {
		contextItem(screen, 0, 4);
		Intent track = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, track.getAction());
		// A bundled track is shared by title alone, while the now-playing remote track gets a
		// space and its URL appended.
		assertEquals(screen.getString(R.string.listening_to, "Cantata"), track.getStringExtra(Intent.EXTRA_TEXT));

		tap(2);
		menu(R.id.share);
		Intent nowPlaying = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, "Chorale") + " " + CHORALE,
				nowPlaying.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		menu(R.id.goto_current_track);
		// Nothing has been tapped yet, so going to the current track only shows a toast saying
		// there is none.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerTheTitleAndTheTrackInfo() {
		tap(2);
		// Row 2 plays while row 0's info is open, and both must survive recreation.
		trackInfo(0);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Chorale", text(R.id.track_title));
		assertEquals(2, screen.mPlaylist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.mPlaylist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(screen.mShowingTrackInfo);
		assertEquals("Cantata", screen.mTrackInfoTitle);
	}

	@Test
	public void rotationWhileABundledTracksTagsAreReadStillShowsItsInfo() throws Exception {
		contextItem(screen, 0, 6);
		// The activity is rotated before row 0's tags arrive, and the restored screen must still
		// end up showing Cantata's info.
		rotateRestoringDialog(3);
		assertEquals("Cantata", dialogText(R.id.title_text));
	}

	@Test
	public void theCacheSyncTaskFollowsThePlayerOnceTheCacheServiceIsBound() {
		assertSame(cacheService(), screen.mAudioCacheService);
		// Row 4's URI is marked as playing and playable so the sync has a stale entry to reset.
		String stale = screen.mPlaylist.getItemUri(4);
		cacheService().setStatus(stale, CacheState.PLAYING);
		cacheService().setPlayable(stale, true);
		tap(2);

		// Coming back to the screen binds the player again, which runs the sync task.
		controller.pause().stop().start().resume();
		host.run();
		// Which state the playing track gets depends on whether the service streams it. Either way
		// the stale entry goes back to STOPPED and is no longer counted as cached.
		assertEquals(service().isStreaming() ? CacheState.STREAMING : CacheState.PLAYING, cacheService().getStatus(CHORALE));
		assertEquals(CacheState.STOPPED, cacheService().getStatus(stale));
		assertFalse(cacheService().isCached(stale));
	}
}
