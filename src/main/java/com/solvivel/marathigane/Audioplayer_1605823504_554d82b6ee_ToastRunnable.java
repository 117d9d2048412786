/*
 * Failure runnable: it closes the activity's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1605823504_554d82b6ee_ToastRunnable
    implements Runnable
{
    final Audioplayer_1605823504_554d82b6ee activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1605823504_554d82b6ee_ToastRunnable(Audioplayer_1605823504_554d82b6ee owner)
    {
        activity = owner;
    }
}
