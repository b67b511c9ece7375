package com.brametix.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio361105ToastRunnable
	implements Runnable
{
	Audio361105ToastRunnable(Audio361105 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// Dismisses dialog 3 before the toast. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio361105 activity;
}
