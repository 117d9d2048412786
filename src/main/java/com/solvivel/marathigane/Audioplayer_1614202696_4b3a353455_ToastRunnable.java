/*
 * Failure runnable: it closes the player's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string, using the player as context.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1614202696_4b3a353455_ToastRunnable implements Runnable {
   final Audioplayer_1614202696_4b3a353455 audioplayer;


   Audioplayer_1614202696_4b3a353455_ToastRunnable(Audioplayer_1614202696_4b3a353455 audioplayer) {
      this.audioplayer = audioplayer;
   }

   @Override
   public final void run() {
      this.audioplayer.removeDialog(3);
      Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
