/*
 * Links a stream metadata request to the owning Audio361092 for one item. A result is handed to
 * showTrackInfo together with that item, and some errors record the item's link in lastBadHtml.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * Callback for the stream metadata request started for one item.
 */
final class Audio361092ResultListener implements StreamMetadataTask.ResultListener {
   final Audio361092 audio;
   final AudioItem item;

   Audio361092ResultListener(Audio361092 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String text, int errorCode) {
      // The item's stream URL is kept in lastBadHtml only for ERROR_HTTP and ERROR_BAD_PAGE, so its
      // status page is not asked for again. ERROR_NETWORK and other codes are dropped.
      switch(errorCode) {
      case StreamMetadataTask.ERROR_BAD_PAGE:
      case StreamMetadataTask.ERROR_HTTP:
         // This is a single field, so a later failure overwrites it and only the most recent
         // failing link is kept.
         this.audio.lastBadHtml = this.item.uri;
         return;
      case StreamMetadataTask.ERROR_NETWORK:
      default:
      }
   }
}
