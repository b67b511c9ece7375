package com.brametix.ringtonesmobilelegends;

final class Audio361100InfoCallback implements TrackInfoCallback {
	 final com.brametix.ringtonesmobilelegends.Audio361100 activity;
	 final AudioItem item;

	 Audio361100InfoCallback(final com.brametix.ringtonesmobilelegends.Audio361100 activity, final AudioItem item) {
		 this.activity = activity;
		 this.item = item;
	 }

	 @Override
	 public final void onTrackInfo(TrackInfo result) {
		// A null result leaves artist, album and year blank. Shoutcast is always blank here. The
		// scroll position is reset before the dialog is prepared.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = this.item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;

		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
