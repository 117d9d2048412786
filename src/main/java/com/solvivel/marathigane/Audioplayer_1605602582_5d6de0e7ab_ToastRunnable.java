/*
 * Runnable that closes the player's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string, using the player activity as the toast's context.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1605602582_5d6de0e7ab_ToastRunnable implements Runnable {
    final Audioplayer_1605602582_5d6de0e7ab player;

    Audioplayer_1605602582_5d6de0e7ab_ToastRunnable(Audioplayer_1605602582_5d6de0e7ab owner) {
        this.player = owner;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Dialog 3 is closed before the message is shown.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
