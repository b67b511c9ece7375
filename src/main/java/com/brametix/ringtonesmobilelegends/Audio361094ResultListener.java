package com.brametix.ringtonesmobilelegends;

/**
 * Passes metadata for one item to the activity; on error nothing is shown, and at most the
 * item's stream URL is stored, so that its status page is not asked for again.
 */
final class Audio361094ResultListener implements StreamMetadataTask.ResultListener {
	final Audio361094 activity;
	final AudioItem item;
	
	Audio361094ResultListener(final Audio361094 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String text, final int errorCode) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP keep the item's URL.
		if(errorCode != StreamMetadataTask.ERROR_BAD_PAGE && errorCode != StreamMetadataTask.ERROR_HTTP) {
			return;
		}
		// Keeps only the latest URL; each matching error replaces the previous one.
		activity.lastBadHtml = item.uri;
	}

}
