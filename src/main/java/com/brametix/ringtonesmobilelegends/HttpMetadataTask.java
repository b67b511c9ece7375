/*
 * Runs in the background through TrackInfoTask and passes its result from onPostExecute to the one
 * callback given at construction; any RuntimeException while reading becomes a null result.
 */
package com.brametix.ringtonesmobilelegends;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL, off the main thread, and hands them to a
 * TrackInfoCallback (null when the file cannot be read).
 */
final class HttpMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    HttpMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; calling with no URLs throws
            // ArrayIndexOutOfBoundsException, which the catch turns into null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including the null-returning failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
