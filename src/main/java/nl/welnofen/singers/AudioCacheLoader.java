/*
 * Reads the named cache file in full, decodes it as UTF-8, parses it as JSON and rebuilds it as an
 * AudioCacheMap, then replies with one broadcast. The reply begins as ERROR and becomes LOADED
 * only after the map exists. An early return or any caught exception therefore still sends ERROR.
 * Intents are handled one at a time on the IntentService's worker thread, not the main thread.
 */
package nl.welnofen.singers;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE. A file not written yet loads as an empty map, so the service takes the name on and
 * saves to it later. A missing name or an unreadable file gives ERROR. Both carry FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "nl.welnofen.singers.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "nl.welnofen.singers.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Starting with ERROR means a null or empty name, or a caught exception, needs no branch
		// of its own.
		Intent reply = new Intent(BROADCAST_ERROR);
		if (filename != null && filename.length() > 0) {
			try {
				AudioCacheMap cache;
				try {
					cache = AudioCacheMap.fromJson(new JSONObject(read(filename)));
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap();
				}
				reply = new Intent(BROADCAST_LOADED);
				reply.putExtra("nl.welnofen.singers.extra.AUDIO_CACHE", cache);
			} catch (JSONException | IOException | IllegalArgumentException e) {
				// ERROR is broadcast.
			}
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The requested name goes back on both replies, even when it is null.
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(reply);
	}

	private String read(String filename) throws IOException {
		InputStream in = openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte chunks until read returns -1 at end of stream; for example, a
			// 20000-byte file takes reads of 8192, 8192 and 3616 bytes.
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
			// Decoding waits until every byte is in, so a UTF-8 character split across two chunks
			// is not broken.
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
