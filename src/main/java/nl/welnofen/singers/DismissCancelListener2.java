/*
 * Clears the activity's showingTrackInfo flag when a dialog using this listener is cancelled.
 * DismissClickListener2 does the same on a button click.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DismissCancelListener2 implements DialogInterface.OnCancelListener
{
    final Audio29530 activity;

    DismissCancelListener2(final Audio29530 enclosing)
    {
        this.activity = enclosing;
    }

    public final void onCancel(final DialogInterface dialog)
    {
        this.activity.showingTrackInfo = false;
    }
}
