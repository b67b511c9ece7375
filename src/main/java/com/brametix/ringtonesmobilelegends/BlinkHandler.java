/*
 * Repeats a step on the main thread every 500 ms by having the Runnable post itself again after
 * each run; stop removes the pending post, which ends the chain.
 */
package com.brametix.ringtonesmobilelegends;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread at once and then every half second until stopped. */
public class BlinkHandler {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker;

    public BlinkHandler(final Runnable blinkStep) {
        ticker = new Runnable() {
            @Override
            public void run() {
                blinkStep.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts blinking; a second start restarts the cycle rather than doubling it. */
    public void start() {
        // Removing first leaves a single pending tick when start is called while blinking, not
        // two.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /** Stops blinking; the caller makes the view visible again. */
    public void stop() {
        handler.removeCallbacks(ticker);
    }
}
