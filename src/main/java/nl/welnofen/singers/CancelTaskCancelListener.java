/*
 * When its dialog is cancelled while Audio29519's infoTask is set, cancels that task with
 * interruption, clears the task and the pending item, and removes dialog 3.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelTaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio29519 activity;

	CancelTaskCancelListener(Audio29519 audio29519) {
		this.activity = audio29519;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.infoTask != null) {
			activity.infoTask.cancel(true);
			Audio29519.clearTrackInfoTask(activity);
			Audio29519.clearPendingItem(activity);
			activity.removeDialog(3);
		}
	}
}
