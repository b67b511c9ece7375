/*
 * Holds the mutable cache fields of one link, with defaults NONE, not saved, empty file name and
 * zero progress; empty returns a new record each time, so callers may change it.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * The cache record of one media link: its state, whether its file is kept (saved), the name of
 * its file in the cache directory, and its progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean saved;
    /** Name of the file in AudioCacheMap.getDirectory(); empty before a path is set. */
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
