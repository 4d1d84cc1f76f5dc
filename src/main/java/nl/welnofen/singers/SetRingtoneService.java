/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, the folder and the sound kind from extras and calls setRingtone; an IOException or
 * SecurityException becomes an ERROR broadcast instead. setRingtone checks the kind and the
 * storage, takes the file name and MIME type from the track URI and opens the source through
 * openTrack. On Android 10 and later it writes through a MediaStore entry; on earlier versions it
 * writes to the public folder and then inserts a row. In both cases copy closes both streams.
 */
package nl.welnofen.singers;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied to the
 * shared storage folder for that kind of sound, added to MediaStore as that kind, and set as the
 * default through RingtoneManager. The outcome is broadcast (category DEFAULT):
 * RINGTONE_SET with extras RINGTONE_TYPE (int) and RINGTONE_URI (String, the new MediaStore entry),
 * or ERROR with extras RINGTONE_TYPE and ERROR_MESSAGE (String).
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extras of the request: AUDIO_ITEM is a parcelable AudioItem, AUDIO_FOLDER is the asset
	 * folder and RINGTONE_TYPE is a RingtoneManager TYPE_ constant.
	 */
	public static final String AUDIO_ITEM = "nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE";

	public static final String RINGTONE_SET = "nl.welnofen.singers.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "nl.welnofen.singers.SetRingtoneService.ERROR";

	public static final String RINGTONE_URI = "nl.welnofen.singers.SetRingtoneService.RINGTONE_URI";
	public static final String ERROR_MESSAGE = "nl.welnofen.singers.SetRingtoneService.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type reads as 0, which matches no case in setRingtone and is reported as
		// ERROR.
		int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, 0);

		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The type is put on both outcomes, so a receiver can match a reply to its request.
		broadcast.putExtra(RINGTONE_TYPE, ringtoneType);
		try {
			Uri ringtoneUri = setRingtone(item, folder, ringtoneType);
			broadcast.setAction(RINGTONE_SET);
			broadcast.putExtra(RINGTONE_URI, ringtoneUri.toString());
		}
		catch (IOException | SecurityException e) {
			// SecurityException: the user has not let this app change system settings.
			broadcast.setAction(ERROR);
			broadcast.putExtra(ERROR_MESSAGE, e.getMessage());
		}
		sendBroadcast(broadcast);
	}

	private Uri setRingtone(AudioItem item, String folder, int ringtoneType) throws IOException {
		// A missing item or a live stream is refused before any storage or network work.
		if (item == null || item.getSource().isLiveStream()) {
			throw new IOException("Only a file can be a ringtone");
		}
		String directory;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IOException("Unknown ringtone type " + ringtoneType);
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException("No external storage");
		}
		// The name is the last path segment of the URI: "a/b/song.mp3" gives "song.mp3".
		String name = Uri.parse(item.getUri()).getLastPathSegment();
		if (name == null) {
			throw new IOException("No file name in " + item.getUri());
		}
		String mimeType = URLConnection.guessContentTypeFromName(name);
		String title = item.getTitle();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title == null || title.length() == 0 ? name : title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
		// Exactly one of the three flags is true, the one for the chosen type, and the entry is
		// kept out of music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		InputStream in = openTrack(item, folder);
		Uri ringtoneUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// MediaStore names the file in the folder itself and takes the sound through the entry.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// Places the file under the standard folder chosen above for this type.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			ringtoneUri = resolver.insert(collection, values);
			if (ringtoneUri == null) {
				// Closed here because copy, which would close it, is never reached on this path.
				in.close();
				throw new IOException("MediaStore did not take " + name);
			}
			try {
				copy(in, resolver.openOutputStream(ringtoneUri));
			}
			catch (IOException e) {
				// A failed copy removes the half-written entry, so no broken sound is left in
				// MediaStore.
				resolver.delete(ringtoneUri, null, null);
				throw e;
			}
		}
		else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// Creates the folder when it is absent; if that fails, the error shows when the
			// FileOutputStream opens.
			dir.mkdirs();
			File file = new File(dir, name);
			// An entry left by an earlier copy of the same file would be a second row for one path.
			resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			copy(in, new FileOutputStream(file));
			// The row is inserted after the copy and points at the file through its absolute path
			// in DATA.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			ringtoneUri = resolver.insert(collection, values);
			if (ringtoneUri == null) {
				throw new IOException("MediaStore did not take " + file);
			}
		}
		// Can throw SecurityException, which onHandleIntent turns into an ERROR broadcast.
		RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
		return ringtoneUri;
	}

	/**
	 * An asset is read from the playlist's folder; any other track from the audio cache's copy
	 * when it has one, else from its address.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The folder is joined to the item URI: folder "songs" with URI "a.mp3" opens
			// "songs/a.mp3". A null or empty folder opens the URI alone.
			return getAssets().open(folder == null || folder.length() == 0 ? item.getUri()
					: folder + "/" + item.getUri());
		}
		PlaybackSettings.init(this);
		File cached = new File(new AudioCacheMap().generateFileName(item.getUri()));
		// isFile is false for a missing path and for a directory, and in both cases the track is
		// fetched from its address instead.
		if (cached.isFile()) {
			return new FileInputStream(cached);
		}
		URLConnection connection = new URL(item.getUri()).openConnection();
		connection.setRequestProperty("Accept", "audio/*");
		// The network stream is returned unread; copy pulls it into the destination.
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			// Both streams are closed, input first, whether or not the copy completed.
			in.close();
			out.close();
		}
	}
}
