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
	 public final  void onError(String html, int responseCode) {
			// Only codes -3 and -1 keep the stream's URL in owner.lastBadHtml, so its page is not
			// asked for again. Every other error is dropped.
			if (responseCode == -3 || responseCode == -1) {
				owner.lastBadHtml = this.item.uri;
			}
	 }
}
