/*
 * Exercises AudioCacheService by itself against a JDK HttpServer on a free localhost port:
 * downloading into the cache, refusing an HTML answer, skipping a second download, deleting, and
 * saving and loading the cache map. Each test sends start intents through start(), which also runs
 * the host so the service's follow-up starts and posted results happen, then checks the service's
 * state, the file on disk and the latest broadcast of a given action. The handler counts requests
 * and records the Accept header, so a test can check what actually reached the server.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Served for /song.wav and compared byte for byte with the cached file; ISO-8859-1 turns each
	 * character, \0 included, into exactly one byte.
	 */
	private static final byte[] SOUND = "RIFF\0\0\0\0WAVEfmt a second of silence".getBytes(StandardCharsets.ISO_8859_1);

	private HttpServer server;
	/**
	 * The server's handler writes these on its own threads and the test thread reads them;
	 * volatile makes the writes visible to the test.
	 */
	private volatile int requests;
	private volatile String accept;
	/**
	 * The full url of /song.wav, built once the server has its port.
	 */
	private String song;
	private Application app;
	private AndroidHost host;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port; url() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.wav", exchange -> answer(exchange, "audio/x-wav", SOUND));
		// A .wav path answered with an HTML page and a 200 status, which the service has to
		// refuse.
		server.createContext("/login.wav", exchange -> answer(exchange, "text/html; charset=utf-8",
				"<html>Please sign in</html>".getBytes(StandardCharsets.UTF_8)));
		server.start();
		song = url("/song.wav");
		app = RuntimeEnvironment.getApplication();
		// The host runs FileExistsTask at once; its result still arrives through the main looper.
		host = new AndroidHost();
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// stop(0) releases the port at once instead of waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void downloadsAnAudioFileIntoTheCache() throws IOException {
		start(download(song, true));

		String path = service.getFilePath(song);
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(song));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(song));
		Intent downloaded = lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		assertEquals(song, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		assertEquals("DOWNLOADED", lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE)
				.getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	@Test
	public void refusesAnHtmlAnswer() {
		String login = url("/login.wav");
		start(download(login, false));

		// The refused answer leaves status ERROR, nothing cached, no file at the path and an error
		// broadcast.
		assertEquals(CacheState.ERROR, service.getStatus(login));
		assertFalse(service.isCached(login));
		assertFalse(new File(service.getFilePath(login)).exists());
		assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_ERROR));
	}

	@Test
	public void aCachedFileIsNotDownloadedAgain() {
		start(download(song, false));
		start(download(song, true));

		// The second start finds the file already cached: the server saw a single request, and the
		// status is READY.
		assertEquals(1, requests);
		assertEquals(CacheState.READY, service.getStatus(song));
		Intent already = lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(service.getFilePath(song), already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(already.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
	}

	@Test
	public void deletesACachedFile() {
		start(download(song, false));
		String path = service.getFilePath(song);
		Intent delete = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", null, app, AudioCacheService.class);
		delete.putExtra("nl.welnofen.singers.extra.FROM_URI", song);
		start(delete);

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(song));
		// After a delete the file and the cached flag are gone, while the status reads READY.
		assertEquals(CacheState.READY, service.getStatus(song));
		assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
	}

	@Test
	public void aSavedMapIsLoadedByTheNextService() {
		// The entry is filled in by hand, so the saved map carries a path, the playable flag, a
		// status and progress 4000.
		service.setFilePath(song, "/cache/song.wav");
		service.setPlayable(song, true);
		service.setStatus(song, CacheState.DOWNLOADED);
		service.setProgress(song, 4000);
		start(cacheFile("nl.welnofen.singers.AudioCache.action.SAVE_CACHE"));
		assertEquals("Audio29477_cache.dat", lastBroadcast(AudioCacheService.BROADCAST_SAVED)
				.getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// The first service is destroyed and a new host builds a fresh one, so everything checked
		// afterwards must come from the loaded file.
		service.onDestroy();
		host = new AndroidHost();
		service = host.service(AudioCacheService.class);
		start(cacheFile("nl.welnofen.singers.AudioCache.action.LOAD_CACHE"));

		assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_LOADED));
		assertTrue(service.isCached(song));
		assertEquals("/cache/song.wav", service.getFilePath(song));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(song));
		assertEquals(4000, service.getItem(song).progress);
		// The loaded map reports its changes too.
		service.setStatus(song, CacheState.PLAYING);
		// Idling the main looper lets the posted status-change broadcast go out before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PLAYING", lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE)
				.getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	/**
	 * The action and extra names are spelled out here, so they must match the ones the service
	 * reads.
	 */
	private Intent download(String uri, boolean autoplay) {
		Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra("nl.welnofen.singers.extra.FROM_URI", uri);
		intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", autoplay);
		return intent;
	}

	private Intent cacheFile(String action) {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		intent.putExtra("nl.welnofen.singers.extra.FILENAME", "Audio29477_cache.dat");
		return intent;
	}

	// Runs a start and every start it leads to, as AndroidHost does.
	private void start(Intent intent) {
		app.startService(intent);
		host.run();
	}

	/**
	 * Scans from the newest broadcast back, so the latest one with that action wins; if there is
	 * none, the test fails with an AssertionError.
	 */
	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int n = sent.size() - 1; n >= 0; n--)
			if (action.equals(sent.get(n).getAction()))
				return sent.get(n);
		throw new AssertionError(action + " was not broadcast");
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Counts the request and keeps its Accept header, then sends a 200 with the exact body length;
	 * closing the body stream ends the exchange.
	 */
	private void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		requests++;
		accept = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
