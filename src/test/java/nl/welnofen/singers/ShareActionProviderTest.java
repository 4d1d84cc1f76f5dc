package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Sharing now-playing through the share item's provider, as a screen's options menu sets it up,
 * with share targets registered with the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
    static final String MAIL = "org.example.mail";
    static final String CHAT = "org.example.chat";
    static final String NOTES = "org.example.notes";
    static final int SHARE = 1;
    static String historyFileName;

    /** Builds its options menu as the screens do: provider from the menu item, history file, intent. */
    public static class ShareScreen extends SherlockActivity {
        Menu menu;

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            this.menu = menu;
            MenuItem share = menu.add(0, SHARE, 0, "Share");
            try {
                // How ActionBarSherlock's MenuInflater makes the provider of android:actionProviderClass.
                share.setActionProvider((ActionProvider) getClassLoader()
                        .loadClass("nl.welnofen.singers.ShareActionProvider")
                        .getConstructor(Context.class).newInstance(this));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShareActionProvider provider = (ShareActionProvider) menu.findItem(SHARE).getActionProvider();
            provider.setShareHistoryFileName(historyFileName);
            provider.setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Listening to a song"));
            return true;
        }
    }

    @Before
    public void registerShareTargets() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String target : new String[] { MAIL, CHAT, NOTES }) {
            ComponentName component = new ComponentName(target, target + ".Send");
            packageManager.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void newerChoicesWeighMoreByPackage() throws Exception {
        ShareScreen screen = open("ranking_history.xml");
        choose(screen, NOTES);
        choose(screen, CHAT);
        assertEquals(Arrays.asList(CHAT, NOTES, MAIL), targets(screen));

        // Two choices of notes (1 + 0.9025) outweigh the one of chat, now 0.95.
        choose(screen, NOTES);
        assertEquals(Arrays.asList(NOTES, CHAT, MAIL), targets(screen));
    }

    @Test
    public void choicesAreSavedAndReadBackFromTheHistoryFile() throws Exception {
        ShareScreen screen = open("saved_history.xml");
        List<String> unranked = targets(screen);
        String last = unranked.get(unranked.size() - 1);
        choose(screen, last);
        String saved = new String(Files.readAllBytes(screen.getFileStreamPath("saved_history.xml").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("activity=\"" + last + "/" + last + ".Send\""));

        // "saved_history" is another model, kept apart from the first, for the same file.
        ShareScreen again = open("saved_history");
        assertEquals(last, targets(again).get(0));
    }

    private static ShareScreen open(String name) throws Exception {
        historyFileName = name;
        ShareScreen screen = Robolectric.buildActivity(ShareScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        waitForHistory();
        return screen;
    }

    /** Opens the share item and lists its sub-menu's targets by package, in their order. */
    private static List<String> targets(ShareScreen screen) {
        SubMenu targets = openShareItem(screen);
        List<String> packages = new ArrayList<String>();
        for (int i = 0; i < targets.size(); i++) {
            packages.add(targets.getItem(i).getTitle().toString().replace(".Send", ""));
        }
        return packages;
    }

    /** Picks the target of the package from the sub-menu, which starts it, and waits for the save. */
    private static void choose(ShareScreen screen, String target) throws Exception {
        SubMenu targets = openShareItem(screen);
        int index = targets(screen).indexOf(target);
        targets.performIdentifierAction(targets.getItem(index).getItemId(), 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(target, target + ".Send"), started.getComponent());
        assertEquals("Listening to a song", started.getStringExtra(Intent.EXTRA_TEXT));
        waitForHistory();
    }

    private static SubMenu openShareItem(ShareScreen screen) {
        screen.menu.performIdentifierAction(SHARE, 0);
        return screen.menu.findItem(SHARE).getSubMenu();
    }

    /** Runs what the model's serial executor holds, then what it posted to the main thread. */
    private static void waitForHistory() throws Exception {
        Field field = ActivityChooserModel.class.getDeclaredField("sSerialExecutor");
        field.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Executor) field.get(null)).execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
