package com.brametix.ringtonesmobilelegends;

final class Audio361100ResultListener implements StreamMetadataTask.ResultListener {
	 final com.brametix.ringtonesmobilelegends.Audio361100 activity;
	 final AudioItem item;

	 Audio361100ResultListener(final com.brametix.ringtonesmobilelegends.Audio361100 activity, final AudioItem item) {
		 this.activity = activity;
		 this.item = item;
	 }
	 
	 @Override
	 public final void onResult(final StreamMetadata result) {
		 activity.showTrackInfo(this.item, result);
	 }
	 
	 @Override
	 public final  void onError(String text, int errorCode) {
			// Only a bad page and an HTTP error keep the stream's URL in activity.lastBadHtml, so its
			// page is not asked for again. Every other error is dropped.
			if (errorCode == StreamMetadataTask.ERROR_BAD_PAGE || errorCode == StreamMetadataTask.ERROR_HTTP) {
				activity.lastBadHtml = this.item.uri;
			}
	 }
}
