package com.brametix.ringtonesmobilelegends;

/**
 * Shows the track info dialog once the lookup returns. It closes dialog 3 and fills the activity's
 * track fields first.
 */
final class Audio361103InfoCallback implements TrackInfoCallback {
    final Audio361103 activity;
    final AudioItem item;

    Audio361103InfoCallback(final Audio361103 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);

        this.activity.clearTrackInfo();

        this.activity.trackInfoTitle = this.item.title;

        // A null result blanks artist, album and year with empty strings rather than leaving
        // earlier values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;

        this.activity.prepareTrackInfoDialog();

        // All fields and showingTrackInfo are set before showDialog(2), so the dialog reads the
        // current values.
        this.activity.showDialog(2);
    }
}
