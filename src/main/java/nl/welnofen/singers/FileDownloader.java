/*
 * Two threads share the work: onStartCommand runs on the main thread as each intent arrives and
 * marks cancels at once, while onHandleIntent takes the intents one by one on the service's worker
 * thread and does the download. A start reports its end with DOWNLOADED, CANCELLED or ERROR,
 * possibly after a DOWNLOADING broadcast.
 */
package nl.welnofen.singers;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one start at a time. It asks for ACCEPT_HEADER, refuses
 * a response whose type is in UNACCEPTABLE_MIME_TYPES, and takes an existing file as downloaded
 * unless OVERWRITE is set. The data goes to a ".part" file that is renamed when complete, so a
 * file at TO_PATH is always whole. CANCEL is taken in onStartCommand, so it reaches the running
 * download and the queued ones for that uri; its own queued start then ends the request. The
 * outcome goes out as the broadcasts AudioCacheService$FileDownloaderReceiver reads.
 */
public class FileDownloader extends IntentService {
	public static final String CANCEL = "nl.welnofen.singers.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "nl.welnofen.singers.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "nl.welnofen.singers.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "nl.welnofen.singers.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "nl.welnofen.singers.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_ACCEPT_HEADER = "nl.welnofen.singers.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "nl.welnofen.singers.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "nl.welnofen.singers.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Uris with a pending cancel, written on the main thread and read on the worker, hence the
	 * synchronized set; a mark lasts until that CANCEL's own turn in the queue.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Marked here rather than in onHandleIntent, where the CANCEL would wait behind the very
		// download it must stop.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromuri != null)
				cancelled.add(fromuri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (CANCEL.equals(intent.getAction())) {
			// Every download started before this cancel has ended, so the request is done.
			cancelled.remove(fromuri);
			return;
		}
		String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		if (fromuri == null || fromuri.length() == 0 || path == null || path.length() == 0) {
			broadcast(BROADCAST_ERROR, fromuri, path, autoplay, "Nothing to download");
			return;
		}
		// A start still queued when the CANCEL arrived is reported cancelled without opening a
		// connection.
		if (cancelled.contains(fromuri)) {
			broadcast(BROADCAST_CANCELLED, fromuri, path, autoplay, null);
			return;
		}
		File file = new File(path);
		// Checked before connecting, so a repeated request for a file already present costs no
		// network.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcast(BROADCAST_DOWNLOADED, fromuri, path, autoplay, null);
			return;
		}
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromuri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Anything but 200 is an error; a 404, for example, is reported as "HTTP 404 Not
			// Found".
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast(BROADCAST_ERROR, fromuri, path, autoplay, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = mimeType(connection.getContentType());
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// List entries must be lower case and without parameters, because mimeType reduces the
			// response type to that form before the lookup.
			if (unacceptable != null && unacceptable.contains(type)) {
				broadcast(BROADCAST_ERROR, fromuri, path, autoplay, "Unacceptable content type " + type);
				return;
			}
			// Sent only after the status and type checks pass, so a refused request never
			// announces a download.
			broadcast(BROADCAST_DOWNLOADING, fromuri, path, autoplay, null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				// The cancel mark is checked after every read of up to 8192 bytes, so a cancel
				// stops the copy within one buffer, and the chunk just read is not written.
				for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(fromuri); )
					out.write(buffer, 0, n);
			} finally {
				// Closed before the checks below, so the .part is flushed and released before it
				// is renamed or deleted.
				out.close();
				in.close();
			}
			// A cancel that lands after the last read still wins: the full .part is deleted, not
			// renamed.
			if (cancelled.contains(fromuri)) {
				part.delete();
				broadcast(BROADCAST_CANCELLED, fromuri, path, autoplay, null);
			} else if (part.renameTo(file))
				broadcast(BROADCAST_DOWNLOADED, fromuri, path, autoplay, null);
			else {
				part.delete();
				broadcast(BROADCAST_ERROR, fromuri, path, autoplay, "Cannot write " + path);
			}
		} catch (IOException e) {
			// Also reached for a malformed url, since MalformedURLException is an IOException;
			// whatever was written to .part is removed.
			part.delete();
			broadcast(BROADCAST_ERROR, fromuri, path, autoplay, e.toString());
		} finally {
			// Runs on every path, including the early returns after the status and type checks.
			if (connection != null)
				connection.disconnect();
		}
	}

	// "text/html; charset=utf-8" is compared as "text/html".
	private static String mimeType(String contentType) {
		if (contentType == null)
			return "";
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0)
			contentType = contentType.substring(0, semicolon);
		return contentType.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Every broadcast echoes the request's uri, path and autoplay flag, so a receiver can tell
	 * which request it concerns; only errors carry a message.
	 */
	private void broadcast(String action, String fromuri, String path, boolean autoplay, String error) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromuri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		if (error != null)
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
		sendBroadcast(intent);
	}
}
