/*
 * Opens dialog 2 on the Audio361103 owner for an item with no lookup result. It closes dialog 3,
 * calls clearTrackInfo and prepareTrackInfoDialog, and only then writes the track fields and
 * refreshes the views.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * Shows the track info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio361103InfoRunnable implements Runnable {
    final Audio361103 owner;
    final AudioItem item;

    Audio361103InfoRunnable(final Audio361103 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        this.owner.clearTrackInfo();

        // Runs before the fields are written, whereas Audio361103InfoCallback prepares after
        // writing them.
        this.owner.prepareTrackInfoDialog();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;

        // Shown last, after every field is set, so the dialog reads these values.
        this.owner.showDialog(2);
    }
}
