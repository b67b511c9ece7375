/*
 * A Runnable for the activity that removes dialog 3 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.brametix.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio361098ToastRunnable implements Runnable {
    final Audio361098 activity;

    Audio361098ToastRunnable(final Audio361098 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
