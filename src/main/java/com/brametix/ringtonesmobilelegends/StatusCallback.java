/*
 * A single callback an AudioCacheMap calls with the link and that link's new cache state.
 */
package com.brametix.ringtonesmobilelegends;

/** Told by an AudioCacheMap when the record of a media link changes. */
public interface StatusCallback {
    void setStatus(String forMediaUri, CacheItem.CacheState state);
}
