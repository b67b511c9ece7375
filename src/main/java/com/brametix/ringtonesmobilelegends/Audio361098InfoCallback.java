/*
 * Fills the activity's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description come from the item; artist, album and year come from the TrackInfo, or are
 * empty when it is null.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361098InfoCallback implements TrackInfoCallback {
    final Audio361098 activity;
    final AudioItem item;

    Audio361098InfoCallback(final Audio361098 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;

        // A null TrackInfo gives empty strings rather than null for artist, album and year.
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Emptied in both branches.
        activity.trackInfoShoutcast = "";            

        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        // showingTrackInfo is set before prepareTrackInfoDialog runs here.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
