/*
 * Parses the comma-separated status page into the stream fields of TrackInfo, leaving the file tag
 * fields null.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * A live stream's figures from its server's Shoutcast status page (7.html), whose body reads
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * e.g. {@code <html><body>3,1,10,100,5,128,Song Title</body></html>}.
 */
final class StreamMetadata extends TrackInfo {

    /** The figures of a status page; null when the page does not hold them. */
    static StreamMetadata parse(String page) {
        // Tags are stripped before splitting. The limit of 7 keeps any commas in the song title
        // inside the last field: "3,1,10,100,5,128,Song, Title" gives the title "Song, Title".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            // A single non-numeric figure makes the whole page unreadable, rather than giving a
            // partly filled result.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
