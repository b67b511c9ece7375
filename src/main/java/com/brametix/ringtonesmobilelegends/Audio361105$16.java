package com.brametix.ringtonesmobilelegends;

/**
 * Result listener that forwards metadata for one item back to the player.
 */
final class Audio361105$16
	implements StreamMetadataTask.ResultListener
{
	Audio361105$16(Audio361105 audioPlayer , AudioItem item)
	{
		this.outer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		Audio361105.access$3300(this.outer, this.item, metadata);
	}
	
	@Override
	public final void onError(String errorString, int errorCode)
	{
		// Only codes -3 and -1 record the error text. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			this.outer.lastBadHtml = errorString;
		}
	}

	final AudioItem item;
	final Audio361105 outer;
}
