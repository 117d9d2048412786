/*
 * Info callback bound to one player and one AudioItem: it removes dialog 3, cancels the pending
 * request, writes the player's info fields from the item and the result, and shows dialog 2.
 */
package com.solvivel.marathigane;

final class Audioplayer_1614202696_4b3a353455_InfoCallback implements InfoCallback {
   final Audioplayer_1614202696_4b3a353455 audioplayer;
   final AudioItem item;


   Audioplayer_1614202696_4b3a353455_InfoCallback(Audioplayer_1614202696_4b3a353455 audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audioplayer.removeDialog(3);
      this.audioplayer.cancelTrackInfoRequest();
      this.audioplayer.infoTitle = this.item.title;
      // A null result means no tag was found; artist, album and year are then blanked instead of
      // keeping an earlier track's values.
      if(info != null) {
         this.audioplayer.infoArtist = info.artist;
         this.audioplayer.infoAlbum = info.album;
         this.audioplayer.infoYear = info.year;
      } else {
         this.audioplayer.infoArtist = "";
         this.audioplayer.infoAlbum = "";
         this.audioplayer.infoYear = "";
      }

      this.audioplayer.infoComment = "";
      this.audioplayer.infoPath = this.item.path;
      this.audioplayer.applyTrackInfo();
      // The flag is set before showDialog(2).
      this.audioplayer.infoReady = true;
      this.audioplayer.resetTrackInfoDialog();
      this.audioplayer.showDialog(2);
   }
}
