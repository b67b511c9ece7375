/*
 * Turns a finished track info lookup for one item into dialog 2 on the Audio361092 owner. Title
 * and description come from the item, and artist, album and year come from the lookup result.
 * Every field is written and updateTrackInfoViews runs before showingTrackInfo is set and the
 * dialog is prepared and shown.
 */
package com.brametix.ringtonesmobilelegends;

final class Audio361092InfoCallback implements TrackInfoCallback {
   final Audio361092 audio;
   final AudioItem item;

   Audio361092InfoCallback(Audio361092 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The progress dialog 3 is removed before the info dialog 2 is shown.
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      // A null trackInfo blanks artist, album and year, so values from an earlier track are not
      // shown.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Shoutcast text is always cleared on this path.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoViews();
      this.audio.showingTrackInfo = true;
      // Prepared after the fields and views are set, whereas Audio361092InfoRunnable prepares
      // before writing them.
      this.audio.prepareTrackInfoDialog();
      this.audio.showDialog(2);
   }
}
