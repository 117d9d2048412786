/*
 * Runnable that closes dialog 3 on its owner, then shows a long toast saying that track info could
 * not be fetched.
 */
package com.solvivel.marathigane;

import android.widget.Toast;

final class AudioplayerErrorToast implements Runnable
{

	final Audioplayer_1617096832_860da6f9ec outer;

	AudioplayerErrorToast(Audioplayer_1617096832_860da6f9ec owner)
	{
		super();
		outer = owner;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
