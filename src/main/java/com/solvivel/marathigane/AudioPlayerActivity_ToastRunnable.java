package com.solvivel.marathigane;

import android.widget.Toast;

/**
 * Reports a failed track-info request by closing progress dialog 3 and showing a long toast on the
 * screen.
 */
final class AudioPlayerActivity_ToastRunnable implements Runnable {
    final AudioPlayerActivity owner;

    AudioPlayerActivity_ToastRunnable(AudioPlayerActivity audioplayer)
    {
        this.owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
