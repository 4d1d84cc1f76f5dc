/*
 * Broadcast receiver holding a package-visible reference to the audio activity, which callers
 * assign directly because the class declares no constructor; onReceive only reads that field.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29478$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio29478 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Audio29478 activity = audio;
    }
}
