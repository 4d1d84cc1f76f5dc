/*
 * Drives AudioService under Robolectric the way a screen does: each test gets the instance through
 * the service's binder, sends it intents through onStartCommand and idles the main looper so that
 * the shadow media player and the broadcasts move on. A receiver registered before the service is
 * created records every state, text, position, track and error broadcast in arrival order, and
 * extras reads one extra from those of a single action, so a test can assert the whole sequence of
 * states. Every source reports one second of audio, which fixes the durations, positions and track
 * ends the tests expect. The helpers need service, which bind sets before each test.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * URL and LIVE are playlist entries and also the keys for the shadow player's exceptions and
     * media info, so these strings must match exactly what the service hands the player.
     */
    private static final String URL = "http://localhost:8089/track3.wav";
    private static final String LIVE = "http://localhost:8089/live";

    /**
     * The receiver and every intent use the application the service runs in, so that the service's
     * broadcasts reach the receiver.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, as a screen's registered receiver gets them. */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    /**
     * Set by the create listener to the shadow of the most recently created MediaPlayer, so after
     * playTrack it belongs to the player of the current track.
     */
    private ShadowMediaPlayer player;

    @Before
    public void bind() {
        // The host's player: every source it is given holds one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The listener is static and set before the service is built, so it also catches the first
        // player the service creates.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
        filter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
        filter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
        filter.addAction("nl.welnofen.singers.broadcast.ERROR");
        // An intent matches only if every category it carries is also in the filter, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is created, so no broadcast is missed;
        // onReceive runs only when the looper is idled.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Asks for player type 0 on start; the same intent is used both to create the service and
        // to bind to it.
        Intent start = new Intent("nl.welnofen.singers.audio.action.START", null, application, AudioService.class);
        start.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // Tests use the instance the binder returns rather than created, so every call goes
        // through the same path a bound screen uses.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).getService();
    }

    /** The two bundled tracks of Audio29477, then a url and a live track. */
    private static Playlist playlist(RepeatMode mode, int size) {
        // Arrays.copyOf cuts the four columns to size: 2 gives only the two assets, and 4 adds the
        // url and the live track. The descriptions are all null.
        String[] files = { "track1.wav", "track2.wav", URL, LIVE };
        String[] titles = { "Track one", "Track two", "Track three", "Live" };
        String[] types = { "asset", "asset", "url", "live" };
        return new PlaylistExpander("Audio29477/test", "Test").setRepeatMode(mode)
                .addTracks(Arrays.copyOf(files, size), Arrays.copyOf(titles, size), new String[size],
                        Arrays.copyOf(types, size))
                .build();
    }

    /** What a screen's playTrack does. */
    private void playTrack(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.prepare();
        service.setAutoResume(false);
        Intent intent = new Intent(service.getPlayAction(), null, application, service.getClass());
        intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", index);
        // Start id 1 on every command; run(0) then drains the queued work without moving the
        // clock, so the Preparing and Playing broadcasts have arrived before the test asserts.
        service.onStartCommand(intent, 0, 1);
        run(0);
    }

    private void command(String action) {
        service.onStartCommand(new Intent(action, null, application, service.getClass()), 0, 1);
        run(0);
    }

    /** Lets the host's player and the broadcasts run for the given time. */
    private static void run(long millis) {
        // idleFor moves the looper's clock forward and runs everything due in that time, including
        // the shadow player's playback progress and its scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("nl.welnofen.singers.broadcast." + action)) {
                // String.valueOf turns a number into its text and a missing extra into "null", so
                // a seek to 600 reads back as "600".
                values.add(String.valueOf(intent.getExtras().get("nl.welnofen.singers.extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playsAnAssetTrackThenAUrlTrack() {
        Playlist playlist = playlist(RepeatMode.OFF, 4);
        playTrack(playlist, 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Track one"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Track one", service.getNowPlayingText());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(1000, service.getDuration());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        // An asset track does not count as streaming; the url track played next does.
        assertFalse(service.isStreaming());

        playTrack(playlist, 2);
        assertTrue(service.isPlaying());
        // The newest player was given exactly the url, because the create listener replaced player
        // when the service built it.
        assertEquals(DataSource.toDataSource(URL), player.getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        Playlist playlist = playlist(RepeatMode.OFF, 2);
        playTrack(playlist, 1);
        // Worked trace: 400 ms of play, then 300 ms paused leaves the position at 400; resuming
        // and running 100 ms more gives 500.
        run(400);
        command(service.getPauseAction());
        run(300);
        assertTrue(service.isPaused());
        assertEquals(400, service.getPosition());

        // The Play button: the current track again, without switching auto-resume off.
        service.setPlaylist(playlist);
        service.prepare();
        Intent play = new Intent(service.getPlayAction(), null, application, service.getClass());
        play.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", playlist.getCurrentIndex());
        service.onStartCommand(play, 0, 1);
        run(100);
        // Resuming adds only a Playing state, with no second Preparing, because the same track
        // goes on from where it was.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(500, service.getPosition());
    }

    @Test
    public void seeksAndTellsTheNewPosition() {
        playTrack(playlist(RepeatMode.OFF, 2), 0);
        service.seekTo(600);
        run(0);
        // A seek sends one POSITION_CHANGED that carries the new position, and getPosition reports
        // it at once.
        assertEquals(Arrays.asList("600"), extras("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(600, service.getPosition());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        // After the last track: nothing with repeat off, the same track, or the first one again.
        int[] nextIndex = { -1, 1, 0 };
        for (RepeatMode mode : RepeatMode.values()) {
            Playlist playlist = playlist(mode, 2);
            playTrack(playlist, 0);
            // Next moves from item 0 to item 1, the last track; running 1000 ms then lets that
            // one-second track end.
            command(service.getNextAction());
            assertSame(playlist.getItem(1), service.getCurrentItem());
            run(1000);
            assertEquals(mode.name(), nextIndex[mode.ordinal()],
                    service.isPlaying() ? playlist.indexOf(service.getCurrentItem()) : -1);
        }
    }

    @Test
    public void stops() {
        playTrack(playlist(RepeatMode.ALL_TRACKS, 2), 0);
        command(service.getStopAction());
        // The third state, after Preparing and Playing, must be Stopped.
        assertEquals("Stopped", extras("STATE_CHANGED", "STATE").get(2));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track loaded, both position and duration read -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aSourceThatFailsToPlayStopsWithAnError() throws Exception {
        // The url cannot be opened; the live stream breaks off while it plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("refused"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // The live source has a duration of -1 and fails 200 ms into playback; run(300) goes past
        // that point.
        broken.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), broken);
        Playlist playlist = playlist(RepeatMode.OFF, 4);

        playTrack(playlist, 2);
        assertEquals(Arrays.asList("Preparing", "Stopped"), extras("STATE_CHANGED", "STATE"));
        playTrack(playlist, 3);
        run(300);
        // Each failure adds a Stopped state and one ERROR broadcast that names the track's title.
        assertEquals(Arrays.asList("Preparing", "Stopped", "Preparing", "Playing", "Stopped"),
                extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Unable to play Track three.", "Unable to play Live."),
                extras("ERROR", "ERROR_MESSAGE"));
    }
}
