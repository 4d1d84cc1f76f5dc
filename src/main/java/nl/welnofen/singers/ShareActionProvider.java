/*
 * Builds the share sub-menu from an ActivityChooserModel and starts the activity the user picks.
 * onPrepareSubMenu adds one entry per ranked activity and uses the ranking index as the item id.
 * onMenuItemClick hands that id back to chooseActivity, so both rely on the ranking not changing
 * in between. Every method looks the model up afresh through obtain with the context and the
 * current history file name, so setShareHistoryFileName must come before setShareIntent for the
 * intent and the menu to reach the same model.
 */
package nl.welnofen.singers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * Share action of a menu item that declares it with android:actionProviderClass. Its sub-menu lists
 * the activities that answer the share intent as the ActivityChooserModel of the history file ranks
 * them, most weighted first; picking one records the choice and starts it.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
    private final Context context;
    /**
     * Read on every obtain call, so changing it redirects only later lookups.
     */
    private String shareHistoryFileName = "share_history.xml";

    /**
     * The constructor ActionBarSherlock's MenuInflater calls for android:actionProviderClass.
     */
    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * No action view: the item opens its sub-menu.
     */
    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The sub-menu is rebuilt on every prepare; without clearing it, the entries of earlier
        // preparations would stay and repeat.
        subMenu.clear();
        ActivityChooserModel model = ActivityChooserModel.obtain(this.context, this.shareHistoryFileName);
        PackageManager packageManager = this.context.getPackageManager();
        int count = model.getActivityCount();
        for (int i = 0; i < count; i++) {
            ResolveInfo activity = model.getActivity(i);
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this);
        }
    }

    /**
     * Chooses the activity at the item's place in the ranking.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // chooseActivity can yield null, and then nothing starts, yet the click is still reported
        // as handled.
        Intent intent = ActivityChooserModel.obtain(this.context, this.shareHistoryFileName).chooseActivity(item.getItemId());
        if (intent != null) {
            this.context.startActivity(intent);
        }
        return true;
    }

    public void setShareHistoryFileName(String shareHistoryFileName) {
        this.shareHistoryFileName = shareHistoryFileName;
    }

    public void setShareIntent(Intent shareIntent) {
        ActivityChooserModel.obtain(this.context, this.shareHistoryFileName).setIntent(shareIntent);
    }
}
