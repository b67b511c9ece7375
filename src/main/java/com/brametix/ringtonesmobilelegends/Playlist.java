/*
 * Holds an ordered list of tracks with a current position, and moves that position according to
 * the repeat and shuffle modes. PlaylistBuilder collects tracks from string arrays, fetches any
 * podcast feed over HTTP and turns its items into tracks; build then copies the builder's fields
 * into a new Playlist. PlaylistLoader turns a playlist into a timestamped JSON file and reads it
 * back in two steps, open then load. Both helpers keep volatile flags so that another thread can
 * cancel them while they work.
 */
package com.brametix.ringtonesmobilelegends;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in play order, with the current track. A screen builds it from its
 * four track arrays (PlaylistBuilder), its playlist manager saves and loads it as JSON
 * (PlaylistLoader), and AudioService plays it.
 */
public class Playlist {
    /**
     * advance and previous check this only at the ends of the list, except that ONE_TRACK also
     * keeps a completed track current.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE only matters when advance wraps past the last track with repeat on; shuffle()
     * reorders whatever this is set to.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: built from the app's own track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The type of a track entry, as written in a screen's track_types array. */
    public enum TrackType {
        /**
         * parse matches these strings after trimming and ignoring case, and toJson writes them
         * back, so a changed value would make older saved entries load as FILE.
         */
        FILE("file"), LIVE_STREAM("stream"), PODCAST_FEED("podcast");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** The type written as the given value; anything else is a file. */
        public static TrackType parse(String value) {
            for (TrackType type : values()) {
                // A null value is compared as an empty string, which matches no type, so null,
                // blank and unknown values all fall through to FILE; for example " Podcast "
                // parses as PODCAST_FEED.
                if (type.value.equalsIgnoreCase(value != null ? value.trim() : "")) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /** The owning screen's class name; two playlists with one id are the same playlist. */
    public final String id;
    /** The key, such as "Audio361094/playlist_828296_417767_361094". */
    public final String name;
    /** Asset folder of the tracks that are files: the key up to its first '/'. */
    public final String folder;
    public String title;
    public String author;
    public String description;
    public String category;
    public String artworkUri;
    public String language;
    public long created;
    public long modified;
    /** Number of tracks when the playlist was built. */
    public int count;
    public int version;
    public int options;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // For a name "a/b" the folder is "a"; a name with no slash, a leading slash or a null name
        // gives an empty folder, because slash must be above 0.
        int slash = name != null ? name.indexOf('/') : -1;
        this.folder = slash > 0 ? name.substring(0, slash) : "";
        // The list is copied, so later changes to the caller's list do not reach this playlist,
        // and shuffling here does not reorder the caller's list.
        this.items = new ArrayList<AudioItem>(items);
        // currentIndex is -1 only for an empty playlist; after this it is only ever set to a valid
        // index.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Playlists share no state, so there is nothing to reset before a service sync. */
    public static void resetState() {
    }

    /** True when the track arrays hold a podcast feed, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Entries are paired by index up to the shorter array, and a feed entry with an empty file
        // string does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PODCAST_FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index; null for an index that is not valid (the screens check for null). */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String locationAt(int index) {
        // Unlike getItem this does not check the index, so an index out of range throws.
        return items.get(index).uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // The validity check keeps an index of -1 from matching when there is no current track.
        return index == currentIndex && isValidIndex(index);
    }

    /** A track the player can play: every track of a built playlist is one. */
    public boolean isPlayable(int index) {
        return isValidIndex(index);
    }

    /** Null when there is no current track. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** Makes the track at index current; an index outside the playlist is ignored. */
    public void setCurrentIndex(int index) {
        // Ignoring invalid indexes keeps currentIndex either -1 or inside the list.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Index of the first track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches, not equals.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track at location, or -1. */
    public int indexOf(String location) {
        for (int i = 0; i < items.size(); i++) {
            // A null location matches no track, since equals returns false for null.
            if (items.get(i).uri.equals(location)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), whatever its tracks. */
    public boolean sameAs(Playlist other) {
        // Two playlists that both have a null id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        // Compares identity only; sameAs compares ids and hasSameOrder compares tracks.
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // A size difference fails before any track is compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track. A completed track is played again under ONE_TRACK. Past the last
     * track the playlist starts over unless repeat is OFF (reshuffled under SHUFFLE).
     *
     * @return false when there is no next track
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a completed track keeps its index, so the caller plays it again; a
        // MANUAL advance skips this and moves on, and at the end it can wrap like ALL_TRACKS.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        // For example, with 3 tracks and currentIndex 1 this moves to 2; at 2 the wrap rules below
        // apply.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // With repeat OFF the index stays on the last track and the caller gets false.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        // The reshuffle happens before the index resets to 0, so the new first track is random.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(items);
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the previous track; before the first one it goes to the last unless repeat is OFF.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // For an empty list currentIndex is -1, so the check above fails and this returns false;
        // with repeat OFF the first track stays current.
        if (items.isEmpty() || repeatMode == RepeatMode.OFF) {
            return false;
        }
        // For example, 4 tracks at index 0 with repeat on go to index 3; wrapping backwards never
        // reshuffles.
        currentIndex = items.size() - 1;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // List.indexOf uses equals, so the current track is found at its new position; without a
        // current track the index stays -1.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    private JSONObject toJson() throws JSONException {
        // JSONObject.put removes the key for a null value, so null text fields are left out and
        // fromJson's optString defaults bring them back as null. Modes are stored by enum name, so
        // renaming a constant makes older files unreadable.
        JSONObject json = new JSONObject()
                .put("id", id).put("name", name).put("title", title).put("author", author)
                .put("description", description).put("category", category)
                .put("artworkUri", artworkUri).put("language", language)
                .put("created", created).put("modified", modified).put("count", count)
                .put("version", version).put("options", options).put("source", source.name())
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // A track's type is written by its value string, not its enum name, which is what
            // TrackType.parse reads back.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.value)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return json.put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // uri is required, and a track without one throws JSONException, which load turns into
            // an IOException; a missing type reads as an empty string and so parses as FILE.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), TrackType.parse(track.optString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // toJson stores no current index, so a loaded playlist always starts at its first track,
        // or at -1 when it is empty.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.artworkUri = json.optString("artworkUri", null);
        playlist.language = json.optString("language", null);
        // Missing numbers default to 0 through optLong and optInt.
        playlist.created = json.optLong("created");
        playlist.modified = json.optLong("modified");
        playlist.count = json.optInt("count");
        playlist.version = json.optInt("version");
        playlist.options = json.optInt("options");
        // Unlike the other fields, the three modes are required: getString throws JSONException
        // when one is missing.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        return playlist;
    }

    /**
     * Writes a playlist to a JSON file in the app's files directory, with the time it was
     * written, and reads it back: open reads the file and its time stamp, load builds the
     * playlist. A playlist manager cancels it by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        /**
         * open and load check for CANCELLED, and fail never replaces it with FAILED.
         */
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel from another thread is seen by the read loop at its next chunk.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file read by open was written, in milliseconds since the epoch. */
        public long lastModified;
        private final Playlist playlist;
        /**
         * The object parsed by open and kept for load; it stays null until an open completes
         * without being cancelled.
         */
        private JSONObject file;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; nothing is read once cancelled. */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.READING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The loop ends at end of stream (-1) or when a cancel is seen between 8 KB
                    // chunks.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    // Closing in finally releases the file even when a read throws or a cancel
                    // ends the loop.
                    in.close();
                }
                if (!isCancelled()) {
                    // The file must be a JSON object with a numeric timestamp; if it is not, the
                    // JSONException is turned into an IOException below.
                    file = new JSONObject(bytes.toString("UTF-8"));
                    lastModified = file.getLong("timestamp");
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // every handler marks the loader FAILED unless it was cancelled, then rethrows.
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                throw new IOException(filename + " is not a playlist", e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** The playlist in the file that open read; null when cancelled or nothing was read. */
        public Playlist load(Context context) throws IOException {
            // Calling load before a completed open returns null instead of throwing.
            if (file == null || isCancelled()) {
                return null;
            }
            try {
                Playlist loaded = fromJson(file.getJSONObject("playlist"));
                // A cancel that arrives during parsing still throws away the parsed playlist.
                if (isCancelled()) {
                    return null;
                }
                state = LoaderState.DONE;
                return loaded;
            } catch (JSONException e) {
                fail();
                throw new IOException("not a playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            // Needs the constructor that takes a playlist, since toJson is called on it.
            state = LoaderState.WRITING;
            try {
                // The file holds the timestamp and the playlist, the shape that open and load
                // expect; open reports this timestamp as lastModified.
                byte[] json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8");
                // MODE_PRIVATE creates or replaces the file, and only this app can read it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void fail() {
            // A cancel takes precedence, so an error caused by cancelling is reported as
            // CANCELLED, not FAILED.
            if (!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from track entries (file, title, description, type). A screen builds its
     * playlist from its track arrays; a playlist manager uses it to expand one, since an entry of
     * type PODCAST_FEED is fetched over HTTP and replaced by the feed's episodes (RSS 2.0 items
     * with an enclosure). cancel() stops it.
     */
    public static class PlaylistBuilder {
        /**
         * Used for both the connect and each read of a feed, so a stalled server fails after 15
         * seconds on either.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /** The playlist's name, whose first part is its asset folder. */
        public String key;
        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String title;
        public String author;
        public String description;
        public String category;
        public String artworkUri;
        public String language;
        public long created;
        public long modified;
        public int count;
        public int version;
        public int options;

        /**
         * Tracks build up across addTracks calls in the order added; the Playlist constructor
         * copies them.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that a cancel from another thread is seen by the add loops
         * and by build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The open feed connection, kept so that cancel can disconnect it from another thread and
         * stop a blocked read.
         */
        private volatile HttpURLConnection connection;

        /** The playlist id is the building screen's class name. */
        public PlaylistBuilder(Context context) {
            // A null name leaves the playlist with an empty folder.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name) {
            playlistId = id;
            key = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track per file entry; a podcast feed entry adds the feed's episodes. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            started = true;
            running = true;
            try {
                // Stops at a cancel or at the first failed feed; files sets the entry count, and a
                // missing title, description or type becomes null, so a missing type means FILE.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    TrackType type = TrackType.parse(at(types, i));
                    if (type == TrackType.PODCAST_FEED) {
                        // The feed entry itself is not added; its episodes take its place in the
                        // list.
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                // running is cleared even when an entry throws.
                running = false;
            }
            return this;
        }

        /** The playlist; null when a feed could not be read or the builder was cancelled. */
        public Playlist build() {
            // One failed feed discards the whole build rather than returning the tracks that were
            // read.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, key, items);
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artworkUri = artworkUri;
            playlist.language = language;
            playlist.created = created;
            playlist.modified = modified;
            // count comes from the tracks actually collected; the builder's own count field is not
            // used.
            playlist.count = items.size();
            playlist.version = version;
            playlist.options = options;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // The connection is read once into a local, so addEpisodes clearing it cannot make it
            // null between the check and disconnect.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isPending() {
            // True only before the first addTracks call, and only while not cancelled.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static String at(String[] values, int index) {
            // Null or shorter arrays give null for missing entries instead of throwing.
            return values != null && index < values.length ? values[index] : null;
        }

        private void addEpisodes(String feedUrl) {
            try {
                HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Stored before connecting so that cancel can interrupt the connect as well as the
                // reads.
                connection = feed;
                feed.setConnectTimeout(TIMEOUT_MILLIS);
                feed.setReadTimeout(TIMEOUT_MILLIS);
                try {
                    InputStream in = feed.getInputStream();
                    try {
                        readEpisodes(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    // Cleared before disconnecting, so a later cancel does not act on a finished
                    // connection.
                    connection = null;
                    feed.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // An error caused by cancel's disconnect is not counted as a failure; build still
                // returns null because cancelled is set.
                failed = !cancelled;
            }
        }

        private void readEpisodes(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser work it out from the document.
            parser.setInput(in, null);
            boolean inItem = false;
            // Holds the text of the latest TEXT event and is reset at each start tag, so an
            // element with no text gives an empty string instead of the previous element's text.
            String text = "";
            String title = null;
            String description = null;
            String enclosure = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    if ("item".equals(tag)) {
                        inItem = true;
                        // Reset for each item, so one episode's fields never carry over to the
                        // next.
                        title = description = enclosure = null;
                    } else if (inItem && "enclosure".equals(tag)) {
                        // Only the url attribute is used; if an item has several enclosures, the
                        // last one wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG && inItem) {
                    // END_TAG handling runs only inside an item, so the channel's own title and
                    // description are ignored.
                    if ("title".equals(tag)) {
                        title = text.trim();
                    } else if ("description".equals(tag)) {
                        description = text.trim();
                    } else if ("item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure url is dropped; kept episodes are always
                        // typed FILE.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title, description, TrackType.FILE));
                        }
                    }
                }
            }
        }
    }
}
