package com.brametix.ringtonesmobilelegends;

/**
 * Shows the track info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio361103InfoRunnable implements Runnable {
    final Audio361103 activity;
    final AudioItem item;

    Audio361103InfoRunnable(final Audio361103 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        this.activity.clearTrackInfo();

        this.activity.prepareTrackInfoDialog();

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;

        // Shown last, after every field is set, so the dialog reads these values.
        this.activity.showDialog(2);
    }
}
