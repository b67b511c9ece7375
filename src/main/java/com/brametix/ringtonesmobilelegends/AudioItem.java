package com.brametix.ringtonesmobilelegends;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is either a file name in the playlist's asset folder (no URL
 * scheme) or an http(s) URL. Parcelable, so it travels in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", Playlist.TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final Playlist.TrackType type;
    /** Artist, album and year, when known; otherwise null. */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Playlist.TrackType type) {
        // A null uri becomes empty, so the string tests never see null; an empty uri is neither an
        // asset nor http.
        this.uri = uri != null ? uri : "";
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Playlist.TrackType.FILE;
    }

    /** The one empty item; it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are given and are the same track. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null a returns false here, and a null b returns false in
        // matches.
        return a != null && a.matches(b);
    }

    /** Same location, title and type. */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && uri.equals(other.uri)
                && type == other.type && (title == null ? other.title == null : title.equals(other.title));
    }

    /** A file in the playlist's asset folder: the location has no URL scheme. */
    public boolean isAsset() {
        return uri.length() > 0 && !uri.contains("://");
    }

    /** A downloadable remote file, which the cache may keep. Live streams are not. */
    public boolean isCacheable() {
        return isHttp() && !type.isLive();
    }

    /** The location is a web link worth sharing. */
    public boolean hasShareableLink() {
        return isHttp();
    }

    private boolean isHttp() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type goes out by name and comes back through valueOf, and CREATOR must read the
        // fields in exactly this write order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Playlist.TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
