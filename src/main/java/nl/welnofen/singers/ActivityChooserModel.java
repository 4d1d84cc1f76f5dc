/*
 * Keeps one shared model per history file name. The model lists the activities that resolve an
 * intent, ranks them against a record of past choices, and notifies observers when that list
 * changes. obtain finds or creates the model in a static registry, and on first use or after a
 * history change it queues a HistoryLoader on one background thread. setIntent queries the package
 * manager and sorts the result. chooseActivity and setDefaultActivity append weighted records;
 * each append trims the history, queues a HistoryPersister and sorts again. Most list access goes
 * through instanceLock.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable {
    static final String TAG = ActivityChooserModel.class.getSimpleName();
    /**
     * Guards every read and write of sDataModelRegistry in obtain, so two callers asking for the
     * same name get the same model.
     */
    private static final Object sRegistryLock = new Object();
    /**
     * Maps the name string passed to obtain to its model; entries are never removed here.
     */
    private static final Map sDataModelRegistry = new HashMap();
    /**
     * One worker thread, so loader and persister tasks run one at a time, in the order they were
     * queued.
     */
    private static final Executor sSerialExecutor = Executors.newSingleThreadExecutor();
    private Intent intent;
    private OnChooseActivityListener policy;
    final Object instanceLock = new Object();
    private final List activities = new ArrayList();
    final List historicalRecords = new ArrayList();
    /**
     * Ranks activities against the history list; sortActivities does nothing while this is null.
     */
    private ListsListener activitySorter = new ResolveInfoRanker(this, (byte) 0);
    /**
     * Upper bound on stored records; pruneHistory drops the oldest ones beyond it.
     */
    private int historySize = 50;
    private boolean canReadHistoricalData = true;
    private boolean readShareHistoryCalled = false;
    boolean historyChanged = true;
    final Handler handler = new Handler();
    final Context context;
    final String historyFileName;

    private ActivityChooserModel(Context context, String historyFileName) {
        this.context = context.getApplicationContext();
        // An empty name or one already ending in ".xml" is kept as is; otherwise ".xml" is
        // appended, so "songs" becomes "songs.xml". An empty name later disables loading and
        // persisting.
        if (TextUtils.isEmpty(historyFileName) || historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName;
            return;
        }
        this.historyFileName = historyFileName + ".xml";
    }

    public static ActivityChooserModel obtain(Context context, String str) {
        ActivityChooserModel activityChooserModel;
        synchronized (sRegistryLock) {
            Map map = sDataModelRegistry;
            activityChooserModel = (ActivityChooserModel) map.get(str);
            if (activityChooserModel == null) {
                map = sDataModelRegistry;
                activityChooserModel = new ActivityChooserModel(context, str);
                map.put(str, activityChooserModel);
            }
            synchronized (activityChooserModel.instanceLock) {
                // The load is queued only when both flags are true; clearing canReadHistoricalData
                // stops repeated obtain calls from queueing more loads until a persist sets it
                // back. The first obtain on a new model always passes, because both flags start
                // true.
                if (activityChooserModel.canReadHistoricalData && activityChooserModel.historyChanged) {
                    activityChooserModel.canReadHistoricalData = false;
                    activityChooserModel.readShareHistoryCalled = true;
                    if (!TextUtils.isEmpty(activityChooserModel.historyFileName)) {
                        sSerialExecutor.execute(new HistoryLoader(activityChooserModel, (byte) 0));
                    }
                }
            }
        }
        return activityChooserModel;
    }

    /**
     * Appends a record, trims the history, queues a persist and sorts again. It returns whatever
     * List.add returned, and does nothing more when that is false.
     */
    private boolean addHistoricalRecord(ActivityWeight activityWeight) {
        boolean add;
        synchronized (this.instanceLock) {
            add = this.historicalRecords.add(activityWeight);
            if (add) {
                this.historyChanged = true;
                pruneHistory();
                synchronized (this.instanceLock) {
                    if (this.readShareHistoryCalled) {
                        if (this.historyChanged) {
                            // With historyChanged false, obtain does not reload until
                            // markHistoryChanged or another change sets it again.
                            this.historyChanged = false;
                            this.canReadHistoricalData = true;
                            if (!TextUtils.isEmpty(this.historyFileName)) {
                                sSerialExecutor.execute(new HistoryPersister(this, (byte) 0));
                            }
                        }
                    } else {
                        // readShareHistoryCalled is set only by obtain, so a model that never went
                        // through obtain's load branch fails here.
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                }
                // The sort runs after the persist is queued, using the trimmed history.
                sortActivities();
            }
        }
        return add;
    }

    final void sortActivities() {
        synchronized (this.instanceLock) {
            if (this.activitySorter != null && !this.activities.isEmpty()) {
                // The ranker gets a read-only view of the history, so only this class changes it.
                // Observers are notified only when a sort actually ran.
                this.activitySorter.onListsChanged(this.activities, Collections.unmodifiableList(this.historicalRecords));
                notifyChanged();
            }
        }
    }

    /**
     * Removes from index 0 because addHistoricalRecord appends at the end, so the oldest records
     * sit at the front. For example, 53 records with historySize 50 gives 3, and the first three
     * are removed. It takes no lock; addHistoricalRecord calls it while holding instanceLock.
     */
    final void pruneHistory() {
        List list = this.historicalRecords;
        int size = list.size() - this.historySize;
        if (size > 0) {
            this.historyChanged = true;
            for (int i = 0; i < size; i++) {
                list.remove(0);
            }
        }
    }

    // Marks the history as changed.
    static boolean markHistoryChanged(ActivityChooserModel model) {
        model.historyChanged = true;
        return true;
    }

    public final int getActivityCount() {
        int size;
        synchronized (this.instanceLock) {
            size = this.activities.size();
        }
        return size;
    }

    public final int getActivityIndex(ResolveInfo resolveInfo) {
        List list = this.activities;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Compares by reference, not equals, so only the exact ResolveInfo object taken from
            // this list matches; otherwise the result is -1.
            if (((WeightedResolveInfo) list.get(i)).resolveInfo == resolveInfo) {
                return i;
            }
        }
        return -1;
    }

    public final ResolveInfo getActivity(int i) {
        ResolveInfo resolveInfo;
        synchronized (this.instanceLock) {
            // An index outside the list makes List.get throw IndexOutOfBoundsException.
            resolveInfo = ((WeightedResolveInfo) this.activities.get(i)).resolveInfo;
        }
        return resolveInfo;
    }

    public final void setIntent(Intent intent) {
        synchronized (this.instanceLock) {
            // Compares by reference: passing the same Intent object again does nothing, while a
            // different object with equal content queries again.
            if (this.intent != intent) {
                this.intent = intent;
                this.activities.clear();
                if (this.intent != null) {
                    List queryIntentActivities = this.context.getPackageManager().queryIntentActivities(intent, 0);
                    int size = queryIntentActivities.size();
                    for (int i = 0; i < size; i++) {
                        this.activities.add(new WeightedResolveInfo(this, (ResolveInfo) queryIntentActivities.get(i)));
                    }
                    sortActivities();
                } else {
                    // A null intent leaves the list empty, and sortActivities skips empty lists,
                    // so observers are notified directly here.
                    notifyChanged();
                }
            }
        }
    }

    public final void setOnChooseActivityListener(OnChooseActivityListener onChooseActivityListener) {
        this.policy = onChooseActivityListener;
    }

    public final Intent chooseActivity(int i) {
        WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) this.activities.get(i);
        ComponentName componentName = new ComponentName(weightedResolveInfo.resolveInfo.activityInfo.packageName, weightedResolveInfo.resolveInfo.activityInfo.name);
        // Copies the current intent and points the copy at the chosen component, leaving the
        // stored intent unchanged.
        Intent intent = new Intent(this.intent);
        intent.setComponent(componentName);
        if (this.policy != null) {
            new Intent(intent);
            // When the listener returns true, the caller gets null and no history record is added.
            if (this.policy.onChooseActivity()) {
                return null;
            }
        }
        // Each plain choice adds a record of weight 1.0 with the current time.
        addHistoricalRecord(new ActivityWeight(componentName, System.currentTimeMillis(), 1.0f));
        return intent;
    }

    public final ResolveInfo getDefaultActivity() {
        ResolveInfo resolveInfo = null;
        synchronized (this.instanceLock) {
            if (!this.activities.isEmpty()) {
                resolveInfo = ((WeightedResolveInfo) this.activities.get(0)).resolveInfo;
            }
        }
        return resolveInfo;
    }

    public final void setDefaultActivity(int i) {
        WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) this.activities.get(i);
        WeightedResolveInfo defaultInfo = (WeightedResolveInfo) this.activities.get(0);
        // The record weight is the first activity's weight minus the chosen one's, plus 5. For
        // example, if the first has 3.0 and the chosen one 1.0, the weight is 7.0.
        float f = defaultInfo != null ? defaultInfo.weight - weightedResolveInfo.weight + 5.0f : 1.0f;
        ComponentName componentName = new ComponentName(weightedResolveInfo.resolveInfo.activityInfo.packageName, weightedResolveInfo.resolveInfo.activityInfo.name);
        addHistoricalRecord(new ActivityWeight(componentName, System.currentTimeMillis(), f));
    }
}
