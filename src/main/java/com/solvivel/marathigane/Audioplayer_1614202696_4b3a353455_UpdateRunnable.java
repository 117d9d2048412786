package com.solvivel.marathigane;

final class Audioplayer_1614202696_4b3a353455_UpdateRunnable implements Runnable {
   final Audioplayer_1614202696_4b3a353455 audioplayer;
   final AudioItem item;


   Audioplayer_1614202696_4b3a353455_UpdateRunnable(Audioplayer_1614202696_4b3a353455 audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audioplayer.removeDialog(3);
      this.audioplayer.cancelTrackInfoRequest();
      this.audioplayer.resetTrackInfoDialog();
      Audioplayer_1614202696_4b3a353455 player = this.audioplayer;
      String value = this.item.title;
      player.infoTitle = value;
      player = this.audioplayer;
      value = "";
      player.infoArtist = value;
      player = this.audioplayer;
      // Copies the empty artist, so album, year and comment end up "" as well.
      value = player.infoArtist;
      player.infoAlbum = value;
      player = this.audioplayer;
      value = player.infoArtist;
      player.infoYear = value;
      player = this.audioplayer;
      value = player.infoArtist;
      player.infoComment = value;
      player = this.audioplayer;
      value = this.item.path;
      player.infoPath = value;
      this.audioplayer.applyTrackInfo();
      this.audioplayer.infoReady = true;
      this.audioplayer.showDialog(2);
   }
}
