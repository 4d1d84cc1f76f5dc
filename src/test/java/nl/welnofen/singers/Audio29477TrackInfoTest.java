/*
 * Unlike Audio29477Test, this test builds the screen directly rather than through the launcher.
 * Each test opens a row's info through context group 6 and reads the fields of the AlertDialog
 * that ShadowDialog reports last.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info dialog of Audio29477 (context menu group 6) for an asset, a url and a live track,
 * and for a live track whose status page can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio29477TrackInfoTest extends ScreenTestBase<Audio29477> {
	@Before
	public void open() {
		host = new AndroidHost();
		controller = Robolectric.buildActivity(Audio29477.class).setup();
		screen = controller.get();
		host.run();
	}

	/**
	 * Returns the newest dialog, which must be the track-info one for the cast and the lookups to
	 * hold.
	 */
	private AlertDialog trackInfo(int row) {
		contextItem(row, 6);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void anAssetTrackShowsItsTagsAndDescription() {
		// The host's retriever reads every bundled file as one source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		// Only the album-artist tag is set, yet the artist view shows it, so that tag fills in for
		// a missing artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
				MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Morning Choir");
		AlertDialog dialog = trackInfo(0);
		assertEquals("First Light", text(dialog, R.id.title_text));
		assertEquals("Morning Choir", text(dialog, R.id.artist_text));
		assertEquals("A bundled track", text(dialog, R.id.description_text));
		// No album tag was added, so the album view's text is null.
		assertEquals(null, text(dialog, R.id.album_text));
	}

	@Test
	public void aUrlTrackShowsTheTagsOfTheRemoteFile() {
		String url = "http://localhost:8089/audio/tone-c5.wav";
		// Tags are keyed by the URL string itself, so this row needs no server.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
		AlertDialog dialog = trackInfo(2);
		assertEquals("Distant Song", text(dialog, R.id.title_text));
		assertEquals("The Tones", text(dialog, R.id.artist_text));
		assertEquals("1939", text(dialog, R.id.year_text));
	}

	@Test
	public void aLiveTrackShowsTheStationsStatus() throws Exception {
		// Row 3 is the live station; its status comes from StandInServer through the rerouted
		// port.
		host.withStandInServer();
		AlertDialog dialog = trackInfo(3);
		String title = text(dialog, R.id.title_text);
		assertTrue(title, title.startsWith("Radio Singers\n\ntone-"));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 5)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
		// After the dialog closes, an asset row still shows its own description rather than the
		// live row's.
		closeTrackInfo(() -> screen.showingTrackInfo);
		assertEquals("A bundled track", text(trackInfo(0), R.id.description_text));
	}

	@Test
	public void aStationWhoseStatusCantBeReadIsNotAskedAgain() throws Exception {
		// The server is started and stopped at once, so the first open cannot read the status
		// page.
		host.withStandInServer().stopStandInServer();
		AlertDialog dialog = trackInfo(3);
		assertEquals("Radio Singers", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
		closeTrackInfo(() -> screen.showingTrackInfo);

		// With the server back, the second open still shows no status, so the failed stream stays
		// marked for the life of this screen.
		host.withStandInServer();
		dialog = trackInfo(3);
		assertEquals("Radio Singers", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void theDialogsTextIsKeptAcrossRotation() {
		trackInfo(1);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertTrue(screen.showingTrackInfo);
		assertEquals("Second Voice", screen.trackInfoTitle);
		assertEquals("Another bundled track", screen.trackInfoDescription);
	}
}
