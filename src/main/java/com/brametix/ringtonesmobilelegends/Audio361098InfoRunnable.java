/*
 * A Runnable that sets only the item's title and description as track info, empties the other
 * fields, then removes dialog 3 and shows dialog 2.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361098InfoRunnable implements Runnable {
    final Audio361098 activity;
    final AudioItem item;

    Audio361098InfoRunnable(final Audio361098 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.clearTrackInfo();
        // Runs before the fields are assigned and before showingTrackInfo is set to true.
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";            
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
