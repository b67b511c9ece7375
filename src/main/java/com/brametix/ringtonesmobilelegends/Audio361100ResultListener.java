/*
 * Receives the outcome of one item's stream metadata request for the Audio361100 owner. A result
 * goes to showTrackInfo with the item kept from the constructor, and some errors mark the item's
 * link.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361100ResultListener implements StreamMetadataTask.ResultListener {
	 final com.brametix.ringtonesmobilelegends.Audio361100 owner;
	 final AudioItem item;

	 Audio361100ResultListener(final com.brametix.ringtonesmobilelegends.Audio361100 owner, final AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	 }
	 
	 @Override
	 public final void onResult(final StreamMetadata result) {
		 owner.showTrackInfo(this.item, result);
	 }
	 
	 @Override
	 public final  void onError(String text, int errorCode) {
			// Only a bad page and an HTTP error keep the stream's URL in owner.lastBadHtml, so its
			// page is not asked for again. Every other error is dropped.
			if (errorCode == StreamMetadataTask.ERROR_BAD_PAGE || errorCode == StreamMetadataTask.ERROR_HTTP) {
				// A later failure overwrites this, so only one link is held.
				owner.lastBadHtml = this.item.uri;
			}
	 }
}
