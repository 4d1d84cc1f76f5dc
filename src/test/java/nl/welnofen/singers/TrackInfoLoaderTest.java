/*
 * Each test runs against its own StandInServer on a free loopback port with at most five stream
 * listeners, and stops it afterwards. Results records every callback name in order, along with the
 * last metadata, so one instance serves any loader. run() starts an AsyncTask, waits up to 20
 * seconds for its background part, then idles the main looper so its result callbacks are
 * delivered. Media tags come from ShadowMediaMetadataRetriever entries registered for the exact
 * data source the loader must use.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import nl.welnofen.singers.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info loaders: a live stream's status from its server's /7.html (RingtoneLoader) and a
 * remote file's tags (StreamInfoLoader), with the stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 binds a free port, so getBaseUrl() must be used for every address; the 5
        // reappears as the status's max listeners.
        server = new StandInServer(0, new File(StandInServer.DEFAULT_FOLDER), 5);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Keeps what a loader reports. */
    private static final class Results implements TrackLoadListener, TrackInfoListener {
        final List<String> calls = new ArrayList<String>();
        TrackMetadata metadata;

        @Override
        public void onError(String url, int code) {
            calls.add("onError " + code + " " + url);
        }

        @Override
        public void onLoaded(TrackMetadata metadata) {
            calls.add("onLoaded");
            this.metadata = metadata;
        }

        @Override
        public void onResult(TrackMetadata metadata) {
            calls.add("onResult");
            this.metadata = metadata;
        }
    }

    /** Runs the task's background part, then its result on the main looper. */
    private static void run(AsyncTask<String, Void, TrackMetadata> task, String url) throws Exception {
        // get throws TimeoutException if the background part takes more than 20 seconds.
        task.execute(url).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Results loadStatus(String url) throws Exception {
        Results results = new Results();
        run(new RingtoneLoader(results), url);
        return results;
    }

    @Test
    public void liveStatusCountsTheOpenStreamConnection() throws Exception {
        // Two stream connections from one address: two listeners, one unique.
        HttpURLConnection stream = (HttpURLConnection) new URL(server.getBaseUrl() + "/live").openConnection();
        HttpURLConnection second = (HttpURLConnection) new URL(server.getBaseUrl() + "/live").openConnection();
        try {
            // openConnection does not connect. Reading the 44-byte stream header forces each
            // request, and the server registers the listener before it sends headers, so both
            // connections are counted when the status is loaded.
            assertTrue(stream.getInputStream().read(new byte[44]) > 0);
            assertTrue(second.getInputStream().read(new byte[44]) > 0);

            Results results = loadStatus(server.getBaseUrl() + "/live");

            assertEquals(List.of("onLoaded"), results.calls);
            TrackMetadata status = results.metadata;
            assertEquals(1, status.getStatus());
            assertEquals(2, status.getCurrentListeners());
            assertEquals(1, status.getListenerLimit());
            assertEquals(2, status.getPeakListeners());
            assertEquals(5, status.getMaxListeners());
            // The stand-in's tones are 8000 Hz, 8-bit mono.
            assertEquals(64, status.getBitrate());
            // The title follows the station's clock, so only its form is checked.
            assertTrue(status.getSongTitle(), status.getSongTitle().matches("tone-\\w+\\.wav"));
        } finally {
            // Disconnecting makes the server's next write fail, and its finally block then removes
            // the listener.
            stream.disconnect();
            second.disconnect();
        }
    }

    @Test
    public void unparsableAndUnreachableStatusPagesGiveTheirCodesThenEmptyMetadata() throws Exception {
        // A second server answers /7.html with a page that holds no status line.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Server is busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        // The loader is handed the /live address on that port.
        String live = "http://localhost:" + other.getAddress().getPort() + "/live";

        Results unparsable = loadStatus(live);
        // Stopping the server first leaves the port closed, so the second load cannot connect.
        other.stop(0);
        Results unreachable = loadStatus(live);

        // Both failures call onError with their code and the address, then still call onLoaded
        // with the one shared empty metadata, as assertSame requires.
        assertEquals(List.of("onError -3 " + live, "onLoaded"), unparsable.calls);
        assertSame(TrackMetadata.empty(), unparsable.metadata);
        assertEquals(List.of("onError -1 " + live, "onLoaded"), unreachable.calls);
        assertSame(TrackMetadata.empty(), unreachable.metadata);
    }

    @Test
    public void metadataLoaderReadsTheDescriptorsSliceWhenGivenOneDescriptor() throws Exception {
        File file = new File(StandInServer.DEFAULT_FOLDER, "tone-a4.wav");
        // The descriptor covers the file from byte 44 to its end.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 44, file.length() - 44);
        DataSource slice = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The shadow keys metadata by data source, so the tags apply only if the loader hands the
        // retriever this exact slice of descriptor, offset and length.
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orchestra");
        // Artist and album artist are both set, and the artist must win.
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Tuning fork");
        Results results = new Results();

        // The call form of the screens that pass the descriptor alone.
        new MetadataLoader(results).execute(afd).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onResult"), results.calls);
        assertEquals("Orchestra", results.metadata.getArtist());
    }

    @Test
    public void streamInfoReadsTheRemoteTagsOrGivesEmptyMetadata() throws Exception {
        String url = server.getBaseUrl() + "/audio/tone-a4.wav";
        // Tags are keyed by the URL string, so the loader must pass the address unchanged.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "A four");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Tuning fork");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
        String broken = server.getBaseUrl() + "/audio/missing.wav";
        // For the missing file, the result comes from the exception registered here, which the
        // shadow throws from setDataSource.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        Results tags = new Results();
        run(new StreamInfoLoader(tags), url);
        Results none = new Results();
        run(new StreamInfoLoader(none), broken);

        assertEquals(List.of("onResult"), tags.calls);
        assertEquals("A four", tags.metadata.title);
        // No artist tag: the album artist stands in.
        assertEquals("Tuning fork", tags.metadata.getArtist());
        assertEquals("Tones", tags.metadata.getAlbum());
        assertEquals("1939", tags.metadata.getYear());
        // The failing address must give the shared empty metadata; its callbacks are not checked.
        assertSame(TrackMetadata.empty(), none.metadata);
    }
}
