/*
 * Ends a track info request with a message: the owner is the Context for a long toast of
 * unable_to_get_track_info, and no trackInfo field changes.
 */
package com.brametix.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio361105ToastRunnable
	implements Runnable
{
	Audio361105ToastRunnable(Audio361105 audioPlayer)
	{
		this.outer = audioPlayer;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Dismisses dialog 3 before the toast.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio361105 outer;
}
