/*
 * Handles a failed track-info lookup by removing dialog 3 from the owning screen and showing a
 * long toast with the unable_to_get_track_info string.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1605563008_80cc6b8e19_ToastRunnable
implements Runnable {
    final Audioplayer_1605563008_80cc6b8e19 owner;

    Audioplayer_1605563008_80cc6b8e19_ToastRunnable(Audioplayer_1605563008_80cc6b8e19 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
