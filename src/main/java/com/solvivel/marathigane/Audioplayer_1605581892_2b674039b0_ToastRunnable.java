/*
 * Runs when a track-info lookup fails, with the owning screen as both dialog host and toast
 * context.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Audioplayer_1605581892_2b674039b0_ToastRunnable implements Runnable {
    final Audioplayer_1605581892_2b674039b0 owner;

    Audioplayer_1605581892_2b674039b0_ToastRunnable(Audioplayer_1605581892_2b674039b0 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The message is a string resource, shown for Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
