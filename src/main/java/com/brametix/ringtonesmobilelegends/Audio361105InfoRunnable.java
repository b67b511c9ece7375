package com.brametix.ringtonesmobilelegends;

final class Audio361105InfoRunnable
	implements Runnable
{
	Audio361105InfoRunnable(Audio361105 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		
		this.activity.prepareTrackInfoDialog();

		this.activity.trackInfoTitle = this.item.title;
		// Reset so dialog 2 does not show values left from an earlier track.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);

	}
	
	final AudioItem item;
	final Audio361105 activity;
}
