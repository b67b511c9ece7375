/*
 * Builds dialog 2 on the Audio361105 owner from one item and a lookup result. Dialog 3 is removed
 * and clearTrackInfo runs first. Title and description then come from the item, and artist, album
 * and year come from the result when it is present. After that the views are refreshed, the info
 * is marked as showing, and the dialog is prepared and shown.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361105InfoCallback
	implements TrackInfoCallback
{
	Audio361105InfoCallback(Audio361105 audioPlayer, AudioItem item)
	{
		this.outer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Cleared so dialog 2 does not show values left from an earlier track.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always cleared, whether or not trackInfo is present.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
	
	final AudioItem item;
	final Audio361105 outer;
}
