package com.brametix.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio361100ToastRunnable implements Runnable {
	 final com.brametix.ringtonesmobilelegends.Audio361100 activity;

	 Audio361100ToastRunnable(final com.brametix.ringtonesmobilelegends.Audio361100 activity) {
		 this.activity = activity;
	 }
	 
	 @Override
	public final void run() {
			activity.removeDialog(3);
			// The activity is the Context that Toast.makeText takes as its first argument.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
