package com.solvivel.marathigane;

/**
 * Passes track results for one AudioItem back to Audioplayer_1617096832_860da6f9ec.
 */
final class AudioplayerTrackCallback implements Callbacks.DownloadListener
{
	final AudioItem item;
	final Audioplayer_1617096832_860da6f9ec outer;

	AudioplayerTrackCallback(Audioplayer_1617096832_860da6f9ec audioplayer_1617096832_860da6f9ec, AudioItem audioitem)
	{
		super();
		outer = audioplayer_1617096832_860da6f9ec;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		outer.handleLoadedTrack(item, track);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 keep the message. Other codes are ignored.
		switch (i)
		{
			case -3:
			case -1:
				outer.downloadMessage = s;
				break;
		}
	}
	
}
