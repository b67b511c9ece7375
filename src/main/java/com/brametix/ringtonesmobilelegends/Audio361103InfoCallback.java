/*
 * Fills in the Audio361103 owner's track info from one item plus an optional lookup result and
 * opens dialog 2. The item supplies title and description, the result supplies artist, album and
 * year, and shoutcast is emptied on every call. Each call starts with clearTrackInfo and then
 * writes all six fields, so none of them keeps a value from an earlier item.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * Shows the track info dialog once the lookup returns. It closes dialog 3 and fills the owner's
 * track fields first.
 */
final class Audio361103InfoCallback implements TrackInfoCallback {
    final Audio361103 owner;
    final AudioItem item;

    Audio361103InfoCallback(final Audio361103 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);

        this.owner.clearTrackInfo();

        this.owner.trackInfoTitle = this.item.title;

        // A null result blanks artist, album and year with empty strings rather than leaving
        // earlier values.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        // The description comes from the item even when trackInfo is present.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;

        // Prepared after the fields and views are set, the reverse of Audio361103InfoRunnable.
        this.owner.prepareTrackInfoDialog();

        // All fields and showingTrackInfo are set before showDialog(2), so the dialog reads the
        // current values.
        this.owner.showDialog(2);
    }
}
