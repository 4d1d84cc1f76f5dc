/*
 * Orders the chooser model's activities by share history. Each list change zeroes every activity's
 * weight and indexes the activities by package name. It then adds history record weights from
 * newest to oldest and sorts by WeightedResolveInfo's natural order.
 */
package nl.welnofen.singers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ResolveInfoRanker implements ListsListener {
	private final Map scores;
	final ActivityChooserModel context;
	
	private ResolveInfoRanker(ActivityChooserModel acm) {
		context = acm;
		scores = new HashMap();
	}
	
	ResolveInfoRanker(ActivityChooserModel acm, byte zero) {
		this(acm);
	}
	
	@Override
	public final void onListsChanged(List activities, List historicalRecords) {
		final Map s = scores;
		s.clear();
		
		final int activityCount = activities.size();
		for (int i = 0; i < activityCount; i++) {
			WeightedResolveInfo activity = (WeightedResolveInfo) activities.get(i);
			activity.weight = 0.0F;
			String name = activity.resolveInfo.activityInfo.packageName;
			// Activities with the same package name share one map slot, so only the last one
			// listed collects history weight.
			s.put(name, activity);
		}
		
		// Newer records count more; each older one is weighted down by 0.95
		final int lastShareIndex = historicalRecords.size() - 1;
		float nextRecordWeight = 1.0F;
		WeightedResolveInfo info;
		for (int i = lastShareIndex; i >= 0; i--) {
			ActivityWeight residue = (ActivityWeight) historicalRecords.get(i);
			String name = residue.component.getPackageName();
			info = (WeightedResolveInfo) s.get(name);
			if (info != null) {
				float oldw = info.weight;
				info.weight = oldw + (residue.weight * nextRecordWeight);
				// The factor shrinks only on records that match a listed package. For example, two
				// matching newest records of weight 1 add 1 + 0.95 = 1.95.
				nextRecordWeight = nextRecordWeight * 0.95F;
			}
		}
		Collections.sort(activities);
	}
}
