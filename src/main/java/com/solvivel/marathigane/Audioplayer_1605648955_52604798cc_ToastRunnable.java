package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1605648955_52604798cc_ToastRunnable implements Runnable {

	final Audioplayer_1605648955_52604798cc owner;

	Audioplayer_1605648955_52604798cc_ToastRunnable(
			Audioplayer_1605648955_52604798cc audioplayer_1605648955_52604798cc) {
		owner = audioplayer_1605648955_52604798cc;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
