/*
 * Opens dialog 2 on the Audio361092 owner for one item without a lookup result. Dialog 3 is
 * removed, title and description come from the item, and artist, album, year and shoutcast are set
 * empty, so nothing from an earlier track shows.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361092InfoRunnable implements Runnable {
   final Audio361092 audio;

   final AudioItem item;

   Audio361092InfoRunnable(Audio361092 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      // Unlike the callback path, the pending track is dropped before the fields are set.
      this.audio.prepareTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoViews();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
