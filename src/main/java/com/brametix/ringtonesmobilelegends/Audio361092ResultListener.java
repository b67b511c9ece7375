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
   public final void onError(String error, int progress) {
      // The item's stream URL is kept in lastBadHtml only for codes -1 and -3, so its status page
      // is not asked for again. Code -2 and other codes are dropped.
      switch(progress) {
      case -3:
      case -1:
         this.audio.lastBadHtml = this.item.uri;
         return;
      case -2:
      default:
      }
   }
}
