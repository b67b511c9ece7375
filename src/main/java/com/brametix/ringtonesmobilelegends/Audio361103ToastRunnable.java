/*
 * Uses the owner as the Context for a long toast with the unable_to_get_track_info text; the
 * trackInfo fields and showingTrackInfo are left as they were.
 */
package com.brametix.ringtonesmobilelegends;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched. Dialog 2 is not shown.
 */
final class Audio361103ToastRunnable implements Runnable {
    final Audio361103 owner;

    Audio361103ToastRunnable(final Audio361103 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
