package com.solvivel.marathigane;

final class Audioplayer_1614202696_4b3a353455$18 implements Runnable {
   final Audioplayer_1614202696_4b3a353455 audioplayer;
   final AudioItem item;


   Audioplayer_1614202696_4b3a353455$18(Audioplayer_1614202696_4b3a353455 audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audioplayer.removeDialog(3);
      Audioplayer_1614202696_4b3a353455.access$5300(this.audioplayer);
      Audioplayer_1614202696_4b3a353455.access$5500(this.audioplayer);
      Audioplayer_1614202696_4b3a353455 player = this.audioplayer;
      String value = this.item.title;
      player.trackTitle = value;
      player = this.audioplayer;
      value = "";
      player.trackArtist = value;
      player = this.audioplayer;
      // Copies the empty artist, so album, year and comment end up "" as well.
      value = player.trackArtist;
      player.trackAlbum = value;
      player = this.audioplayer;
      value = player.trackArtist;
      player.trackYear = value;
      player = this.audioplayer;
      value = player.trackArtist;
      player.trackComment = value;
      player = this.audioplayer;
      value = this.item.url;
      player.trackUrl = value;
      Audioplayer_1614202696_4b3a353455.access$5100(this.audioplayer);
      this.audioplayer.infoDialogRequested = true;
      this.audioplayer.showDialog(2);
   }
}
