/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the toast's context.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1605822439_70e997bda1_ToastRunnable implements Runnable {
    final Audioplayer_1605822439_70e997bda1 owner;

    Audioplayer_1605822439_70e997bda1_ToastRunnable(Audioplayer_1605822439_70e997bda1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
