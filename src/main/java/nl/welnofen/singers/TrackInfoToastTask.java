package nl.welnofen.singers;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be read
final class TrackInfoToastTask implements Runnable
{
    final Audio29477 audio;

    TrackInfoToastTask(Audio29477 activity)
    {
        audio = activity;
    }

    @Override
    public final void run() {
        // The progress dialog closes first, then the long toast reports the failure.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
