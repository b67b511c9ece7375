/*
 * Shows dialog 2 on the Audio361105 owner for one item without a lookup result, taking title and
 * description from the item and emptying the other track fields. prepareTrackInfoDialog runs
 * before the fields are written, unlike in Audio361105InfoCallback, where it runs after.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361105InfoRunnable
	implements Runnable
{
	Audio361105InfoRunnable(Audio361105 audioPlayer, AudioItem item)
	{
		this.outer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		
		this.outer.prepareTrackInfoDialog();

		this.outer.trackInfoTitle = this.item.title;
		// Reset so dialog 2 does not show values left from an earlier track.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);

	}
	
	final AudioItem item;
	final Audio361105 outer;
}
