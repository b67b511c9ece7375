/*
 * Gives subclasses two helpers for a MediaMetadataRetriever: readTags copies four tags into a new
 * TrackInfo, and release frees the retriever without passing on an IOException.
 */
package com.brametix.ringtonesmobilelegends;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The background task behind the track-info dialog. A screen keeps the running one in its
 * trackInfoTask field and cancels it (cancel(true)) when the progress dialog is cancelled or the
 * screen is destroyed. P is what the task reads (an asset's descriptor or a URL), R what it hands on.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The title, artist, album and year tags of the source the retriever was given. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for any tag the source lacks, so any of these four fields may
        // be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The IOException is swallowed so callers can put this in a finally block without
            // another try.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
