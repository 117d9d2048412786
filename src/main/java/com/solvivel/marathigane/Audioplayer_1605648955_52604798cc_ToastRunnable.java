/*
 * Failure runnable: it closes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string, using the owner activity as context.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

final class Audioplayer_1605648955_52604798cc_ToastRunnable implements Runnable {

	final Audioplayer_1605648955_52604798cc owner;

	Audioplayer_1605648955_52604798cc_ToastRunnable(
			Audioplayer_1605648955_52604798cc activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
