/*
 * On a click of any dialog button, whatever its id, clears showingTrackInfo on Audio29514 so the
 * info dialog no longer counts as showing.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    final Audio29514 audioActivity;

    DialogDismissClickListener(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.audioActivity.showingTrackInfo = false;
    }
}
