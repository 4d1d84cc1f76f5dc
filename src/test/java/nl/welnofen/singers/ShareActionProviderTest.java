/*
 * Each test starts from an empty chooser-model registry and three activities, NAME.Send of each
 * package below, that accept plain-text ACTION_SEND. It then opens Audio29477 and builds its
 * options menu into menu. targets() reads the share item's ranking by preparing a sub-menu, and
 * choose() picks from it and checks the started intent. waitForHistory must follow menu creation,
 * every choice and every new model, so that queued history work is finished before the targets are
 * read again.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Sharing from Audio29477: one track from the context menu (group 4), now-playing by a plain tap
 * on the share item, and the share item's provider, which offers the targets registered with the
 * host ranked by the choices made before.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
    static final String MAIL = "org.example.mail";
    static final String CHAT = "org.example.chat";
    static final String NOTES = "org.example.notes";
    private AndroidHost host;
    private Audio29477 screen;
    private MenuBuilder menu;

    @Before
    public void registerShareTargetsAndOpenTheScreen() throws Exception {
        // A new app process: no chooser model of an earlier test's process stays registered.
        Field registry = ActivityChooserModel.class.getDeclaredField("sDataModelRegistry");
        // sDataModelRegistry is a static map, so entries from an earlier test in the same class
        // loader would otherwise remain.
        registry.setAccessible(true);
        ((Map<?, ?>) registry.get(null)).clear();
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String target : new String[] { MAIL, CHAT, NOTES }) {
            ComponentName component = new ComponentName(target, target + ".Send");
            packageManager.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            packageManager.addIntentFilterForActivity(component, filter);
        }
        host = new AndroidHost();
        screen = Robolectric.buildActivity(Audio29477.class).setup().get();
        host.run();
        // The screen's options menu, built by its own onCreateOptionsMenu.
        menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // This drains whatever the menu's creation queued before any test reads the share item.
        waitForHistory();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void aTracksTextAndNowPlayingAreSentAsPlainText() {
        // Row 1, group 4 shares one track: a plain-text ACTION_SEND whose text names the track.
        ScreenTestBase.contextItem(screen, 1, 4);
        Intent track = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, track.getAction());
        assertEquals("text/plain", track.getType());
        assertEquals(screen.getString(R.string.listening_to, "Second Voice"), track.getStringExtra(Intent.EXTRA_TEXT));

        // After a tap on row 2, sharing from the menu item must name Distant Song, followed by a
        // space and its address.
        shadowOf(screen.getListView()).performItemClick(2);
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent nowPlaying = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Distant Song") + " http://localhost:8089/audio/tone-c5.wav",
                nowPlaying.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newerChoicesWeighMoreByPackageAndAreKeptInTheHistoryFile() throws Exception {
        choose(NOTES);
        choose(CHAT);
        // The newest choice comes first and the never-chosen mail comes last: after two choices
        // chat weighs 1 and notes 0.95.
        assertEquals(Arrays.asList(CHAT, NOTES, MAIL), targets());

        // Two choices of notes (1 + 0.9025) outweigh the one of chat, now 0.95.
        choose(NOTES);
        assertEquals(Arrays.asList(NOTES, CHAT, MAIL), targets());

        // The history file sits in the app's files folder; the whole text is the assertion
        // message, so a failure shows what was saved.
        String saved = new String(Files.readAllBytes(screen.getFileStreamPath("share_history.xml").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("activity=\"" + CHAT + "/" + CHAT + ".Send\""));
        // "share_history" is a model apart from the screen's, reading the same file.
        ActivityChooserModel reread = ActivityChooserModel.obtain(screen, "share_history");
        // Read back through a second model, the saved history must still rank notes first, at
        // 1.9025.
        reread.setIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        waitForHistory();
        assertEquals(NOTES, reread.getActivity(0).activityInfo.packageName);
    }

    /** Opens the share item and lists its sub-menu's targets by package, in their order. */
    private List<String> targets() {
        SubMenu targets = openShareItem();
        List<String> packages = new ArrayList<String>();
        for (int i = 0; i < targets.size(); i++) {
            packages.add(targets.getItem(i).getTitle().toString().replace(".Send", ""));
        }
        return packages;
    }

    /** Picks the target of the package from the sub-menu, which starts it, and waits for the save. */
    private void choose(String target) throws Exception {
        // targets() prepares the sub-menu once to find the index, and the sub-menu is prepared
        // again before the pick. An absent package gives -1, and getItem then throws.
        int index = targets().indexOf(target);
        SubMenu targets = openShareItem();
        targets.performIdentifierAction(targets.getItem(index).getItemId(), 0);
        // Nothing has been played in this test, so the shared text names the app itself.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(target, target + ".Send"), started.getComponent());
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                started.getStringExtra(Intent.EXTRA_TEXT));
        waitForHistory();
    }

    private SubMenu openShareItem() {
        MenuItem share = menu.findItem(R.id.share);
        // The item's own sub-menu is used when it has one; otherwise a new empty-titled sub-menu
        // is added to the menu, on every such call.
        SubMenu subMenu = share.getSubMenu() != null ? share.getSubMenu() : menu.addSubMenu("");
        share.getActionProvider().onPrepareSubMenu(subMenu);
        return subMenu;
    }

    /** Runs what the model's serial executor holds, then what it posted to the main thread. */
    private static void waitForHistory() throws Exception {
        Field field = ActivityChooserModel.class.getDeclaredField("sSerialExecutor");
        field.setAccessible(true);
        // The latch task is queued behind all work already given to the executor. If that executor
        // runs tasks one at a time and in order, the count-down means the earlier work is done.
        CountDownLatch done = new CountDownLatch(1);
        ((Executor) field.get(null)).execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Work the executor posted to the main looper runs only when the looper is idled, so
        // results reach the model after this line.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
