/*
 * When its dialog is cancelled while Audio29525's infoLoadTask is set, cancels that task with
 * interruption, clears the task and the pending item, and removes dialog 3.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelTaskCancelListenerB implements DialogInterface.OnCancelListener {
	final Audio29525 activity;

	CancelTaskCancelListenerB(Audio29525 audio29525) {
		this.activity = audio29525;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.infoLoadTask != null) {
			activity.infoLoadTask.cancel(true);
			Audio29525.clearInfoLoadTask(activity);
			Audio29525.clearPendingItem(activity);
			activity.removeDialog(3);
		}
	}
}
