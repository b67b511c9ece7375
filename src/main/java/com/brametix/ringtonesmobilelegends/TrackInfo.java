/*
 * A plain holder that both kinds of result share. File tags fill the four text fields, while a
 * stream fills the counts and the title. Code reading a result should look only at the group its
 * source fills.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * What the track-info dialog shows about a track: the title, artist, album and year tags of a file
 * (AssetMetadataTask, HttpMetadataTask), or the figures of a live stream's Shoutcast status page
 * (StreamMetadata).
 */
class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    /** The file's title tag, or the song a stream is playing; null when unknown. */
    String title;
    String artist;
    String album;
    String year;

    /** 1 when the stream's source is on the air, 0 when not. */
    int online;
    int currentListeners;
    /** Unique listeners. */
    int totalListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;

    /** The shared "no info" result; the screens compare a result with it by identity. */
    static TrackInfo empty() {
        // Returns the same instance every time, which is what makes the identity comparison work.
        return EMPTY;
    }

    /** The note shown under the track's title (a stream's current song); "" when there is none. */
    String getDescription() {
        return title != null ? title : "";
    }
}
