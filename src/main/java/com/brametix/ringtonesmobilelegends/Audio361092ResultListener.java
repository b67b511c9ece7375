package com.brametix.ringtonesmobilelegends;

/**
 * Callback for the stream metadata request started for one item.
 */
final class Audio361092ResultListener implements StreamMetadataTask.ResultListener {
   final Audio361092 activity;
   final AudioItem item;

   Audio361092ResultListener(Audio361092 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String text, int errorCode) {
      // The item's stream URL is kept in lastBadHtml only for codes -1 and -3, so its status page
      // is not asked for again. Code -2 and other codes are dropped.
      switch(errorCode) {
      case -3:
      case -1:
         this.activity.lastBadHtml = this.item.uri;
         return;
      case -2:
      default:
      }
   }
}
