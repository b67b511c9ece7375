/*
 * Every setting is fixed to true, so caching is always on, downloads are kept and queued links
 * resume; nothing is stored.
 */
package com.brametix.ringtonesmobilelegends;

/** The cache settings: caching on, downloaded files kept, queued downloads resumed. */
public class CachePrefs {
    /** Whether AudioCacheService downloads and keeps files at all. */
    public static boolean isEnabled() {
        return true;
    }

    /** Whether a downloaded file stays saved in the cache. */
    public static boolean keepCache() {
        return true;
    }

    /** Whether a link left QUEUED is downloaded again. */
    public static boolean downloadEnabled() {
        return true;
    }
}
