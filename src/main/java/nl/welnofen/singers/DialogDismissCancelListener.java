/*
 * When the dialog is cancelled, clears showingTrackInfo on Audio29514, so the info dialog no
 * longer counts as showing.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DialogDismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio29514 audioActivity;

    DialogDismissCancelListener(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.audioActivity.showingTrackInfo = false;
    }
}
