package com.brametix.ringtonesmobilelegends;

final class Audio361092$18 implements Runnable {
   final Audio361092 audio;

   final AudioItem item;

   Audio361092$18(Audio361092 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.stopBlinking();
      // Unlike the callback path, the animation starts before the display refresh.
      this.audio.startRefreshAnimation();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshTrackDisplay();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
