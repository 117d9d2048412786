/*
 * Fallback runnable for one AudioItem: it closes dialog 3, cancels the pending info request, and
 * shows dialog 2 with the item's title and path and every metadata field blank.
 */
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
      // Here the dialog is reset before the fields are filled, while the info callback resets it
      // after infoReady is set.
      this.audioplayer.resetTrackInfoDialog();
      this.audioplayer.infoTitle = this.item.title;
      this.audioplayer.infoArtist = "";
      this.audioplayer.infoAlbum = "";
      this.audioplayer.infoYear = "";
      this.audioplayer.infoComment = "";
      this.audioplayer.infoPath = this.item.path;
      this.audioplayer.applyTrackInfo();
      this.audioplayer.infoReady = true;
      this.audioplayer.showDialog(2);
   }
}
