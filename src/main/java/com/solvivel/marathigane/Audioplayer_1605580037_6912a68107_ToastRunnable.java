package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1605580037_6912a68107_ToastRunnable
    implements Runnable
{

    final Audioplayer_1605580037_6912a68107 this$0;

    Audioplayer_1605580037_6912a68107_ToastRunnable(Audioplayer_1605580037_6912a68107 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
