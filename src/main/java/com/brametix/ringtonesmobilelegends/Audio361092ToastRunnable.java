package com.brametix.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio361092ToastRunnable implements Runnable {
   final Audio361092 activity;

   Audio361092ToastRunnable(Audio361092 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Closes the progress dialog and shows a long toast.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
