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
      Audioplayer_1614202696_4b3a353455 player = this.audioplayer;
      String value = this.item.title;
      player.infoTitle = value;
      if(info != null) {
         player = this.audioplayer;
         value = info.artist;
         player.infoArtist = value;
         player = this.audioplayer;
         value = info.album;
         player.infoAlbum = value;
         player = this.audioplayer;
         value = info.year;
         player.infoYear = value;
      } else {
         player = this.audioplayer;
         value = "";
         player.infoArtist = value;
         player = this.audioplayer;
         // infoArtist was just set to "", so album and year are empty too.
         value = player.infoArtist;
         player.infoAlbum = value;
         player = this.audioplayer;
         value = player.infoArtist;
         player.infoYear = value;
      }

      player = this.audioplayer;
      value = "";
      player.infoComment = value;
      player = this.audioplayer;
      value = this.item.path;
      player.infoPath = value;
      this.audioplayer.applyTrackInfo();
      // The flag is set before showDialog(2).
      this.audioplayer.infoReady = true;
      this.audioplayer.resetTrackInfoDialog();
      this.audioplayer.showDialog(2);
   }
}
