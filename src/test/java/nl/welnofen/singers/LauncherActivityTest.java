/*
 * Opens LauncherActivity and checks its list of sixteen screens: tapping a row by its name starts
 * that screen's activity with FLAG_ACTIVITY_CLEAR_TOP, and ActivityLauncher.launchByName with a
 * name that has no class starts no activity at all.
 */
package nl.welnofen.singers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsTheSixteenScreensAndOpensTheTappedOne() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(16, list.getAdapter().getCount());

        shadowOf(list).performItemClick(indexOf(list, "Audio29477"));

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio29477.class.getName(), started.getComponent().getClassName());
        // Masking with the flag checks this one bit whatever other flags the launcher adds.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void aNameWithoutAClassStartsNothing() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityLauncher.launchByName(launcher, "NoSuchScreen", "NoSuchScreen");
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Finds the row whose adapter item equals the name; it throws rather than returning a default,
     * so a missing entry fails with its name instead of tapping a wrong row.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
