/*
 * Reports a failed track info lookup by removing dialog 3 and showing the unable_to_get_track_info
 * text as a long toast, leaving the trackInfo fields and dialog 2 untouched.
 */
package com.brametix.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio361100ToastRunnable implements Runnable {
	 final com.brametix.ringtonesmobilelegends.Audio361100 owner;

	 Audio361100ToastRunnable(final com.brametix.ringtonesmobilelegends.Audio361100 owner) {
		 this.owner = owner;
	 }
	 
	 @Override
	public final void run() {
			owner.removeDialog(3);
			// The owner is the Context that Toast.makeText takes as its first argument.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
