/*
 * Reports with a long toast that track info could not be had, after removing dialog 3; unlike
 * ItemFailureRunnable it opens no dialog and leaves showingTrackInfo alone.
 */
package nl.welnofen.singers;

import android.widget.Toast;

final class NoItemRunnable implements Runnable
{
    final Audio29531 activity;

    NoItemRunnable(final Audio29531 enclosing)
    {
        this.activity = enclosing;
    }

    /**
     * Only dialog 3 is removed. The track info fields are left untouched before the toast.
     */
    public final void run()
    {
        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
