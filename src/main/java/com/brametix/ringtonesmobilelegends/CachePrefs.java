package com.brametix.ringtonesmobilelegends;

/** The cache settings: caching on, downloaded files kept, queued downloads resumed. */
public class CachePrefs {
    static boolean enabled = true;
    static boolean keepCache = true;
    static boolean downloadEnabled = true;

    /** Whether AudioCacheService downloads and keeps files at all. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Whether a downloaded file stays saved in the cache. */
    public static boolean keepCache() {
        return keepCache;
    }

    /** Whether a link left QUEUED is downloaded again. */
    public static boolean downloadEnabled() {
        return downloadEnabled;
    }
}
