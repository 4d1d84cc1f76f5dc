/*
 * Clears showingTrackInfo when a button is clicked in a dialog using this listener. The choice
 * index is ignored, so every button has the same effect.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DismissClickListener2 implements DialogInterface.OnClickListener
{
    final Audio29530 activity;

    DismissClickListener2(final Audio29530 enclosing)
    {
        this.activity = enclosing;
    }

    public final void onClick(final DialogInterface dialog, final int choice)
    {
        this.activity.showingTrackInfo = false;
    }
}
