/*
 * Keeps per-link cache records in a HashMap guarded by the map's own lock and can round-trip them
 * through JSON. Setters create a record on first write through record(), while readers get a blank
 * CacheItem for an unknown link without adding it. Changes to state or saved are reported to
 * statusListener. Unsaving a link whose file exists also deletes that file in the background and
 * reports the outcome to listener.
 */
package com.brametix.ringtonesmobilelegends;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of media links, keyed by link. Files go to one directory, set by
 * AudioCacheService when it is created; a record keeps the name of its file there.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleted(String forUrl, String path, boolean success);
    }

    /**
     * A single shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Static, so every map resolves file names against the same directory.
     */
    static String directory = "";

    /**
     * Keyed by link; record() skips a null link and JSON keys are never null, so null is never a
     * key here.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /** Hears of files the map deletes. */
    public CacheMapListener listener;
    /** Hears of changes to a record's state or saved flag. */
    public StatusCallback statusListener;

    public AudioCacheMap(CacheMapListener listener) {
        this.listener = listener;
    }

    public String getDirectory() {
        return directory;
    }

    /** The path a link's file gets in the directory: a hash of the link, then its last segment. */
    public String buildPath(String link) {
        // For a link ending in /a b.mp3 the name becomes a_b.mp3, prefixed by the hex of the
        // link's hashCode and an underscore. The prefix keeps two links with the same last segment
        // apart unless their hashCodes match.
        String name = link.substring(link.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(link.hashCode()) + "_" + name).getPath();
    }

    /** The path of a tracked link's file; an untracked plain file name is taken as a name in the directory. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        // An empty string means no path. For example, an untracked getPath("x.mp3") gives
        // directory/x.mp3, but getPath("a/x.mp3") gives "", as do a null or empty key and a record
        // without a fileName.
        if ((name == null) || (name.length() == 0) || ((item == null) && (name.indexOf('/') >= 0))) {
            return "";
        }
        return new File(directory, name).getPath();
    }

    public synchronized void setPath(String link, String path) {
        // getPath rebuilds the full path from directory, so only the name is stored: d/x.mp3
        // becomes x.mp3.
        record(link).fileName = new File(path).getName();
    }

    public synchronized CacheItem getItem(String link) {
        CacheItem item = items.get(link);
        // An unknown link gets a blank item that is not stored, unlike the setters.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String link) {
        return items.containsKey(link);
    }

    /** A link is cached while its file is saved. */
    public synchronized boolean isCached(String link) {
        return getItem(link).saved;
    }

    public synchronized CacheItem.CacheState getState(String link) {
        return getItem(link).state;
    }

    public synchronized void setState(String link, CacheItem.CacheState state) {
        // Creates the record if it is missing, so setting a state starts tracking the link.
        CacheItem item = record(link);
        // Repeating the current state fires no callback.
        if (item.state != state) {
            item.state = state;
            changed(link, item);
        }
    }

    /** Unsaving a link whose file exists deletes the file and tells the listener. */
    public synchronized void setSaved(final String link, boolean saved) {
        CacheItem item = record(link);
        if (item.saved != saved) {
            item.saved = saved;
            changed(link, item);
            final String path = getPath(link);
            // Deletion needs a change from saved to unsaved, a non-empty path and an existing
            // file; for example, a record with no fileName is unsaved without touching disk. The
            // record keeps its fileName afterwards.
            if (!saved && (path.length() > 0) && new File(path).exists()) {
                // The callback reads listener when it fires, not when the deletion starts, so a
                // listener set in between still hears the result.
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (listener != null) {
                            listener.onFileDeleted(link, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    public synchronized void setProgress(String link, int progress) {
        // Progress is stored without a statusListener call.
        record(link).progress = progress;
    }

    /** Takes every record of another map; on the same link the other map's record wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks other as well so its records cannot change mid-copy; the CacheItem objects are
        // shared, not copied, so later edits through either map affect both.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** As JSON: each link names an object with state, saved, fileName and progress. */
    public synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Follows HashMap order, so the key order in the output is not fixed.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("saved", item.saved)
                    .put("fileName", item.fileName).put("progress", item.progress));
        }
        return json.toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Throws JSONException on malformed text or on a record missing any of the four keys; the
        // parsed map has no listeners set.
        JSONObject json = new JSONObject(text);
        for (Iterator<String> links = json.keys(); links.hasNext(); ) {
            String link = links.next();
            JSONObject record = json.getJSONObject(link);
            CacheItem item = map.record(link);
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.saved = record.getBoolean("saved");
            item.fileName = record.getString("fileName");
            item.progress = record.getInt("progress");
        }
        return map;
    }

    private CacheItem record(String link) {
        CacheItem item = items.get(link);
        // A null link gets a throwaway item that is not stored, though setState and setSaved still
        // report it to statusListener with a null link.
        if (item == null) {
            item = new CacheItem();
            if (link != null) {
                items.put(link, item);
            }
        }
        return item;
    }

    private void changed(String link, CacheItem item) {
        if (statusListener != null) {
            // Only the state is passed, even when saved is what changed.
            statusListener.setStatus(link, item.state);
        }
    }
}
