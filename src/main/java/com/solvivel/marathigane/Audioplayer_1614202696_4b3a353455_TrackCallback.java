/*
 * Reports one item's download to the player: onTrackLoaded forwards the track with the item, and
 * onStatus keeps the message only for codes -3 and -1, which Callbacks lists as a failed download
 * or a missing URL.
 */
package com.solvivel.marathigane;

/**
 * Listener for one item's track load. It hands the loaded track back to the player together with
 * that item.
 */
final class Audioplayer_1614202696_4b3a353455_TrackCallback implements Callbacks.DownloadListener {
   final Audioplayer_1614202696_4b3a353455 audioplayer;
   final AudioItem item;


   Audioplayer_1614202696_4b3a353455_TrackCallback(Audioplayer_1614202696_4b3a353455 audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(LoadedTrack track) {
      // The item is passed along because a LoadedTrack holds only its file and cached flag, not
      // the item it belongs to.
      this.audioplayer.handleLoadedTrack(this.item, track);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only the codes -3 and -1 keep their message
      if(code == -3 || code == -1) {
         // This overwrites any earlier message. Every other code leaves downloadMessage
         // untouched.
         this.audioplayer.downloadMessage = message;
      }

   }
}
