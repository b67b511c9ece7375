package com.brametix.ringtonesmobilelegends;

final class Audio361100InfoRunnable implements Runnable {
	 final com.brametix.ringtonesmobilelegends.Audio361100 activity;
	 final AudioItem item;

	 Audio361100InfoRunnable(final com.brametix.ringtonesmobilelegends.Audio361100 activity, final AudioItem item) {
		 this.activity = activity;
		 this.item = item;
	 }
	 
	 @Override
	 public final void run() {
			// Same outcome as a null result in Audio361100InfoCallback, except prepareTrackInfoDialog runs
			// before the fields are filled and before updateTrackInfoViews.
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = this.item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = this.item.description;
			activity.updateTrackInfoViews();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
	}
}
