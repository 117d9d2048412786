/*
 * Runs on a failed track-info lookup and needs only the screen, since it shows no item data.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be
 * fetched.
 */
final class Audioplayer_1605601855_81bd7ef373_ToastRunnable
        implements Runnable {
    final Audioplayer_1605601855_81bd7ef373 outer;

    Audioplayer_1605601855_81bd7ef373_ToastRunnable(Audioplayer_1605601855_81bd7ef373 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here just as in the success paths, so it never outlives a failed
        // lookup.
        outer.removeDialog(3);
        // The screen is the toast's context; the text comes from the unable_to_get_track_info
        // resource and stays up for LENGTH_LONG.
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
