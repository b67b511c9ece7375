/*
 * Reports that track info could not be fetched, using the owner as the Context for the toast; no
 * trackInfo field is touched and dialog 2 is not shown.
 */
package com.brametix.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio361092ToastRunnable implements Runnable {
   final Audio361092 audio;

   Audio361092ToastRunnable(Audio361092 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Closes the progress dialog and shows a long toast.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
