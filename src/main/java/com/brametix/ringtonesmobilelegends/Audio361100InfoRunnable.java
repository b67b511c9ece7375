/*
 * Shows dialog 2 on the Audio361100 owner for one item with no lookup result. Title and
 * description come from the item, every other track field is set empty, and dialog 3 is closed
 * first.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361100InfoRunnable implements Runnable {
	 final com.brametix.ringtonesmobilelegends.Audio361100 owner;
	 final AudioItem item;

	 Audio361100InfoRunnable(final com.brametix.ringtonesmobilelegends.Audio361100 owner, final AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	 }
	 
	 @Override
	 public final void run() {
			// Same outcome as a null result in Audio361100InfoCallback, except prepareTrackInfoDialog runs
			// before the fields are filled and before updateTrackInfoViews.
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.prepareTrackInfoDialog();
			owner.trackInfoTitle = this.item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;
			owner.updateTrackInfoViews();
			// As in the callback, showingTrackInfo is set before showDialog(2).
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
}
