package com.brametix.ringtonesmobilelegends;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network (stubs/): it loads no ad, so the ad layout stays empty, and
 * AndromoActivity.onDelayedAdLoad is never triggered.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load a content ad into the layout; loads none. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Would reset the ad loader when the screen restarts; there is nothing to reset. */
    public static void reset() {
    }
}
