/*
 * Ties a stream metadata request to one item and the Audio361105 owner. onResult passes the
 * metadata to showTrackInfo with that item, and onError may store the item's link in lastBadHtml.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * Result listener that forwards metadata for one item back to the player.
 */
final class Audio361105ResultListener
	implements StreamMetadataTask.ResultListener
{
	Audio361105ResultListener(Audio361105 audioPlayer , AudioItem item)
	{
		this.outer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		this.outer.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String errorString, int errorCode)
	{
		// Only ERROR_BAD_PAGE and ERROR_HTTP record the stream's URL as bad. Other codes are ignored.
		if (errorCode == StreamMetadataTask.ERROR_BAD_PAGE || errorCode == StreamMetadataTask.ERROR_HTTP)
		{
			// Overwrites any earlier value, so only the latest failing link is kept.
			this.outer.lastBadHtml = this.item.uri;
		}
	}

	final AudioItem item;
	final Audio361105 outer;
}
