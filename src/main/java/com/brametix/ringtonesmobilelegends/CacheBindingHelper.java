package com.brametix.ringtonesmobilelegends;

/** The type under which the screens hold the bound AudioCacheService. */
public interface CacheBindingHelper {
}
