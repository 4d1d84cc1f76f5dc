/*
 * Error path for track info on an Audio29513 host: removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info text.
 */
package nl.welnofen.singers;

import android.widget.Toast;

final class TrackInfoErrorAction implements Runnable {

    TrackInfoErrorAction(Audio29513 host)
    {
        audio = host;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio29513 audio;
}
