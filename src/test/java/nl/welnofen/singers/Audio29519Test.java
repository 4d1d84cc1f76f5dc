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
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio29519 screen, opened from the launcher, with the real services and its
 * playlist manager, which expands the feed of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29519Test {
	private static final String URL_TRACK = "http://localhost:8089/audio/tone-c5.wav";

	private AndroidHost host;
	private ActivityController<Audio29519> controller;
	private Audio29519 screen;

	@Before
	public void openFromTheLauncher() throws Exception {
		host = new AndroidHost().withStandInServer();
		screen = open();
	}

	@After
	public void close() {
		host.close();
	}

	private Audio29519 open() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ActivityLauncher.launchByName(launcher, "Audio29519", "Audio29519");
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio29519.class, intent).setup();
		host.run();
		return controller.get();
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void tap(int row) {
		shadowOf(screen.getListView()).performItemClick(row);
		host.run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/** Picks an entry of a row's context menu, as the long-pressed list hands it to the screen. */
	private void contextMenu(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String dialogText(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String sharedText() {
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void itsPlaylistIsExpandedFromTheFeedByItsManagerAndSaved() {
		// Two bundled tracks, the file, the live stream and the feed's three episodes.
		assertEquals(7, screen.getListAdapter().getCount());
		assertEquals("Lullaby", screen.playlist.getItem(0).getTitle());
		assertEquals(MusicSource.URL, screen.playlist.getItem(6).getSource());
		assertEquals(PlaylistStatus.SAVED, Audio29519_PlaylistManager.readStatus(screen));
		assertSame(service(), screen.audioService);
		assertSame(host.service(AudioCacheService.class), screen.cacheService);
	}

	@Test
	public void theMenuExpandsAgainAndTheSavedCopyIsReusedWithinADay() {
		Playlist expanded = screen.playlist;
		menu(R.id.refresh);
		assertNotSame(expanded, screen.playlist);
		assertEquals(7, screen.getListAdapter().getCount());

		controller.pause().stop().destroy();
		// Without the server a new expansion would fail: the list comes from the saved copy.
		host.close();
		screen = open();
		assertEquals(7, screen.getListAdapter().getCount());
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
		int before = time.getVisibility();
		host.run(500);
		assertFalse("the time blinks", before == time.getVisibility());

		click(R.id.play);
		assertEquals(PlayerState.Playing, service().getState());
		host.run(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void prevAndNextMoveTheCursorOrThePlayerAndStopClearsTheTitle() {
		service().setPlaylist(new PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service().getState());

		click(R.id.play);
		click(R.id.next);
		assertEquals("Far Away", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Chorus", service().getNowPlayingText());

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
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
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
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

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
		assertEquals("ONE_TRACK", screen.getSharedPreferences("nl.welnofen.singers.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetAFileAndALiveStream() {
		contextMenu(6, 0);
		assertEquals("Lullaby", dialogText(R.id.title_text));
		assertEquals("lullaby.wav", dialogText(R.id.description_text));
		// OK closes it and the screen no longer counts it as shown.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.run();
		assertFalse(screen.showingTrackInfo);
		// A device prepares a managed dialog on every showDialog, the host only when it creates
		// one: the next shows get a new dialog.
		screen.removeDialog(2);

		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1950");
		contextMenu(6, 2);
		assertEquals("Choir", dialogText(R.id.artist_text));
		assertEquals("1950", dialogText(R.id.year_text));
		assertEquals(URL_TRACK, dialogText(R.id.description_text));
		screen.removeDialog(2);

		contextMenu(6, 3);
		assertTrue(dialogText(R.id.title_text).startsWith("On Air"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("A live radio stream", dialogText(R.id.description_text));
	}

	@Test
	public void ringtoneNotificationAndAlarm() {
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextMenu(2, 1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		contextMenu(3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		contextMenu(1, 0);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareATrackAndWhatIsPlaying() {
		contextMenu(4, 0);
		assertEquals(screen.getString(R.string.listening_to, "Lullaby"), sharedText());

		tap(2);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Far Away") + " " + URL_TRACK, sharedText());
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
	public void rotationKeepsThePlayerAndTheTitle() {
		tap(2);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Far Away", text(R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(service().getPlaylist(), screen.playlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void backOnTheScreenItsCacheSyncTaskGivesTheCacheThePlayersState() {
		tap(2);
		controller.pause().stop();
		host.run();
		controller.restart().resume();
		host.run();
		assertEquals(CacheState.STREAMING, screen.cacheService.getStatus(URL_TRACK));
	}
}
