/*
 * Turns the map from the intent into UTF-8 JSON, writes it to a private app file in place of the
 * file's old contents, and replies with one broadcast. The action starts as ERROR and becomes
 * SAVED only after the stream closes without an exception. A missing extra or a failed write
 * therefore still gets a reply.
 */
package nl.welnofen.singers;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map as JSON to FILENAME in the app's files and broadcasts SAVED, or ERROR
 * when a name or the map is missing or the file cannot be written. Both carry FILENAME, which is
 * how AudioCacheService$AudioCacheSaverReceiver matches them to its save.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "nl.welnofen.singers.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "nl.welnofen.singers.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra("nl.welnofen.singers.extra.AUDIO_CACHE");
		String action = BROADCAST_ERROR;
		if (filename != null && filename.length() > 0 && cache != null) {
			try {
				// The JSON is built before the file is opened, so a JSONException leaves the old
				// file untouched.
				byte[] data = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE without MODE_APPEND truncates the file, so each save replaces the
				// whole cache.
				FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				action = BROADCAST_SAVED;
			} catch (JSONException | IOException e) {
				// ERROR is broadcast.
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(reply);
	}
}
