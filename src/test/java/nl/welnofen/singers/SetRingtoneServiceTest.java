/*
 * Each test mounts a fresh temporary folder as shared storage, opens Audio29477, and then either
 * picks a context item on a row or starts SetRingtoneService directly. Results are read back from
 * three places: the last broadcast, the default URI that RingtoneManager holds for the sound type,
 * and the MediaStore row behind that URI, whose data path names the copied file. host.run()
 * follows every action before anything is read.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from Audio29477's context menu
 * (groups 1, 2 and 3) through SetRingtoneService, with the host's storage and phone set here.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * JUnit builds a new instance for every test method, so these fields and the storage folder
     * are new each time.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
    private AndroidHost host;
    private Audio29477 screen;

    @Before
    public void mountStorageAndOpenTheScreen() {
        // The host's shared storage: one mounted volume holding the public folders.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AndroidHost();
        // setup() takes the activity through create, start and resume, so its list and context
        // menu exist for the tests.
        screen = Robolectric.buildActivity(Audio29477.class).setup().get();
        host.run();
    }

    @After
    public void close() {
        host.close();
    }

    /** Picks the context item of the group on a row and returns the service's broadcast. */
    private Intent setRingtone(int row, int group) {
        ScreenTestBase.contextItem(screen, row, group);
        host.run();
        // The broadcast list holds every broadcast of the test, including those from earlier loop
        // rounds, so the last one is the reply. With no broadcast at all, get(-1) throws and the
        // test errors.
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertTrue(broadcast.hasCategory(Intent.CATEGORY_DEFAULT));
        return broadcast;
    }

    /** The file of the default sound of the type. */
    private File defaultSound(int type, Intent broadcast, String title) {
        // The default must equal the URI the service reported; a null default fails here with a
        // NullPointerException.
        Uri entry = RingtoneManager.getActualDefaultRingtoneUri(application, type);
        assertEquals(broadcast.getStringExtra(SetRingtoneService.RINGTONE_URI), entry.toString());
        try (Cursor cursor = application.getContentResolver().query(entry, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(title, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            return new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
    }

    @Test
    public void setsEachKindFromAnAssetTrack() {
        // The three arrays run in step: for i = 1, group 2 must set TYPE_NOTIFICATION and the file
        // must land in DIRECTORY_NOTIFICATIONS.
        int[] groups = { 1, 2, 3 };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < types.length; i++) {
            Intent broadcast = setRingtone(0, groups[i]);
            // The service's error text is the failure message, so a failed set shows why.
            assertEquals(broadcast.getStringExtra(SetRingtoneService.ERROR_MESSAGE),
                    "nl.welnofen.singers.SetRingtoneService.RINGTONE_SET", broadcast.getAction());
            File file = defaultSound(types[i], broadcast, "First Light");
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
            // Row 0's asset copy must be whole: 8044 bytes, the length also expected of row 2's
            // download below.
            assertEquals(8044, file.length());
        }
    }

    @Test
    public void aUrlTrackComesFromItsCachedCopyOrElseItsAddress() throws Exception {
        String url = "http://localhost:8089/audio/tone-c5.wav";
        PlaybackSettings.init(application);
        File cached = new File(new AudioCacheMap().generateFileName(url));
        cached.getParentFile().mkdirs();
        // Three bytes against the 8044 of the served track, so the length alone tells which source
        // was copied.
        Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
        Intent fromCache = setRingtone(2, 3);
        assertEquals(3, defaultSound(RingtoneManager.TYPE_ALARM, fromCache, "Distant Song").length());

        // With the cache file gone, the same pick must fetch the address, and the 8044-byte result
        // shows it was served.
        cached.delete();
        host.withStandInServer();
        Intent fromServer = setRingtone(2, 3);
        assertEquals(8044, defaultSound(RingtoneManager.TYPE_ALARM, fromServer, "Distant Song").length());
    }

    @Test
    public void theScreenRefusesWithoutStorageForALiveStreamAndWithoutAPhone() {
        // With storage removed, picking group 3 on row 0 only shows a toast naming the alarm
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ScreenTestBase.contextItem(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is back, so the toast now gives the live-stream refusal for row 3, a
        // notification pick.
        ScreenTestBase.contextItem(screen, 3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // getNextStartedService reads a queue of every service started in the test, so null means
        // neither refusal reached the service.
        assertNull(shadowOf(application).getNextStartedService());

        // With no phone type, the context menu for row 0 must lack every item of group 1, the
        // ringtone group; the other groups are not checked.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = new ContextMenuBuilder(screen);
        View list = screen.getListView();
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
    }

    @Test
    public void theServiceBroadcastsAnErrorForATrackItCantRead() {
        // The service is started directly, with its extras named by their literal keys, so the
        // test pins those key strings.
        Intent intent = new Intent(application, SetRingtoneService.class);
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("none.wav", "None", "", MusicSource.ASSET));
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", "Audio29477");
        intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        application.startService(intent);
        host.run();
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        assertEquals("nl.welnofen.singers.SetRingtoneService.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        // The failed copy must not set any alarm default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_ALARM));
    }
}
