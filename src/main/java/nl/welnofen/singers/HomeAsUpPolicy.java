/*
 * Decides once per instance whether home-as-up applies and caches the answer. Later calls return
 * that answer whatever activity or type they pass.
 */
package nl.welnofen.singers;

import android.app.Activity;

public final class HomeAsUpPolicy {

    public HomeAsUpPolicy()
    {
        checked = false;
        useHomeAsUp = false;
    }

    public final boolean shouldUseHomeAsUp(Activity activity, String homeAsUpType)
    {
        if (!checked)
        {
            String message = "shouldUseHomeAsUp called from " + activity;

            // Any type other than "none", null included, yields true. "none" yields true only when
            // ActionBarHelper finds an action bar for the activity.
            boolean showHomeAsUp = !"none".equals(homeAsUpType);
            if (!showHomeAsUp) {
                showHomeAsUp = ActionBarHelper.getActionBar(activity) != null;
            }
            useHomeAsUp = showHomeAsUp;
            checked = true;
        }
        return useHomeAsUp;
    }

    private boolean checked;
    private boolean useHomeAsUp;
}
