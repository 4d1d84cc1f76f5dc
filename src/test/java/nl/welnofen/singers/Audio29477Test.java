/*
 * Each test opens the screen through AndroidHost's launcher path and drives it with
 * ScreenTestBase's tap, click, menu and text helpers, advancing the clock with host.run. The bound
 * AudioService and AudioCacheService are the instances AndroidHost created, so the screen's fields
 * can be compared with them by identity.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio29477 screen, opened from the launcher, with the real AudioService and
 * AudioCacheService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29477Test extends ScreenTestBase<Audio29477> {

	@Before
	public void openFromTheLauncher() {
		host = new AndroidHost();
		open(Audio29477.class);
	}

	@Test
	public void listsItsTracksWithBothServicesBound() {
		ListView list = screen.getListView();
		// Four bundled rows; the tests below rely on row 1 being Second Voice and row 2 being
		// Distant Song.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("First Light", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
		assertSame(service(), screen.audioService);
		assertSame(cacheService(), screen.cacheService);
	}

	@Test
	public void aTappedRowPlaysAndItsTitleShows() {
		tap(1);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("Second Voice", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseAndTheTimeBlinkingWhilePaused() {
		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals("First Light", text(R.id.track_title));

		// Plays for 300 ms before pausing. The 500 ms that follow must change the time label's
		// visibility, and once playing resumes and 1200 ms pass, the label must be visible.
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
		// With another list in the player, next and prev move only the screen's cursor, and the
		// player stays stopped.
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		click(R.id.next);
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());

		// Play then starts the row under the cursor: index 1 is Second Voice, and next from there
		// gives Distant Song.
		click(R.id.play);
		assertEquals("Second Voice", service().getNowPlayingText());
		click(R.id.next);
		assertEquals("Distant Song", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Second Voice", text(R.id.track_title));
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
		// The host player reports every source as 1000 ms, which sets both the bar's maximum and
		// the total of 0:01.
		assertEquals(1000, bar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		// Calls the listener as a user drag would, with fromUser true; 600 ms is under a second,
		// so the current label reads 0:00.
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
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

		click(R.id.indicator_repeat_box);
		// Two clicks on the repeat indicator land on ALL_TRACKS.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());

		// The mode is stored under REPEAT_MODE in this preference file, and a newly built screen
		// reads it back.
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		Audio29477 reopened = Robolectric.buildActivity(Audio29477.class).setup().get();
		assertEquals(RepeatMode.ONE_TRACK, reopened.playlist.getRepeatMode());
	}

	@Test
	public void aboutAndGoToCurrentTrack() {
		shadowOf(screen).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.app_version));

		// With nothing playing, going to the current track shows the no_current_track toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsThePlayerAndTheTitle() {
		tap(2);
		// recreate makes a new activity instance, so screen must be fetched again before the
		// posted work runs.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Distant Song", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}
}
