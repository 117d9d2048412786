package com.solvivel.marathigane;

final class Audioplayer_1614202696_4b3a353455$17 implements TrackInfoCallback {
   final Audioplayer_1614202696_4b3a353455 audioplayer;
   final AudioItem item;


   Audioplayer_1614202696_4b3a353455$17(Audioplayer_1614202696_4b3a353455 audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audioplayer.removeDialog(3);
      Audioplayer_1614202696_4b3a353455.access$5300(this.audioplayer);
      Audioplayer_1614202696_4b3a353455 player = this.audioplayer;
      String value = this.item.title;
      player.trackTitle = value;
      if(info != null) {
         player = this.audioplayer;
         value = info.artist;
         player.trackArtist = value;
         player = this.audioplayer;
         value = info.album;
         player.trackAlbum = value;
         player = this.audioplayer;
         value = info.year;
         player.trackYear = value;
      } else {
         player = this.audioplayer;
         value = "";
         player.trackArtist = value;
         player = this.audioplayer;
         // trackArtist was just set to "", so album and year are empty too.
         value = player.trackArtist;
         player.trackAlbum = value;
         player = this.audioplayer;
         value = player.trackArtist;
         player.trackYear = value;
      }

      player = this.audioplayer;
      value = "";
      player.trackComment = value;
      player = this.audioplayer;
      value = this.item.url;
      player.trackUrl = value;
      Audioplayer_1614202696_4b3a353455.access$5100(this.audioplayer);
      // The flag is set before showDialog(2).
      this.audioplayer.infoDialogRequested = true;
      Audioplayer_1614202696_4b3a353455.access$5500(this.audioplayer);
      this.audioplayer.showDialog(2);
   }
}
