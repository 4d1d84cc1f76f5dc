/*
 * Runs the same intents and checks against each of the sixteen managers listed in MANAGERS, each
 * paired with its static setter and getter for the current playlist. start builds a service
 * controller once and then delivers every intent as a new start command with a rising start id, so
 * intents queue up in order behind one service; next polls until the receiver has a broadcast and
 * fails unless its action is the expected one, which makes the tests assert the exact order of
 * replies. Feed requests go through a ProxySelector that the test replaces and @After restores, to
 * an HttpServer on a free loopback port, and two latches let a test wait for the feed request and
 * hold back its answer.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers as the screens use them: intents with the real actions, answers read from
 * the real broadcasts and the stored status. The track data is Audio29478's, whose feed entry
 * (http://localhost:8089/feed.xml) reaches a feed served by the test through the host's proxy
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One shared prefix for the extras of all managers, whereas action and broadcast names carry
     * each manager's own prefix.
     */
    private static final String EXTRA = "nl.welnofen.singers.PlaylistManager.extra.";
    private static final String FILENAME = "Audio29478_playlist.json";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000; the long literal keeps the sums
     * with currentTimeMillis in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Two episodes with enclosures; these become the last two tracks that every expansion must
     * produce.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:8089/audio/ep1.wav\" length=\"1\" type=\"audio/wav\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:8089/audio/ep2.wav\" length=\"1\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";

    private static final class Manager {
        final Class<? extends IntentService> type;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            this.set = set;
            this.get = get;
        }

        /**
         * Takes the first ten characters of the class name, so Audio29478_PlaylistManager with
         * "broadcast" and "PLAYLIST_SAVED" gives a name ending in
         * Audio29478.PlaylistManager.broadcast.PLAYLIST_SAVED.
         */
        String name(String kind, String word) {
            return "nl.welnofen.singers." + type.getSimpleName().substring(0, 10) + ".PlaylistManager."
                    + kind + "." + word;
        }
    }

    /**
     * The first and last managers expose setPlaylist and getPlaylist, the rest setCurrentPlaylist
     * and getCurrentPlaylist; the lambdas hide that difference from the tests.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio29477_PlaylistManager.class, Audio29477_PlaylistManager::setPlaylist, Audio29477_PlaylistManager::getPlaylist),
        new Manager(Audio29478_PlaylistManager.class, Audio29478_PlaylistManager::setCurrentPlaylist, Audio29478_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29483_PlaylistManager.class, Audio29483_PlaylistManager::setCurrentPlaylist, Audio29483_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29487_PlaylistManager.class, Audio29487_PlaylistManager::setCurrentPlaylist, Audio29487_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29503_PlaylistManager.class, Audio29503_PlaylistManager::setCurrentPlaylist, Audio29503_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29506_PlaylistManager.class, Audio29506_PlaylistManager::setCurrentPlaylist, Audio29506_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29508_PlaylistManager.class, Audio29508_PlaylistManager::setCurrentPlaylist, Audio29508_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29513_PlaylistManager.class, Audio29513_PlaylistManager::setCurrentPlaylist, Audio29513_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29514_PlaylistManager.class, Audio29514_PlaylistManager::setCurrentPlaylist, Audio29514_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29515_PlaylistManager.class, Audio29515_PlaylistManager::setCurrentPlaylist, Audio29515_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29519_PlaylistManager.class, Audio29519_PlaylistManager::setCurrentPlaylist, Audio29519_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29525_PlaylistManager.class, Audio29525_PlaylistManager::setCurrentPlaylist, Audio29525_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29528_PlaylistManager.class, Audio29528_PlaylistManager::setCurrentPlaylist, Audio29528_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29529_PlaylistManager.class, Audio29529_PlaylistManager::setCurrentPlaylist, Audio29529_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29530_PlaylistManager.class, Audio29530_PlaylistManager::setCurrentPlaylist, Audio29530_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio29531_PlaylistManager.class, Audio29531_PlaylistManager::setPlaylist, Audio29531_PlaylistManager::getPlaylist),
    };
    private static final Manager MANAGER_29478 = MANAGERS[1];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper; next takes broadcasts from the head, so they are
     * checked in the order they were sent.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * The feed handler counts this down on every request and reads its count first, so only the
     * request that finds it at 1 is treated as the first.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    private final CountDownLatch feedReleased = new CountDownLatch(1);
    private ProxySelector hostProxies;
    private HttpServer feedServer;
    /**
     * Only one controller at a time: start reuses it, so a test that switches managers must call
     * stopService in between.
     */
    private ServiceController<? extends IntentService> service;
    /**
     * Rises over the whole test, so each command has its own start id.
     */
    private int startId;

    @Before
    public void listenAndKeepTheHostSetting() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast of every manager is heard, so a reply from the wrong manager still
        // arrives and makes next fail on its action instead of timing out.
        for (Manager manager : MANAGERS) {
            for (String word : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(manager.name("broadcast", word));
            }
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Kept so that @After can put back the host's proxy setting after a test replaced it.
        hostProxies = ProxySelector.getDefault();
    }

    @After
    public void stopEverything() {
        // The service is destroyed first, then the proxy is restored and a held feed request is
        // released so its handler can finish before the server stops.
        stopService();
        ProxySelector.setDefault(hostProxies);
        feedReleased.countDown();
        if (feedServer != null) {
            feedServer.stop(0);
        }
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsBackItsPlaylist() throws Exception {
        // The feed is answered at once, so each expansion completes.
        serveFeed(false);
        for (Manager manager : MANAGERS) {
            Playlist shell = shell();
            manager.set.accept(shell);
            start(manager, expandIntent(manager));
            // PLAYLIST_EXPANDED carries the id of the shell that was handed over.
            assertEquals(shell.getId(), next(manager, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = manager.get.get();
            // The six tracks as uri and title: the entries of the Audio29478 resources followed by
            // the two episodes of the feed.
            assertEquals(manager.type.getSimpleName(), Arrays.asList("morning.wav Morning", "evening.wav Evening",
                    "http://localhost:8089/audio/tone-e5.wav Song", "http://localhost:8089/live Live",
                    "http://localhost:8089/audio/ep1.wav Episode 1", "http://localhost:8089/audio/ep2.wav Episode 2"),
                    tracksOf(expanded));
            // Each manager copies its own choice of the shell's details, each into its own slot.
            assertEquals(shell.getName(), expanded.getName());
            List<String> from = Arrays.asList(shell.getDescription(), shell.getCategory(), shell.getAuthor(),
                    shell.getCoverArt(), shell.getDate(), shell.getOwner());
            List<String> to = Arrays.asList(expanded.getDescription(), expanded.getCategory(), expanded.getAuthor(),
                    expanded.getCoverArt(), expanded.getDate(), expanded.getOwner());
            for (int i = 0; i < from.size(); i++) {
                // A manager may leave a detail null but must not change it: each of the six is
                // either null or equal to the shell's value.
                assertTrue(manager.type.getSimpleName() + " " + to, to.get(i) == null || to.get(i).equals(from.get(i)));
            }
            // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED with the file name follow the expansion.
            assertEquals(FILENAME, next(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

            // Clearing the current playlist means that whatever the getter returns after LOAD came
            // from the file.
            manager.set.accept(null);
            start(manager, loadIntent(manager, null));
            next(manager, "PLAYLIST_LOADED");
            assertTrue(expanded.deepEquals(manager.get.get()));
            // The next manager is a different service class, so the controller has to be built
            // anew.
            stopService();
        }
    }

    @Test
    public void loadTellsAMissingOrOutdatedFileFromAFreshOne() throws Exception {
        Manager manager = MANAGER_29478;
        // No file saved yet, so the load replies NOT_FOUND and the stored status matches it.
        start(manager, loadIntent(manager, null));
        assertEquals("NOT_FOUND", next(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio29478_PlaylistManager.getStatus(app));

        Playlist saved = shell();
        manager.set.accept(saved);
        start(manager, new Intent(manager.name("action", "SAVE"), null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", FILENAME));
        next(manager, "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio29478_PlaylistManager.getStatus(app));

        setSavedAt(System.currentTimeMillis() - 2 * DAY);
        start(manager, loadIntent(manager, null));
        // Without a maximum age the manager's default applies, and it counts two days old as
        // stale.
        assertEquals("STALE", next(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 or less takes any age.
        start(manager, loadIntent(manager, 0L));
        // After the forced load the status is FRESH, and the playlist read back is the same
        // playlist as the one saved.
        next(manager, "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio29478_PlaylistManager.getStatus(app));
        assertTrue(saved.isSamePlaylist(manager.get.get()));

        // Saved "after now": a negative age is stale.
        setSavedAt(System.currentTimeMillis() + DAY / 24);
        start(manager, loadIntent(manager, DAY));
        assertEquals("STALE", next(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio29478_PlaylistManager.getStatus(app));
    }

    @Test
    public void anUnreachableFeedFailsTheExpansion() throws Exception {
        // Binds a loopback socket to a port the system picks, keeps its address and closes it, so
        // connections to that address are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SocketAddress nobody = closed.getLocalSocketAddress();
        closed.close();
        routeStandInServerTo(nobody);
        Playlist shell = shell();
        Audio29478_PlaylistManager.setCurrentPlaylist(shell);
        start(MANAGER_29478, expandIntent(MANAGER_29478));
        Intent error = next(MANAGER_29478, "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(shell.getId(), error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio29478_PlaylistManager.getStatus(app));
        // A failed expansion leaves the very same shell object as the current playlist.
        assertSame(shell, Audio29478_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        serveFeed(true);
        Playlist shell = shell();
        Audio29478_PlaylistManager.setCurrentPlaylist(shell);
        start(MANAGER_29478, expandIntent(MANAGER_29478));
        // Waits up to ten seconds for the server to get the request, so the manager is known to be
        // mid-expansion when the cancel goes in.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, Audio29478_PlaylistManager.getStatus(app));

        // The cancel is delivered as another start command while the expansion still waits for its
        // answer.
        start(MANAGER_29478, new Intent(MANAGER_29478.name("action", "CANCEL"), null, app, MANAGER_29478.type));
        assertEquals("CANCELLED_EXPANDING", next(MANAGER_29478, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio29478_PlaylistManager.getStatus(app));
        assertSame(shell, Audio29478_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anExpansionAfterACancelIsReportedCancelledOnce() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.set.accept(shell());
            // The cancel comes before anything is running, then EXPAND and SAVE are queued behind
            // it on the same service.
            start(manager, new Intent(manager.name("action", "CANCEL"), null, app, manager.type));
            start(manager, expandIntent(manager));
            start(manager, new Intent(manager.name("action", "SAVE"), null, app, manager.type)
                    .putExtra(EXTRA + "FILENAME", FILENAME));
            // The expansion that follows the cancel is reported as cancelled.
            assertEquals(manager.type.getSimpleName(), "CANCELLED_EXPANDING",
                    next(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
            // The save queued behind it is the next thing said: no error follows the cancel.
            next(manager, "PLAYLIST_SAVED");
            stopService();
        }
    }

    /** The playlist a screen hands over before EXPAND: its id and details, no tracks yet. */
    private static Playlist shell() {
        // Only the id and the details are set; the expansion fills in the tracks.
        return new PlaylistExpander("Audio29478/playlist_272975_266178_29478", "Singers")
                .setDescription("Songs and podcasts").setCategory("Music").setAuthor("The singers")
                .setCoverArt("cover.png").setDate("2016-05-01").setOwner("nl.welnofen.singers.Audio29478")
                .build();
    }

    private Intent expandIntent(Manager manager) {
        // Every manager is given Audio29478's resource arrays, which is why every manager must
        // produce the same six tracks.
        return new Intent(manager.name("action", "EXPAND"), null, app, manager.type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio29478_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio29478_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio29478_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio29478_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(Manager manager, Long maxAge) {
        Intent intent = new Intent(manager.name("action", "LOAD"), null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", FILENAME);
        // Without maxAge the extra is left out, so the manager uses its own default maximum age.
        return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
    }

    private void start(Manager manager, Intent intent) {
        if (service == null) {
            // create runs onCreate once with the first intent; withIntent then swaps in each
            // intent before its start command.
            service = Robolectric.buildService(manager.type, intent).create();
        }
        // The reply comes back later, after the service has done its work, which is why next polls
        // instead of reading at once.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService() {
        if (service != null) {
            service.destroy();
            // Cleared so that the next start builds a new controller, possibly for another manager
            // class.
            service = null;
        }
    }

    /** The next broadcast, which must be the one named. */
    private Intent next(Manager manager, String word) throws InterruptedException {
        // Gives the manager ten seconds to reply before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("No broadcast, waiting for " + word);
            }
            // The short sleep lets the service's work go on; idling the main looper delivers the
            // broadcasts it posted to the receiver.
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = received.remove(0);
        // The STATUS extra is the assertion message, so a wrong reply shows its status.
        assertEquals(intent.getStringExtra(EXTRA + "STATUS"), manager.name("broadcast", word), intent.getAction());
        return intent;
    }

    private static List<String> tracksOf(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            tracks.add(playlist.getItem(i).getUri() + " " + playlist.getItem(i).getTitle());
        }
        return tracks;
    }

    /**
     * Rewrites the saved file's timestamp field so the file ages without waiting; the file must
     * already exist from an earlier save.
     */
    private void setSavedAt(long time) throws Exception {
        File file = new File(app.getFilesDir(), FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", time).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves the feed on a free loopback port; holding makes the first request wait until the test
     * ends (a request the client repeats after a cancel is answered).
     */
    private void serveFeed(boolean hold) throws IOException {
        // Port 0 lets the system pick a free port; the real address is read back when routing
        // requests to it.
        feedServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so a held first request does not block
        // a later one.
        feedServer.setExecutor(Executors.newCachedThreadPool());
        feedServer.createContext("/feed.xml", exchange -> {
            // Read before the count goes down, so exactly the request that finds the count at 1 is
            // the first one.
            boolean first = feedRequested.getCount() == 1;
            feedRequested.countDown();
            try {
                if (hold && first) {
                    feedReleased.await();
                }
                byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
                // The response length is the byte length of the UTF-8 body.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        feedServer.start();
        // Requests are routed to the address the server actually got.
        routeStandInServerTo(feedServer.getAddress());
    }

    /** The host's network setting: requests for the stand-in server go to this address. */
    private static void routeStandInServerTo(SocketAddress address) {
        // Every URI, whatever its host, is sent through an HTTP proxy at the address, so a request
        // for the feed's url is answered by the server's /feed.xml context.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress where, IOException e) {
            }
        });
    }
}
