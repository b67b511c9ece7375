/*
 * The one method through which a tag-reading task hands a screen its TrackInfo, or null.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * Receives a file's tags from AssetMetadataTask or HttpMetadataTask on the main thread; the
 * TrackInfo is null when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
