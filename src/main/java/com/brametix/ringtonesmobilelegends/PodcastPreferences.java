/*
 * Holds podcast playback settings as static methods on a class that cannot be instantiated; the
 * context is taken but never read.
 */
package com.brametix.ringtonesmobilelegends;

import android.content.Context;

/** The podcast playback settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app offers no choice of player, so episodes are always streamed. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
