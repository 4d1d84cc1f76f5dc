package nl.welnofen.singers;

import android.widget.ScrollView;

// Restores the scroll position of the track info dialog
final class ScrollToLastRunnable implements Runnable
{
 final Audio29478 audio;
 final ScrollView view;

 ScrollToLastRunnable(Audio29478 activity, ScrollView scrollView)
 {
     audio = activity;
     view = scrollView;
 }


 @Override
 public final void run() {
     // Only the vertical position is restored; x is always 0 and y comes from scrollY.
     view.scrollTo(0, audio.scrollY);
 }
}
