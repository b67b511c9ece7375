/*
 * Turns a track info lookup result for one item into dialog 2 on the Audio361100 owner. It clears
 * the owner's track fields, sets title and description from the item and artist, album and year
 * from the result, then refreshes the views and marks the info as showing before preparing and
 * showing the dialog.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361100InfoCallback implements TrackInfoCallback {
	 final com.brametix.ringtonesmobilelegends.Audio361100 owner;
	 final AudioItem item;

	 Audio361100InfoCallback(final com.brametix.ringtonesmobilelegends.Audio361100 owner, final AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	 }

	 @Override
	 public final void onTrackInfo(TrackInfo result) {
		// A null result leaves artist, album and year blank. Shoutcast is always blank here. The
		// scroll position is reset before the dialog is prepared.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = this.item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;

		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
