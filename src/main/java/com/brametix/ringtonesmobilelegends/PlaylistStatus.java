/*
 * Lists the outcomes a playlist manager reports for loading, expanding and saving: each has an
 * in-progress state, one or more result states and an error state. Only loading and expanding have
 * a cancelled state.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * What a playlist manager last did with its playlist. The managers store the name in their
 * preferences and send it in the STATUS extra, so a constant's name must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a file no older than the age asked for. */
    FRESH,
    /** The file is older than the age asked for, so it was not loaded. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
