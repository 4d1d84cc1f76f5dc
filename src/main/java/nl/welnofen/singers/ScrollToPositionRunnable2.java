/*
 * Scrolls the given view back to the player's stored infoScrollY offset, keeping x at 0.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable
{
	final Audio29515 Player;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable2(final Audio29515 player, final ScrollView scrollView)
	{
		this.Player = player;
		this.scrollView = scrollView;
	}
	
	public final void run()
	{
		this.scrollView.scrollTo(0, Player.infoScrollY);
	}
}
