/*
 * Each run flips currentTimeView between visible and invisible, so posting it repeatedly makes the
 * time blink. It does nothing when that view is null.
 */
package nl.welnofen.singers;

import android.view.View;

// Toggles the visibility of the blinking view
final class BlinkRunnable2 implements Runnable
{
	final Audio29478 audio;

	BlinkRunnable2(Audio29478 activity)
	{
		audio = activity;
	}

	
	@Override
	public final void run() {
		if (audio.currentTimeView != null)
		{
			if (audio.blinkVisible)
			{
				audio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			audio.blinkVisible = !audio.blinkVisible;
		}

	}

}
