/*
 * Reports a failed track-info lookup on its screen: dialog 3 goes away and a long toast shows the
 * unable_to_get_track_info message.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1605580037_6912a68107_ToastRunnable
    implements Runnable
{

    /**
     * The activity serves as both the dialog host and the toast context.
     */
    final Audioplayer_1605580037_6912a68107 owner;

    Audioplayer_1605580037_6912a68107_ToastRunnable(Audioplayer_1605580037_6912a68107 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
