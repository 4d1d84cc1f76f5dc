package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Path storage = RuntimeEnvironment.getTempDirectory().create("storage");

    /** Sends the intent a screen's setRingtone sends and returns the service's broadcast. */
    private Intent setRingtone(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(application, SetRingtoneService.class);
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", "Audio29477");
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertTrue(broadcast.hasCategory(Intent.CATEGORY_DEFAULT));
        return broadcast;
    }

    @Before
    public void mountStorage() {
        // The host's shared storage: one mounted volume holding the public folders.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void setsEachKindFromAnAssetTrack() {
        AudioItem item = new AudioItem("track1.wav", "Track one", "", MusicSource.ASSET);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            Intent broadcast = setRingtone(item, types[i]);
            assertEquals(broadcast.getStringExtra(SetRingtoneService.ERROR_MESSAGE),
                    "nl.welnofen.singers.SetRingtoneService.RINGTONE_SET", broadcast.getAction());

            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(application, types[i]);
            assertEquals(broadcast.getStringExtra(SetRingtoneService.RINGTONE_URI), entry.toString());
            try (Cursor cursor = application.getContentResolver().query(entry, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
                assertEquals(8044, file.length());
                assertEquals("Track one", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (String flag : flags) {
                    assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, cursor.getInt(cursor.getColumnIndexOrThrow(flag)));
                }
            }
        }
    }

    @Test
    public void failuresBroadcastErrorAndLeaveTheDefault() throws Exception {
        int alarm = RingtoneManager.TYPE_ALARM;
        Intent missing = setRingtone(new AudioItem("none.wav", "None", "", MusicSource.ASSET), alarm);
        assertEquals("nl.welnofen.singers.SetRingtoneService.ERROR", missing.getAction());

        // A readable address, so that only the refusal of live streams stops it.
        Path sound = Files.write(storage.resolve("live.wav"), new byte[] { 1, 2, 3 });
        Intent live = setRingtone(new AudioItem(sound.toUri().toString(), "Live", "", MusicSource.LIVE), alarm);
        assertEquals("nl.welnofen.singers.SetRingtoneService.ERROR", live.getAction());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent unmounted = setRingtone(new AudioItem("track1.wav", "Track one", "", MusicSource.ASSET), alarm);
        assertEquals("nl.welnofen.singers.SetRingtoneService.ERROR", unmounted.getAction());

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, alarm));
    }
}
